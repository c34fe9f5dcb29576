/*
 * Holds a vehicle note with a colour and a reminder period, and moves it through the Item steps.
 * readFields loads nine columns, checkFields and then prepareFields normalise the text and the
 * period, and the add, update and delete hooks call AddData.db. getFields and parse write and read
 * the same fields as a text line, and the list accessors show the note text as the title.
 */
package kb2.soft.carexpenses.obj;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

import kb2.soft.carexpenses.R;
import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.tool.UtilString;

/**
 * A note of a vehicle with a colour (index into AppConst.color_list) and an optional reminder
 * period, set as a pattern's: every PERIOD_MILEAGE / PERIOD_MONTH, or once at PERIOD_MILEAGE_ONCE
 * / PERIOD_DATE_ONCE (yyyymmdd).
 */
public class ItemNote extends Item implements ItemListInterface, ItemExportInterface {
	public int ID = 0;
	public String NOTE = "";
	public int COLOR = 0;
	/**
	 * Defaults to the current vehicle's ID when the note is built; readFields overwrites it from
	 * the row.
	 */
	public int ID_VEHICLE = AddData.CURRENT_VEH.ID;
	public int PERIOD_TYPE = 0;
	public int PERIOD_MILEAGE = 0;
	public float PERIOD_MONTH = 0;
	public int PERIOD_MILEAGE_ONCE = 0;
	public int PERIOD_DATE_ONCE = 0;

	/**
	 * Written only by parse, which puts the line's _id and vehicle name here instead of into ID
	 * and ID_VEHICLE; parse leaves IMPORT_ID_VEHICLE and IMPORT_VEHICLE_FOUND unchanged.
	 */
	public int IMPORT_ID = 0;
	public String IMPORT_VEHICLE_NAME = "";
	public int IMPORT_ID_VEHICLE = 0;
	public boolean IMPORT_VEHICLE_FOUND = false;

	public ItemNote() {
		OBJ_TYPE = 9;
	}

	@Override
	public void readFields(Cursor c, int i) {
		// Reads nine consecutive columns from i in this fixed order, so the query's columns must
		// follow the same order as these fields.
		ID = c.getInt(i++);
		NOTE = c.getString(i++);
		COLOR = c.getInt(i++);
		ID_VEHICLE = c.getInt(i++);
		PERIOD_TYPE = c.getInt(i++);
		PERIOD_MILEAGE = c.getInt(i++);
		PERIOD_MONTH = c.getFloat(i++);
		PERIOD_MILEAGE_ONCE = c.getInt(i++);
		PERIOD_DATE_ONCE = c.getInt(i);
	}

	@Override
	public void initFields(Context context) {
	}

	@Override
	public void checkFields() {
		// Runs before prepareFields, whose trim would throw on a null note.
		if (NOTE == null) NOTE = "";
		// Without a period type no period is kept.
		if (PERIOD_TYPE == 0) {
			PERIOD_MILEAGE = 0;
			PERIOD_MONTH = 0;
			PERIOD_MILEAGE_ONCE = 0;
			PERIOD_DATE_ONCE = 0;
		}
	}

	@Override
	public void prepareFields() {
		NOTE = NOTE.trim();
	}

	@Override
	public void addObject() {
		AddData.db.addNote(this);
	}

	@Override
	public void addSubjects() {
	}

	@Override
	public void updateObject() {
		AddData.db.updateNote(this);
	}

	@Override
	public void updateSubjects() {
	}

	@Override
	public void deleteObject() {
		AddData.db.delNote(ID);
	}

	@Override
	public void deleteSubjects() {
		// ItemPart makes the same call with 2 in place of 1, so that number separates notes from
		// parts that have the same ID.
		AddData.db.deleteNotifyForObject(ID, 1);
	}

	@Override
	public void getLastId() {
		Cursor c = AddData.db.getNoteLastId();
		if (c != null) {
			// With an empty cursor ID keeps its previous value; the cursor is closed either way.
			if (c.moveToFirst()) ID = c.getInt(0);
			c.close();
		}
	}

