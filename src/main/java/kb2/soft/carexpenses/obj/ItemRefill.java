/*
 * Represents one fuel record and moves it between a database row, the entry defaults and a
 * tab-separated text line. The constructor takes its defaults from the current vehicle and
 * AddData's last-record values. read loads a row by fixed positions and then runs checkFields. add
 * and update run checkFields, then prepareFields, then hand every stored field to AddData.db.
 * checkFields keeps volume, price and cost consistent and derives MARK when none is set, and that
 * mark drives the flags, the icon and the title.
 */
package kb2.soft.carexpenses.obj;

import android.content.Context;
import android.database.Cursor;

import java.util.Calendar;

import kb2.soft.carexpenses.R;
import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.common.AppSett;
import kb2.soft.carexpenses.tool.UtilString;
import kb2.soft.carexpenses.tool.UtilCalendar;

public class ItemRefill extends Item {

    public long ID;
    public int DATE;
    public long ID_VEHICLE;
    public String NOTE;
    /**
     * Set by read to the values just loaded, so they keep the stored mileage and addition if
     * MILEAGE or MILEAGE_ADD changes later, for example through recalcMileage.
     */
    public int MILEAGE, MILEAGE_CLONE;
    public float VOLUME, VOLUMECOST, COST;
    /**
     * Text written to the type column on save; prepareFields sets it to ID_FUELTYPE as a string
     * when that id is positive.
     */
    public String TYPE;
    public int ID_FUELTYPE, MARK, MILEAGE_ADD, MILEAGE_ADD_CLONE;
    public int CURRENT_TANK;
    public float TANK_REST;
    public float[] CONSUMPTION = new float[3];    //0 - MainTank, 1 - DubbleTank, 2 - sum
    /**
     * Same tank layout as CONSUMPTION, with index 2 being the sum that read builds.
     */
    public float[] TRIP_COST = new float[3];
    public float MIL_COEF;
    /**
     * Only indexes 0 and 1 are read, written, exported and imported; index 2 is not used here.
     */
    public float[] CONSUMPTION_COMP = new float[3];
    public int MISSED;
    /**
     * Filled only by defineFuelType during export; its NAME is what the type column carries out.
     */
    ItemFuelType FUELTYPE = new ItemFuelType();
    public boolean ADD_NO_EDIT = false, MIL_ADD = false;
    /**
     * Raw text of the type column as read; it is "0" until a row is loaded.
     */
    public String ID_TYPE_PARSED;

    /**
     * The constructor sets all four. The conditions in checkFields unbox FULLTANK, so it must not
     * be null when they run.
     */
    public Boolean CHECKPOINT, FULLTANK, TANK_REST_KNOWN, INFO_FINAL_RECORD;
    public String INFO_FUELTYPE_NAME;
    public int INFO_FUELTYPE_COLOR, INFO_MARK_AVATAR, INFO_WEIGHT_0, INFO_WEIGHT_1, INFO_WEIGHT_VOID;
    public Calendar DATE_CALENDAR;
    /**
     * Only read sets DATE_EXIST. TYPE_DEFINED is set true by the constructor and by read, and
     * defineFuelType looks up the type only while it is true.
     */
    public boolean DATE_EXIST, TYPE_DEFINED;

    /**
     * Import data: parse fills IMPORT_TYPE and IMPORT_VEHICLE_NAME from the line, and no other
     * field of this group is written in this class.
     */
    public int IMPORT_ID;
    public String IMPORT_TYPE;
    public int IMPORT_ID_FUELTYPE;
    public String IMPORT_VEHICLE_NAME;
    public boolean IMPORT_VEHICLE_FOUND;
    public int IMPORT_ID_VEHICLE;
    public int STAGE;


    /**
     * checkFields can set VOLMIL_CALCED to true; no other field of this group is written in this
     * class.
     */
    public boolean VOLMIL_CALCED;
    public int MILEAGE_FOR_MILDAY;
    public float VOLMIL, COSTMIL, VOLDAY, MILDAY;
    public int DAY_DIFF;

