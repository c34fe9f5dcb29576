/*
 * Static settings held in memory and mirrored to one private SharedPreferences file named
 * "settings". Each read passes the field's current value as the default, so a key never written
 * leaves the built-in initial value. The nested Reminder, Filter and FilterFuel objects and the
 * CardSets each read and write their own keys. readPreference and writePreferenceFlags walk them
 * in a fixed order. Filters carry a need_update flag that the list screens check and clear, and
 * every read raises it.
 */
package kb2.soft.carexpenses.common;

import android.content.Context;
import android.content.SharedPreferences;

import kb2.soft.carexpenses.cardview.CardSet;
import kb2.soft.carexpenses.obj.ItemRefill;

/**
 * The user's settings. readPreference loads them when the app starts; writePreferenceFlags
 * stores them all (ActivitySettings.writePreference stores only the filters).
 */
public class AppSett {

    public static int language_int = 0;
    public static int date_format = 0;              // 0 dd.mm.yyyy, 1 mm.dd.yyyy, 2 yyyy.mm.dd
    public static String date_separator = ".";
    /**
     * Decimal separator handed to UtilString when numbers are formatted; digit_thou is the
     * thousands separator.
     */
    public static String digit_separator = ".";
    public static String digit_thou = " ";
    /**
     * Decimals for volumes and other plain figures; money uses money_round.
     */
    public static int digit_round = 2;
    public static int money_round = 2;
    /**
     * Empty means money is shown without a currency; AddData.applyCurrentVeh overwrites it from
     * the vehicle.
     */
    public static String unit_currency = "";
    public static String unit_mileage = "km";
    public static String unit_volume = "l";
    public static boolean animation_enabled = true;
    public static boolean exp_to_predicate_mileage = false;
    public static int profit_is_positive = 1;       // sign the profit is shown with: 1 or -1
    public static boolean record_autosubstitution = true;
    public static int current_vehicle = 0;          // id of AddData.CURRENT_VEH, 0 = none yet

    /**
     * Each reminder keeps its keys under its own prefix, for example "push_hour".
     */
    public static Reminder ReminderPush = new Reminder("push");
    public static Reminder ReminderPopup = new Reminder("popup");
    public static Reminder ReminderCalendar = new Reminder("calendar");

    /** Slots as in AppConst.filter_settings: 1 parts, 4 notes. */
    public static Filter[] FILTER = new Filter[AppConst.filter_settings.length];
    static {
        for (int i = 0; i < FILTER.length; i++) FILTER[i] = new Filter(i);
    }
    public static FilterFuel FILTER_FUEL = new FilterFuel();

    /**
     * The statistics arrays hold one page each here, and allCardSets and CardSet.get both follow
     * their lengths.
     */
    public static CardSet HomeExpCards = new CardSet(0, 0);
    public static CardSet HomeFuelCards = new CardSet(1, 0);
    public static CardSet[] StatExpCards = {new CardSet(2, 0)};
    public static CardSet[] StatFuelCards = {new CardSet(3, 0)};

    public static class Reminder {
        final String key;
        public boolean enabled = true, day = true, week = true, month = true;
        public int hour = 9, minute = 0;
        public long id_calendar = 1;

        Reminder(String key) { this.key = key; }

        void read(SharedPreferences sp) {
            // A missing key keeps the field's current value.
            enabled = sp.getBoolean(key + "_enabled", enabled);
            day = sp.getBoolean(key + "_day", day);
            week = sp.getBoolean(key + "_week", week);
            month = sp.getBoolean(key + "_month", month);
            hour = sp.getInt(key + "_hour", hour);
            minute = sp.getInt(key + "_minute", minute);
            id_calendar = sp.getLong(key + "_id_calendar", id_calendar);
        }

        void write(SharedPreferences.Editor ed) {
            ed.putBoolean(key + "_enabled", enabled).putBoolean(key + "_day", day)
                    .putBoolean(key + "_week", week).putBoolean(key + "_month", month)
                    .putInt(key + "_hour", hour).putInt(key + "_minute", minute)
                    .putLong(key + "_id_calendar", id_calendar);
        }
    }

    /**
     * Category and vehicle filter of a list. Vehicle ids pass when inside [MIN_0..MAX_0] or
     * [MIN_1..MAX_1]; the modes (DialogPopupFilterExp) are 0 all, 1 none (id 0), 2 the current
     * vehicle, 3 all but the current vehicle.
     */
    public static class Filter {
        public static final int CAT_MAX = 128;
        final int slot;
        public boolean[] FILTER_CAT_CHECKED = new boolean[CAT_MAX + 1];   // 0 not defined, i+1 AddData.CATS[i]
        public int FILTER_VEHICLE_MODULATOR = 0;
        /**
         * With these default ranges every id from -1 to 1000 passes.
         */
        public int FILTER_VEHICLE_MIN_0 = -1, FILTER_VEHICLE_MAX_0 = 1000;
        public int FILTER_VEHICLE_MIN_1 = -1, FILTER_VEHICLE_MAX_1 = 1000;
        private boolean need_update = true;

