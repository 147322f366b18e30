/*
 * A plain row object for t_person. Its public fields mirror the _id, pname and ptype columns, and
 * the accessors just read or set them.
 */
package com.spark.data;

public class Person {
	public String _id;
	public String pname;
	public String ptype;
	
	public Person() {
		super();
	}
	
	public Person(String _id, String pname, String ptype) {
		super();
		this._id = _id;
		this.pname = pname;
		this.ptype = ptype;
	}
	
	public String get_id() {
		return _id;
	}

	public void set_id(String _id) {
		this._id = _id;
	}

	public String getPname() {
		return pname;
	}

	public void setPname(String pname) {
		this.pname = pname;
	}
	
    public String getptype() {
		return ptype;
	}

	public void setptype(String ptype) {
		this.ptype = ptype;
	}
    
	@Override
	public String toString() {
		// For example, ("A1","Fan","1") gives "_id=A1;pname=Fan;ptype=1".
		return "_id="+_id+";pname="+pname+";ptype="+ptype;
	}
	
}
