/*
 * Exercises PersonDAO on the Robolectric application's database through one sequence on one dao:
 * three adds, a refused duplicate, a rename, a one-row page, the usrList string, then deletes.
 * Each count depends on the steps before it.
 */
package com.spark.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.Cursor;
import android.database.SQLException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The local device store (t_person): nothing in the app calls it yet. */
@RunWith(RobolectricTestRunner.class)
public class PersonDAOTest {

	static DeviceType device(String sn, String name, String type) {
		DeviceType d = new DeviceType();
		d.devicesn = sn;
		d.devicename = name;
		d.devicetype = type;
		return d;
	}

	@Test
	public void storesRenamesListsAndDeletesDevices() {
		PersonDAO dao = new PersonDAO(RuntimeEnvironment.getApplication());
		dao.add(device("SPKABC004000041", "插座", "4"));
		dao.add(device("SPKABC003000051", "水杯", "3"));
		dao.add(device("SPKABC001000011", "净化器", "1"));
		try {
			// A second add with an existing serial must throw SQLException; reaching fail means it
			// was stored twice.
			dao.add(device("SPKABC003000051", "again", "3"));
			fail("a serial is stored once");
		} catch (SQLException e) {
		}
		assertEquals(3, dao.getCount());
		assertTrue(dao.snHaveInSQLite("SPKABC003000051"));
		assertFalse(dao.snHaveInSQLite("SPKABC003000099"));

		dao.updata("SPKABC003000051", "客厅水杯", "3");
		Cursor c = dao.getPersons(1, 1); // _id descending: row 2 of 3
		assertTrue(c.moveToNext());
		assertEquals("SPKABC003000051", c.getString(0));
		assertEquals("客厅水杯", c.getString(1));
		assertFalse(c.moveToNext());
		// Rows are joined in insertion order as [serial=name], and the renamed name shows up.
		assertEquals("&usrList=[SPKABC004000041=插座][SPKABC003000051=客厅水杯][SPKABC001000011=净化器]",
				dao.doCreateUsrListFromSQLite());

		dao.deleteOne("SPKABC004000041");
		assertEquals(2, dao.getCount());
		dao.deleteAll();
		assertEquals(0, dao.getCount());
		// An empty store still gives the "&usrList=" prefix.
		assertEquals("&usrList=", dao.doCreateUsrListFromSQLite());
		dao.closeSQlite();
	}
}
