/*
 * Checks the statistics and fuel calculations on lists built in memory. StatExp.calc fills the
 * shared AddData.calcExp from expenses, and CalcFuel.calc derives volume, price, consumption and a
 * mileage prediction from refills. Dates are counted back from today through day, so last dates
 * and 30-day period costs move with the clock. setUp opens the database, loads the categories the
 * helpers index into, and resets the current vehicle and calcExp.
 */
package kb2.soft.carexpenses.common;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

import kb2.soft.carexpenses.obj.ItemExp;
import kb2.soft.carexpenses.obj.ItemExpPat;
import kb2.soft.carexpenses.obj.ItemPat;
import kb2.soft.carexpenses.obj.ItemRefill;
import kb2.soft.carexpenses.obj.ItemVeh;
import kb2.soft.carexpenses.obj.StatExp;
import kb2.soft.carexpenses.tool.UtilCalendar;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StatRulesTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AddData.init(ctx);
        AddData.openDB();
        AddData.loadCategories();
        AddData.CURRENT_VEH = new ItemVeh();
        AddData.calcExp = new CalcExp();
    }

    @After
    public void tearDown() {
        AddData.closeDB();
    }

    /**
     * Returns the integer date the given number of days before today; 0 means today.
     */
    static int day(int ago) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -ago);
        return UtilCalendar.getDate(c);
    }

    /**
     * Builds an expense with one pattern in category cat_i of CATS_LIST and work cost only. The
     * when, period_type and months arguments set how the cost is spread.
     */
    private ItemExp exp(int cat_i, int ago, int mileage, float cost, int when, int period_type, float months) {
        ItemExp e = new ItemExp();
        e.DATE = day(ago);
        e.DATE_CALENDAR = UtilCalendar.getDate(e.DATE);
        e.MILEAGE = mileage;
        e.TOTAL_COSTWORK = cost;
        ItemPat p = new ItemPat();
        p.ID_CATEGORY = AddData.CATS_LIST.get(cat_i).ID;
        p.EXPENSE_WHEN = when;
        p.PERIOD_TYPE = period_type;
        p.PERIOD_MONTH = months;
        ItemExpPat ep = new ItemExpPat();
        ep.PAT = p;
        e.EXPPAT_LIST.add(ep);
        return e;
    }

    @Test
    public void spreadCostsCountPerDayOneOffOnTheirDateAndCategoriesSum() {
        // The left-out category still gets its CAT_COST of 50 but adds nothing to TOTAL_COST.
        AddData.CATS_LIST.get(1).STAT_INCLUDED = 0;
        ArrayList<ItemExp> list = new ArrayList<>(Arrays.asList(
                exp(0, 10, 1000, 100, 0, 0, 0),
                // spread over two months from 40 days ago, cut at today: 610 / 40 per day
                exp(0, 40, 2000, 610, 1, 2, 2),
                exp(1, 5, 0, 50, 0, 0, 0),
                exp(0, 45, 0, 200, 0, 0, 0)));
        CalcExp c = AddData.calcExp;
        StatExp.calc(c, list);

        // 910 is 100 + 610 + 200 from category 0, and 46 days span 45 days ago to today inclusive.
        // Zero mileages are not counted, so mileage runs from 1000 to 2000, giving 910 / 1000 =
        // 0.91 per unit.
        assertEquals(910, c.TOTAL_COST, 0.01);
        assertEquals(910, c.CAT_COST[0], 0.01);
        assertEquals(50, c.CAT_COST[1], 0.01);
        assertEquals(46, c.DAYS);
        assertEquals(1000, c.MILEAGE);
        assertEquals(910f / 46, c.COST_PER_DAY, 0.01);
        assertEquals(0.91, c.COST_PER_MILEAGE, 0.001);
        assertEquals(day(0), c.ALL_LAST_DATE);
        // last 30 days: the one-off 100 and 30 days of the spread cost; not the one-off of 45 days
        // ago nor the category left out of the statistics
        assertEquals(100 + 30 * 610f / 40, c.PERIOD_COST, 0.01);
    }

    @Test
    public void spreadCostCountsAsManyDaysAsItIsDividedBy() {
        // 300 over a month from 15 days ago, cut at today: 15 days of 20
        StatExp.calc(AddData.calcExp, new ArrayList<>(Arrays.asList(exp(0, 15, 0, 300, 1, 2, 1))));
        // All 300 lands in the last 30 days, so the per-day share times the counted days gives
        // back the whole cost.
        assertEquals(300, AddData.calcExp.PERIOD_COST, 0.01);
    }

    @Test
    public void spreadBeforeTheExpenseRunsBackOverItsPeriod() {
        // paid today for the month before it: from a month ago up to yesterday
        ItemExp e = exp(0, 0, 0, 300, 4, 2, 1);
        // calc writes the spread bounds onto the expense item itself: they run from a month back
        // to yesterday, so today is outside the span.
        StatExp.calc(AddData.calcExp, new ArrayList<>(Arrays.asList(exp(0, 60, 0, 0, 0, 0, 0), e)));
        Calendar first = Calendar.getInstance();
        first.add(Calendar.MONTH, -1);
        assertEquals(UtilCalendar.getDate(first), e.STAT_FIRST_DAY);
        assertEquals(day(1), e.STAT_LAST_DAY);
    }

    @Test
    public void expensesSortByMileage() {
        ArrayList<ItemExp> list = new ArrayList<>();
        // 37 and 64 share no factor, so (i * 37) % 64 visits each of 0 to 63 once; for example i =
        // 2 gives 1010. With DATE zeroed, the comparator must order by mileage alone.
        for (int i = 0; i < 64; i++) list.add(exp(0, 0, 1000 + (i * 37) % 64, 0, 0, 0, 0));
        for (ItemExp e : list) e.DATE = 0;
        Collections.sort(list, ItemExp.getMileageDateComparator());
        for (int i = 0; i < 64; i++) assertEquals(1000 + i, list.get(i).MILEAGE);
    }

    @Test
    public void refillMarks() {
        // the second calculation method keeps a full tank's refuelling as a full tank checkpoint
        AddData.CURRENT_VEH.CALC_METHOD = 1;
        ItemRefill r = refill(0, 1000, 40, 0, 0, 0);
        r.VOLUMECOST = 50;
        r.FULLTANK = true;
        // With MARK 0, FULLTANK and CALC_METHOD 1, checkFields sets MARK to 12. Volume 40 and cost
        // 40 × 50 = 2000 stay consistent.
        r.checkFields();
        assertEquals(12, r.MARK);
        assertEquals(40, r.VOLUME, 0);
        assertEquals(2000, r.COST, 0);
        // a mark with no title of its own and no volume gives an empty title
        assertEquals("", ItemRefill.getFuelTitle(ctx, 3, 0));
    }

    /**
     * Prices every refill at 50 per unit, so each cost is volume × 50 and the average price is 50.
     */
    private ItemRefill refill(int ago, int mileage, float volume, int mark, int tank, int missed) {
        ItemRefill r = new ItemRefill();
        r.DATE = day(ago);
        r.MILEAGE = mileage;
        r.VOLUME = volume;
        r.COST = volume * 50;
        r.MARK = mark;
        r.CURRENT_TANK = tank;
        r.MISSED = missed;
        return r;
    }

    @Test
    public void consumptionBetweenFullTanksAndPrediction() {
        ArrayList<ItemRefill> list = new ArrayList<>(Arrays.asList(
                refill(30, 10000, 40, 10, 0, 0),
                refill(20, 10300, 20, 4, 1, 0),
                refill(15, 10500, 30, 10, 0, 0),
                refill(12, 11000, 45, 10, 0, 1),   // a refill was missed before it: segment left out
                refill(10, 11400, 32, 10, 0, 0)));
        CalcFuel all = new CalcFuel();
        // Over both tanks, the segments are 10000 to 10500 with 20 + 30 units and 11000 to 11400
        // with 32, giving 82 over 900 km. The 10500 to 11000 segment is dropped because of the
        // missed refill. The last segment gives 32 × 100 / 400 = 8, and the prediction is 11400 +
        // 10 × 70 = 12100.
        all.calc(list, 2, false);
        assertEquals(5, all.COUNT);
        assertEquals(167, all.VOLUME, 0.01);
        assertEquals(50, all.PRICE, 0.01);
        assertEquals((20 + 30 + 32) * 100f / 900, all.CONSUMPTION, 0.001);
        assertEquals(8, all.CONSUMPTION_LAST, 0.001);
        // 1400 in 20 days, and 10 days since the last refill
        assertEquals(70, all.MILEAGE_PER_DAY, 0.01);
        assertEquals(12100, all.stat_mileage_prediction_now);

        // per tank: the refill of tank 1 leaves tank 0's first segment; both = sum of the tanks
        AddData.calcFuel[0].calc(list, 0, true);
        AddData.calcFuel[1].calc(list, 1, true);
        AddData.calcFuel[2].calc(list, 2, true);
        assertEquals((30 + 32) * 100f / 900, AddData.calcFuel[0].CONSUMPTION, 0.001);
        assertEquals(1, AddData.calcFuel[1].COUNT);
        assertEquals(AddData.calcFuel[0].CONSUMPTION, AddData.calcFuel[2].CONSUMPTION, 0.001);
    }
}
