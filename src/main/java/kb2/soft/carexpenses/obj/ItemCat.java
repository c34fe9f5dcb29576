/*
 * Represents an expense category. It loads from database rows, checks whether it may be deleted,
 * looks for an identical stored category, and converts to and from text export lines. checkDelete
 * and FoundExist open and close the database themselves, while getLastId and the add, update and
 * delete hooks do not open it. The list-interface getters feed display code, mostly returning
 * NAME, COMMENT, COLOR or fixed -1 and null values.
 */
package kb2.soft.carexpenses.obj;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

import kb2.soft.carexpenses.R;
import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.tool.UtilString;

public class ItemCat extends Item implements ItemListInterface, ItemExportInterface { 
	public int ID = 0;
	public String NAME = "";
	public String COMMENT = "";
	public int COLOR = 0;
	public int STAT_INCLUDED = 1; 
	public int FUEL_INCLUDES = 0;
	public int EXPENSE_TYPE = 1;
	
	/**
	 * Set only by checkCount, so getChildCount returns 0 until checkDelete has run for a category
	 * that is not a fuel category.
	 */
	private int COUNT_PAT = 0;

	public int IMPORT_ID = 0;
	public int STAT_I = 0;

	public ItemCat() {
		OBJ_TYPE = 6;
	}

	@Override
	void initFieldFull() {
		
	}
	
	@Override
	public void readFields(Cursor c, int offset) {
		ID = c.getInt(offset++);
		NAME = c.getString(offset++);
		COMMENT = c.getString(offset++);
		EXPENSE_TYPE = c.getInt(offset++);
		COLOR = c.getInt(offset++);
		STAT_INCLUDED = c.getInt(offset++);
		FUEL_INCLUDES = c.getInt(offset++);
	}
	
	/**
	 * Counts the rows from getPatCatFilteredSorted whose id_category equals this ID. A null cursor
	 * keeps the previous count.
	 */
	private void checkCount () {
		String SortOption = "_id";
		String FieldOption = "id_category" + "=? ";
		String ConditionOption = String.valueOf(ID);
		Cursor cursor = AddData.db.getPatCatFilteredSorted(SortOption, FieldOption, ConditionOption);
		if (cursor != null) {
			COUNT_PAT = cursor.getCount();
			cursor.close();
		}
	}
	
	@Override
	public void initFields(Context c) {
	}

	@Override
	public void checkFields() {
		// A fuel category always counts in statistics. FUEL_INCLUDES 1 with STAT_INCLUDED 0 gives
		// STAT_INCLUDED 1, and any other FUEL_INCLUDES value keeps STAT_INCLUDED as it was.
		STAT_INCLUDED = FUEL_INCLUDES == 1 ? 1 : STAT_INCLUDED;
	}

	@Override
	public void prepareFields() {
		
	}

	@Override
	public void addObject() {
		AddData.db.addCat(this);
	}

	@Override
	public void addSubjects() {
		
	}

	@Override
	public void updateObject() {
		AddData.db.updateCat(this);
	}

	@Override
	public void updateSubjects() {
		
	}

	@Override
	public void deleteObject() {
		AddData.db.delCat(ID);
	}

	@Override
	public void deleteSubjects() {
		
	}
	
	@Override
	public int checkDelete() {
		// Returns 0 when deletion is allowed. It returns 3 for a fuel category without querying,
		// and 1 when at least one linked row exists.
		boolean can_delete = true;
		int cant_delete_reason = 0;
		if (FUEL_INCLUDES == 1) {
			can_delete = false;
			cant_delete_reason = 3;
		} else {
			AddData.openDB();
				checkCount ();
			AddData.closeDB();
			can_delete = COUNT_PAT > 0 ? false : true;
			if (!can_delete) {
				cant_delete_reason = 1; 
			}
		}
		return cant_delete_reason;
	}
	
	/**
	 * Matches on case-insensitive NAME and COMMENT plus equal COLOR, STAT_INCLUDED and
	 * FUEL_INCLUDES, and does not compare EXPENSE_TYPE. The first match's ID is returned and
	 * copied into this ID. With no match it returns 0 and leaves ID unchanged.
	 */
	public long FoundExist() {
		long found = 0;
		ItemCat CAT_OTHER;
		AddData.openDB();
		Cursor c = AddData.db.getCatSorted("_id");
		if (c != null) {
			c.moveToFirst();
	        // Runs once per row, with j counting from 1 up to the row count.
	        for (int j = 1; j < c.getCount() + 1; j++) {
	        	CAT_OTHER = new ItemCat();
	        	CAT_OTHER.readSimple(c);
	        	if (CAT_OTHER.NAME.equalsIgnoreCase(NAME) && 
	        		CAT_OTHER.COMMENT.equalsIgnoreCase(COMMENT) && 
	        		CAT_OTHER.COLOR == COLOR &&
	        		CAT_OTHER.STAT_INCLUDED == STAT_INCLUDED &&
	        		CAT_OTHER.FUEL_INCLUDES == FUEL_INCLUDES) {
	        		found = CAT_OTHER.ID;
	        		ID = CAT_OTHER.ID; 
	        		break;
	        	}
	        	c.moveToNext();
	        }
	        c.close();
		}
		AddData.closeDB();
		return found;
	}	
	