    public ItemRefill() {
        // The record starts dated now, in the current vehicle, with no fuel or mileage; the
        // last-record values then fill the mark, the flags and the fuel type.
        ID = 0;
        DATE = 0;
        DATE_CALENDAR = Calendar.getInstance();
        ID_VEHICLE = AddData.CURRENT_VEH.ID;
        NOTE = "";
        MILEAGE = 0;
        MILEAGE_CLONE = 0;
        VOLUME = 0;
        VOLUMECOST = 0;
        COST = 0;
        TYPE = "";
        ID_FUELTYPE = 0;
        MARK = 0;
        MILEAGE_ADD = 0;
        MILEAGE_ADD_CLONE = 0;
        CURRENT_TANK = 0;
        TANK_REST = -1;
        CONSUMPTION = new float[3];
        TRIP_COST = new float[3];
        MIL_COEF = 0;
        CONSUMPTION_COMP = new float[3];
        MISSED = 0;
        FUELTYPE = new ItemFuelType();
        ID_TYPE_PARSED = "0";
        TANK_REST_KNOWN = false;
        INFO_FINAL_RECORD = false;
        INFO_FUELTYPE_NAME = "";
        INFO_WEIGHT_0 = 1;
        INFO_WEIGHT_1 = 1;
        INFO_WEIGHT_VOID = 1;
        IMPORT_TYPE = "";
        IMPORT_VEHICLE_NAME = "";
        //add default
        DATE_CALENDAR = Calendar.getInstance();
        ID_VEHICLE = AddData.CURRENT_VEH.ID;
        // Mileage addition is on only when the current vehicle's method is 1.
        MIL_ADD = (AddData.CURRENT_VEH.MILADD_METHOD == 1);
        // With autosubstitution off, MARK starts at 0 and both flags are false, so checkFields
        // derives the mark when the record is saved.
        MARK = (AppSett.record_autosubstitution) ? AddData.LAST_MARK : 0;
        FULLTANK = (AppSett.record_autosubstitution && AddData.LAST_FULL_TANK) ? true : false;
        CHECKPOINT = (AppSett.record_autosubstitution && AddData.LAST_CHECKPOINT) ? true : false;
        // The fuel type is taken from the last record whether or not autosubstitution is on.
        ID_FUELTYPE = AddData.LAST_ID_FUELTYPE;
        TYPE_DEFINED = true;
    }

    public void read(Cursor c) {
        setNotChanged();
        // On a null or empty cursor the fields keep their values, but checkFields still runs on
        // them.
        if (c != null && c.getCount() > 0) {
            // Positions count from 0 and readFields passes no offset, so the row must begin with
            // these 21 columns in exactly this order.
            ID = c.getInt(0);
            // A date at or below 19900000 leaves DATE_CALENDAR as it was.
            DATE = c.getInt(1); DATE_EXIST = (DATE > 19900000);
            if (DATE_EXIST) DATE_CALENDAR = UtilCalendar.getDate(DATE);
            ID_VEHICLE = c.getInt(2);
            NOTE = c.getString(3);
            MILEAGE = c.getInt(4); MILEAGE_CLONE = MILEAGE;
            VOLUME = c.getFloat(5);
            VOLUMECOST = c.getFloat(6);
            COST = c.getFloat(7);
            ID_TYPE_PARSED = c.getString(8);
            // A one- or two-character type that is not a number, such as "ab", makes
            // Integer.parseInt throw NumberFormatException out of read.
            ID_FUELTYPE = 0;
            // Only a one- or two-character type string is parsed as an id. An empty or longer one
            // gives ID_FUELTYPE 0.
            ID_FUELTYPE = (ID_TYPE_PARSED.length() > 0 && ID_TYPE_PARSED.length() < 3) ? Integer.parseInt(ID_TYPE_PARSED) : 0; TYPE_DEFINED = true;
            // Marks decide the flags. 10 and 12 mean full tank, 6, 8 and 12 mean checkpoint, and 7
            // means the tank rest is known, so 12 sets both FULLTANK and CHECKPOINT.
            MARK = c.getInt(9); FULLTANK = (MARK == 10 || MARK == 12); CHECKPOINT = (MARK == 6 || MARK == 8 || MARK == 12); TANK_REST_KNOWN = (MARK == 7);
            MILEAGE_ADD = c.getInt(10); MILEAGE_ADD_CLONE = MILEAGE_ADD;
            CURRENT_TANK = c.getInt(11);
            TANK_REST = c.getFloat(12);
            CONSUMPTION[0] = c.getFloat(13);
            TRIP_COST[0] = c.getFloat(14);
            CONSUMPTION[1] = c.getFloat(15);
            TRIP_COST[1] = c.getFloat(16);
            // Index 2 is the sum of both tanks, for example 6.5 + 1.5 = 8.0.
            CONSUMPTION[2] = CONSUMPTION[0] + CONSUMPTION[1];
            TRIP_COST[2] = TRIP_COST[0] + TRIP_COST[1];
            // Read as stored and corrected only by the checkFields call at the end of read.
            MIL_COEF = c.getFloat(17);
            CONSUMPTION_COMP[0] = c.getFloat(18);
            CONSUMPTION_COMP[1] = c.getFloat(19);
            MISSED = c.getInt(20);
        }
        // Because this also runs after a real row, a stored MARK of 0 is replaced in memory by a
        // derived mark; the stored row does not change until update.
        checkFields();
    }

