/*
 * Wraps the app's SQLite file. At creation it builds every table from the DEF_ arrays and seeds
 * categories, patterns and one money type; after that it offers insert, update, delete and query
 * methods per record type. Writes go through values(), which maps an item's fields onto the DEF_
 * column order and rejects a count mismatch. A new column therefore means changing the DEF_ array,
 * the item's reader and its xxxValues method together. Joined reads put the main table's columns
 * first so the item still reads from the start of the row. Selection and sort are SQL text from
 * the caller; values travel as ? arguments.
 */
package kb2.soft.carexpenses.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import kb2.soft.carexpenses.R;
import kb2.soft.carexpenses.obj.ItemCal;
import kb2.soft.carexpenses.obj.ItemCat;
import kb2.soft.carexpenses.obj.ItemEvent;
import kb2.soft.carexpenses.obj.ItemExp;
import kb2.soft.carexpenses.obj.ItemExpPart;
import kb2.soft.carexpenses.obj.ItemExpPat;
import kb2.soft.carexpenses.obj.ItemImage;
import kb2.soft.carexpenses.obj.ItemNote;
import kb2.soft.carexpenses.obj.ItemNotify;
import kb2.soft.carexpenses.obj.ItemPart;
import kb2.soft.carexpenses.obj.ItemPat;
import kb2.soft.carexpenses.obj.ItemVeh;

/**
 * The app's database. Every table has _id first, then the columns of its DEF_ array in that order,
 * which is the order the item's readFields reads. A full row ("SELECT *" or a query without a
 * column list) therefore reads straight into the item. Each method gets the database itself, so
 * it works whether or not open() was called; close() closes it until the next call.
 */
public class DBAdapter extends SQLiteOpenHelper {
	/**
	 * File name given to SQLiteOpenHelper, which keeps it in the app's private databases folder.
	 */
	public static final String DB_NAME = "carexpenses.db";
	public static final int DB_VERSION = 1;

	public static final String TABLE_VEHICLE = "vehicle";
	public static final String TABLE_EXPENSE = "expense";
	public static final String TABLE_FUEL = "fuel";
	public static final String TABLE_PATTERN = "pattern";
	public static final String TABLE_CATEGORY = "category";
	public static final String TABLE_PART = "part";
	public static final String TABLE_EXP_PART = "exp_part";
	public static final String TABLE_EXP_PAT = "exp_pat";
	public static final String TABLE_IMAGE = "image";
	public static final String TABLE_NOTE = "note";
	public static final String TABLE_NOTIFY = "notify";
	public static final String TABLE_EVENT = "event";
	public static final String TABLE_CALENDAR = "calendar";
	public static final String TABLE_MONEY_TYPE = "money_type";
	public static final String TABLE_FUEL_TYPE = "fuel_type";

	/**
	 * Primary key of every table; Android's cursor adapters expect this column name.
	 */
	public static final String KEY_ID = "_id";
	/** The vehicle id column of expense, fuel, pattern, part, note, notify and event. */
	public static final String KEY_VEHICLE = "vehicle";
	public static final String KEY_ID_EXPENSE = "id_expense";
	public static final String KEY_ID_PATTERN = "id_pattern";
	public static final String KEY_ID_PART = "id_part";
	public static final String KEY_ID_CATEGORY = "id_category";

	/** Id of the seeded fuel pattern (category 7, avatar 35); AddData.ID_PATTERN_FUEL starts with it. */
	public static final int ID_PATTERN_FUEL_SEED = 7;
	/** Id of the seeded category that includes fuel. */
	public static final int ID_CATEGORY_FUEL_SEED = 7;

