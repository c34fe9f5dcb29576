/*
 * Collects the current vehicle's expenses and refills, folds the fields that feed the statistics
 * into one signature, and recomputes only when that signature, the vehicle or the force flag calls
 * for it. The results go into the shared AddData.calcExp and the three AddData.calcFuel entries.
 * The database stays open for the whole read and calculation and is closed in finally, so a
 * failing read or calculation still releases it. Cards are marked stale and both broadcasts are
 * sent only after a real recomputation, because the early return skips them. dayNumber is the day
 * arithmetic that CalcFuel also relies on.
 */
package kb2.soft.carexpenses.common;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import kb2.soft.carexpenses.cardview.CardSet;
import kb2.soft.carexpenses.obj.ItemExp;
import kb2.soft.carexpenses.obj.ItemRefill;
import kb2.soft.carexpenses.obj.StatExp;

/**
 * Expense statistics of AddData.CURRENT_VEH (AddData.calcExp), filled by obj.StatExp. The range is
 * the expenses' and refills' first and last mileage and first date to the later of the last date
 * and today. recalc also fills AddData.calcFuel and sends the two broadcasts.
 */
public class CalcExp {
    /**
     * recalc sends this action and BROADCAST_FUEL after every recomputation, limited to this app's
     * package.
     */
    public static final String BROADCAST_EXP = "kb2.soft.carexpenses.service_back_broadcast_exp";
    public static final String BROADCAST_FUEL = "kb2.soft.carexpenses.service_back_broadcast_fuel";

    /**
     * recalc reuses the old results only while this is true, so a false value makes the next call
     * recompute even with an equal signature.
     */
    public boolean READY = false;
    public int ID_VEHICLE = -1;
    /**
     * Signature of the rows last computed. Only the hashed fields take part, so editing another
     * field, such as an expense name, leaves it unchanged and does not by itself cause a
     * recomputation.
     */
    public long SIGNATURE = 0;

    public int ALL_FIRST_MILEAGE = 0;
    public int ALL_LAST_MILEAGE = 0;
    public int ALL_FIRST_DATE = 0;
    public int ALL_LAST_DATE = 0;
    public Calendar ALL_FIRST_DATE_CALENDAR = Calendar.getInstance();
    public Calendar ALL_LAST_DATE_CALENDAR = Calendar.getInstance();

    public int COUNT = 0;
    /** Days of the range, both ends counted; distance of the range. */
    public int DAYS = 1;
    public int MILEAGE = 0;
    /** Costs of the categories included in statistics. */
    public float TOTAL_COST = 0;
    public float COST_PER_DAY = 0;
    public float COST_PER_MILEAGE = 0;
    /** Included costs of the last PERIOD_DAYS days of the range: one-off costs dated in them plus
     * the per-day share of the spread costs whose period covers them. */
    public float PERIOD_COST = 0;
    public float PERIOD_PER_DAY = 0;
    /** Costs per category (index of AddData.CATS_LIST), included in statistics or not. */
    public float[] CAT_COST = new float[0];

    /** Recomputes the statistics of the current vehicle unless force is false and its expenses and
     * refills are unchanged since the last run; then marks the cards stale and broadcasts. */
    public static void recalc(Context ctx, boolean force) {
        // The shared instance is changed in place, so anyone holding AddData.calcExp sees the new
        // values without a reassignment.
        CalcExp calc = AddData.calcExp;
        AddData.openDB();
        try {
            // Categories are loaded only when the list is missing or empty, so they are there
            // before StatExp runs on this vehicle.
            if (AddData.CATS_LIST == null || AddData.CATS_LIST.size() == 0) AddData.loadCategories();
            ArrayList<ItemExp> exps = new ArrayList<>();
            ArrayList<ItemRefill> refills = new ArrayList<>();
            // Bound to the "vehicle=?" mark of both queries.
            String[] veh = {String.valueOf(AddData.CURRENT_VEH.ID)};
            // The signature starts at 17 and each row multiplies it by 31 before adding its own
            // hash, so the result depends on row order as well as content.
            long sign = 17;
            // Sorted by date, then mileage, so rows with equal data always hash in the same order,
            // and StatExp gets them in that order too.
            Cursor c = AddData.db.getExpFilteredSorted("date,mileage", "vehicle=?", veh);
            if (c != null) {
                for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                    ItemExp e = new ItemExp();
                    e.readSimple(c);
                    exps.add(e);
                    sign = sign * 31 + (e.ID + "/" + e.DATE + "/" + e.MILEAGE + "/" + e.TOTAL_COSTPART + "/" + e.TOTAL_COSTWORK).hashCode();
                }
                c.close();
            }
            c = AddData.db.getFuelFilteredSorted("date,mileage", "vehicle=?", veh);
            if (c != null) {
                for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                    ItemRefill r = new ItemRefill();
                    r.read(c);
                    refills.add(r);
                    sign = sign * 31 + (r.ID + "/" + r.DATE + "/" + r.MILEAGE + "/" + r.VOLUME + "/" + r.COST + "/" + r.MARK + "/" + r.CURRENT_TANK + "/" + r.MISSED).hashCode();
                }
                c.close();
            }
            // This return sits inside try, so finally still closes the database, while the card
            // invalidation and broadcasts below are skipped. A vehicle switch changes ID_VEHICLE
            // and forces a run even when the signatures match.
            if (!force && calc.READY && calc.ID_VEHICLE == AddData.CURRENT_VEH.ID && calc.SIGNATURE == sign) return;
            StatExp.prepare(exps, refills);
            StatExp.calc(calc, exps);
            // Tank 2 must come after tanks 0 and 1, because with two tanks its consumption is the
            // sum of calcFuel[0] and [1]. The ascending loop keeps that order.
            for (int t = 0; t < 3; t++) AddData.calcFuel[t].calc(refills, t, AddData.CURRENT_VEH.TANK_COUNT > 0);
            // The key is stored only after every calculation has returned, so an exception leaves
            // the previous vehicle and signature in place.
            calc.ID_VEHICLE = AddData.CURRENT_VEH.ID;
            calc.SIGNATURE = sign;
        } finally {
            AddData.closeDB();
        }
        // This is reached only when the try block ends without the early return, and after the
        // database is closed.
        CardSet.setAllNotUpdated();
        // setPackage keeps the broadcast inside this app.
        ctx.sendBroadcast(new Intent(BROADCAST_EXP).setPackage(ctx.getPackageName()));
        ctx.sendBroadcast(new Intent(BROADCAST_FUEL).setPackage(ctx.getPackageName()));
    }

    /** Day number of a yyyymmdd date, so that the difference of two is the days between them. */
    public static int dayNumber(int date) {
        // UTC has no daylight saving shifts, so every day is exactly 86400000 ms and the division
        // below gives whole day numbers. A local zone could make a day 23 or 25 hours long.
        Calendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        c.clear();
        // Integer division splits yyyymmdd into year, month and day. Calendar months start at 0,
        // hence the -1. The default lenient calendar does not reject out-of-range parts; it rolls
        // them into the next month or year.
        c.set(date / 10000, date / 100 % 100 - 1, date % 100);
        // Epoch milliseconds divided by one day's milliseconds give the day count. For yyyymmdd
        // inputs it is small enough for an int.
        return (int) (c.getTimeInMillis() / 86400000L);
    }
}