    /**
     * Called by read, add and update, so these rules hold for every record loaded or saved through
     * this class. The mark rules follow AddData.CURRENT_VEH.CALC_METHOD, not the vehicle named by
     * ID_VEHICLE.
     */
    public void checkFields() {
        // The order of these two lines matters. After both, VOLUMECOST and COST are either both
        // kept with a nonzero VOLUME or both zero. For example, VOLUME 40, VOLUMECOST 0 and COST
        // 50 leave this line alone, and the next line clears COST.
        if (VOLUME == 0 || COST == 0) VOLUMECOST = 0;
        if (VOLUME == 0 || VOLUMECOST == 0) COST = 0;
        // A coefficient outside the range (0, 2] falls back to 1.
        if (MIL_COEF <= 0 || MIL_COEF > 2) MIL_COEF = 1;
        // This only ever sets the flag to true. A record with consumption on a tank other than
        // CURRENT_TANK counts as already calculated.
        if ((CONSUMPTION[0] != 0 && CURRENT_TANK != 1) || (CONSUMPTION[1] != 0 && CURRENT_TANK != 0)) VOLMIL_CALCED = true;
        // A mark is derived only when none was stored. Later tests override earlier ones, so
        // VOLUME 0 with MILEAGE 0 ends as 2, not 1.
        if (MARK == 0) {                    //if mark is not defined in import, define it properly.
            // Some inputs match no rule and keep MARK 0. With method 0, a record that is not a
            // full tank, with VOLUME 30 and MILEAGE 0, fails both the mileage tests and the
            // zero-volume tests; so does a full tank with VOLUME 0. With the other method,
            // FULLTANK with VOLUME 30 gives 12.
            if (AddData.CURRENT_VEH.CALC_METHOD == 0) {
                //FULL TANK & normal
                if (FULLTANK && VOLUME > 0 && MILEAGE > 0) MARK = 10;                             //full tank with gas & mileage
                if (!FULLTANK && VOLUME > 0 && MILEAGE > 0) MARK = 4;                             //half tank with gas & mileage
                if (!FULLTANK && VOLUME == 0) MARK = 1;                                            //with no gas - checkpont
                if (!FULLTANK && VOLUME == 0 && MILEAGE == 0) MARK = 2;                            //with no gas & no mileage (just mileage add)
            } else {
                //FULL TANK & special types
                if (FULLTANK && VOLUME > 0) MARK = 12;                                            //full tank with gas - checkpoint
                if (FULLTANK && VOLUME == 0) MARK = 6;                                             //full tank with no gas - checkpont
                if (!FULLTANK && VOLUME > 0) MARK = 4;                                             //half tank with gas
                if (!FULLTANK && VOLUME == 0) MARK = 1;                                            //with no gas - checkpont
                if (!FULLTANK && VOLUME == 0 && MILEAGE == 0) MARK = 2;                            //with no gas & no mileage (just mileage add)
            }
        }
    }