	// Columns after _id, as "name TYPE", in the order of the item's readFields.
	public static final String[] DEF_VEHICLE = {"name TEXT", "comment TEXT", "avatar INTEGER", "mil_unit INTEGER",
			"vol_unit INTEGER", "volmil_unit INTEGER", "currency TEXT", "order_currency INTEGER", "calc_method INTEGER",
			"miladd_method INTEGER", "tank_count INTEGER", "tank_main INTEGER", "tank_volume REAL",
			"tank_volume_rest REAL", "tank_volume_1 REAL", "tank_volume_rest_1 REAL", "sell_date INTEGER",
			"buy_date INTEGER", "sell_price REAL", "buy_price REAL", "sell_mileage INTEGER", "buy_mileage INTEGER",
			"veh_manufacturer TEXT", "veh_model TEXT", "veh_modification TEXT", "veh_equipment TEXT",
			"veh_birthday INTEGER", "veh_vin TEXT", "veh_body INTEGER", "veh_color INTEGER", "engine_volume INTEGER",
			"engine_type INTEGER", "tm_type INTEGER", "mil_coef REAL", "w_def INTEGER", "h_def INTEGER",
			"r_def INTEGER", "w_set INTEGER", "h_set INTEGER", "r_set INTEGER", "coef_a INTEGER", "coef_b REAL",
			"coef_c INTEGER", "oil_capacity REAL", "oil_type TEXT", "brake_fluid_capacity REAL",
			"brake_fluid_type TEXT", "coolant_capacity REAL", "coolant_type TEXT", "key_code TEXT", "mms_code TEXT",
			"tire_pressure_before REAL", "tire_pressure_behind REAL", "buy_calc INTEGER", "sell_calc INTEGER",
			"last_mileage INTEGER", "last_date INTEGER"};
	/**
	 * Order shared by expValues and the item's reader. CalcExp filters on vehicle and sorts on
	 * date and mileage.
	 */
	public static final String[] DEF_EXPENSE = {"vehicle INTEGER", "date INTEGER", "mileage INTEGER", "name TEXT",
			"note TEXT", "total_costpart REAL", "total_costwork REAL", "predicated_mileage INTEGER"};
	/**
	 * Unlike expense, date comes before vehicle here. fuelValues and the addFuel and updateFuel
	 * parameters follow this order.
	 */
	public static final String[] DEF_FUEL = {"date INTEGER", "vehicle INTEGER", "note TEXT", "mileage INTEGER",
			"volume REAL", "volumecost REAL", "cost REAL", "type TEXT", "mark INTEGER", "mileageadd INTEGER",
			"current_tank INTEGER", "tankvolume REAL", "volumemileage REAL", "costmileage REAL",
			"volumemileage_1 REAL", "costmileage_1 REAL", "mil_coef REAL", "consumption_comp_0 REAL",
			"consumption_comp_1 REAL", "missed INTEGER"};
	/**
	 * A vehicle value of 0 marks a pattern for all vehicles, as getPatCatVehFiltered matches
	 * p.vehicle = 0; the seeds use 0.
	 */
	public static final String[] DEF_PATTERN = {"name TEXT", "comment TEXT", "avatar INTEGER", "id_category INTEGER",
			"period_type INTEGER", "period_mileage INTEGER", "period_month REAL", "period_mileage_once INTEGER",
			"period_date_once INTEGER", "event_show INTEGER", "expense_when INTEGER", "expense_type INTEGER",
			"vehicle INTEGER", "fuel_includes INTEGER", "period_from_first INTEGER", "period_done INTEGER"};
	public static final String[] DEF_CATEGORY = {"name TEXT", "comment TEXT", "expense_type INTEGER", "color INTEGER",
			"stat_included INTEGER", "fuel_includes INTEGER"};
	public static final String[] DEF_PART = {"name TEXT", "comment TEXT", "avatar INTEGER", "reusable INTEGER",
			"vehicle INTEGER", "recycle_mileage INTEGER"};
	public static final String[] DEF_EXP_PART = {"id_expense INTEGER", "id_part INTEGER", "comment TEXT",
			"costpart REAL", "costwork REAL", "count_in REAL", "count_out REAL", "installed INTEGER"};
	public static final String[] DEF_EXP_PAT = {"id_expense INTEGER", "id_pattern INTEGER", "costpart REAL",
			"costwork REAL", "note TEXT"};
	/**
	 * The only BLOB column. onCreate gives it no NOT NULL default, so it may hold NULL.
	 */
	public static final String[] DEF_IMAGE = {"id_object INTEGER", "type_object INTEGER", "image BLOB"};
	public static final String[] DEF_NOTE = {"note TEXT", "color INTEGER", "vehicle INTEGER", "period_type INTEGER",
			"period_mileage INTEGER", "period_month REAL", "period_mileage_once INTEGER", "period_date_once INTEGER"};
	public static final String[] DEF_NOTIFY = {"note TEXT", "color INTEGER", "avatar INTEGER", "event_src INTEGER",
			"vehicle INTEGER", "parent_id INTEGER", "mileage INTEGER", "date INTEGER", "datetime INTEGER",
			"notify_type INTEGER", "notify_when INTEGER", "notify_shown INTEGER", "notify_id INTEGER",
			"notify_missed INTEGER"};
	public static final String[] DEF_EVENT = {"note TEXT", "color INTEGER", "avatar INTEGER", "event_src INTEGER",
			"vehicle INTEGER", "parent_id INTEGER", "period_last_mileage INTEGER", "period_last_date INTEGER",
			"period_future_mileage INTEGER", "period_future_date INTEGER", "resource INTEGER", "count_exp INTEGER",
			"diff_mileage INTEGER", "diff_date INTEGER", "diff_date_neg INTEGER", "progress INTEGER"};
	public static final String[] DEF_CALENDAR = {"id_cal INTEGER", "account_name TEXT", "calendar_display_name TEXT",
			"owner_account TEXT", "account_type TEXT"};
	public static final String[] DEF_MONEY_TYPE = {"code TEXT", "name TEXT", "symbol TEXT", "equal REAL",
			"equal_orig REAL"};
	public static final String[] DEF_FUEL_TYPE = {"name TEXT"};

	/**
	 * Pairs of table name and column list, in creation order. onCreate walks this array, so a new
	 * table needs an entry here plus its DEF_ array.
	 */
	private static final Object[][] TABLES = {{TABLE_VEHICLE, DEF_VEHICLE}, {TABLE_EXPENSE, DEF_EXPENSE},
			{TABLE_FUEL, DEF_FUEL}, {TABLE_PATTERN, DEF_PATTERN}, {TABLE_CATEGORY, DEF_CATEGORY}, {TABLE_PART, DEF_PART},
			{TABLE_EXP_PART, DEF_EXP_PART}, {TABLE_EXP_PAT, DEF_EXP_PAT}, {TABLE_IMAGE, DEF_IMAGE},
			{TABLE_NOTE, DEF_NOTE}, {TABLE_NOTIFY, DEF_NOTIFY}, {TABLE_EVENT, DEF_EVENT},
			{TABLE_CALENDAR, DEF_CALENDAR}, {TABLE_MONEY_TYPE, DEF_MONEY_TYPE}, {TABLE_FUEL_TYPE, DEF_FUEL_TYPE}};