        Filter(int slot) {
            this.slot = slot;
            // A new filter lets every category through, including not defined.
            for (int i = 0; i < FILTER_CAT_CHECKED.length; i++) FILTER_CAT_CHECKED[i] = true;
        }

        public void setNeedUpdated() { need_update = true; }

        public void setJustUpdated() { need_update = false; }

        public boolean needUpdateFilter() { return need_update; }

        /** Sets the ranges from the mode for the current vehicle (so "my vehicle" follows it). */
        public void updateNewSettings() {
            // Reads AddData.CURRENT_VEH, so the ranges match whichever vehicle is current at the
            // call; applyCurrentVeh calls this after each change.
            int id = AddData.CURRENT_VEH.ID;
            switch (FILTER_VEHICLE_MODULATOR) {
                // Mode 1 keeps only id 0 by making both ranges 0..0; mode 2 makes both ranges the
                // single current id.
                case 1: setRanges(0, 0, 0, 0); break;
                case 2: setRanges(id, id, id, id); break;
                // Mode 3 splits around the current id: with id 5 the ranges are 1..4 and 6..1000,
                // so ids 0 and 5 fail.
                case 3: setRanges(1, id - 1, id + 1, 1000); break;
                default: setRanges(-1, 1000, -1, 1000);
            }
        }

        private void setRanges(int min_0, int max_0, int min_1, int max_1) {
            FILTER_VEHICLE_MIN_0 = min_0;
            FILTER_VEHICLE_MAX_0 = max_0;
            FILTER_VEHICLE_MIN_1 = min_1;
            FILTER_VEHICLE_MAX_1 = max_1;
        }

        /** Selection on the vehicle column; its ? take getConditionParams in order. */
        public String getCondition() {
            // Two ORed ranges let mode 3 express "all but one id" with the same condition text as
            // the other modes.
            return "(( vehicle >= ? AND vehicle <= ? ) OR ( vehicle >= ? AND vehicle <= ? ))";
        }

        public String[] getConditionParams() {
            return new String[]{String.valueOf(FILTER_VEHICLE_MIN_0), String.valueOf(FILTER_VEHICLE_MAX_0),
                    String.valueOf(FILTER_VEHICLE_MIN_1), String.valueOf(FILTER_VEHICLE_MAX_1)};
        }

        void read(SharedPreferences sp) {
            String k = "filter_" + slot;
            String cats = sp.getString(k + "_cats", "");
            // One character per checkbox; a stored string shorter than the array leaves the
            // remaining boxes at their current value.
            for (int i = 0; i < cats.length() && i < FILTER_CAT_CHECKED.length; i++) FILTER_CAT_CHECKED[i] = cats.charAt(i) == '1';
            FILTER_VEHICLE_MODULATOR = sp.getInt(k + "_veh", FILTER_VEHICLE_MODULATOR);
            // The ranges are restored as saved, not derived from the mode; they follow the mode
            // only when updateNewSettings runs.
            setRanges(sp.getInt(k + "_min_0", FILTER_VEHICLE_MIN_0), sp.getInt(k + "_max_0", FILTER_VEHICLE_MAX_0),
                    sp.getInt(k + "_min_1", FILTER_VEHICLE_MIN_1), sp.getInt(k + "_max_1", FILTER_VEHICLE_MAX_1));
            // Raised after every read, so the list applies the filter again.
            need_update = true;
        }

        void write(SharedPreferences.Editor ed) {
            String k = "filter_" + slot;
            StringBuilder cats = new StringBuilder();
            // Writes all CAT_MAX + 1 flags, '1' for checked.
            for (boolean checked : FILTER_CAT_CHECKED) cats.append(checked ? '1' : '0');
            ed.putString(k + "_cats", cats.toString()).putInt(k + "_veh", FILTER_VEHICLE_MODULATOR)
                    .putInt(k + "_min_0", FILTER_VEHICLE_MIN_0).putInt(k + "_max_0", FILTER_VEHICLE_MAX_0)
                    .putInt(k + "_min_1", FILTER_VEHICLE_MIN_1).putInt(k + "_max_1", FILTER_VEHICLE_MAX_1);
        }
    }

    /** Which refill marks (ItemRefill.MARK, 0..SIZE-1) the refill list shows. */
    public static class FilterFuel {
        public final int SIZE = 13;
        /**
         * The commas on both sides make the search exact: ",1," matches only mark 1, not the 1
         * inside 10 or 12.
         */
        private static final String USED_MARKS = ",1,2,4,6,7,8,10,12,";
        public String[] FILTER_MARK_TITLES = new String[SIZE];
        public boolean[] FILTER_MARK_CHECKED = new boolean[SIZE];
        public boolean[] FILTER_MARK_ENABLED = new boolean[SIZE];
        private boolean need_update = true;

        FilterFuel() {
            for (int i = 0; i < SIZE; i++) {
                // Titles start as the mark's number; read replaces them only for enabled marks.
                FILTER_MARK_TITLES[i] = String.valueOf(i);
                FILTER_MARK_CHECKED[i] = true;
            }
        }