    /**
     * add and update do not call this, so a caller that wants MILEAGE converted by the vehicle
     * must run it before saving.
     */
    public void recalcMileage() { MILEAGE = AddData.CURRENT_VEH.getMileageToSave(MILEAGE); }

    public void prepareFields() {
        // DATE is always rebuilt from DATE_CALENDAR before saving, so a direct change to DATE
        // alone is overwritten. TYPE changes only for a positive ID_FUELTYPE and otherwise keeps
        // its earlier value.
        DATE = UtilCalendar.getDate(DATE_CALENDAR);
        // For example, ID_FUELTYPE 3 sets both ID_TYPE_PARSED and TYPE to "3".
        if (ID_FUELTYPE > 0) { ID_TYPE_PARSED = String.valueOf(ID_FUELTYPE); TYPE = ID_TYPE_PARSED; }
    }

    // Item's row methods: this record reads its row by fixed positions and writes it in add,
    // update and delete below.
    public void readFields(Cursor c, int offset) { read(c); }
    public void initFields(Context context) { }
    public void addObject() { }
    public void addSubjects() { }
    public void updateObject() { }
    public void updateSubjects() { }
    public void deleteObject() { }
    public void deleteSubjects() { }
    public void getLastId() { }

    /**
     * Unlike read, this skips the 19900000 check and converts DATE as it stands.
     */
    public void parseDate() { DATE_CALENDAR = UtilCalendar.getDate(DATE); }

    public void add() {
        // checkFields runs first because it may rewrite MARK, the volume and cost fields before
        // they are prepared and written.
        checkFields();
        prepareFields();
        // Each write opens and closes the database itself, so add and update need no open
        // connection from the caller, unlike defineFuelType during export.
        AddData.openDB();
        // The argument order must match addFuel's parameters; every stored field from DATE to
        // MISSED goes through, but ID does not.
        AddData.db.addFuel(DATE, ID_VEHICLE, NOTE, MILEAGE, VOLUME, VOLUMECOST, COST, TYPE, MARK, MILEAGE_ADD, CURRENT_TANK, TANK_REST, CONSUMPTION[0], TRIP_COST[0], CONSUMPTION[1], TRIP_COST[1], MIL_COEF, CONSUMPTION_COMP[0], CONSUMPTION_COMP[1], MISSED);
        AddData.closeDB();
    }

    /**
     * Same steps as add, but the row is chosen by ID, so ID must come from read or FoundExist.
     */
    public void update() {
        checkFields();
        prepareFields();
        AddData.openDB();
        AddData.db.updateFuel(ID, DATE, ID_VEHICLE, NOTE, MILEAGE, VOLUME, VOLUMECOST, COST, TYPE, MARK, MILEAGE_ADD, CURRENT_TANK, TANK_REST, CONSUMPTION[0], TRIP_COST[0], CONSUMPTION[1], TRIP_COST[1], MIL_COEF, CONSUMPTION_COMP[0], CONSUMPTION_COMP[1], MISSED);
        AddData.closeDB();
    }

    /**
     * Removes the row by ID alone; no field is checked first.
     */
    public void delete() { AddData.openDB(); AddData.db.delFuel(ID); AddData.closeDB(); }

