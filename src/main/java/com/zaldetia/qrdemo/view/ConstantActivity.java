/*
 * Gives callers a static route to the current QR demo activity.
 */
package com.zaldetia.qrdemo.view;

import com.zaldetia.qrdemo.QRDemoActivity;

public class ConstantActivity {
    public static QRDemoActivity getActivity(){
        return QRDemoActivity.getQRDemoActivity();
    }
}