	// Seed: categories 1..7 (7 includes fuel), one pattern each (the one of 7 is the fuel pattern).
	private static final int[] SEED_CAT_NAMES = {R.string.db_cat_1, R.string.db_cat_2, R.string.db_cat_3,
			R.string.db_cat_4, R.string.db_cat_5, R.string.db_cat_6, R.string.db_cat_7};
	/**
	 * Read together with SEED_CAT_NAMES and SEED_PAT_AVATARS at the same index i, so the three
	 * arrays must keep the same length.
	 */
	private static final int[] SEED_PAT_NAMES = {R.string.db_pat_1, R.string.db_pat_2, R.string.db_pat_3,
			R.string.db_pat_4, R.string.db_pat_5, R.string.db_pat_6, R.string.db_pat_7};
	private static final int[] SEED_PAT_AVATARS = {2, 6, 11, 17, 22, 28, 35};

	/**
	 * Used only in onCreate, to resolve the seed strings in the device's language.
	 */
	private final Context context;

	/**
	 * The file is not opened here; SQLiteOpenHelper creates or opens it on the first database
	 * access, which also runs onCreate for a new file.
	 */
	public DBAdapter(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		this.context = context;
	}

	/**
	 * Only forces the file to open, or to be created and seeded. Every other method calls
	 * getWritableDatabase again and gets the database that is already open.
	 */
	public DBAdapter open() {
		getWritableDatabase();
		return this;
	}

	/**
	 * Same instance as the one db() returns, for callers that need the SQLiteDatabase itself.
	 */
	public SQLiteDatabase getDatabase() {
		return getWritableDatabase();
	}