	@Override
	public StringBuilder getFields(boolean for_all, String vehicle_name, boolean header) {
		StringBuilder out = new StringBuilder();
		// Only a single-vehicle export names the vehicle in the section title. for_all also drops
		// the vehicle column below, so the header and the data rows must use the same for_all to
		// stay aligned.
		out.append(header ? "### note info" + (for_all ? "" : " (" + vehicle_name + ")") + nl : "");
		out.append(UtilString.getField("_id", ID, header));
		// The padding widens only the header column; parse trims the name, so "note" still matches
		// on import.
		out.append(UtilString.getField("note                                              ", NOTE, header));
		out.append(UtilString.getField("color", COLOR, header));
		out.append(for_all ? "" : UtilString.getField("vehicle", vehicle_name, header));
		out.append(UtilString.getField("period_type", PERIOD_TYPE, header));
		out.append(UtilString.getField("period_mileage", PERIOD_MILEAGE, header));
		out.append(UtilString.getField("period_month", PERIOD_MONTH, header));
		out.append(UtilString.getField("period_mileage_once", PERIOD_MILEAGE_ONCE, header));
		out.append(UtilString.getFieldLast("period_date_once", PERIOD_DATE_ONCE, header));
		out.append(nl);
		return out;
	}

	@Override
	public boolean parse(Context context, String[] fields, String[] values, String separator) {
		// Returns false only when either array is empty. Pairs beyond the shorter array and
		// unknown names are skipped, names match regardless of case, and a value that is not a
		// number throws NumberFormatException out of parse.
		if (fields.length == 0 || values.length == 0) return false;
		for (int i = 0; i < fields.length && i < values.length; i++) {
			String value = values[i].trim();
			String field = fields[i].trim();
			// _id goes to IMPORT_ID, so the note's own ID stays as it is. Only period_month passes
			// through UtilString.replaceSeparator with the caller's separator; the integer columns
			// are parsed as they stand.
			if (field.equalsIgnoreCase("_id")) IMPORT_ID = Integer.parseInt(value);
			else if (field.equalsIgnoreCase("note")) NOTE = value;
			else if (field.equalsIgnoreCase("color")) COLOR = Integer.parseInt(value);
			else if (field.equalsIgnoreCase("vehicle")) IMPORT_VEHICLE_NAME = value;
			else if (field.equalsIgnoreCase("period_type")) PERIOD_TYPE = Integer.parseInt(value);
			else if (field.equalsIgnoreCase("period_mileage")) PERIOD_MILEAGE = Integer.parseInt(value);
			else if (field.equalsIgnoreCase("period_month"))
				PERIOD_MONTH = Float.parseFloat(UtilString.replaceSeparator(value, separator));
			else if (field.equalsIgnoreCase("period_mileage_once")) PERIOD_MILEAGE_ONCE = Integer.parseInt(value);
			else if (field.equalsIgnoreCase("period_date_once")) PERIOD_DATE_ONCE = Integer.parseInt(value);
		}
		return true;
	}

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
		return NOTE;
	}

	@Override
	public String getSubTitle() {
		return null;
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
	public ArrayList getSubItems() {
		return null;
	}

	@Override
	public String getAvatarString() {
		return NOTE.length() > 0 ? NOTE.substring(0, 1) : "?";
	}

	@Override
	public int getAvatarLayoutResId() {
		return R.drawable.round_layout;
	}

	@Override
	public int getAvatarSizeInPx(Context context) {
		return (int) context.getResources().getDimension(R.dimen.round_image_layout_size);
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
	public Drawable getAvatarDrawable(Context context) {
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
		return 0;
	}

	@Override
	public String getChildCountText(Context context) {
		return null;
	}

	@Override
	public int getImageCount() {
		return 0;
	}

	@Override
	public int getPeriodType() {
		return PERIOD_TYPE;
	}

	@Override
	public int getProgress() {
		return -1;
	}
}