        public void setNeedUpdated() { need_update = true; }

        public void setJustUpdated() { need_update = false; }

        public boolean needUpdateFilter() { return need_update; }

        void read(Context ctx, SharedPreferences sp) {
            String checked = sp.getString("filter_fuel_marks", "");
            for (int i = 0; i < SIZE; i++) {
                // Only the marks a stored refill can carry get a (visible) box.
                FILTER_MARK_ENABLED[i] = USED_MARKS.indexOf("," + i + ",") >= 0;
                if (FILTER_MARK_ENABLED[i]) FILTER_MARK_TITLES[i] = ItemRefill.getFuelTitle(ctx, i, 0);
                // A missing or short stored string leaves the remaining marks as they were.
                if (i < checked.length()) FILTER_MARK_CHECKED[i] = checked.charAt(i) == '1';
            }
            need_update = true;
        }

        void write(SharedPreferences.Editor ed) {
            StringBuilder checked = new StringBuilder();
            for (boolean mark : FILTER_MARK_CHECKED) checked.append(mark ? '1' : '0');
            ed.putString("filter_fuel_marks", checked.toString());
        }
    }

    public static SharedPreferences getPreferences(Context ctx) {
        // MODE_PRIVATE keeps the file readable only by this app.
        return ctx.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /** Loads every setting; called when the app starts (ApplicationAnalytics.onCreate). */
    public static void readPreference(Context ctx) {
        SharedPreferences sp = getPreferences(ctx);
        language_int = sp.getInt("language_int", language_int);
        date_format = sp.getInt("date_format", date_format);
        date_separator = sp.getString("date_separator", date_separator);
        digit_separator = sp.getString("digit_separator", digit_separator);
        digit_thou = sp.getString("digit_thou", digit_thou);
        digit_round = sp.getInt("digit_round", digit_round);
        money_round = sp.getInt("money_round", money_round);
        unit_currency = sp.getString("unit_currency", unit_currency);
        unit_mileage = sp.getString("unit_mileage", unit_mileage);
        unit_volume = sp.getString("unit_volume", unit_volume);
        animation_enabled = sp.getBoolean("animation_enabled", animation_enabled);
        exp_to_predicate_mileage = sp.getBoolean("exp_to_predicate_mileage", exp_to_predicate_mileage);
        profit_is_positive = sp.getInt("profit_is_positive", profit_is_positive);
        record_autosubstitution = sp.getBoolean("record_autosubstitution", record_autosubstitution);
        // Only the id is read here; the vehicle record itself is loaded by AddData.loadCurrentVeh.
        current_vehicle = sp.getInt("current_vehicle", current_vehicle);
        ReminderPush.read(sp);
        ReminderPopup.read(sp);
        ReminderCalendar.read(sp);
        for (Filter filter : FILTER) filter.read(sp);
        // The refill filter needs the context to build the mark titles.
        FILTER_FUEL.read(ctx, sp);
        // Card sets are read last; each replaces its defaults only when its key exists.
        for (CardSet set : allCardSets()) set.read(sp);
    }

    /** Stores every setting. */
    public static void writePreferenceFlags(Context ctx) {
        SharedPreferences.Editor ed = getPreferences(ctx).edit();
        ed.putInt("language_int", language_int).putInt("date_format", date_format)
                .putString("date_separator", date_separator).putString("digit_separator", digit_separator)
                .putString("digit_thou", digit_thou).putInt("digit_round", digit_round)
                .putInt("money_round", money_round).putString("unit_currency", unit_currency)
                .putString("unit_mileage", unit_mileage).putString("unit_volume", unit_volume)
                .putBoolean("animation_enabled", animation_enabled)
                .putBoolean("exp_to_predicate_mileage", exp_to_predicate_mileage)
                .putInt("profit_is_positive", profit_is_positive)
                .putBoolean("record_autosubstitution", record_autosubstitution)
                .putInt("current_vehicle", current_vehicle);
        ReminderPush.write(ed);
        ReminderPopup.write(ed);
        ReminderCalendar.write(ed);
        writeFilters(ed);
        for (CardSet set : allCardSets()) set.write(ed);
        // apply commits to memory at once and writes the file in the background, so the caller is
        // not blocked.
        ed.apply();
    }

    /** The filters only (ActivitySettings.writePreference). */
    public static void writeFilters(SharedPreferences.Editor ed) {
        for (Filter filter : FILTER) filter.write(ed);
        FILTER_FUEL.write(ed);
    }

    private static CardSet[] allCardSets() {
        // Home sets come first, then every expense page, then every refill page; with one page
        // each this gives four sets.
        CardSet[] sets = new CardSet[2 + StatExpCards.length + StatFuelCards.length];
        sets[0] = HomeExpCards;
        sets[1] = HomeFuelCards;
        System.arraycopy(StatExpCards, 0, sets, 2, StatExpCards.length);
        System.arraycopy(StatFuelCards, 0, sets, 2 + StatExpCards.length, StatFuelCards.length);
        return sets;
    }
}
