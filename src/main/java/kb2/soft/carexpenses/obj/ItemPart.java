/*
 * Holds a part and the figures derived from the expenses that use it. readFields loads the seven
 * stored columns. initFieldFull counts the linked expense rows, finds the last install mileage
 * among them and measures the run since then against AddData.calcExp. getProgress turns that run
 * into a share of RECYCLE_MILEAGE for the list row. checkDelete answers 2 while links remain, and
 * getFields and parse write and read the stored fields as a text line.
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
 * A part that expenses use (through ItemExpPart links). A reusable part is installed and removed;
 * RECYCLE_MILEAGE is the mileage it lasts. ID_VEHICLE 0 means a part of every vehicle.
 */
public class ItemPart extends Item implements ItemListInterface, ItemExportInterface {
	public int ID = 0;
	public String NAME = "";
	public String COMMENT = "";
	public int AVATAR = 0;
	public int REUSABLE = 0;
	public int ID_VEHICLE = AddData.CURRENT_VEH.ID;
	public int RECYCLE_MILEAGE = 0;

	/** Expenses that use the part (filled by readFull / readFullWithoutImages). */
	public int COUNT_EXP = 0;
	/** Mileage of the last expense that installed it (INSTALLED not 1 = "no"), 0 when none. */
	public int INSTALL_MILEAGE = 0;
	/** Mileage run since then, up to the last known mileage (AddData.calcExp.ALL_LAST_MILEAGE). */
	public int TOTAL_MILEAGE = 0;

	public int IMPORT_ID = 0;
	public String IMPORT_VEHICLE_NAME = "";
	public int IMPORT_ID_VEHICLE = 0;
	public boolean IMPORT_VEHICLE_FOUND = false;

	public ItemPart() {
		OBJ_TYPE = 8;
	}

	@Override
	public void readFields(Cursor c, int i) {
		// Reads seven consecutive columns from i in this fixed order, so the part query must
		// return them the same way.
		ID = c.getInt(i++);
		NAME = c.getString(i++);
		COMMENT = c.getString(i++);
		AVATAR = c.getInt(i++);
		REUSABLE = c.getInt(i++);
		ID_VEHICLE = c.getInt(i++);
		RECYCLE_MILEAGE = c.getInt(i);
	}

	@Override
	public void initFields(Context context) {
	}

	@Override
	void initFieldFull() {
		COUNT_EXP = 0;
		INSTALL_MILEAGE = 0;
		Cursor c = AddData.db.getExpPartExpForPart(ID);
		if (c != null) {
			// getCount counts every link row before the loop; moveToNext from the start position
			// then visits each one in turn.
			COUNT_EXP = c.getCount();
			// Rows come by mileage, so the last one that installed the part wins.
			while (c.moveToNext()) {
				int installed = c.getInt(8);
				int mileage = c.getInt(9);
				if (installed != 1 && mileage > 0) INSTALL_MILEAGE = mileage;
			}
			c.close();
		}
		int last = AddData.calcExp.ALL_LAST_MILEAGE;
		// For example, an install at 50000 with a last known mileage of 62000 gives 12000. No
		// install, or a last mileage not above the install, gives 0. This uses whatever
		// ALL_LAST_MILEAGE holds at the moment it runs.
		TOTAL_MILEAGE = INSTALL_MILEAGE > 0 && last > INSTALL_MILEAGE ? last - INSTALL_MILEAGE : 0;
	}

	@Override
	public void checkFields() {
		// Runs before prepareFields. Afterwards NAME is never null or blank, which the trim there
		// relies on, and a negative recycle mileage becomes 0, which getProgress shows as -1.
		if (NAME == null || NAME.trim().length() == 0) NAME = "?";
		if (RECYCLE_MILEAGE < 0) RECYCLE_MILEAGE = 0;
	}

	@Override
	public void prepareFields() {
		NAME = NAME.trim();
		COMMENT = COMMENT == null ? "" : COMMENT.trim();
	}

	@Override
	public void addObject() {
		AddData.db.addPart(this);
	}

	@Override
	public void addSubjects() {
	}

	@Override
	public void updateObject() {
		AddData.db.updatePart(this);
	}

