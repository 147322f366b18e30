/*
 * Reads and writes the t_person table through DBOpenHelper. helper, db and strsq are static, so
 * all instances share them, and each new constructor call replaces the helper. Every method
 * fetches a writable handle first, and closeSQlite closes the most recent one.
 */
package com.spark.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class PersonDAO {
	private static DBOpenHelper helper;
    private static SQLiteDatabase db;
    private static String strsq;
	public PersonDAO(Context context) {
        helper = new DBOpenHelper(context);
    }
    
    /**
     * Builds the SQL limit "first,offset": first is the number of rows skipped and offset is the
     * row count. For example, (10,5) skips 10 rows and returns 5, ordered by _id text descending.
     * The caller closes the cursor.
     */
    public Cursor getPersons(int first, int offset) {
        db = helper.getWritableDatabase();
        return db.query("t_person", new String[]{"_id","pname","ptype"}, null, null, null, null, "_id desc", (first)+","+offset);
    }
    
    public Cursor getPersons() {
        db = helper.getWritableDatabase();
        // The single string lands in the SELECT list as written, so the cursor still has the
        // columns _id, pname and ptype in table order.
        return db.query("t_person", new String[]{"_id,pname,ptype"}, null, null, null, null, null);
    }
    
    /**
     * Linear scan of every row; the cursor is closed before returning.
     */
    public boolean snHaveInSQLite(String sn) {
    	boolean snHave = false;
    	Cursor _cursor = getPersons();
		while( _cursor.moveToNext()){
			Person person = new Person();
			person._id = _cursor.getString( _cursor.getColumnIndex("_id"));
			// sn must be non-null, or this throws a NullPointerException.
			if(sn.equals(person._id)){
				snHave = true;
				break;
			}
		}
		_cursor.close();
        return snHave;
    }
    public long getCount(){
        db = helper.getWritableDatabase();
        long count = 0;
        Cursor cursor=db.rawQuery("select count(_id) from t_person", null);
        // Yields 0 when the query returns no row.
        if(cursor.moveToNext()){
         count=cursor.getLong(0);
        }
        cursor.close();
        return count;
        
    }
    
    public void deleteOne(String id){
    	db = helper.getWritableDatabase();
		strsq = "delete from t_person where _id = ?;";
		db.execSQL(strsq, new Object[]{id});
    }
	//删除表数据
	public void deleteAll(){
		db = helper.getWritableDatabase();
		strsq = "delete from t_person;";
		db.execSQL(strsq);
	}
	//更新表
	public void updata(String id,String pname,String ptype){
		db = helper.getWritableDatabase();
		// Only pname is written, matched by _id; no matching row means no change and no error.
		strsq = "update t_person set pname = ? where _id = ?;";
		db.execSQL(strsq, new Object[]{pname, id});
	}
	//增加一条数据
	public void add(DeviceType devicetypeobj){
		String _id = devicetypeobj.devicesn;
		String pname = devicetypeobj.devicename;
		String ptype = devicetypeobj.devicetype;
		db = helper.getWritableDatabase();
		strsq = "insert into t_person(_id,pname,ptype) values " +
				"(?,?,?);";
		// A devicesn that is already stored makes execSQL throw, because _id is the primary key.
		db.execSQL(strsq, new Object[]{_id, pname, ptype});
	}
	
	//创建一个usrList格式的字符串
	public  String doCreateUsrListFromSQLite(){
		String usrList = "&usrList=";
		Cursor _cursor = getPersons();
		while( _cursor.moveToNext()){
			Person person = new Person();
			person._id = _cursor.getString( _cursor.getColumnIndex("_id"));
			person.pname = _cursor.getString( _cursor.getColumnIndex("pname") );
			person.ptype = _cursor.getString( _cursor.getColumnIndex("ptype") );
			// Rows (A1,Fan) and (B2,Lamp) give "&usrList=[A1=Fan][B2=Lamp]"; an empty table gives
			// just "&usrList=".
			usrList = usrList +"[" + person._id + "=" + person.pname +"]";
		}		
		_cursor.close();
		return usrList ;
	}
    public void closeSQlite(){
    	// Closes only the handle fetched by the most recent call.
    	if (db!=null) {
    		db.close();
		}
    }
}