    /**
     * This looks for a stored record with the same vehicle, date, mileage, volume, price and cost,
     * plus a note containing NOTE when NOTE is not empty. It returns the lowest matching _id, or 0
     * if there is none, and also copies a found id into ID.
     */
    public long FoundExist() {
        // Uses DATE as it stands and does not call prepareFields, so DATE must already agree with
        // DATE_CALENDAR; the values are bound as the strings that String.valueOf gives.
        long found = 0; String SortOption = "_id";
        // Quotes in NOTE are doubled because the note is placed in the filter text, while the
        // other values are passed as bound arguments.
        String FieldOption = (NOTE.length() > 0 ? "note" + " LIKE '%" + NOTE.replace("'", "''") + "%' AND " : "") +
                "vehicle" + "=?" + " AND " + "date" + "=?" + " AND " + "mileage" + "=?" + " AND " + "volume" + "=?" + " AND " + "volumecost" + "=?" + " AND " + "cost" + "=? ";
        String[] ConditionOption = new String[]{String.valueOf(ID_VEHICLE), String.valueOf(DATE), String.valueOf(MILEAGE), String.valueOf(VOLUME), String.valueOf(VOLUMECOST), String.valueOf(COST)};
        AddData.openDB(); { Cursor c = AddData.db.getFuelFilteredSorted(SortOption, FieldOption, ConditionOption);
            // The match is read into a separate item so that only ID on this object changes.
            if (c != null) { c.moveToFirst(); if (c.getCount() > 0) { ItemRefill FUEL_OTHER=new ItemRefill(); FUEL_OTHER.read(c); found = FUEL_OTHER.ID; ID = FUEL_OTHER.ID; }  c.close(); } } AddData.closeDB();
        return found;
    }

    /**
     * These are the same defaults the constructor sets, with the tank rest flag following a last
     * mark of 7.
     */
    public void prepareAddFields() {
        // Unlike the constructor, this leaves ID_FUELTYPE, MIL_ADD, the date and the vehicle as
        // they are.
        MARK = (AppSett.record_autosubstitution) ? AddData.LAST_MARK : 0;
        FULLTANK = (AppSett.record_autosubstitution && AddData.LAST_FULL_TANK) ? true : false;
        CHECKPOINT = (AppSett.record_autosubstitution && AddData.LAST_CHECKPOINT) ? true : false;
        TANK_REST_KNOWN = (AppSett.record_autosubstitution && AddData.LAST_MARK == 7) ? true : false;
    }

    /**
     * Price and cost are scaled only when both are nonzero; VOLUME is untouched. With a
     * coefficient of 0.01, a cost of 2500 becomes 25.
     */
    public boolean denominate() {
        boolean denominated = false;
        // After checkFields, price and cost are either both zero or both nonzero, so a checked
        // record scales both values or neither.
        if (VOLUMECOST!=0 && COST!=0) { VOLUMECOST = VOLUMECOST * AddData.DENOM_COEF; COST = COST * AddData.DENOM_COEF; denominated = true; }
        return denominated;
    }

    /**
     * Only the date, reset to now, and the mileage, reset to 0, change; all other fields keep
     * their values.
     */
    public void actualize() { DATE_CALENDAR = Calendar.getInstance(); DATE = UtilCalendar.getDate(DATE_CALENDAR); MILEAGE = 0;  }

    /**
     * Marks 4 and 2 share an icon. Mark 7 depends on the volume, and any unlisted mark, such as
     * 12, gets the full checkpoint icon.
     */
    public static int getFuelAvatarSrc(int mark, float volume) {
        int res;
        switch (mark) {
            case 4: res = R.drawable.ic_tank_add; break;
            case 6: res = R.drawable.ic_checkpoint; break;
            case 8: res = R.drawable.ic_checkpoint_add; break;
            case 10: res = R.drawable.ic_tank_full; break;
            case 7: res = (volume > 0) ? R.drawable.ic_tank_rest_add: R.drawable.ic_tank_rest; break;
            case 2: res = R.drawable.ic_tank_add;  break;
            case 0: case 1: res = R.drawable.ic_waypoint; break;
            default:  res = R.drawable.ic_checkpoint_full; break;
        }
        return res;
    }

