/*
 * Exercises the database layer through the item classes: each test stores items with their own add
 * methods, reads them back through DBAdapter cursors, and checks joins, filters, derived totals
 * and cascading deletes. setUp re-initialises AddData and resets its static current vehicle,
 * category, fuel pattern id and last mileage, so values left by other tests do not leak in.
 * tearDown closes the adapter. The count helper closes the cursor it counts, and the other cursors
 * are closed after reading.
 */
package kb2.soft.carexpenses.common;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kb2.soft.carexpenses.R;
import kb2.soft.carexpenses.obj.ItemCal;
import kb2.soft.carexpenses.obj.ItemCat;
import kb2.soft.carexpenses.obj.ItemExp;
import kb2.soft.carexpenses.obj.ItemExpPart;
import kb2.soft.carexpenses.obj.ItemExpPat;
import kb2.soft.carexpenses.obj.ItemImage;
import kb2.soft.carexpenses.obj.ItemNote;
import kb2.soft.carexpenses.obj.ItemNotify;
import kb2.soft.carexpenses.obj.ItemPart;
import kb2.soft.carexpenses.obj.ItemPat;
import kb2.soft.carexpenses.obj.ItemRefill;
import kb2.soft.carexpenses.obj.ItemVeh;
import kb2.soft.carexpenses.tool.UtilCalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DBAdapterTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private DBAdapter db;

	@Before
	public void setUp() {
		AddData.init(ctx);
		db = AddData.db;
		AddData.CURRENT_VEH = new ItemVeh();
		AddData.CAT = null;
		AddData.ID_PATTERN_FUEL = DBAdapter.ID_PATTERN_FUEL_SEED;
		AddData.calcExp.ALL_LAST_MILEAGE = 0;
	}

	@After
	public void tearDown() {
		db.close();
	}

	private static int count(Cursor c) {
		int n = c.getCount();
		c.close();
		return n;
	}

	/**
	 * Stores a vehicle with only a name and returns the id that add assigned.
	 */
	private int addVeh(String name) {
		ItemVeh v = new ItemVeh();
		v.NAME = name;
		v.add();
		return v.ID;
	}

	@Test
	public void seedHasCategoriesPatternsFuelAndMoneyType() {
		// The seed has seven categories; only category 7 includes fuel, and each category owns
		// exactly one pattern, found by filtering patterns on id_category.
		AddData.loadCategories();
		assertEquals(7, AddData.CAT_CNT);
		for (ItemCat cat : AddData.CATS_LIST) {
			assertEquals(cat.ID == 7 ? 1 : 0, cat.FUEL_INCLUDES);
			assertEquals(1, count(db.getPatCatFilteredSorted("_id", "id_category=? ", String.valueOf(cat.ID))));
		}
		assertEquals(ctx.getString(R.string.db_cat_7), AddData.CATS_LIST.get(6).NAME);

		// The seeded fuel pattern has avatar 35 and category 7, and readSimple also fills its CAT
		// from the join.
		Cursor c = db.getPatCat(AddData.ID_PATTERN_FUEL);
		assertTrue(c.moveToFirst());
		ItemPat fuel = new ItemPat();
		fuel.readSimple(c);
		c.close();
		assertEquals(35, fuel.AVATAR);
		assertEquals(7, fuel.ID_CATEGORY);
		assertEquals(1, fuel.FUEL_INCLUDES);
		assertEquals(7, fuel.CAT.ID);

		// read as the popups do: name in column 2, rates in 4 and 5
		c = db.getMoneyTypeAll();
		assertTrue(c.moveToFirst());
		assertEquals("USD", c.getString(2));
		assertEquals(1f, Float.parseFloat(c.getString(4)), 0f);
		assertEquals(1f, Float.parseFloat(c.getString(5)), 0f);
		c.close();
	}

	@Test
	public void vehicleRoundTripsEveryColumn() {
		// Floats are compared with zero tolerance, so values such as 0.1f must be stored and read
		// back without rounding. BUY_DATE is derived from BUY_DATE_CALENDAR as the integer
		// 20200115.
		ItemVeh v = new ItemVeh();
		v.NAME = "Golf";
		v.CURRENCY = "EUR";
		v.MILADD_METHOD = 1;
		v.TANK_1_VOLUME_REST = 7.5f;
		v.BUY_PRICE = 0.1f;
		v.BUY_DATE_EXIST = true;
		v.BUY_DATE_CALENDAR = UtilCalendar.getDate(20200115);
		v.VIN = "VIN1";
		v.MILEAGE_COEF_B = 1.5f;
		v.LAST_MILEAGE = 1234;
		v.add();
		assertTrue(v.ID > 0);

		ItemVeh r = new ItemVeh();
		r.ID = v.ID;
		r.loadAllFields();
		assertEquals("Golf", r.NAME);
		assertEquals("EUR", r.CURRENCY);
		assertEquals(1, r.MILADD_METHOD);
		assertEquals(7.5f, r.TANK_1_VOLUME_REST, 0f);
		assertEquals(0.1f, r.BUY_PRICE, 0f);
		assertEquals(20200115, r.BUY_DATE);
		assertEquals("VIN1", r.VIN);
		assertEquals(1.5f, r.MILEAGE_COEF_B, 0f);
		assertEquals(1234, r.LAST_MILEAGE);
		assertEquals("", r.MANUFACTURER);
		assertEquals(1, count(db.getVehAll()));
	}

	@Test
	public void expenseWithLinksReadsJoinsAndDeletesWithThem() {
		AddData.CURRENT_VEH.ID = addVeh("A");
		ItemPart part = new ItemPart();
		part.NAME = "Filter";
		part.add();

		// The total of 22 is the pattern's 10 + 5 plus the part's 3 × 2 + 1. COSTPART is
		// multiplied by COUNT_IN, while COSTWORK is added once.
		ItemExp e = new ItemExp();
		e.DATE_CALENDAR = UtilCalendar.getDate(20240301);
		e.MILEAGE = 10000;
		ItemExpPat ep = new ItemExpPat();
		ep.ID_PATTERN = 1;
		ep.updatePatInfo();
		ep.COSTPART = 10;
		ep.COSTWORK = 5;
		e.EXPPAT_LIST.add(ep);
		ItemExpPart epart = new ItemExpPart();
		epart.ID_PART = part.ID;
		epart.COSTPART = 3;
		epart.COUNT_IN = 2;
		epart.COSTWORK = 1;
		e.EXPPART_LIST.add(epart);
		ItemImage img = new ItemImage();
		img.BMP = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
		e.IMAGES.add(img);
		e.add();

		Cursor c = db.getExp(e.ID);
		c.moveToFirst();
		ItemExp r = new ItemExp();
		r.readFull(c);
		c.close();
		assertEquals(20240301, r.DATE);
		assertEquals(1, r.EXPPAT_LIST.size());
		assertEquals(ctx.getString(R.string.db_pat_1), r.EXPPAT_LIST.get(0).PAT.NAME);
		assertEquals(1, r.EXPPAT_LIST.get(0).PAT.CAT.ID);
		assertEquals(1, r.EXPPART_LIST.size());
		assertEquals("Filter", r.EXPPART_LIST.get(0).PART.NAME);
		assertEquals(22f, r.TOTAL_COST, 0.001f);
		assertEquals(1, r.IMAGES.size());
		assertNotNull(r.IMAGES.get(0).BMP);

		// Deleting the expense removes its pattern links, part links and type-2 images, but the
		// part row itself remains.
		r.delete();
		assertEquals(0, count(db.getExp(e.ID)));
		assertEquals(0, count(db.getExpPatCatForExp("_id", new String[]{String.valueOf(e.ID)})));
		assertEquals(0, count(db.getExpPartPartForExp("_id", new String[]{String.valueOf(e.ID)})));
		assertEquals(0, count(db.getImageForObject("_id", new String[]{String.valueOf(e.ID), "2"})));
		assertEquals(1, count(db.getPart(part.ID)));
	}

	@Test
	public void refillRoundTripsAndFoundExistMatchesFloats() {
		// The second vehicle gets an empty refill, so both the vehicle filter and delFuelAll have
		// a row they must leave alone.
		int veh = addVeh("A");
		int other = addVeh("B");
		AddData.CURRENT_VEH.ID = veh;
		ItemRefill f = new ItemRefill();
		f.DATE_CALENDAR = UtilCalendar.getDate(20240110);
		f.MILEAGE = 5000;
		f.VOLUME = 40.1f;
		f.VOLUMECOST = 1.7f;
		f.COST = 68.17f;
		f.MARK = 10;
		f.ID_FUELTYPE = 2;
		f.CONSUMPTION[1] = 6.3f;
		f.MISSED = 1;
		f.add();
		AddData.CURRENT_VEH.ID = other;
		new ItemRefill().add();

		Cursor c = db.getFuelFilteredSorted("date,mileage", "vehicle=?", String.valueOf(veh));
		assertEquals(1, c.getCount());
		c.moveToFirst();
		ItemRefill r = new ItemRefill();
		r.read(c);
		c.close();
		assertEquals(20240110, r.DATE);
		assertEquals(40.1f, r.VOLUME, 0f);
		assertEquals(2, r.ID_FUELTYPE);
		// FULLTANK was never set on f, so it reads back true from the stored mark 10.
		assertTrue(r.FULLTANK);
		assertEquals(6.3f, r.CONSUMPTION[1], 0f);
		assertEquals(1, r.MISSED);

		// FoundExist matches on vehicle, date, mileage, volume, price and cost. The float fields
		// equal the stored ones, so it returns the existing id.
		ItemRefill same = new ItemRefill();
		same.ID_VEHICLE = veh;
		same.DATE = 20240110;
		same.MILEAGE = 5000;
		same.VOLUME = 40.1f;
		same.VOLUMECOST = 1.7f;
		same.COST = 68.17f;
		assertEquals(r.ID, same.FoundExist());

		db.delFuelAll("vehicle=?", String.valueOf(veh));
		assertEquals(0, count(db.getFuelFilteredSorted("_id", "vehicle=?", String.valueOf(veh))));
		assertEquals(1, count(db.getFuelAll()));
	}

	@Test
	public void patternListOfCategoryTakesVehicleAndSharedSortedByName() {
		int veh = addVeh("A");
		int other = addVeh("B");
		// Category-2 patterns are added for this vehicle, for vehicle 0 and for the other vehicle.
		// The query keeps this vehicle's and vehicle 0's patterns plus the seeded category-2
		// pattern, ordered by name.
		String[] names = {"Zeta", "Alpha", "Other car"};
		int[] vehicles = {veh, 0, other};
		for (int i = 0; i < names.length; i++) {
			ItemPat p = new ItemPat();
			p.NAME = names[i];
			p.ID_CATEGORY = 2;
			p.ID_VEHICLE = vehicles[i];
			p.PERIOD_MONTH = 0.1f;
			p.add();
		}
		Cursor c = db.getPatCatVehFiltered("p.name", new String[]{"2", String.valueOf(veh)});
		assertEquals(3, c.getCount());
		String[] expected = {"Alpha", ctx.getString(R.string.db_pat_2), "Zeta"};
		for (String name : expected) {
			c.moveToNext();
			ItemPat p = new ItemPat();
			p.read(c);
			assertEquals(name, p.NAME);
			assertEquals(2, p.CAT.ID);
		}
		c.close();

		// the whole name, in any case, and not a part of another's
		ItemPat probe = new ItemPat();
		probe.NAME = "ALPHA";
		probe.PERIOD_MONTH = 0.1f;
		assertTrue(probe.FoundExist() > 0);
		// "lph" is a substring of Alpha, so the zero result shows that only whole names match.
		probe.NAME = "lph";
		assertEquals(0, probe.FoundExist());
		// a category with patterns cannot go, nor the fuel category
		ItemCat cat = new ItemCat();
		cat.ID = 2;
		// checkDelete gives 1 for a category that still holds patterns. It gives 3 once the
		// category includes fuel, even though its patterns remain.
		assertEquals(1, cat.checkDelete());
		cat.FUEL_INCLUDES = 1;
		assertEquals(3, cat.checkDelete());
	}

	@Test
	public void partsAndNotesFollowTheVehicleFilterAndLinks() {
		int veh = addVeh("A");
		int other = addVeh("B");
		AddData.CURRENT_VEH.ID = veh;
		int[] vehicles = {veh, 0, other};
		// Parts P3, P2, P1 and notes N3, N2, N1 go to this vehicle, vehicle 0 and the other
		// vehicle in that order; the note colors are 0, 1 and 2.
		for (int i = 0; i < vehicles.length; i++) {
			ItemPart p = new ItemPart();
			p.NAME = "P" + (3 - i);
			p.ID_VEHICLE = vehicles[i];
			p.REUSABLE = 1;
			p.RECYCLE_MILEAGE = 10000;
			p.add();
			ItemNote n = new ItemNote();
			n.NOTE = "N" + (3 - i);
			n.ID_VEHICLE = vehicles[i];
			n.COLOR = i;
			n.add();
		}
		// Filtering on this vehicle and vehicle 0 returns P3 and P2.
		assertEquals(2, count(db.getPartFiltered("name", new String[]{String.valueOf(veh), "0"})));
		// With all four FILTER[1] bounds on this vehicle, its condition leaves P3 alone. These
		// static bounds stay set after the test.
		AppSett.FILTER[1].FILTER_VEHICLE_MIN_0 = veh;
		AppSett.FILTER[1].FILTER_VEHICLE_MAX_0 = veh;
		AppSett.FILTER[1].FILTER_VEHICLE_MIN_1 = veh;
		AppSett.FILTER[1].FILTER_VEHICLE_MAX_1 = veh;
		Cursor c = db.getPartItemFiltered("name", AppSett.FILTER[1].getCondition(), AppSett.FILTER[1].getConditionParams());
		assertEquals(1, c.getCount());
		c.moveToFirst();
		ItemPart part = new ItemPart();
		part.read(c, 0);
		c.close();
		assertEquals("P3", part.NAME);

		// The query picks vehicle 0 and the other vehicle; ordered by note, N1 of the other
		// vehicle comes first with color 2.
		c = db.getNoteFilteredSorted("note", "( vehicle >= ? AND vehicle <= ? ) OR ( vehicle >= ? AND vehicle <= ? )",
				new String[]{"0", "0", String.valueOf(other), String.valueOf(other)});
		assertEquals(2, c.getCount());
		c.moveToFirst();
		ItemNote note = new ItemNote();
		note.read(c);
		assertEquals("N1", note.NOTE);
		assertEquals(2, note.COLOR);
		c.close();

		// installed at 10000 of 10000 km, now at 15000: half used, one expense, not deletable
		ItemExp e = new ItemExp();
		e.MILEAGE = 10000;
		ItemExpPart link = new ItemExpPart();
		link.ID_PART = part.ID;
		link.INSTALLED = 2;
		e.EXPPART_LIST.add(link);
		e.add();
		// Progress reads the static ALL_LAST_MILEAGE, which setUp resets to 0. checkDelete gives 2
		// because an expense now links the part.
		AddData.calcExp.ALL_LAST_MILEAGE = 15000;
		c = db.getPart(part.ID);
		c.moveToFirst();
		part.readFullWithoutImages(c);
		c.close();
		assertEquals(1, part.getChildCount());
		assertEquals(5000, part.TOTAL_MILEAGE);
		assertEquals(50, part.getProgress());
		assertEquals(2, part.checkDelete());
	}

	@Test
	public void noteDeleteTakesItsNotificationsAndCalendarsKeyOnTheirId() {
		ItemNote note = new ItemNote();
		note.NOTE = "Check tires";
		note.add();
		// The notification names the note as its parent through EVENT_SRC 1 and is added with a
		// null context.
		ItemNotify n = new ItemNotify();
		n.EVENT_SRC = 1;
		n.ID_PARENT = note.ID;
		n.NOTE = note.NOTE;
		n.DATE = 20250101;
		n.NOTIFY_TYPE = 0;
		n.add(null);
		Cursor c = db.getNotifyAll();
		c.moveToFirst();
		ItemNotify r = new ItemNotify();
		r.read(c);
		c.close();
		assertEquals(note.ID, r.ID_PARENT);
		assertEquals(20250101, r.DATE);
		assertTrue(r.hasParent());

		// Deleting the note also removes the notification that names it as parent.
		note.delete();
		assertEquals(0, count(db.getNotifyAll()));
		assertEquals(0, count(db.getNote(note.ID)));

		// addWithCheck keys on ID_CAL: the second call with 42 updates the existing row instead of
		// adding one, so the later account name wins.
		ItemCal cal = new ItemCal();
		cal.ID_CAL = 42;
		cal.ACCOUNT_NAME = "a";
		cal.addWithCheck();
		cal.ACCOUNT_NAME = "b";
		cal.addWithCheck();
		c = db.getCalForContentId(42);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		ItemCal rc = new ItemCal();
		rc.readFields(c, 0);
		c.close();
		assertEquals("b", rc.ACCOUNT_NAME);
	}
}