	private SQLiteDatabase db() {
		return getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Each table becomes CREATE TABLE name (_id INTEGER PRIMARY KEY AUTOINCREMENT, ...). TEXT
		// columns get NOT NULL DEFAULT '', BLOB columns nothing, and all others NOT NULL DEFAULT
		// 0, so an omitted column reads as empty or 0. AUTOINCREMENT keeps deleted ids from being
		// reused. For example, DEF_FUEL_TYPE yields fuel_type (_id ..., name TEXT NOT NULL DEFAULT
		// '').
		for (Object[] t : TABLES) {
			StringBuilder sql = new StringBuilder("CREATE TABLE " + t[0] + " (_id INTEGER PRIMARY KEY AUTOINCREMENT");
			for (String def : (String[]) t[1]) {
				sql.append(", ").append(def).append(def.endsWith("TEXT") ? " NOT NULL DEFAULT ''"
						: def.endsWith("BLOB") ? "" : " NOT NULL DEFAULT 0");
			}
			db.execSQL(sql.append(")").toString());
		}
		// Ids are set explicitly, so categories are 1..7. Each pattern takes its category's id,
		// and the fuel one maps to ID_PATTERN_FUEL_SEED, which is also 7.
		for (int i = 0; i < SEED_CAT_NAMES.length; i++) {
			int id = i + 1;
			int fuel = id == ID_CATEGORY_FUEL_SEED ? 1 : 0;
			// In DEF_CATEGORY order: the resource name, an empty comment, expense_type 1, color i,
			// stat_included 1, and fuel_includes 1 only for the fuel category.
			ContentValues cat = values(DEF_CATEGORY, context.getString(SEED_CAT_NAMES[i]), "", 1, i, 1, fuel);
			cat.put(KEY_ID, id);
			db.insert(TABLE_CATEGORY, null, cat);
			int patId = id == ID_CATEGORY_FUEL_SEED ? ID_PATTERN_FUEL_SEED : id;
			// Sixteen values in DEF_PATTERN order. id_category is the category id, expense_type is
			// 1, vehicle is 0 (all vehicles), fuel_includes follows the category, and the rest are
			// 0.
			ContentValues pat = values(DEF_PATTERN, context.getString(SEED_PAT_NAMES[i]), "", SEED_PAT_AVATARS[i],
					id, 0, 0, 0f, 0, 0, 0, 0, 1, 0, fuel, 0, 0);
			pat.put(KEY_ID, patId);
			db.insert(TABLE_PATTERN, null, pat);
		}
		// One money type. Its code and name come from the same string resource, and equal and
		// equal_orig are 1.
		db.insert(TABLE_MONEY_TYPE, null, values(DEF_MONEY_TYPE, context.getString(R.string.db_money_type_code),
				context.getString(R.string.db_money_type_code), context.getString(R.string.db_money_type_symbol), 1f, 1f));
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	// ---------------------------------------------------------------- helpers

	/** A float as the double of its decimal text, so 0.1f is stored as 0.1 and matches "0.1" in a filter. */
	private static double real(float f) {
		// A plain widening cast would store 0.1f as 0.10000000149011612; going through the text
		// keeps the short decimal.
		return Double.parseDouble(Float.toString(f));
	}

	/** Values for the columns of def, given in the same order. */
	private static ContentValues values(String[] def, Object... v) {
		// Catches a field list that has drifted from its DEF_ array before the database is
		// touched, so the insert or update fails with this exception.
		if (v.length != def.length) throw new IllegalArgumentException("columns " + def.length + ", values " + v.length);
		ContentValues cv = new ContentValues();
		for (int i = 0; i < def.length; i++) {
			// The column name is the text before the first space of "name TYPE".
			String col = def[i].substring(0, def[i].indexOf(' '));
			// null becomes '' for TEXT columns, matching their NOT NULL DEFAULT '', and SQL NULL
			// for the rest. Float goes through real(). A type not listed, such as Boolean or
			// Double, is stored as its toString text.
			Object o = v[i];
			if (o == null) {
				if (def[i].endsWith("TEXT")) cv.put(col, "");
				else cv.putNull(col);
			} else if (o instanceof String) cv.put(col, (String) o);
			else if (o instanceof Integer) cv.put(col, (Integer) o);
			else if (o instanceof Long) cv.put(col, (Long) o);
			else if (o instanceof Float) cv.put(col, real((Float) o));
			else if (o instanceof byte[]) cv.put(col, (byte[]) o);
			else cv.put(col, o.toString());
		}
		return cv;
	}

	/** The columns of def prefixed with the alias (alias._id first). */
	private static String cols(String alias, String[] def) {
		// Example: cols("p", DEF_CATEGORY) gives "p._id, p.name, p.comment, p.expense_type,
		// p.color, p.stat_included, p.fuel_includes".
		StringBuilder sb = new StringBuilder(alias + "._id");
		for (String d : def) sb.append(", ").append(alias).append('.').append(d.substring(0, d.indexOf(' ')));
		return sb.toString();
	}

	/** As cols, each renamed prefix_name, so an outer query sees only the main table's names plain. */
	private static String colsAs(String alias, String[] def, String prefix) {
		// Example: colsAs("c", DEF_CATEGORY, "cat_") gives "c._id AS cat__id, c.name AS cat_name,
		// ...". The id is prefix plus "_id", so with "cat_" it has two underscores.
		StringBuilder sb = new StringBuilder(alias + "._id AS " + prefix + "_id");
		for (String d : def) {
			String c = d.substring(0, d.indexOf(' '));
			sb.append(", ").append(alias).append('.').append(c).append(" AS ").append(prefix).append(c);
		}
		return sb.toString();
	}

	private static String[] args(Object... a) {
		// Each value becomes its decimal text for ? binding, e.g. the long 12 becomes "12".
		String[] s = new String[a.length];
		for (int i = 0; i < a.length; i++) s[i] = String.valueOf(a[i]);
		return s;
	}

	private static String emptyToNull(String s) {
		// A blank selection or sort becomes null, so SQLiteDatabase.query leaves out WHERE or
		// ORDER BY instead of writing an empty clause.
		return s == null || s.trim().length() == 0 ? null : s;
	}

	private Cursor query(String table, String selection, String[] args, String sort) {
		// A null column list selects every column in table order, _id first, which is the layout
		// the item readers expect.
		return db().query(table, null, emptyToNull(selection), args, null, null, emptyToNull(sort));
	}

	/**
	 * At most one row, since _id is the primary key.
	 */
	private Cursor byId(String table, long id) {
		return query(table, "_id=?", args(id), null);
	}

	private Cursor lastId(String table) {
		// One row with MAX(_id). On an empty table that value is SQL NULL.
		return db().rawQuery("SELECT MAX(_id) FROM " + table, null);
	}

	private long insert(String table, ContentValues cv) {
		// Returns the new row id, or -1 when SQLiteDatabase.insert fails.
		return db().insert(table, null, cv);
	}

	private void update(String table, long id, ContentValues cv) {
		// Writes every DEF_ column of the row, not only the changed ones, because the values come
		// from the whole item.
		db().update(table, cv, "_id=?", args(id));
	}

	private void delete(String table, String where, String... whereArgs) {
		// whereArgs fill the ? marks of where, in order.
		db().delete(table, where, whereArgs);
	}

	/** Rows of "SELECT * FROM (inner)" filtered and sorted by the caller's fragments. */
	private Cursor wrapped(String inner, String selection, String[] args, String sort) {
		// The wrapper lets the caller filter and sort by the inner query's output names, including
		// the renamed joined columns, without table aliases. selection and sort are pasted in as
		// text, so only values belong in args.
		String sql = "SELECT * FROM (" + inner + ")";
		if (emptyToNull(selection) != null) sql += " WHERE " + selection;
		if (emptyToNull(sort) != null) sql += " ORDER BY " + sort;
		return db().rawQuery(sql, args);
	}

	// ---------------------------------------------------------------- vehicles

	private static ContentValues vehValues(ItemVeh v) {
		// Values in DEF_VEHICLE order. values() throws if a field is added on one side only.
		return values(DEF_VEHICLE, v.NAME, v.COMMENT, v.AVATAR, v.MIL_UNIT, v.VOL_UNIT, v.VOLMIL_UNIT, v.CURRENCY,
				v.ORDER_CURRENCY, v.CALC_METHOD, v.MILADD_METHOD, v.TANK_COUNT, v.TANK_MAIN, v.TANK_0_VOLUME,
				v.TANK_0_VOLUME_REST, v.TANK_1_VOLUME, v.TANK_1_VOLUME_REST, v.SELL_DATE, v.BUY_DATE, v.SELL_PRICE,
				v.BUY_PRICE, v.SELL_MILEAGE, v.BUY_MILEAGE, v.MANUFACTURER, v.MODEL, v.MODIFICATION, v.EQUIPMENT,
				v.BIRTHDAY, v.VIN, v.BODY, v.COLOR, v.ENGINE_VOLUME, v.ENGINE_TYPE, v.TM_TYPE, v.MIL_COEF, v.TIRE_W_DEF,
				v.TIRE_H_DEF, v.TIRE_R_DEF, v.TIRE_W_SET, v.TIRE_H_SET, v.TIRE_R_SET, v.MILEAGE_COEF_A,
				v.MILEAGE_COEF_B, v.MILEAGE_COEF_C, v.OIL_CAPACITY, v.OIL_TYPE, v.BRAKE_FLUID_CAPACITY,
				v.BRAKE_FLUID_TYPE, v.COOLANT_CAPACITY, v.COOLANT_TYPE, v.KEY_CODE, v.MMS_CODE, v.TIRE_PRESSURE_BEFORE,
				v.TIRE_PRESSURE_BEHIND, v.BUY_CALC, v.SELL_CALC, v.LAST_MILEAGE, v.LAST_DATE);
	}

	public long addVeh(ItemVeh v) {
		return insert(TABLE_VEHICLE, vehValues(v));
	}

	public void updateVeh(ItemVeh v) {
		// v.ID picks the row and is not among the written columns; the same holds for every
		// updateX below.
		update(TABLE_VEHICLE, v.ID, vehValues(v));
	}

	public void delVeh(long id) {
		// Deletes only the vehicle row. Rows in other tables that carry this vehicle id are left
		// as they are by this call.
		delete(TABLE_VEHICLE, "_id=?", String.valueOf(id));
	}

	public Cursor getVeh(long id) {
		return byId(TABLE_VEHICLE, id);
	}

	public Cursor getVehAll() {
		return query(TABLE_VEHICLE, null, null, KEY_ID);
	}

	public Cursor getVehLastId() {
		return lastId(TABLE_VEHICLE);
	}

	// ---------------------------------------------------------------- expenses

	private static ContentValues expValues(ItemExp e) {
		return values(DEF_EXPENSE, e.ID_VEHICLE, e.DATE, e.MILEAGE, e.NAME, e.NOTE, e.TOTAL_COSTPART, e.TOTAL_COSTWORK,
				e.PREDICATED_MILEAGE);
	}

	public long addExp(ItemExp e) {
		return insert(TABLE_EXPENSE, expValues(e));
	}

	public void updateExp(ItemExp e) {
		update(TABLE_EXPENSE, e.ID, expValues(e));
	}

	public void delExp(long id) {
		// The expense's exp_part and exp_pat links are not removed here; deleteExpPartForExp and
		// deleteExpPatForExp remove them.
		delete(TABLE_EXPENSE, "_id=?", String.valueOf(id));
	}

	public Cursor getExp(long id) {
		return byId(TABLE_EXPENSE, id);
	}

	public Cursor getExpFilteredSorted(String sort, String selection, String arg) {
		// The single-argument form, so selection must hold exactly one ?.
		return query(TABLE_EXPENSE, selection, new String[]{arg}, sort);
	}

	public Cursor getExpFilteredSorted(String sort, String selection, String[] args) {
		return query(TABLE_EXPENSE, selection, args, sort);
	}

	public Cursor getExpLastId() {
		return lastId(TABLE_EXPENSE);
	}

	// ---------------------------------------------------------------- refills

	private static ContentValues fuelValues(int date, long vehicle, String note, int mileage, float volume,
			float volumecost, float cost, String type, int mark, int mileageAdd, int currentTank, float tankRest,
			float consumption0, float tripCost0, float consumption1, float tripCost1, float milCoef,
			float consumptionComp0, float consumptionComp1, int missed) {
		// Position, not name, picks the column. tankRest fills tankvolume, consumption0 fills
		// volumemileage, tripCost0 fills costmileage, and the _1 pair comes next.
		return values(DEF_FUEL, date, vehicle, note, mileage, volume, volumecost, cost, type, mark, mileageAdd,
				currentTank, tankRest, consumption0, tripCost0, consumption1, tripCost1, milCoef, consumptionComp0,
				consumptionComp1, missed);
	}

	public long addFuel(int date, long vehicle, String note, int mileage, float volume, float volumecost, float cost,
			String type, int mark, int mileageAdd, int currentTank, float tankRest, float consumption0, float tripCost0,
			float consumption1, float tripCost1, float milCoef, float consumptionComp0, float consumptionComp1,
			int missed) {
		return insert(TABLE_FUEL, fuelValues(date, vehicle, note, mileage, volume, volumecost, cost, type, mark,
				mileageAdd, currentTank, tankRest, consumption0, tripCost0, consumption1, tripCost1, milCoef,
				consumptionComp0, consumptionComp1, missed));
	}

	public void updateFuel(long id, int date, long vehicle, String note, int mileage, float volume, float volumecost,
			float cost, String type, int mark, int mileageAdd, int currentTank, float tankRest, float consumption0,
			float tripCost0, float consumption1, float tripCost1, float milCoef, float consumptionComp0,
			float consumptionComp1, int missed) {
		update(TABLE_FUEL, id, fuelValues(date, vehicle, note, mileage, volume, volumecost, cost, type, mark,
				mileageAdd, currentTank, tankRest, consumption0, tripCost0, consumption1, tripCost1, milCoef,
				consumptionComp0, consumptionComp1, missed));
	}

	public void delFuel(long id) {
		delete(TABLE_FUEL, "_id=?", String.valueOf(id));
	}

	public void delFuelAll(String selection, String arg) {
		// Deletes every refill matching a one-argument selection, e.g. "vehicle=?" with a vehicle
		// id.
		delete(TABLE_FUEL, selection, arg);
	}

	public Cursor getFuelAll() {
		return query(TABLE_FUEL, null, null, KEY_ID);
	}

	public Cursor getFuelFilteredSorted(String sort, String selection, String arg) {
		return query(TABLE_FUEL, selection, new String[]{arg}, sort);
	}

	public Cursor getFuelFilteredSorted(String sort, String selection, String[] args) {
		return query(TABLE_FUEL, selection, args, sort);
	}

	public Cursor getFuelType(long id) {
		return byId(TABLE_FUEL_TYPE, id);
	}

	// ---------------------------------------------------------------- categories and patterns

	private static ContentValues catValues(ItemCat c) {
		return values(DEF_CATEGORY, c.NAME, c.COMMENT, c.EXPENSE_TYPE, c.COLOR, c.STAT_INCLUDED, c.FUEL_INCLUDES);
	}

	public long addCat(ItemCat c) {
		return insert(TABLE_CATEGORY, catValues(c));
	}

	public void updateCat(ItemCat c) {
		update(TABLE_CATEGORY, c.ID, catValues(c));
	}

	public void delCat(long id) {
		delete(TABLE_CATEGORY, "_id=?", String.valueOf(id));
	}

	public Cursor getCat(long id) {
		return byId(TABLE_CATEGORY, id);
	}

	public Cursor getCatSorted(String sort) {
		// A blank sort leaves the rows in no defined order, because emptyToNull drops the ORDER
		// BY.
		return query(TABLE_CATEGORY, null, null, sort);
	}

	public Cursor getCatLastId() {
		return lastId(TABLE_CATEGORY);
	}

	private static ContentValues patValues(ItemPat p) {
		// p.PERIOD_DONE_AT_PURCHASE fills period_done; the order of the list, not the names, sets
		// the column.
		return values(DEF_PATTERN, p.NAME, p.COMMENT, p.AVATAR, p.ID_CATEGORY, p.PERIOD_TYPE, p.PERIOD_MILEAGE,
				p.PERIOD_MONTH, p.PERIOD_MILEAGE_ONCE, p.PERIOD_DATE_ONCE, p.EVENT_SHOW, p.EXPENSE_WHEN, p.EXPENSE_TYPE,
				p.ID_VEHICLE, p.FUEL_INCLUDES, p.PERIOD_FROM_FIRST, p.PERIOD_DONE_AT_PURCHASE);
	}

	public long addPat(ItemPat p) {
		return insert(TABLE_PATTERN, patValues(p));
	}

	public void updatePat(ItemPat p) {
		update(TABLE_PATTERN, p.ID, patValues(p));
	}

	public void delPat(long id) {
		delete(TABLE_PATTERN, "_id=?", String.valueOf(id));
	}

	/** The pattern's own columns only. */
	public Cursor getPat(long id) {
		return byId(TABLE_PATTERN, id);
	}

	public Cursor getPatFilteredSorted(String sort, String selection, String[] args) {
		return query(TABLE_PATTERN, selection, args, sort);
	}

	public Cursor getPatLastId() {
		return lastId(TABLE_PATTERN);
	}

	private static final String PAT_CAT_JOIN = " FROM " + TABLE_PATTERN + " p LEFT JOIN " + TABLE_CATEGORY
			+ " c ON p.id_category = c._id";

	/** The pattern's columns, then its category's. */
	public Cursor getPatCat(long id) {
		// Both tables' columns come unrenamed, so _id, name and comment appear twice and readers
		// go by position, pattern first. Because of the LEFT JOIN, a pattern without a matching
		// category still returns a row, with NULL category columns.
		return db().rawQuery("SELECT " + cols("p", DEF_PATTERN) + ", " + cols("c", DEF_CATEGORY) + PAT_CAT_JOIN
				+ " WHERE p._id = ?", args(id));
	}

	/** Pattern and category columns; selection and sort name the pattern's columns unqualified. */
	public Cursor getPatCatFilteredSorted(String sort, String selection, String arg) {
		// Wrapped so selection and sort can name pattern columns plainly. The category columns are
		// renamed with cat_ so that no name in the outer query appears twice.
		return wrapped("SELECT " + cols("p", DEF_PATTERN) + ", " + colsAs("c", DEF_CATEGORY, "cat_") + PAT_CAT_JOIN,
				selection, new String[]{arg}, sort);
	}

	/** Patterns of category args[0] for vehicle args[1] or for all vehicles, with their category's columns. */
	public Cursor getPatCatVehFiltered(String sort, String[] args) {
		// sort goes straight after ORDER BY, so it must not be blank here, unlike the helpers that
		// drop a blank sort. args[1] also matches patterns for all vehicles through vehicle = 0.
		return db().rawQuery("SELECT " + cols("p", DEF_PATTERN) + ", " + cols("c", DEF_CATEGORY) + PAT_CAT_JOIN
				+ " WHERE p.id_category = ? AND (p.vehicle = ? OR p.vehicle = 0) ORDER BY " + sort, args);
	}

	// ---------------------------------------------------------------- expense links

	private static ContentValues expPatValues(ItemExpPat e) {
		return values(DEF_EXP_PAT, e.ID_EXPENSE, e.ID_PATTERN, e.COSTPART, e.COSTWORK, e.NOTE);
	}

	public long addExpPat(ItemExpPat e) {
		return insert(TABLE_EXP_PAT, expPatValues(e));
	}

	public void updateExpPat(ItemExpPat e) {
		update(TABLE_EXP_PAT, e.ID, expPatValues(e));
	}

	public void delExpPat(long id) {
		delete(TABLE_EXP_PAT, "_id=?", String.valueOf(id));
	}

	public void deleteExpPatForExp(long idExpense) {
		delete(TABLE_EXP_PAT, "id_expense=?", String.valueOf(idExpense));
	}

	public Cursor getExpPatFilteredSorted(String sort, String selection, String[] args) {
		return query(TABLE_EXP_PAT, selection, args, sort);
	}

	/** Links of pattern args[0]. */
	public Cursor getExpPatForPat(String sort, String[] args) {
		return query(TABLE_EXP_PAT, "id_pattern=?", args, sort);
	}

	/** Links of expense args[0]: the link's columns, then its pattern's, then the pattern's category's. */
	public Cursor getExpPatCatForExp(String sort, String[] args) {
		// The two LEFT JOINs keep a link even when its pattern or category row is gone. The
		// id_expense filter and the sort refer to the link's own unrenamed columns.
		return wrapped("SELECT " + cols("ep", DEF_EXP_PAT) + ", " + colsAs("p", DEF_PATTERN, "pat_") + ", "
				+ colsAs("c", DEF_CATEGORY, "cat_") + " FROM " + TABLE_EXP_PAT + " ep LEFT JOIN " + TABLE_PATTERN
				+ " p ON ep.id_pattern = p._id LEFT JOIN " + TABLE_CATEGORY + " c ON p.id_category = c._id",
				"id_expense=?", args, sort);
	}

	public Cursor getExpPatLastId() {
		return lastId(TABLE_EXP_PAT);
	}

	private static ContentValues expPartValues(ItemExpPart e) {
		return values(DEF_EXP_PART, e.ID_EXPENSE, e.ID_PART, e.COMMENT, e.COSTPART, e.COSTWORK, e.COUNT_IN,
				e.COUNT_OUT, e.INSTALLED);
	}

	public long addExpPart(ItemExpPart e) {
		return insert(TABLE_EXP_PART, expPartValues(e));
	}

	public void updateExpPart(ItemExpPart e) {
		update(TABLE_EXP_PART, e.ID, expPartValues(e));
	}

	public void delExpPart(long id) {
		delete(TABLE_EXP_PART, "_id=?", String.valueOf(id));
	}

	public void deleteExpPartForExp(long idExpense) {
		delete(TABLE_EXP_PART, "id_expense=?", String.valueOf(idExpense));
	}

	public Cursor getExpPartFilteredSorted(String sort, String selection, String[] args) {
		return query(TABLE_EXP_PART, selection, args, sort);
	}

	/** Links of expense args[0]: the link's columns, then its part's. */
	public Cursor getExpPartPartForExp(String sort, String[] args) {
		// Part columns are renamed with part_, so id_expense and the sort names refer to the link.
		return wrapped("SELECT " + cols("ep", DEF_EXP_PART) + ", " + colsAs("pt", DEF_PART, "part_") + " FROM "
				+ TABLE_EXP_PART + " ep LEFT JOIN " + TABLE_PART + " pt ON ep.id_part = pt._id",
				"id_expense=?", args, sort);
	}

	/** Links of a part: the link's columns, then the mileage and date of their expense, by mileage. */
	public Cursor getExpPartExpForPart(long idPart) {
		// The inner JOIN leaves out links whose expense row no longer exists. The expense's
		// mileage and date follow the link columns under their own names.
		return db().rawQuery("SELECT " + cols("ep", DEF_EXP_PART) + ", e.mileage, e.date FROM " + TABLE_EXP_PART
				+ " ep JOIN " + TABLE_EXPENSE + " e ON ep.id_expense = e._id WHERE ep.id_part = ?"
				+ " ORDER BY e.mileage, e.date", args(idPart));
	}

	public Cursor getExpPartLastId() {
		return lastId(TABLE_EXP_PART);
	}

	// ---------------------------------------------------------------- images

	public long addImage(ItemImage i) {
		// DATA is stored as a BLOB, and a null DATA as NULL, which the BLOB column allows.
		return insert(TABLE_IMAGE, values(DEF_IMAGE, i.ID_OBJECT, i.TYPE_OBJECT, i.DATA));
	}

	public void delImage(long id) {
		delete(TABLE_IMAGE, "_id=?", String.valueOf(id));
	}

	public void deleteImageForObject(long idObject, int typeObject) {
		// Both id and type are matched, so deleting one object's images leaves those of another
		// type with the same id.
		delete(TABLE_IMAGE, "id_object=? AND type_object=?", String.valueOf(idObject), String.valueOf(typeObject));
	}

	/** Images of object args[0] of type args[1]. */
	public Cursor getImageForObject(String sort, String[] args) {
		return query(TABLE_IMAGE, "id_object=? AND type_object=?", args, sort);
	}

	public Cursor getImageLastId() {
		return lastId(TABLE_IMAGE);
	}

	// ---------------------------------------------------------------- parts

	private static ContentValues partValues(ItemPart p) {
		return values(DEF_PART, p.NAME, p.COMMENT, p.AVATAR, p.REUSABLE, p.ID_VEHICLE, p.RECYCLE_MILEAGE);
	}

	public long addPart(ItemPart p) {
		return insert(TABLE_PART, partValues(p));
	}

	public void updatePart(ItemPart p) {
		update(TABLE_PART, p.ID, partValues(p));
	}

	public void delPart(long id) {
		delete(TABLE_PART, "_id=?", String.valueOf(id));
	}

	public Cursor getPart(long id) {
		return byId(TABLE_PART, id);
	}

	public Cursor getPartAll() {
		return query(TABLE_PART, null, null, KEY_ID);
	}

	/** Parts of vehicle args[0] or args[1] (the callers pass the vehicle and 0, for all vehicles). */
	public Cursor getPartFiltered(String sort, String[] args) {
		return query(TABLE_PART, "vehicle=? OR vehicle=?", args, sort);
	}

	/** Parts matching a filter's condition (on the part's columns) and its parameters. */
	public Cursor getPartItemFiltered(String sort, String selection, String[] args) {
		return query(TABLE_PART, selection, args, sort);
	}

	public Cursor getPartLastId() {
		return lastId(TABLE_PART);
	}

	// ---------------------------------------------------------------- notes

	private static ContentValues noteValues(ItemNote n) {
		return values(DEF_NOTE, n.NOTE, n.COLOR, n.ID_VEHICLE, n.PERIOD_TYPE, n.PERIOD_MILEAGE, n.PERIOD_MONTH,
				n.PERIOD_MILEAGE_ONCE, n.PERIOD_DATE_ONCE);
	}

	public long addNote(ItemNote n) {
		return insert(TABLE_NOTE, noteValues(n));
	}

	public void updateNote(ItemNote n) {
		update(TABLE_NOTE, n.ID, noteValues(n));
	}

	public void delNote(long id) {
		delete(TABLE_NOTE, "_id=?", String.valueOf(id));
	}

	public Cursor getNote(long id) {
		return byId(TABLE_NOTE, id);
	}

	public Cursor getNoteAll() {
		return query(TABLE_NOTE, null, null, KEY_ID);
	}

	public Cursor getNoteFilteredSorted(String sort, String selection, String[] args) {
		return query(TABLE_NOTE, selection, args, sort);
	}

	public Cursor getNoteLastId() {
		return lastId(TABLE_NOTE);
	}

	// ---------------------------------------------------------------- notifications and events

	private static ContentValues notifyValues(ItemNotify n) {
		return values(DEF_NOTIFY, n.NOTE, n.COLOR, n.AVATAR, n.EVENT_SRC, n.ID_VEHICLE, n.ID_PARENT, n.MILEAGE, n.DATE,
				n.DATETIME, n.NOTIFY_TYPE, n.NOTIFY_WHEN, n.NOTIFY_SHOWN, n.NOTIFY_ID, n.NOTIFY_MISSED);
	}

	public long addNotify(ItemNotify n) {
		return insert(TABLE_NOTIFY, notifyValues(n));
	}

	public void updateNotify(ItemNotify n) {
		update(TABLE_NOTIFY, n.ID, notifyValues(n));
	}

	public void delNotify(long id) {
		delete(TABLE_NOTIFY, "_id=?", String.valueOf(id));
	}

	/** Removes the notifications made from a parent record (event_src 0 pattern, 1 note, 2 part). */
	public void deleteNotifyForObject(long idParent, int eventSrc) {
		delete(TABLE_NOTIFY, "parent_id=? AND event_src=?", String.valueOf(idParent), String.valueOf(eventSrc));
	}

	public Cursor getNotifyAll() {
		return query(TABLE_NOTIFY, null, null, KEY_ID);
	}

	public Cursor getNotifySorted(String sort) {
		return query(TABLE_NOTIFY, null, null, sort);
	}

	public Cursor getNotifyFiltered(String sort, String selection, String[] args) {
		return query(TABLE_NOTIFY, selection, args, sort);
	}

	public Cursor getNotifyLastId() {
		return lastId(TABLE_NOTIFY);
	}

	public long addEvent(ItemEvent e) {
		// Sixteen values matched to DEF_EVENT by position; values() throws on a count mismatch.
		return insert(TABLE_EVENT, values(DEF_EVENT, e.NOTE, e.COLOR, e.AVATAR, e.EVENT_SRC, e.ID_VEHICLE, e.ID_PARENT,
				e.PERIOD_LAST_MILEAGE, e.PERIOD_LAST_DATE, e.PERIOD_FUTURE_MILEAGE, e.PERIOD_FUTURE_DATE, e.RESOURCE,
				e.COUNT_EXP, e.DIFF_MILEAGE, e.DIFF_DATE, e.DIFF_DATE_NEG, e.PROGRESS));
	}

	// ---------------------------------------------------------------- calendars and money types

	private static ContentValues calValues(ItemCal c) {
		return values(DEF_CALENDAR, c.ID_CAL, c.ACCOUNT_NAME, c.CALENDAR_DISPLAY_NAME, c.OWNER_ACCOUNT, c.ACCOUNT_TYPE);
	}

	public long addCal(ItemCal c) {
		return insert(TABLE_CALENDAR, calValues(c));
	}

	/** Updates the row of the same calendar id (ItemCal.addWithCheck keys on it). */
	public void updateCal(ItemCal c) {
		// Matches on id_cal, not _id, so every row with that calendar id is rewritten.
		db().update(TABLE_CALENDAR, calValues(c), "id_cal=?", args(c.ID_CAL));
	}

	public void delCal(long id) {
		delete(TABLE_CALENDAR, "_id=?", String.valueOf(id));
	}

	public Cursor getCalForContentId(long idCal) {
		// Looks up by the id_cal column, not the row's _id.
		return query(TABLE_CALENDAR, "id_cal=?", args(idCal), null);
	}

	/** Money types: _id, code, name, symbol, equal, equal_orig. */
	public Cursor getMoneyTypeAll() {
		return query(TABLE_MONEY_TYPE, null, null, KEY_ID);
	}
}