    /**
     * Builds the list title from the mark's name, then " - ", the volume formatted with AppSett's
     * rounding and separators, and AppSett.unit_volume; marks 4 and 2 share a name.
     */
    public static String getFuelTitle(Context ctx, int mark, float volume) {
        String title;
        // An unlisted mark gives an empty name, so with a volume the title then begins with " - ".
        switch (mark) {
            case 4: title = ctx.getResources().getString(R.string.data_mark_array_item_2);  break;
            case 10: title = ctx.getResources().getString(R.string.data_mark_array_item_10); break;
            case 6: title = ctx.getResources().getString(R.string.checkpont); break;
            case 8: title = ctx.getResources().getString(R.string.data_mark_array_item_8); break;
            case 12: title = ctx.getResources().getString(R.string.data_mark_array_item_12); break;
            case 2: title = ctx.getResources().getString(R.string.data_mark_array_item_2); break;
            case 7: title = ctx.getResources().getString(R.string.data_mark_array_item_7); break;
            case 0: case 1: title = ctx.getResources().getString(R.string.data_mark_array_item_1); break;
            default: title = "";
        }
        if (volume > 0) { title = title + " - " + UtilString.FloatFormatString(volume, AppSett.digit_round, AppSett.digit_separator, AppSett.digit_thou) + " " + AppSett.unit_volume; }
        // The first letter is upper-cased after the volume has been appended; an unlisted mark
        // with no volume leaves the title empty.
        if (title.length() > 0) title = title.substring(0,1).toUpperCase() + title.substring(1);
        return title;
    }

    //###############################################
    //#################   EXPORT  ###################
    //###############################################

    private void defineFuelType() {
        // This uses AddData.db without opening it, so the caller must already have the database
        // open. If no row is found, FUELTYPE keeps its previous value.
        if (TYPE_DEFINED) {                     //get the type of fuel by id_fueltype
            // Only the first matching row is read, into a new ItemFuelType.
            Cursor cursor = AddData.db.getFuelType(ID_FUELTYPE);
            if (cursor != null) { if (cursor.getCount() > 0) { cursor.moveToFirst();
                FUELTYPE = new ItemFuelType(); FUELTYPE.read(cursor); } cursor.close(); }
        }
    }

    /**
     * parse matches columns by name, so their order here does not matter on import. The type
     * column carries FUELTYPE.NAME, but parse stores that column in IMPORT_TYPE, so importing does
     * not set ID_FUELTYPE from it.
     */
    public StringBuilder getFields(boolean for_all, String vehicle_name, boolean want_header) {
        // The fuel type lookup runs only for a data row and not for the header line.
        if (!want_header) defineFuelType();
        // Header and data rows are built by the same calls, differing only in want_header, so each
        // column keeps its position in both; the vehicle column appears only when for_all is
        // false.
        return new StringBuilder(
                (want_header? "### records info" + ((!for_all) ? " (" + vehicle_name + ")" : "") + nl : "") +
                ((!for_all)? UtilString.getField("vehicle", vehicle_name, want_header) : "") +
                UtilString.getField("date     ", DATE, want_header) +
                UtilString.getField("note                                               ", NOTE, want_header) +
                UtilString.getField("mileage", MILEAGE, want_header) +
                UtilString.getField("volume", VOLUME, want_header) +
                UtilString.getField("volumecost", VOLUMECOST, want_header) +
                UtilString.getField("cost", COST, want_header) +
                UtilString.getField("type", FUELTYPE.NAME, want_header) +
                UtilString.getField("mark", MARK, want_header) +
                UtilString.getField("mileageadd", MILEAGE_ADD, want_header) +
                UtilString.getField("current_tank", CURRENT_TANK, want_header) +
                UtilString.getField("tankvolume", TANK_REST, want_header) +
                UtilString.getField("volumemileage", CONSUMPTION[0], want_header) +
                UtilString.getField("consumption_comp_0", CONSUMPTION_COMP[0], want_header) +
                UtilString.getField("costmileage", TRIP_COST[0], want_header) +
                UtilString.getField("volumemileage_1", CONSUMPTION[1], want_header) +
                UtilString.getField("consumption_comp_1", CONSUMPTION_COMP[1], want_header) +
                UtilString.getField("costmileage_1", TRIP_COST[1], want_header) +
                UtilString.getField("mil_coef", MIL_COEF, want_header) +
                UtilString.getFieldLast("missed", MISSED, want_header) +
                nl
        );
    }

    //###############################################
    //#################   IMPORT  ###################
    //###############################################

