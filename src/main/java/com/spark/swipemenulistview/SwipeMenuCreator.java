/*
 * A single-method callback interface that receives a SwipeMenu object.
 */
package com.spark.swipemenulistview;

public interface SwipeMenuCreator {

    void create(SwipeMenu menu);
}