	@Override
	public void getLastId() {
		Cursor cursor = AddData.db.getCatLastId();
        if (cursor != null) {
            cursor.moveToFirst();
            // The ID is read as text from column 0 and then parsed to an int.
            ID = Integer.valueOf(cursor.getString(0));
            cursor.close();
        }
	}
	
	@Override
	public boolean parse (Context context, String[] fields, String[] values, String separator) {
		// Succeeds as soon as both arrays are non-empty, even if no header is recognised.
		boolean return_value = fields.length > 0 && values.length > 0;
		if (return_value) {
			for (int i = 0; i < fields.length; i++) {
				// fields and values are paired by index, and headers without a value or with an
				// unknown name are skipped. A non-numeric value for a numeric header makes
				// Integer.parseInt throw NumberFormatException.
				if (i <= values.length - 1) {
					String val = values[i].trim();
					String head = fields[i].trim();
					// Example: fields [_id, name] with values [7, Fuel] set IMPORT_ID to 7 and
					// NAME to Fuel, and leave ID unchanged.
					if (head.equalsIgnoreCase("_id")) 		IMPORT_ID = Integer.parseInt(val);
					else if (head.equalsIgnoreCase("name")) 		NAME = val;
					else if (head.equalsIgnoreCase("comment"))		COMMENT = val;
					else if (head.equalsIgnoreCase("color"))		COLOR = Integer.parseInt(val);
					else if (head.equalsIgnoreCase("stat_included")) 		STAT_INCLUDED = Integer.parseInt(val);
					else if (head.equalsIgnoreCase("fuel_includes")) 		FUEL_INCLUDES = Integer.parseInt(val);
					else if (head.equalsIgnoreCase("expense_type")) {
						// an empty expense type falls back to the default type
						if (val.length() <= 0) val = "1";
						EXPENSE_TYPE = Integer.parseInt(val);
					}
				}
			}
		}
		return return_value;
	}

	@Override
	public StringBuilder getFields(boolean for_all, String vehicle_name, boolean header) {
		// Uses the header names that parse recognises, with _id taken from ID. When header is
		// true, a section title line comes first.
		return new StringBuilder(
			(header ? "### category info" + nl : "")+
			UtilString.getField("_id", ID, header)+
			UtilString.getField("name                                              ", NAME, header)+
			UtilString.getField("comment                                            ", COMMENT, header)+
			UtilString.getField("color", COLOR, header)+
			UtilString.getField("stat_included", STAT_INCLUDED, header)+
			UtilString.getField("fuel_includes", FUEL_INCLUDES, header)+
			UtilString.getFieldLast("expense_type", EXPENSE_TYPE, header)+
			nl
		);
	}

	// INTERFACES METHODS
	
	@Override
	public int getId() {
		return ID;
	}

	@Override
	public int getItemModificator() {
		return -1;
	}

	@Override
	public String getTitle() {
		return NAME;
	}

	@Override
	public String getSubTitle() {
		return COMMENT;
	}

	@Override
	public String[] getSubTitles(Context context) {
		return null;
	}

	@Override
	public boolean[] getSubTitleHighLight() {
		return null;
	}

	@Override
	public int getAvatarResId() {
		return -1;
	}

	@Override
	public String getAvatarResBase() {
		return null;
	}

	@Override
	public int getColor() {
		return -1;
	}

	@Override
	public int getColorCode() {
		return COLOR;
	}

	@Override
	public int getChildCount() {
		return COUNT_PAT;
	}
	
	@Override
	public String getChildCountText(Context context) {
		return null;
	}

	@Override
	public Drawable getAvatarDrawable(Context context) {
		return null;
	}
	
	@Override
	public String getAvatarString() {
    	// Gives the first character of NAME, or ? when NAME is empty.
    	return NAME.length() > 0 ? NAME.substring(0, 1) : "?";
	}
	
	@Override
	public int getAvatarSizeInPx(Context context) {
		return (int) context.getResources().getDimension(R.dimen.round_image_layout_size);
	}

	@Override
	public int getImageCount() {
		return 0;
	}

	@Override
	public int getPeriodType() {
		return -1;
	}

	@Override
	public int getProgress() {
		return -1;
	}

	@Override
	public int getAvatarLayoutResId() {
		return R.drawable.round_layout;
	}

	@Override
	public ArrayList getSubItems() {
		return null;
	}

}
