/*
 * Robolectric tests of the card screens. FragmentHomeLL is hosted in a plain AppCompatActivity,
 * and its cards are read after it lays out against stored expenses and refills. setUp() gives each
 * test fresh categories, a current vehicle with ID 1, new calculators and fresh card sets, because
 * AddData and AppSett are static. The card fragment is rebuilt on resume when
 * AddData.NEED_UPD_F_HOME is set. ActivityCards changes the home card set, sets that flag and
 * saves the set to preferences.
 */
package kb2.soft.carexpenses.cardview;

import android.content.Context;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Calendar;

import kb2.soft.carexpenses.FragmentHomeLL;
import kb2.soft.carexpenses.R;
import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.common.AppSett;
import kb2.soft.carexpenses.common.CalcExp;
import kb2.soft.carexpenses.common.CalcFuel;
import kb2.soft.carexpenses.obj.ItemCard;
import kb2.soft.carexpenses.obj.ItemExp;
import kb2.soft.carexpenses.obj.ItemRefill;
import kb2.soft.carexpenses.obj.ItemVeh;
import kb2.soft.carexpenses.settings.ActivityCards;
import kb2.soft.carexpenses.tool.UtilString;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CardsScreenTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AddData.init(ctx);
        AddData.loadCategories();
        AddData.CURRENT_VEH = new ItemVeh();
        AddData.CURRENT_VEH.ID = 1;
        AddData.calcExp = new CalcExp();
        // Each test gets new calculator objects, so no figures are left over from earlier tests.
        // The card sets are replaced for the same reason before any fragment reads them.
        AddData.calcFuel = new CalcFuel[]{new CalcFuel(), new CalcFuel(), new CalcFuel()};
        AppSett.HomeExpCards = new CardSet(0, 0);
        AppSett.StatFuelCards = new CardSet[]{new CardSet(3, 0)};
    }

    /**
     * Returns today's date moved back the given number of days.
     */
    private static Calendar day(int ago) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -ago);
        return c;
    }

    /**
     * Stores one expense in the first category, with the whole cost on its first pattern part.
     */
    private void addExp(int ago, float cost) {
        ItemExp e = new ItemExp();
        e.DATE_CALENDAR = day(ago);
        e.initCat(AddData.CATS_LIST.get(0).ID);
        e.EXPPAT_LIST.get(0).COSTPART = cost;
        AddData.openDB();
        e.add();
        AddData.closeDB();
    }

    /**
     * Each refill is priced at 50 per unit, so its cost is volume × 50. For example, 40 gives
     * 2000.
     */
    private void addRefill(int ago, int mileage, float volume, int tank) {
        ItemRefill r = new ItemRefill();
        r.DATE_CALENDAR = day(ago);
        r.MILEAGE = mileage;
        r.VOLUME = volume;
        r.VOLUMECOST = 50;
        r.COST = volume * 50;
        r.MARK = 10;
        r.CURRENT_TANK = tank;
        r.add();
    }

    /**
     * Formats an amount with the app's own money settings, so expected values match the card text
     * exactly.
     */
    private static String money(float v) {
        return UtilString.FloatFormatString(v, AppSett.money_round, AppSett.digit_separator, AppSett.digit_thou);
    }

    /** Title and values of each card shown. */
    private static String shown(FragmentHomeLL f) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rv = (RecyclerView) f.getView().findViewById(R.id.rvItems);
        // A fixed 1000 × 3000 layout makes the RecyclerView create child views for its cards, and
        // only then can their texts be read.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 3000);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View v = rv.getChildAt(i);
            sb.append(((TextView) v.findViewById(R.id.card_title)).getText()).append(": ")
                    .append(((TextView) v.findViewById(R.id.card_labels)).getText()).append(" = ")
                    .append(((TextView) v.findViewById(R.id.card_values)).getText()).append("\n");
        }
        return sb.toString();
    }

    private FragmentHomeLL show(ActivityController<AppCompatActivity> controller, int place, boolean uniq) {
        // commitNow() attaches the fragment at once, so its view exists when shown() reads it.
        FragmentHomeLL f = FragmentHomeLL.newInstance(place, 0, uniq);
        controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        return f;
    }

    @Test
    public void homeCardsShowStoredFiguresAndChangeAfterAnExpense() {
        addExp(10, 150);
        addRefill(20, 9500, 40, 0);
        addRefill(5, 10100, 30, 0);
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        FragmentHomeLL f = show(controller, 0, true);
        String text = shown(f);
        // 150 + 40 * 50 + 30 * 50, the fuel under the fuel category
        assertTrue(text, text.contains(money(3650)));
        assertTrue(text, text.contains(AddData.CATS_LIST.get(0).NAME));
        assertTrue(text, text.contains(money(3500)));

        // an editor saves an expense and flags the home page; it is rebuilt on resume
        addExp(0, 100);
        AddData.NEED_UPD_F_HOME = true;
        controller.pause().resume();
        text = shown(f);
        // After another expense of 100, the total is 3750 and the first category holds 150 + 100 =
        // 250.
        assertTrue(text, text.contains(money(3750)));
        assertTrue(text, text.contains(money(250)));
    }

    @Test
    public void refillStatisticsSwitchTheTank() {
        AddData.CURRENT_VEH.TANK_COUNT = 1;
        addRefill(20, 9500, 40, 0);
        addRefill(10, 9800, 20, 1);
        addRefill(5, 10100, 30, 0);
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        FragmentHomeLL f = show(controller, 3, false);
        String text = shown(f);
        assertTrue(text, text.startsWith(ctx.getString(R.string.cards_fuel_total) + ": "));
        // With the tank option off, all three refills count.
        assertTrue(text, text.contains("= 3\n"));

        f.onOptionsItemSelected(new RoboMenuItem(R.id.fragment_stat_fuel_menu_tank));
        text = shown(f);
        // tank 0 (shown as tank 1): two refills, 30 l over 600 between its full tanks
        assertTrue(text, text.startsWith(ctx.getString(R.string.cards_fuel_total) + " (" + ctx.getString(R.string.cards_tank, 1) + "): "));
        assertTrue(text, text.contains("= 2\n"));
        // Tank 0 has the refills at 9500 with 40 and 10100 with 30. 30 over 600 of distance × 100
        // gives 5.
        assertEquals(5, AddData.calcFuel[0].CONSUMPTION, 0.001);
    }

    @Test
    public void cardSettingsRemoveAndAddACard() {
        // The settings screen edits the home card set at place 0. Rows 0 and 3 start checked, and
        // row 3 holds the categories card.
        AddData.setted_card_place = 0;
        ActivityCards activity = Robolectric.buildActivity(ActivityCards.class).setup().get();
        ListView lv = (ListView) activity.findViewById(R.id.cards_list);
        assertTrue(lv.isItemChecked(0));
        assertTrue(lv.isItemChecked(3));
        AddData.NEED_UPD_F_HOME = false;

        shadowOf(lv).performItemClick(3);
        assertFalse(AppSett.HomeExpCards.contains(ItemCard.EXP_CATEGORIES));
        assertTrue(AddData.NEED_UPD_F_HOME);
        shadowOf(lv).performItemClick(1);

        // The set is replaced before preferences are read, so the two cards found come from
        // storage. After the clicks, the total card is followed by the per-day card that row 1
        // added.
        AppSett.HomeExpCards = new CardSet(0, 0);
        AppSett.readPreference(ctx);
        assertEquals(2, AppSett.HomeExpCards.CARDS.size());
        assertEquals(ItemCard.EXP_TOTAL, AppSett.HomeExpCards.CARDS.get(0).TYPE);
        assertEquals(ItemCard.EXP_PER_DAY, AppSett.HomeExpCards.CARDS.get(1).TYPE);
    }
}