    public boolean parse(String header_line, String input, String separator) {
        // Fields absent from the line keep their current values, such as the constructor defaults,
        // and a missing or 0 mark is left for checkFields to derive when the record is saved.
        boolean parsed = true;
        // Header names are trimmed later, so padded export names such as "date     " still match
        // on import.
        String[] header = header_line.split("\t");
        String[] values = input.split("\t");
        // String.split drops trailing empty strings, so a line made only of tabs gives length 0
        // and returns false. A number that cannot be parsed throws instead of returning false.
        if (header.length > 0 && values.length > 0) {
            // Each header column i is paired with value i, so the header order, not a fixed
            // layout, decides which field a value fills.
            for (int i = 0; i < header.length; i++) {
                // Header columns with no value and values with no header are ignored, and so are
                // unknown headers.
                if (i <= values.length - 1) {
                    // Mileage columns may hold fractions, so 12345.6 is rounded to 12346. The date
                    // must be a plain integer, and an empty one becomes 0.
                    String val = values[i].trim(); String head = header[i].trim();
                    // Any header containing "vehicle" is accepted, and an empty name becomes "0".
                    if (head.contains("vehicle") || head.contains("vehicle")) { val = (val.length() > 0) ? val : "0"; IMPORT_VEHICLE_NAME = val; }
                    else if (head.equalsIgnoreCase("date")) { val = (val.length() > 0) ? val : "0"; DATE = Integer.parseInt(val); }
                    else if (head.equalsIgnoreCase("note")) { NOTE = val; }
                    else if (head.equalsIgnoreCase("mileage")) { MILEAGE = Math.round(Float.parseFloat(UtilString.replaceSeparator(val, separator))); }
                    else if (head.equalsIgnoreCase("volume")) { VOLUME = Float.parseFloat(UtilString.replaceSeparator(val, separator)); }
                    else if (head.equalsIgnoreCase("volumecost")) { VOLUMECOST = Float.parseFloat(UtilString.replaceSeparator(val, separator)); }
                    else if (head.equalsIgnoreCase("cost")) { COST = Float.parseFloat(UtilString.replaceSeparator(val, separator)); }
                    else if (head.equalsIgnoreCase("type")) { IMPORT_TYPE = val; }
                    else if (head.equalsIgnoreCase("mark")) { MARK = Integer.parseInt(val); }
                    else if (head.equalsIgnoreCase("mileageadd")) { MILEAGE_ADD = Math.round(Float.parseFloat(UtilString.replaceSeparator(val, separator))); }
                    else if (head.equalsIgnoreCase("current_tank")) { CURRENT_TANK = Integer.parseInt(val); }
                    else if (head.equalsIgnoreCase("tankvolume")) { TANK_REST = Float.parseFloat(UtilString.replaceSeparator(val, separator)); }
                    else if (head.equalsIgnoreCase("volumemileage")) { CONSUMPTION[0] = Float.parseFloat(UtilString.replaceSeparator(val, separator)); }
                    else if (head.equalsIgnoreCase("costmileage")) { TRIP_COST[0] = Float.parseFloat(UtilString.replaceSeparator(val, separator)); }
                    else if (head.equalsIgnoreCase("volumemileage_1")) { CONSUMPTION[1] = Float.parseFloat(UtilString.replaceSeparator(val, separator)); }
                    else if (head.equalsIgnoreCase("costmileage_1")) { TRIP_COST[1] = Float.parseFloat(UtilString.replaceSeparator(val, separator)); }
                    else if (head.equalsIgnoreCase("mil_coef")) { MIL_COEF = Float.parseFloat(UtilString.replaceSeparator(val, separator)); }
                    else if (head.equalsIgnoreCase("consumption_comp_0")) { CONSUMPTION_COMP[0] = Float.parseFloat(UtilString.replaceSeparator(val, separator)); }
                    else if (head.equalsIgnoreCase("consumption_comp_1")) { CONSUMPTION_COMP[1] = Float.parseFloat(UtilString.replaceSeparator(val, separator)); }
                    else if (head.equalsIgnoreCase("missed")) { MISSED = Integer.parseInt(val); }
                }
            }
        } else { parsed = false; }
        return parsed;
    }

}
