/*
 * Derives totals, average price, full-to-full consumption, mileage per day and a mileage forecast
 * for today, for one tank or for all refills, from a list sorted by date and mileage. A single
 * pass adds up the totals. It closes a consumption segment at each full refill that has a mileage,
 * and it tracks the first and last dated refills. The figures that need the whole pass are derived
 * after the loop. Every result is reset at the start, so the same instance can be reused, and
 * READY is set only at the end.
 */
package kb2.soft.carexpenses.common;

import java.util.ArrayList;
import java.util.Calendar;

import kb2.soft.carexpenses.obj.ItemRefill;
import kb2.soft.carexpenses.tool.UtilCalendar;

/**
 * Refill statistics of one tank (AddData.calcFuel[0], [1]) or of both ([2]) of the current
 * vehicle. Consumption is volume per 100 mileage units between full tanks.
 */
public class CalcFuel {
    public boolean READY = false;
    public int COUNT = 0;
    public float VOLUME = 0;
    public float COST = 0;
    public float PRICE = 0;
    public float CONSUMPTION = 0;
    public float CONSUMPTION_LAST = 0;
    public float MILEAGE_PER_DAY = 0;
    /** Mileage expected today from the refills' mileage per day, 0 when unknown. */
    public int stat_mileage_prediction_now = 0;

    /** A full tank: marks 10 and 12, and 6 (full tank checkpoint of the second calc method). */
    static boolean isFull(ItemRefill r) {
        return r.MARK == 10 || r.MARK == 12 || r.MARK == 6;
    }

    /**
     * refills: the vehicle's refills sorted by date and mileage. tank 0 or 1 takes the refills of
     * that tank, 2 all of them; with two tanks the consumption of 2 is the sum of the two tanks'
     * (AddData.calcFuel[0] and [1] must be done first).
     */
    public void calc(ArrayList<ItemRefill> refills, int tank, boolean two_tanks) {
        // Reset so that a rerun over fewer refills keeps no old values. PRICE is not reset here,
        // but it is always assigned below.
        COUNT = 0; VOLUME = 0; COST = 0; CONSUMPTION = 0; CONSUMPTION_LAST = 0; MILEAGE_PER_DAY = 0;
        stat_mileage_prediction_now = 0;
        ArrayList<ItemRefill> list = new ArrayList<>();
        // Tank 2 takes every refill, whatever its CURRENT_TANK.
        for (ItemRefill r : refills) if (tank == 2 || r.CURRENT_TANK == tank) list.add(r);

        float sum_volume = 0, volume = 0;
        int sum_distance = 0;
        // start is the full refill that opened the current segment. first and last bound the span
        // used for mileage per day.
        ItemRefill start = null, first = null, last = null;
        boolean missed = false;
        for (ItemRefill r : list) {
            // Only refills with a positive volume add to COUNT, VOLUME and COST, so a zero-volume
            // row's cost is left out of the totals and the price.
            if (r.VOLUME > 0) { COUNT++; VOLUME += r.VOLUME; COST += r.COST; }
            // Volume counts from the refill after start up to and including the closing full
            // refill, which replaces what was used since start. Example: full at 1000, a partial
            // 20 at 1200, a full 30 at 1500 give 50 over 500 units.
            if (start != null) { volume += r.VOLUME; missed |= r.MISSED != 0; }
            if (r.MILEAGE > 0 && isFull(r)) {
                // A segment with a missed refill is left out.
                if (start != null && !missed && r.MILEAGE > start.MILEAGE) {
                    sum_volume += volume;
                    sum_distance += r.MILEAGE - start.MILEAGE;
                    // With the example above: 50 * 100 / 500 = 10.
                    CONSUMPTION_LAST = volume * 100 / (r.MILEAGE - start.MILEAGE);
                }
                start = r; volume = 0; missed = false;
            }
            // Only refills with a positive mileage and a date number above 19900000 bound the
            // span, so a date of 0 is ignored.
            if (r.MILEAGE > 0 && r.DATE > 19900000) {
                if (first == null) first = r;
                // first is the earliest such refill in list order. last is the one with the
                // highest mileage, and >= picks the later of equal mileages.
                if (last == null || r.MILEAGE >= last.MILEAGE) last = r;
            }
        }
        PRICE = VOLUME > 0 ? COST / VOLUME : 0;
        // Total volume over total distance of the kept segments, so longer segments weigh more
        // than in a mean of segment values.
        if (sum_distance > 0) CONSUMPTION = sum_volume * 100 / sum_distance;
        if (tank == 2 && two_tanks) {
            // With two tanks, the combined figures computed above are replaced by the sums of the
            // per-tank ones.
            CONSUMPTION = AddData.calcFuel[0].CONSUMPTION + AddData.calcFuel[1].CONSUMPTION;
            CONSUMPTION_LAST = AddData.calcFuel[0].CONSUMPTION_LAST + AddData.calcFuel[1].CONSUMPTION_LAST;
        }
        // Needs two distinct refills. If both fall on the same day, days is 0 and MILEAGE_PER_DAY
        // stays 0.
        if (first != null && last != first) {
            int days = CalcExp.dayNumber(last.DATE) - CalcExp.dayNumber(first.DATE);
            // Example: 15000 - 14400 = 600 units over 30 days gives 20 per day.
            if (days > 0) MILEAGE_PER_DAY = (float) (last.MILEAGE - first.MILEAGE) / days;
        }
        if (MILEAGE_PER_DAY > 0) {
            int today = UtilCalendar.getDate(Calendar.getInstance());
            // last cannot be null here, because a positive MILEAGE_PER_DAY needs it. The clamp at
            // 0 means a refill dated after today predicts last.MILEAGE rather than less.
            int days = Math.max(0, CalcExp.dayNumber(today) - CalcExp.dayNumber(last.DATE));
            // Example: last at 15000, 20 per day, 10 days ago gives 15200.
            stat_mileage_prediction_now = Math.round(last.MILEAGE + MILEAGE_PER_DAY * days);
        }
        READY = true;
    }
}
