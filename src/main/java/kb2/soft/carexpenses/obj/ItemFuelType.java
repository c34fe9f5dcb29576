/*
 * Holds a fuel type row read from a cursor. Only readFields does work, filling ID and then NAME
 * from consecutive columns starting at offset. Every write and delete hook is empty, so this item
 * is read but never stored through itself.
 */
package kb2.soft.carexpenses.obj;

import android.content.Context;
import android.database.Cursor;

/**
 * A fuel type row (_id, name); a refill names its type by this id.
 */
public class ItemFuelType extends Item {
	public int ID = 0;
	public String NAME = "";

	public ItemFuelType() {
		OBJ_TYPE = 14;
	}

	@Override
	public void readFields(Cursor c, int offset) {
		ID = c.getInt(offset++);
		NAME = c.getString(offset);
	}

	@Override
	public void initFields(Context context) {
	}

	@Override
	public void checkFields() {
	}

	@Override
	public void prepareFields() {
	}

	@Override
	public void addObject() {
	}

	@Override
	public void addSubjects() {
	}

	@Override
	public void updateObject() {
	}

	@Override
	public void updateSubjects() {
	}

	@Override
	public void deleteObject() {
	}

	@Override
	public void deleteSubjects() {
	}

	@Override
	public void getLastId() {
	}
}