	@Override
	public void updateSubjects() {
	}

	/** 0 when no expense uses the part, otherwise 2 (as ItemPat). */
	@Override
	public int checkDelete() {
		// Only the _id column is fetched, with the part's ID bound to id_part; the row count alone
		// decides the answer.
		Cursor c = AddData.db.getExpPartFilteredSorted("_id", "id_part=?", new String[]{String.valueOf(ID)});
		int used = 0;
		if (c != null) {
			used = c.getCount();
			c.close();
		}
		return used > 0 ? 2 : 0;
	}

	@Override
	public void deleteObject() {
		AddData.db.delPart(ID);
	}

	@Override
	public void deleteSubjects() {
		AddData.db.deleteNotifyForObject(ID, 2);
	}

	@Override
	public void getLastId() {
		Cursor c = AddData.db.getPartLastId();
		if (c != null) {
			if (c.moveToFirst()) ID = c.getInt(0);
			c.close();
		}
	}

	@Override
	public StringBuilder getFields(boolean for_all, String vehicle_name, boolean header) {
		StringBuilder out = new StringBuilder();
		out.append(header ? "### part info" + (for_all ? "" : " (" + vehicle_name + ")") + nl : "");
		out.append(UtilString.getField("_id", ID, header));
		// Padded names only widen the header; parse trims them, so "name" and "comment" still
		// match.
		out.append(UtilString.getField("name                                              ", NAME, header));
		out.append(UtilString.getField("comment                                              ", COMMENT, header));
		out.append(UtilString.getField("avatar", AVATAR, header));
		out.append(UtilString.getField("reusable", REUSABLE, header));
		out.append(for_all ? "" : UtilString.getField("vehicle", vehicle_name, header));
		out.append(UtilString.getFieldLast("recycle_mileage", RECYCLE_MILEAGE, header));
		out.append(nl);
		return out;
	}

	@Override
	public boolean parse(Context context, String[] fields, String[] values, String separator) {
		// Returns false only for an empty array. Pairs beyond the shorter array and unknown names
		// are skipped, and a value that is not a number throws NumberFormatException.
		if (fields.length == 0 || values.length == 0) return false;
		for (int i = 0; i < fields.length && i < values.length; i++) {
			String value = values[i].trim();
			String field = fields[i].trim();
			// The exported _id and vehicle name go to IMPORT_ID and IMPORT_VEHICLE_NAME, so ID and
			// ID_VEHICLE keep their values; parse does not set IMPORT_ID_VEHICLE or
			// IMPORT_VEHICLE_FOUND.
			if (field.equalsIgnoreCase("_id")) IMPORT_ID = Integer.parseInt(value);
			else if (field.equalsIgnoreCase("name")) NAME = value;
			else if (field.equalsIgnoreCase("comment")) COMMENT = value;
			else if (field.equalsIgnoreCase("avatar")) AVATAR = Integer.parseInt(value);
			else if (field.equalsIgnoreCase("reusable")) REUSABLE = Integer.parseInt(value);
			else if (field.equalsIgnoreCase("vehicle")) IMPORT_VEHICLE_NAME = value;
			else if (field.equalsIgnoreCase("recycle_mileage")) RECYCLE_MILEAGE = Integer.parseInt(value);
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
	public ArrayList getSubItems() {
		return null;
	}

	@Override
	public String getAvatarString() {
		return null;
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
		return AVATAR;
	}

	@Override
	public String getAvatarResBase() {
		return "ic_cat_00";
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
		return -1;
	}

	@Override
	public int getChildCount() {
		// Stays 0 until initFieldFull runs, since readFields does not fill it.
		return COUNT_EXP;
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
		return -1;
	}

	/** Share of RECYCLE_MILEAGE run since the install, 0..100; -1 without a recycle mileage. */
	@Override
	public int getProgress() {
		// Integer share capped at 100: 4500 of 10000 gives 45, and 12000 of 10000 gives 120, which
		// is shown as 100.
		return RECYCLE_MILEAGE > 0 ? Math.min(100, TOTAL_MILEAGE * 100 / RECYCLE_MILEAGE) : -1;
	}
}
