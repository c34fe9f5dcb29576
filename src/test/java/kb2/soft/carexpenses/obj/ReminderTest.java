/*
 * Checks reminders end to end: events built from stored patterns, notes and parts, notification
 * rows, push alarms in AlarmManager posted by NotificationPublisher, and calendar rows written
 * through a content provider. ItemNotify.add stores the row, then schedules an alarm or inserts a
 * calendar row according to NOTIFY_TYPE. doTime turns DATE and NOTIFY_WHEN into DATETIME. The
 * tests call getLastId before re-adding or deleting, so both act on the stored row. setUp opens
 * the database and fixes the event date 40 days ahead.
 */
package kb2.soft.carexpenses.obj;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.common.AppSett;
import kb2.soft.carexpenses.tool.NotificationPublisher;
import kb2.soft.carexpenses.tool.UtilCalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
	private final Application ctx = RuntimeEnvironment.getApplication();
	private int future;

	/** Calendar provider stand-in (test only): keeps the inserted event rows. */
	public static class CalendarStandIn extends ContentProvider {
		/**
		 * This map is shared across tests; the calendar test clears it before use.
		 */
		static final Map<Long, ContentValues> EVENTS = new HashMap<>();

		@Override public boolean onCreate() { return true; }
		@Override public Uri insert(Uri uri, ContentValues v) {
			// Ids start at 10 and follow the map size. The returned Uri carries the id, which add
			// keeps as NOTIFY_ID.
			long id = EVENTS.size() + 10;
			EVENTS.put(id, v);
			return ContentUris.withAppendedId(uri, id);
		}
		@Override public int delete(Uri uri, String s, String[] a) {
			// Returns 1 when the id in the Uri was present and 0 otherwise.
			return EVENTS.remove(ContentUris.parseId(uri)) == null ? 0 : 1;
		}
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri uri) { return null; }
	}

	@Before
	public void setUp() {
		AddData.init(ctx);
		AddData.openDB();
		AddData.CAT = null;
		Calendar cal = Calendar.getInstance();
		// The 40-day lead keeps the one-day and seven-day offsets used below in the future.
		cal.add(Calendar.DATE, 40);
		future = UtilCalendar.getDate(cal);
	}

	@After
	public void tearDown() {
		AddData.closeDB();
	}

	/** A stored pattern with a period, its event row stored and read back, then filled from it. */
	private ItemEvent patternEvent() {
		ItemPat pat = new ItemPat();
		pat.NAME = "Oil change";
		pat.AVATAR = 4;
		pat.ID_CATEGORY = 1;
		pat.ID_VEHICLE = 3;
		pat.PERIOD_TYPE = 1;
		pat.PERIOD_MILEAGE = 10000;
		pat.PERIOD_MONTH = 12;
		pat.add();

		// EVENT_SRC 0 makes the pattern the event's parent. The row is read back with a raw query
		// on the event table, so read sees the stored columns.
		ItemEvent stored = new ItemEvent();
		stored.EVENT_SRC = 0;
		stored.ID_PARENT = pat.ID;
		stored.PERIOD_FUTURE_MILEAGE = 60000;
		stored.PERIOD_FUTURE_DATE = future;
		stored.add();
		Cursor c = AddData.db.getDatabase().rawQuery("SELECT * FROM event", null);
		c.moveToFirst();
		ItemEvent ev = new ItemEvent();
		ev.read(c);
		c.close();
		// updateParentInfo and then loadFields copy the name, vehicle and period figures from the
		// pattern; the future date comes from the stored row.
		ev.updateParentInfo();
		ev.loadFields();
		assertEquals("Oil change", ev.NOTE);
		assertEquals(3, ev.ID_VEHICLE);
		assertEquals(10000, ev.PERIOD_MILEAGE);
		assertEquals(12f, ev.PERIOD_MONTH, 0);
		assertEquals(future, ev.PERIOD_FUTURE_DATE);
		return ev;
	}

	private int notifyCount() {
		Cursor c = AddData.db.getNotifyAll();
		int n = c.getCount();
		c.close();
		return n;
	}

	private ItemNotify storedNotify() {
		Cursor c = AddData.db.getNotifyAll();
		assertEquals(1, c.getCount());
		c.moveToFirst();
		ItemNotify n = new ItemNotify();
		n.read(c);
		c.close();
		return n;
	}

	@Test
	public void pushIsScheduledAtDoTimeAndPostedWhenFired() {
		ItemNotify n = new ItemNotify(patternEvent());
		n.NOTIFY_TYPE = 1;
		n.NOTIFY_WHEN = 2;
		n.NOTIFY_ID = 7;
		// NOTIFY_WHEN 2 sets DATETIME to 7 days before the event date, at the push hour and minute
		// from AppSett.ReminderPush.
		n.doTime();
		Calendar when = UtilCalendar.getDate(future);
		when.set(Calendar.HOUR_OF_DAY, AppSett.ReminderPush.hour);
		when.set(Calendar.MINUTE, AppSett.ReminderPush.minute);
		when.add(Calendar.DATE, -7);
		assertEquals(when.getTimeInMillis(), n.DATETIME);

		n.add(ctx);
		assertEquals(n.DATETIME, storedNotify().DATETIME);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) ctx.getSystemService(AlarmManager.class));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(n.DATETIME, alarm.getTriggerAtMs());

		// adding it again updates it: the old alarm is cancelled, the row of its vehicle rewritten
		n.getLastId();
		n.NOTIFY_WHEN = 1;
		n.doTime();
		n.add(ctx);
		assertTrue(shadowOf(alarm.operation).isCanceled());
		assertEquals(n.DATETIME, storedNotify().DATETIME);
		assertEquals(1, alarms.getScheduledAlarms().size());
		alarm = alarms.getNextScheduledAlarm();
		assertEquals(n.DATETIME, alarm.getTriggerAtMs());
		assertFalse(shadowOf(alarm.operation).isCanceled());

		// Firing the saved intent by hand posts notification 7, the NOTIFY_ID, titled with the
		// pattern name on NotificationPublisher.CHANNEL.
		new NotificationPublisher().onReceive(ctx, shadowOf(alarm.operation).getSavedIntent());
		Notification posted = shadowOf((NotificationManager) ctx.getSystemService(NotificationManager.class))
				.getNotification(7);
		assertNotNull(posted);
		assertEquals("Oil change", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(NotificationPublisher.CHANNEL, posted.getChannelId());

		n.delete(ctx);
		assertTrue(shadowOf(alarm.operation).isCanceled());
		assertEquals(0, notifyCount());
	}

	@Test
	public void calendarEventIsInsertedWithPermissionAndDeleted() {
		Robolectric.setupContentProvider(CalendarStandIn.class, CalendarContract.AUTHORITY);
		CalendarStandIn.EVENTS.clear();
		ItemNotify n = new ItemNotify(patternEvent());
		n.NOTIFY_TYPE = 2;
		// Without calendar permissions add inserts no calendar row; getLastId and delete then
		// clear what add left before the permitted attempt.
		n.add(ctx);
		assertTrue(CalendarStandIn.EVENTS.isEmpty());
		n.getLastId();
		n.delete(ctx);

		shadowOf(ctx).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
		// The chosen calendar id goes into CALENDAR_ID, and it stays set in AppSett after the
		// test. The title starts with the note and the future mileage 60000, and DTSTART is the
		// event date in millis.
		AppSett.ReminderCalendar.id_calendar = 2;
		n.add(ctx);
		ContentValues event = CalendarStandIn.EVENTS.get((long) n.NOTIFY_ID);
		assertNotNull(event);
		assertEquals(n.NOTIFY_ID, storedNotify().NOTIFY_ID);
		assertEquals(2L, (long) event.getAsLong(Events.CALENDAR_ID));
		assertTrue(event.getAsString(Events.TITLE).startsWith("Oil change - 60000"));
		assertEquals(UtilCalendar.getDate(future).getTimeInMillis(), (long) event.getAsLong(Events.DTSTART));

		n.getLastId();
		n.delete(ctx);
		assertTrue(CalendarStandIn.EVENTS.isEmpty());
		assertEquals(0, notifyCount());
	}

	@Test
	public void noteAndPartEventsTakeTheirPeriodFigures() {
		ItemNote note = new ItemNote();
		note.NOTE = "Tires";
		note.ID_VEHICLE = 3;
		note.PERIOD_TYPE = 1;
		note.PERIOD_MONTH = 6;
		note.add();
		ItemEvent ev = new ItemEvent();
		ev.EVENT_SRC = 1;
		ev.ID_PARENT = note.ID;
		ev.updateParentInfo();
		// A note parent gives the note text and its 6-month period.
		ev.loadFields();
		assertEquals("Tires", ev.NOTE);
		assertEquals(6f, ev.PERIOD_MONTH, 0);

		ItemPart part = new ItemPart();
		part.NAME = "Belt";
		part.RECYCLE_MILEAGE = 10000;
		part.add();
		// For a part, PERIOD_TYPE becomes 4, and the one-time mileage is 50000 + 10000 recycle
		// mileage minus the part's TOTAL_MILEAGE. The static last mileage is reset at the end for
		// other tests.
		AddData.calcExp.ALL_LAST_MILEAGE = 50000;
		ev = new ItemEvent();
		ev.EVENT_SRC = 2;
		ev.ID_PARENT = part.ID;
		ev.updateParentInfo();
		ev.loadFields();
		assertEquals("Belt", ev.NOTE);
		assertEquals(4, ev.PERIOD_TYPE);
		assertEquals(50000 + 10000 - ev.PART.TOTAL_MILEAGE, ev.PERIOD_MILEAGE_ONCE);
		AddData.calcExp.ALL_LAST_MILEAGE = 0;
	}

	@Test
	public void doTimeAndCheckNeedDeleteFollowTheSettings() {
		ItemNotify n = new ItemNotify();
		n.DATE = 20300315;
		n.NOTIFY_WHEN = 3;
		// NOTIFY_WHEN 3 moves the time a month back, from 20300315 to 20300215; NOTIFY_WHEN 1
		// moves it a day back, to 20300314.
		n.doTime();
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(n.DATETIME);
		assertEquals(20300215, UtilCalendar.getDate(c));
		n.NOTIFY_WHEN = 1;
		n.doTime();
		c.setTimeInMillis(n.DATETIME);
		assertEquals(20300314, UtilCalendar.getDate(c));

		// checkNeedDelete weighs the offset against the settings of the reminder type. A push one
		// day ahead goes when day pushes are off, a push a week ahead stays, and a popup a week
		// ahead goes when weekly popups are off. The flags are restored afterwards.
		n.NOTIFY_TYPE = 1;
		AppSett.ReminderPush.enabled = true;
		AppSett.ReminderPush.day = false;
		assertTrue(n.checkNeedDelete());
		n.NOTIFY_WHEN = 2;
		assertFalse(n.checkNeedDelete());
		n.NOTIFY_TYPE = 0;
		AppSett.ReminderPopup.week = false;
		assertTrue(n.checkNeedDelete());
		AppSett.ReminderPush.day = true;
		AppSett.ReminderPopup.week = true;
	}

	@Test
	public void calAddWithCheckInsertsOnceThenUpdates() {
		ItemCal cal = new ItemCal();
		cal.ID_CAL = 5;
		cal.CALENDAR_DISPLAY_NAME = "Home";
		// The second call with the same ID_CAL updates the row, leaving one row with the later
		// display name.
		cal.addWithCheck();
		cal.CALENDAR_DISPLAY_NAME = "Car";
		cal.addWithCheck();
		Cursor c = AddData.db.getCalForContentId(5);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		ItemCal read = new ItemCal();
		read.readFields(c, 0);
		c.close();
		assertEquals("Car", read.CALENDAR_DISPLAY_NAME);
	}
}
