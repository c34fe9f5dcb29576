/*
 * Holds one calendar record mirrored into the app database. readContent fills it from a calendar
 * query row and readFields from a stored row. addWithCheck or update write it back through
 * AddData.db. Many persistence hooks inherited from Item are left empty here.
 */
package kb2.soft.carexpenses.obj;

import android.content.Context;
import android.database.Cursor;

import kb2.soft.carexpenses.common.AddData;

public class ItemCal extends Item {
	public long ID;
	
	public long ID_CAL;
	public String ACCOUNT_NAME;
	public String CALENDAR_DISPLAY_NAME;
	public String OWNER_ACCOUNT;
	public String ACCOUNT_TYPE;
	
	public ItemCal () {
		OBJ_TYPE = 13;
		clear();
	}
	
	public void clear() {
		ID = 0;
		
		ACCOUNT_NAME = "";
		CALENDAR_DISPLAY_NAME  = "";
		OWNER_ACCOUNT = "";
		ACCOUNT_TYPE = "";
	}
	
	/**
	 * Reads columns 0 to 4 at the cursor's current position without moving it, and leaves ID
	 * untouched. A null or empty cursor leaves all fields as they were.
	 */
	public void readContent(Cursor c) {
		setNotChanged();
		if (c != null)
			if (c.getCount() > 0) {
				ID_CAL = c.getInt(0);
				ACCOUNT_NAME = c.getString(1);
				CALENDAR_DISPLAY_NAME = c.getString(2);
				OWNER_ACCOUNT = c.getString(3);
				ACCOUNT_TYPE = c.getString(4);
			}
	}

	@Override
	public void initFields(Context c) {
	}

	@Override
	public void checkFields() {
	}

	@Override
	public void prepareFields() {
		
	}

	@Override
	public void addSubjects() {
		
	}

	@Override
	public void updateSubjects() {
		
	}

	@Override
	public void deleteSubjects() {
		
	}

	@Override
	public void readFields(Cursor c, int offset) {
		ID = c.getInt(offset++);
		ID_CAL = c.getInt(offset++);
		ACCOUNT_NAME = c.getString(offset++);
		CALENDAR_DISPLAY_NAME = c.getString(offset++);
		OWNER_ACCOUNT = c.getString(offset++);
		ACCOUNT_TYPE = c.getString(offset++);
	}

	@Override
	public void addObject() {
		AddData.db.addCal(this);
	}

	@Override
	public void updateObject() {
		
	}

	@Override
	public void deleteObject() {
		
	}

	@Override
	public void getLastId() {
		
	}
	
	/**
	 * Looks up the stored row by ID_CAL. If there is no match it adds one, otherwise it updates
	 * the stored row. A null cursor writes nothing.
	 */
	public void addWithCheck() {
		Cursor cur = AddData.db.getCalForContentId(ID_CAL);
		if (cur != null) {
			if (cur.getCount() == 0)
				AddData.db.addCal(this);
			else
				AddData.db.updateCal(this);
			cur.close();
		}
	}

	@Override
	public void update() {
		AddData.db.updateCal(this);
	}

	@Override
	public void delete() {
		AddData.db.delCal(ID);
		clear();
	}
}
