/*
 * Robolectric tests of the app's main screens against its real database and preferences. The tests
 * cover the start with no vehicle, the vehicle wizard in add and edit modes, bulk deletion, the
 * parts and notes lists with their vehicle filter, the home cards, the fuel filter dialog, two
 * list adapters and the language change. Each test stores rows through the item classes' own add()
 * between AddData.openDB() and closeDB(), then drives activities by clicks and menu items. It runs
 * the main looper idle so posted work finishes before it checks the views or rereads storage.
 * reset() and language() put the static AppSett and AddData state back, because that state
 * survives from one test to the next.
 */
package kb2.soft.carexpenses;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import kb2.soft.carexpenses.binder.RecyclerViewAdapterPatterns;
import kb2.soft.carexpenses.binder.RecyclerViewAdapterVehicles;
import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.common.AppSett;
import kb2.soft.carexpenses.dialog.DialogPopupFilterExp;
import kb2.soft.carexpenses.dialog.DialogPopupFilterFuel;
import kb2.soft.carexpenses.obj.ItemExp;
import kb2.soft.carexpenses.obj.ItemNote;
import kb2.soft.carexpenses.obj.ItemPart;
import kb2.soft.carexpenses.obj.ItemPat;
import kb2.soft.carexpenses.obj.ItemRefill;
import kb2.soft.carexpenses.obj.ItemVeh;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The start, the vehicle wizard, the parts and notes lists and the dialogs and adapters. */
@RunWith(RobolectricTestRunner.class)
public class MainScreensTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void reset() {
		// AddData and AppSett are static and outlive a test; the database and preferences do not.
		AddData.CURRENT_VEH = new ItemVeh();
		AddData.NEED_RELAUNCH = false;
		AppSett.current_vehicle = 0;
		// Every filter goes back to vehicle modulator 0, and updateNewSettings() runs so the
		// filter's derived settings follow. The list tests rely on this and expect rows from all
		// vehicles before they pick a filter.
		for (AppSett.Filter f : AppSett.FILTER) {
			f.FILTER_VEHICLE_MODULATOR = 0;
			f.updateNewSettings();
		}
		// All fuel marks start checked, so filterFuelDialogSavesItsChoice can see a single mark
		// turn off.
		Arrays.fill(AppSett.FILTER_FUEL.FILTER_MARK_CHECKED, true);
	}

	/**
	 * The language test switches the app to another language, so after each test the language goes
	 * back to index 0 and is applied to the application context again.
	 */
	@After
	public void language() {
		AppSett.language_int = 0;
		ActivityMain.applyLanguage(ctx);
	}

	/**
	 * Runs everything posted to the main looper, such as page changes, dialog results and list
	 * refreshes, before the caller asserts.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Stores a vehicle in its own open/close of the database and returns the item, so callers can
	 * use its ID in queries and in count().
	 */
	private static ItemVeh storeVeh(String name, float price) {
		ItemVeh veh = new ItemVeh();
		veh.NAME = name;
		veh.BUY_PRICE = price;
		AddData.openDB();
		veh.add();
		AddData.closeDB();
		return veh;
	}

	/**
	 * Counts one vehicle's rows in the given table with a direct SQL query. The table name is put
	 * into the SQL text and only the vehicle id is a bound argument.
	 */
	private static int count(String table, ItemVeh veh) {
		AddData.openDB();
		Cursor c = AddData.db.getDatabase().rawQuery("SELECT count(*) FROM " + table + " WHERE vehicle=?", new String[]{String.valueOf(veh.ID)});
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		AddData.closeDB();
		return n;
	}

	/**
	 * Confirms the most recent alert dialog with its positive button, then idles so the deletion
	 * it starts is done before the row counts are read.
	 */
	private static Dialog confirm() {
		AlertDialog ad = ShadowAlertDialog.getLatestAlertDialog();
		ad.getButton(Dialog.BUTTON_POSITIVE).performClick();
		idle();
		return ad;
	}

	@Test
	public void startWithoutVehicleOpensWizard() {
		// Each test starts with an empty database, so ActivityMain finds no vehicle and starts
		// ActivityAddVeh in mode 0, the add wizard.
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(ActivityAddVeh.class.getName(), next.getComponent().getClassName());
		assertEquals(0, next.getIntExtra("mode", -1));
	}

	@Test
	public void wizardSavesVehicleWithPriceAndDateThenMainShowsPages() {
		ActivityAddVeh wizard = Robolectric.buildActivity(ActivityAddVeh.class, new Intent().putExtra("mode", 0)).setup().get();
		ViewPager vp = wizard.findViewById(R.id.vpAddVeh);
		// The add wizard has three pages, and the third one (index 2) holds the buy price and buy
		// date fields.
		assertEquals(3, vp.getAdapter().getCount());
		vp.setCurrentItem(2, false);
		idle();
		((EditText) wizard.findViewById(R.id.etBuyPrice)).setText("15000");
		wizard.findViewById(R.id.llDateBuy).performClick();
		idle();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog months start at 0, so month 4 is May. The test then expects BUY_DATE to
		// be 20200501, the date as year, month and day digits.
		picker.updateDate(2020, 4, 1);
		picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
		idle();
		shadowOf(wizard).clickMenuItem(R.id.add_veh_menu_save);
		assertTrue(wizard.isFinishing());

		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		// Now a vehicle is stored, so ActivityMain does not start the wizard. It shows its six
		// pages and uses the vehicle name as the title.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(6, ((ViewPager) main.findViewById(R.id.vpMain)).getAdapter().getCount());
		assertEquals(15000f, AddData.CURRENT_VEH.BUY_PRICE, 0f);
		assertEquals(20200501, AddData.CURRENT_VEH.BUY_DATE);
		assertEquals(AddData.CURRENT_VEH.NAME, main.getTitle().toString());
	}

	@Test
	public void editVehicleUpdatesTheStoredOne() {
		ItemVeh veh = storeVeh("Old", 1000);
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.main_menu_edit_veh);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(1, next.getIntExtra("mode", -1));
		// Mode 1 is the edit wizard and has a single page. The assertion checks that it edits
		// AddData.VEH, an object separate from CURRENT_VEH.
		ActivityAddVeh wizard = Robolectric.buildActivity(ActivityAddVeh.class, next).setup().get();
		assertEquals(1, ((ViewPager) wizard.findViewById(R.id.vpAddVeh)).getAdapter().getCount());
		assertNotSame(AddData.CURRENT_VEH, AddData.VEH);
		EditText etBuyPrice = wizard.findViewById(R.id.etBuyPrice);
		// The stored float price 1000 is shown in its Java string form, "1000.0".
		assertEquals("1000.0", etBuyPrice.getText().toString());
		etBuyPrice.setText("2500");
		shadowOf(wizard).clickMenuItem(R.id.add_veh_menu_save);
		// The in-memory current vehicle is cleared and reloaded from storage, so the checks see
		// what the save wrote and not the object the wizard changed.
		AddData.CURRENT_VEH = new ItemVeh();
		assertTrue(AddData.loadCurrentVeh(ctx));
		assertEquals(veh.ID, AddData.CURRENT_VEH.ID);
		assertEquals(2500f, AddData.CURRENT_VEH.BUY_PRICE, 0f);
		AddData.openDB();
		Cursor all = AddData.db.getVehAll();
		// Exactly one vehicle row remains, which shows that the save updated the existing vehicle
		// and did not insert a second one.
		assertEquals(1, all.getCount());
		all.close();
		AddData.closeDB();
	}

	@Test
	public void deleteAllConfirmRemovesOnlyThisVehiclesRecords() {
		ItemVeh a = storeVeh("A", 0), b = storeVeh("B", 0);
		AddData.openDB();
		for (ItemVeh veh : new ItemVeh[]{a, b}) {
			ItemExp exp = new ItemExp();
			exp.ID_VEHICLE = veh.ID;
			exp.add();
			ItemRefill refill = new ItemRefill();
			refill.ID_VEHICLE = veh.ID;
			refill.add();
		}
		AddData.closeDB();
		AddData.CURRENT_VEH = a;
		ActivityAddVeh wizard = Robolectric.buildActivity(ActivityAddVeh.class, new Intent().putExtra("mode", 1)).setup().get();
		wizard.findViewById(R.id.btnVehDeleteAllExpenses).performClick();
		confirm();
		assertEquals(0, count("expense", a));
		assertEquals(1, count("expense", b));
		// Deleting expenses leaves A's refill in place until the refills button is used.
		assertEquals(1, count("fuel", a));
		wizard.findViewById(R.id.btnVehDeleteAllRefills).performClick();
		confirm();
		assertEquals(0, count("fuel", a));
		assertEquals(1, count("fuel", b));
	}

	@Test
	public void partsAndNotesListStoredRowsAndApplyTheFilter() {
		ItemVeh a = storeVeh("A", 0), b = storeVeh("B", 0);
		AddData.openDB();
		for (ItemVeh veh : new ItemVeh[]{a, b}) {
			ItemPart part = new ItemPart();
			part.NAME = "Part " + veh.NAME;
			part.ID_VEHICLE = veh.ID;
			part.add();
			ItemNote note = new ItemNote();
			note.NOTE = "Note " + veh.NAME;
			note.ID_VEHICLE = veh.ID;
			note.add();
		}
		AddData.closeDB();
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		// With two stored vehicles, ActivityMain picks A, the first one stored, as the current
		// vehicle.
		assertEquals(a.ID, AddData.CURRENT_VEH.ID);
		// Pages 4 and 5 are the parts and notes lists. Each one opens its filter dialog under its
		// own fragment tag.
		checkList(main, 4, R.id.fragment_part_menu_view, "dlgPartPopupFilter", R.id.tvPartName, "Part A");
		checkList(main, 5, R.id.fragment_note_menu_view, "dlgNotePopupFilter", R.id.tvNoteText, "Note A");
	}

	/**
	 * Shows the given pager page and finds its list fragment as the parts or notes fragment whose
	 * user-visible hint is set. It checks that the add button is visible and that rows from both
	 * vehicles are listed. It then picks the rbFilterVeh2 option in the filter dialog and approves
	 * it, expects one row to remain, and binds that row to check that it holds the current
	 * vehicle's text.
	 */
	private static void checkList(FragmentActivity main, int page, int menuId, String tag, int textId, String text) {
		((ViewPager) main.findViewById(R.id.vpMain)).setCurrentItem(page, false);
		idle();
		Fragment list = null;
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			if (f.getUserVisibleHint() && (f instanceof FragmentParts || f instanceof FragmentNotes)) list = f;
		RecyclerView rv = list.getView().findViewById(R.id.rvItems);
		assertEquals(View.VISIBLE, list.getView().findViewById(R.id.fab_add).getVisibility());
		assertEquals(2, rv.getAdapter().getItemCount());
		shadowOf(main).clickMenuItem(menuId);
		idle();
		DialogPopupFilterExp dialog = (DialogPopupFilterExp) main.getSupportFragmentManager().findFragmentByTag(tag);
		dialog.getView().findViewById(R.id.rbFilterVeh2).performClick();
		dialog.getView().findViewById(R.id.btnFilterApprove).performClick();
		idle();
		assertEquals(1, rv.getAdapter().getItemCount());
		// The row is created and bound by hand, so its text can be read without laying out the
		// RecyclerView.
		RecyclerView.ViewHolder holder = rv.getAdapter().createViewHolder(rv, 0);
		rv.getAdapter().bindViewHolder(holder, 0);
		assertEquals(text, ((TextView) holder.itemView.findViewById(textId)).getText().toString());
	}

	@Test
	public void cardSetChangedFromAFarPageShowsOnReturn() {
		storeVeh("A", 0);
		ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
		// Counts the refill cards first, so the test depends only on the first card being removed
		// and not on the default card set.
		int before = refillCards(controller.get());
		// what the card settings screen does for the refills page (place 1)
		AppSett.HomeFuelCards.setCard(AppSett.HomeFuelCards.CARDS.get(0).TYPE, false);
		AddData.NEED_UPD_F_HOME = true;
		// The flag set above makes the home pages rebuild their cards on resume, so the pause and
		// resume show one card fewer.
		controller.pause().resume();
		idle();
		assertEquals(before - 1, refillCards(controller.get()));
	}

	/**
	 * Returns the item count of the home fragment at place 1, the refills page, or -1 when no such
	 * fragment is attached.
	 */
	private static int refillCards(FragmentActivity main) {
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			if (f instanceof FragmentHomeLL && ((FragmentHomeLL) f).place == 1)
				return ((RecyclerView) f.getView().findViewById(R.id.rvItems)).getAdapter().getItemCount();
		return -1;
	}

	@Test
	public void filterFuelDialogSavesItsChoice() {
		// ActivityAddVeh only serves as a FragmentActivity that can host the dialog.
		FragmentActivity host = Robolectric.buildActivity(ActivityAddVeh.class).setup().get();
		DialogPopupFilterFuel dialog = DialogPopupFilterFuel.newInstance();
		dialog.show(host.getSupportFragmentManager(), "fuel");
		idle();
		// child 0 is "all", then one box per mark
		((CheckBox) ((LinearLayout) dialog.getView().findViewById(R.id.llFilter)).getChildAt(1 + 2)).setChecked(false);
		dialog.getView().findViewById(R.id.btnFilterApprove).performClick();
		// The in-memory mark is set back to checked and the preferences are read again. Because
		// mark 2 comes back unchecked, approving must have written the choice to the preferences,
		// and mark 1 keeps its checked state.
		assertFalse(AppSett.FILTER_FUEL.FILTER_MARK_CHECKED[2]);
		AppSett.FILTER_FUEL.FILTER_MARK_CHECKED[2] = true;
		AppSett.readPreference(ctx);
		assertFalse(AppSett.FILTER_FUEL.FILTER_MARK_CHECKED[2]);
		assertTrue(AppSett.FILTER_FUEL.FILTER_MARK_CHECKED[1]);
	}

	@Test
	public void patternAndVehicleAdaptersBindStoredRows() {
		ItemVeh veh = storeVeh("Blue car", 0);
		FragmentActivity host = Robolectric.buildActivity(ActivityAddVeh.class).setup().get();
		AddData.openDB();
		ItemPat pat = new ItemPat();
		// Reads the first pattern of the fuel category while the database is open. The vehicle is
		// reloaded in the same session through loadAllFields(), so the adapter binds stored
		// values.
		Cursor c = AddData.db.getPatCat(AddData.ID_PATTERN_FUEL);
		c.moveToFirst();
		pat.readFull(c);
		c.close();
		ItemVeh stored = new ItemVeh();
		stored.ID = veh.ID;
		stored.loadAllFields();
		AddData.closeDB();
		FrameLayout parent = new FrameLayout(host);
		// A 12-month period is set before binding, so the period row reads "every 12 months" in
		// the default language.
		pat.PERIOD_MONTH = 12;
		RecyclerViewAdapterPatterns patterns = new RecyclerViewAdapterPatterns(host, Arrays.asList(pat));
		RecyclerViewAdapterPatterns.ViewHolder ph = patterns.onCreateViewHolder(parent, 0);
		patterns.onBindViewHolder(ph, 0);
		assertEquals(pat.NAME, ph.tvPatternName.getText().toString());
		assertFalse(pat.NAME.isEmpty());
		assertEquals("every 12 months", ph.tvPatternPeriodMonth.getText().toString());
		RecyclerViewAdapterVehicles vehicles = new RecyclerViewAdapterVehicles(host, Arrays.asList(stored));
		RecyclerViewAdapterVehicles.ViewHolder vh = vehicles.onCreateViewHolder(parent, 0);
		vehicles.onBindViewHolder(vh, 0);
		assertEquals("Blue car", vh.tvVehicleName.getText().toString());
	}

	@Test
	public void languageChangeRestartsInTheChosenLanguage() {
		ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
		AppSett.language_int = 2; // Русский
		// The language is stored as a preference flag, and NEED_RELAUNCH makes ActivityMain
		// restart itself on resume. Once the flag is cleared, the button text shows the restarted
		// activity's language. With no vehicle stored, the add-vehicle button is on screen.
		AppSett.writePreferenceFlags(ctx);
		AddData.NEED_RELAUNCH = true;
		controller.pause().resume();
		idle();
		assertFalse(AddData.NEED_RELAUNCH);
		assertEquals("Добавить автомобиль", ((TextView) controller.get().findViewById(R.id.btnMainAddVeh)).getText().toString());
	}
}
