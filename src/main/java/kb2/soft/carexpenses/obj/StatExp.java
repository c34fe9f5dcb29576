/*
 * Builds the vehicle's expense statistics in two steps, and prepare must run before calc on the
 * same list. prepare rebuilds each stored expense's calendar, total and patterns, then appends
 * every paid refill as an extra expense that carries one shared fuel-category pattern. calc scans
 * the combined list for its date and mileage range, routes each expense into a per-category
 * accumulator to get category and overall totals, and derives cost per day and per mileage. It
 * then walks the last days of the range one day at a time, resetting the accumulators each day, to
 * sum the recent period cost.
 */
package kb2.soft.carexpenses.obj;

import java.util.ArrayList;
import java.util.Calendar;

import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.common.CalcExp;
import kb2.soft.carexpenses.tool.UtilCalendar;

/**
 * The expense statistics, through ItemExp.clearStat, defineCatI, analyzeStatPeriod and a
 * DataCatDay per category. Needs the database open and AddData.CATS_LIST loaded.
 */
public class StatExp {
    /**
     * Upper limit on how many of the latest days go into PERIOD_COST; a shorter overall range uses
     * fewer days.
     */
    public static final int PERIOD_DAYS = 30;

    /** Reads the expenses' patterns and appends the refills as one-off costs of the fuel category. */
    public static void prepare(ArrayList<ItemExp> exps, ArrayList<ItemRefill> refills) {
        for (ItemExp e : exps) {
            // Only a DATE above 20000000 gets a fresh calendar; a smaller value such as 0 keeps
            // whatever DATE_CALENDAR already held.
            if (e.DATE > 20000000) e.DATE_CALENDAR = UtilCalendar.getDate(e.DATE);
            // The total is recomputed from parts and work, so it always equals their sum here.
            e.TOTAL_COST = e.TOTAL_COSTPART + e.TOTAL_COSTWORK;
            e.findPats();
        }
        ItemPat fuel = new ItemPat();
        // The first category with FUEL_INCLUDES == 1 is used; if there is none, ID_CATEGORY keeps
        // ItemPat's default value.
        for (ItemCat cat : AddData.CATS_LIST) if (cat.FUEL_INCLUDES == 1) { fuel.ID_CATEGORY = cat.ID; break; }
        fuel.EXPENSE_WHEN = 0;
        for (ItemRefill r : refills) {
            // A refill with zero cost adds no expense, so it changes neither COUNT nor any total.
            if (r.COST == 0) continue;
            ItemExp e = new ItemExp();
            e.IS_FUEL = 1;
            e.DATE = r.DATE;
            // The refill's calendar is cloned so that later changes to either object's calendar
            // don't move the other's.
            e.DATE_CALENDAR = (Calendar) r.DATE_CALENDAR.clone();
            e.MILEAGE = r.MILEAGE;
            e.FUEL_VOLUME = r.VOLUME;
            e.TOTAL_COSTPART = r.COST;
            e.TOTAL_COST = r.COST;
            ItemExpPat pat = new ItemExpPat();
            pat.PAT = fuel;
            e.EXPPAT_LIST.add(pat);
            exps.add(e);
        }
    }

    /** Fills res (which must be AddData.calcExp, as analyzeStatPeriod reads it) from exps. */
    public static void calc(CalcExp res, ArrayList<ItemExp> exps) {
        // A value of 0 means "none seen yet"; dates at or below 19900000 and mileages of 0 or less
        // never widen the range.
        int first = 0, last = 0, first_mil = 0, last_mil = 0;
        for (ItemExp e : exps) {
            if (e.DATE > 19900000) {
                if (first == 0 || e.DATE < first) first = e.DATE;
                if (e.DATE > last) last = e.DATE;
            }
            if (e.MILEAGE > 0) {
                if (first_mil == 0 || e.MILEAGE < first_mil) first_mil = e.MILEAGE;
                if (e.MILEAGE > last_mil) last_mil = e.MILEAGE;
            }
        }
        // The range always reaches at least today: with no usable date it is today..today, and an
        // older last date is raised to today.
        int today = UtilCalendar.getDate(Calendar.getInstance());
        if (first == 0) first = today;
        if (last < today) last = today;
        res.ALL_FIRST_DATE = first;
        res.ALL_LAST_DATE = last;
        res.ALL_FIRST_DATE_CALENDAR = UtilCalendar.getDate(first);
        res.ALL_LAST_DATE_CALENDAR = UtilCalendar.getDate(last);
        res.ALL_FIRST_MILEAGE = first_mil;
        res.ALL_LAST_MILEAGE = last_mil;

        int cat_cnt = AddData.CATS_LIST.size();
        DataCatDay[] cats = new DataCatDay[cat_cnt];
        // One accumulator per category index; init(i) binds it to that index before anything is
        // added.
        for (int i = 0; i < cat_cnt; i++) { cats[i] = new DataCatDay(); cats[i].init(i); }
        for (int i = 0; i < exps.size(); i++) {
            ItemExp e = exps.get(i);
            // The order matters: clearStat resets earlier results, defineCatI must set STAT_CAT_I
            // before cats[] is indexed, and the period fields read further down come from
            // analyzeStatPeriod.
            e.clearStat();
            e.STAT_I = i;
            e.defineCatI();
            e.analyzeStatPeriod();
            // With no categories cats is empty, so nothing is added; such expenses still count in
            // COUNT.
            if (cat_cnt > 0) cats[e.STAT_CAT_I].addExpOnce(e);
        }
        res.COUNT = exps.size();
        res.CAT_COST = new float[cat_cnt];
        res.TOTAL_COST = 0;
        for (int i = 0; i < cat_cnt; i++) {
            // CAT_COST and TOTAL_COST pass different second flags, so the CAT_COST entries need
            // not add up to TOTAL_COST.
            res.CAT_COST[i] = cats[i].getTotalCost(false, true);
            res.TOTAL_COST += cats[i].getTotalCost(false, false);
        }
        res.DAYS = CalcExp.dayNumber(last) - CalcExp.dayNumber(first) + 1;
        res.MILEAGE = last_mil - first_mil;
        res.COST_PER_DAY = res.TOTAL_COST / res.DAYS;
        // The per-mileage cost is 0 when the mileage span is 0, for example when only one expense
        // has a mileage or none does.
        res.COST_PER_MILEAGE = res.MILEAGE > 0 ? res.TOTAL_COST / res.MILEAGE : 0;

        // Day by day over the last days of the range: a one-off cost counts on its date, a spread
        // one by its per-day share on each day after its first up to its last, as many days as
        // analyzeStatPeriod divides it by.
        int days = Math.min(PERIOD_DAYS, res.DAYS);
        // Starts at the range's last date (today or later) and steps back one day per pass.
        Calendar day = (Calendar) res.ALL_LAST_DATE_CALENDAR.clone();
        res.PERIOD_COST = 0;
        for (int d = 0; d < days; d++) {
            int date = UtilCalendar.getDate(day);
            // The accumulators are reset each day, so each pass adds only that day's amounts to
            // PERIOD_COST.
            for (int i = 0; i < cat_cnt; i++) cats[i].init(i);
            for (ItemExp e : exps) {
                if (cat_cnt == 0) break;
                if (e.STAT_SPREAD_DATE) {
                    if (e.STAT_FIRST_DAY < date && date <= e.STAT_LAST_DAY) cats[e.STAT_CAT_I].addExpSpread(e);
                } else if (e.DATE == date) cats[e.STAT_CAT_I].addExpOnce(e);
            }
            for (int i = 0; i < cat_cnt; i++) res.PERIOD_COST += cats[i].getTotalCost(false, false) + cats[i].getTotalCost(true, false);
            day.add(Calendar.DAY_OF_MONTH, -1);
        }
        // Example: a PERIOD_COST of 300 over 30 days gives 10 per day.
        res.PERIOD_PER_DAY = res.PERIOD_COST / days;
        // READY is set last, so it marks that every field above has been filled.
        res.READY = true;
    }
}
