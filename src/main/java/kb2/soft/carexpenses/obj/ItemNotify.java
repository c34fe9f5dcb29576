/*
 * Holds one reminder linked to a source record and keeps three things in step with it: its
 * database row, an AlarmManager push, or a device calendar event. add first looks for a matching
 * row by source, parent, vehicle and type. With no match it schedules the push or calendar event
 * and inserts the row; otherwise it updates. createPush fires at DATETIME, so doTime has to fill
 * DATETIME first. NOTIFY_ID is the PendingIntent request code for pushes and the calendar event id
 * for calendar reminders, which is how delete and update find the alarm or event made earlier.
 */
package kb2.soft.carexpenses.obj;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract.Events;
import android.support.v4.app.ActivityCompat;

import java.util.Calendar;

import kb2.soft.carexpenses.ActivityMain;
import kb2.soft.carexpenses.R;
import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.common.AppSett;
import kb2.soft.carexpenses.tool.NotificationPublisher;
import kb2.soft.carexpenses.tool.UtilCalendar;
import kb2.soft.carexpenses.tool.UtilString;

public class ItemNotify implements ItemExportInterface {
	public long ID = 0;
	public String NOTE = "";
	public int AVATAR = 0;
	public int COLOR = 0;
	public int EVENT_SRC = 0;
	public int ID_VEHICLE = 0;
	public int ID_PARENT = 0;
	public int MILEAGE = 0;
	/**
	 * Epoch milliseconds at which the push fires, set by doTime.
	 */
	public long DATETIME = 0;
	/**
	 * Converted by UtilCalendar.getDate; add schedules nothing unless it is above zero.
	 */
	public int DATE = 0;
	public int NOTIFY_TYPE = 0; // 1-P,2-C
	public int NOTIFY_WHEN = 0; // 1-1d,2-1w,3-1m
	public int NOTIFY_SHOWN = 0;
	/**
	 * Shared key: push request code or calendar event id, written by createCalendar after a
	 * successful insert.
	 */
	public int NOTIFY_ID = 0;
	public int NOTIFY_MISSED = 0;
	public int IMPORT_ID = 0;
	public String IMPORT_VEHICLE_NAME = "";
	public int IMPORT_ID_VEHICLE = 0;
	public boolean IMPORT_VEHICLE_FOUND = false;
	public int IMPORT_ID_PARENT = 0;

	public ItemPat PAT = new ItemPat();
	public ItemNote NOT = new ItemNote();
	public ItemPart PART = new ItemPart();

	public ItemNotify() {

	}

	/**
	 * MILEAGE and DATE take the event's future period values; ID, NOTIFY_TYPE and NOTIFY_WHEN stay
	 * 0 until set by the caller.
	 */
	public ItemNotify(ItemEvent EVENT) {
		NOTE = EVENT.NOTE;
		AVATAR = EVENT.AVATAR;
		COLOR = EVENT.COLOR;
		EVENT_SRC = EVENT.EVENT_SRC;
		ID_VEHICLE = EVENT.ID_VEHICLE;
		ID_PARENT = EVENT.ID_PARENT;
		MILEAGE = EVENT.PERIOD_FUTURE_MILEAGE;
		DATE = EVENT.PERIOD_FUTURE_DATE;
	}

	/**
	 * Columns are read by position, so the query must return id, note, color, avatar, source,
	 * vehicle, parent, mileage, date, datetime, type, when, shown, id and missed in that order;
	 * note that color comes before avatar. The cursor is not moved here, so the caller positions
	 * it; a null or empty cursor leaves every field unchanged.
	 */
	public void read(Cursor c) {
		if (c == null || c.getCount() <= 0)
			return;
		int j = 0;
		ID = c.getInt(j);
		j++;
		NOTE = c.getString(j);
		j++;
		COLOR = c.getInt(j);
		j++;
		AVATAR = c.getInt(j);
		j++;
		EVENT_SRC = c.getInt(j);
		j++;
		ID_VEHICLE = c.getInt(j);
		j++;
		ID_PARENT = c.getInt(j);
		j++;
		MILEAGE = c.getInt(j);
		j++;
		DATE = c.getInt(j);
		j++;
		DATETIME = c.getLong(j);
		j++;
		NOTIFY_TYPE = c.getInt(j);
		j++;
		NOTIFY_WHEN = c.getInt(j);
		j++;
		NOTIFY_SHOWN = c.getInt(j);
		j++;
		NOTIFY_ID = c.getInt(j);
		j++;
		NOTIFY_MISSED = c.getInt(j);
		j++;
	}

	public void updateParentInfo() {
		// A source other than 0, 1 or 2 refreshes none of the parent objects.
		switch (EVENT_SRC) {
		case 0:
			updatePatInfo();
			break;
		case 1:
			updateNoteInfo();
			break;
		case 2:
			updatePartInfo();
			break;
		}
	}

	private void updatePatInfo() {
		Cursor cursor = AddData.db.getPat(this.ID_PARENT);
		if (cursor != null) {
			// The row is read only when the count is positive, so a missing parent leaves PAT with
			// its previous values; the cursor is closed in both cases.
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				PAT.readFullWithoutImages(cursor);
				PAT.updateCatInfo();
			}
			cursor.close();
		}
	}

	private void updateNoteInfo() {
		Cursor cursor = AddData.db.getNote(this.ID_PARENT);
		if (cursor != null) {
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				NOT.readFullWithoutImages(cursor);
			}
			cursor.close();
		}
	}

	private void updatePartInfo() {
		Cursor cursor = AddData.db.getPart(this.ID_PARENT);
		if (cursor != null) {
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				PART.readFullWithoutImages(cursor);
			}
			cursor.close();
		}
	}

	/**
	 * Only sources 0 and 1 overwrite fields; for source 2 the values already set are kept. COLOR
	 * for source 0 comes from the category loaded by updateCatInfo, so updateParentInfo should run
	 * first.
	 */
	public void loadFields() {
		if (EVENT_SRC == 0) {
			NOTE = PAT.NAME;
			AVATAR = PAT.AVATAR;
			COLOR = PAT.CAT.COLOR;
			ID_VEHICLE=PAT.ID_VEHICLE;
		} else if (EVENT_SRC == 1) {
			NOTE = NOT.NOTE;
			AVATAR = 0;
			COLOR = NOT.COLOR;
			ID_VEHICLE = NOT.ID_VEHICLE;
		}		
	}

	/**
	 * Date and lead time are not part of the match, so at most one row per source, parent, vehicle
	 * and type is kept by add. A null cursor counts as not found.
	 */
	private boolean checkExist() {
		boolean found = false;
		String Sort = "_id";
		String Condition = "event_src =? AND " + "parent_id =? AND "
				+ "vehicle =? AND " + "notify_type =? ";
		String[] ConditionOption = { String.valueOf(this.EVENT_SRC),
				String.valueOf(this.ID_PARENT), String.valueOf(this.ID_VEHICLE),
				String.valueOf(this.NOTIFY_TYPE) };

		Cursor c;
		c = AddData.db.getNotifyFiltered(Sort, Condition, ConditionOption);
		if (c != null) {
			if (c.getCount() > 0)
				found = true;
			else
				found = false;
			c.close();
		}

		return found;
	}

	public void add(Context ctx) {
		// A row with the same source, parent, vehicle and type is updated rather than inserted a
		// second time.
		if (!checkExist()) {
			// createCalendar assigns NOTIFY_ID before addNotify, so the stored row carries the new
			// calendar event id.
			if (ctx != null && NOTIFY_TYPE == 1 && DATE > 0) {
				createPush(ctx);
			}
			if (ctx != null && NOTIFY_TYPE == 2 && DATE > 0 && permissionCalendarGranted(ctx)) {
				createCalendar(ctx);
			}
			AddData.db.addNotify(this);
		} else {
			update(ctx);
		}
	}

	public void update(Context ctx) {
		// The push is cancelled and then recreated under the same request code, so only the
		// rescheduled alarm remains pending.
		if (ctx != null && NOTIFY_TYPE == 1) {
			deletePush(ctx);
			createPush(ctx);
		}
		// The calendar event is edited in place by its stored id rather than inserted again.
		if (ctx != null && NOTIFY_TYPE == 2 && permissionCalendarGranted(ctx)) {
			updateCalendar(ctx);
		}
		AddData.db.updateNotify(this);
	}

	private boolean permissionCalendarGranted(Context ctx) {
		// Below Android 6 there are no runtime permissions, so access is assumed; from 6 on, both
		// read and write must be granted.
		return (ActivityCompat.checkSelfPermission(ctx,
				Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(ctx,
				Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED)
				|| Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
	}

	/**
	 * The row is removed by ID even when the push or calendar cleanup does nothing.
	 */
	public void delete(Context ctx) {
		if (NOTIFY_TYPE == 1) {
			deletePush(ctx);
		}
		if (NOTIFY_TYPE == 2 && permissionCalendarGranted(ctx)) {
			deleteCalendar(ctx);
		}
		AddData.db.delNotify(this.ID);
	}

	/**
	 * Opens and closes the database around the query and parses column 0 of the first row as the
	 * new ID.
	 */
	public void getLastId() {
		String id = "";
		Cursor c;
		AddData.openDB();
		c = AddData.db.getNotifyLastId();
		if (c != null) {
			c.moveToFirst();
			id = c.getString(0);
			this.ID = Integer.valueOf(id);
			c.close();
		}
		AddData.closeDB();
	}

	/**
	 * Scans every row in id order and returns the first ID matching source, vehicle and parent,
	 * ignoring type; it also copies that ID into this object. The result is 0 when nothing
	 * matches.
	 */
	public long FoundExist() {
		long found = 0;
		Cursor c;
		AddData.openDB();
		c = AddData.db.getNotifySorted("_id");
		if (c != null) {
			c.moveToFirst();
			for (int j = 1; j < c.getCount() + 1; j++) {
				ItemNotify NOTIFY_OTHER = new ItemNotify();
				NOTIFY_OTHER.read(c);

				if (NOTIFY_OTHER.EVENT_SRC == this.EVENT_SRC
						&& NOTIFY_OTHER.ID_VEHICLE == this.ID_VEHICLE
						&& NOTIFY_OTHER.ID_PARENT == this.ID_PARENT) {
					found = NOTIFY_OTHER.ID;
					this.ID = NOTIFY_OTHER.ID;
					break;
				}
				c.moveToNext();
			}
			c.close();
		}
		AddData.closeDB();
		return found;
	}

	/**
	 * Intent matching ignores extras, so the same target class and request code resolve to the
	 * PendingIntent built in createPush; cancelling it stops that broadcast from being sent.
	 */
	private void deletePush(Context ctx) {
		Intent notificationIntent = new Intent(ctx,
				NotificationPublisher.class);
		notificationIntent.putExtra(
				"kb2.soft.carexpenses.EXTRA_NOTIFICATION_ID", NOTIFY_ID);
		notificationIntent.putExtra("kb2.soft.carexpenses.EXTRA_NOTIFICATION",
				"");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx,
				NOTIFY_ID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		pendingIntent.cancel();
	}

	private void createPush(Context ctx) {
		// For example, MILEAGE 15000 with unit "km" gives "15000 km " followed by the formatted
		// date; a zero mileage or date drops that part.
		String notify_str = "";
		notify_str += MILEAGE > 0 ? Integer.toString(MILEAGE) + " "
				+ AppSett.unit_mileage + " " : "";
		notify_str += DATE > 0 ? UtilString.DateFormat(DATE, AppSett.date_format,
				AppSett.date_separator) : "";
		
		Notification.Builder builder = new Notification.Builder(ctx);
	
		builder.setSmallIcon(R.drawable.ic_cat_00)
			   .setAutoCancel(true)
		       .setTicker(NOTE)
		       .setContentText(notify_str)
		       .setWhen(System.currentTimeMillis())
		       .setContentTitle(NOTE)
		       .setDefaults(Notification.DEFAULT_ALL)
		       .setContentIntent(PendingIntent.getActivity(ctx,0,new Intent(ctx,ActivityMain.class),0));
		
		Intent notificationIntent = new Intent(ctx,
				NotificationPublisher.class);
		notificationIntent.putExtra(
				"kb2.soft.carexpenses.EXTRA_NOTIFICATION_ID", NOTIFY_ID);
		notificationIntent.putExtra("kb2.soft.carexpenses.EXTRA_NOTIFICATION",
				builder.build());
		
		// FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with this request code, so the
		// alarm carries the newly built notification.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx,
				NOTIFY_ID, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		long futureInMillis = this.DATETIME;
		AlarmManager alarmManager = (AlarmManager) ctx
				.getSystemService(Context.ALARM_SERVICE);
		// RTC fires at wall-clock time DATETIME without waking the device.
		alarmManager.set(AlarmManager.RTC, futureInMillis,
				pendingIntent);
	}

	private void deleteCalendar(Context ctx) {
		long eventID = NOTIFY_ID;
		Uri deleteUri = null;
		deleteUri = ContentUris.withAppendedId(Events.CONTENT_URI, eventID);

		// Exceptions are swallowed so that a missing event or provider error never stops the row
		// deletion in delete.
		try {
			@SuppressWarnings("unused")
			int rows = ctx.getContentResolver().delete(deleteUri, null, null);
		} catch (Exception e) {
		}
	}

	private void updateCalendar(Context ctx) {
		ContentResolver cr = ctx.getContentResolver();

		ContentValues calEvent = new ContentValues();

		calEvent.put(Events.CALENDAR_ID, AppSett.ReminderCalendar.id_calendar);

		String title;
		title = NOTE + " - ";
		title += MILEAGE > 0 ? Integer.toString(MILEAGE) + " "
				+ AppSett.unit_mileage + " " : "";
		calEvent.put(Events.TITLE, title);

		Calendar cal = UtilCalendar.getDate(DATE);
		
		calEvent.put(Events.DTSTART, cal.getTimeInMillis());
		
		// The event spans one day: DTEND is DTSTART plus one calendar day.
		cal.add(Calendar.DATE, 1);
		calEvent.put(Events.DTEND, cal.getTimeInMillis());
		
		calEvent.put(Events.EVENT_TIMEZONE, "Canada/Eastern");
		calEvent.put(Events.ALL_DAY, 1);

		long eventID = NOTIFY_ID;
		Uri updateUri = null;
		updateUri = ContentUris.withAppendedId(Events.CONTENT_URI, eventID);

		try {
			@SuppressWarnings("unused")
			int rows = cr.update(updateUri, calEvent, null, null);
		} catch (Exception e) {
		}
	}

	@SuppressLint("MissingPermission")
	private void createCalendar(Context ctx) {
		ContentResolver cr = ctx.getContentResolver();

		ContentValues calEvent = new ContentValues();
		calEvent.clear();

		calEvent.put(Events.CALENDAR_ID, AppSett.ReminderCalendar.id_calendar);

		String title;
		title = NOTE + " - ";
		title += MILEAGE > 0 ? Integer.toString(MILEAGE) + " "
				+ AppSett.unit_mileage : "";
		calEvent.put(Events.TITLE, title);

		Calendar cal = UtilCalendar.getDate(DATE);

		calEvent.put(Events.DTSTART, cal.getTimeInMillis());
		calEvent.put(Events.DTEND, cal.getTimeInMillis());
		calEvent.put(Events.EVENT_TIMEZONE, "Canada/Eastern");
		calEvent.put(Events.ALL_DAY, 1);

		// Write access is checked again just before the insert. On success, the last path segment
		// of the returned URI is the new event id; on any failure NOTIFY_ID keeps its old value.
		try {
			if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
				Uri uriInsert = cr.insert(Events.CONTENT_URI, calEvent);
				if (uriInsert != null) {
					this.NOTIFY_ID = Integer.parseInt(uriInsert
							.getLastPathSegment());
				}
			}
		} catch (Exception e) {
		}

	}
	

	/**
	 * Starts from DATE at the configured push hour and minute with seconds cleared. Value 3 nets
	 * -1 month +7 -6 -1 days, exactly one month earlier; value 2 nets 7 days earlier; value 1 nets
	 * 1 day earlier. For a day D at 09:00 with value 2 the result is D minus 7 days at 09:00.
	 * Value 0 means now, and any other value leaves DATETIME unchanged.
	 */
	public void doTime() {
		Calendar cc = UtilCalendar.getDate(DATE);
		cc.set(Calendar.HOUR_OF_DAY, AppSett.ReminderPush.hour);
		cc.set(Calendar.MINUTE, AppSett.ReminderPush.minute);
		cc.set(Calendar.SECOND, 0);
		cc.set(Calendar.MILLISECOND, 0);

		// longer lead times fall through into the shorter offsets below
		switch (this.NOTIFY_WHEN) {
		case 0:
			cc = Calendar.getInstance();
			this.DATETIME = cc.getTimeInMillis();
			break;
		case 3:
			cc.add(Calendar.MONTH, -1);
			cc.add(Calendar.DATE, 7);
		case 2:
			cc.add(Calendar.DATE, -6);
		case 1:
			cc.add(Calendar.DATE, -1);
			this.DATETIME = cc.getTimeInMillis();
			break;
		}
	}

	/**
	 * Type 0 is checked against popup settings, 1 against push settings, and 2 only against the
	 * calendar switch. Any single failing check marks it for deletion; other types always return
	 * false.
	 */
	public boolean checkNeedDelete() {
		boolean need_delete = false;
		if (NOTIFY_TYPE == 0) {
			if (!AppSett.ReminderPopup.enabled)
				need_delete = true;
			if (NOTIFY_WHEN == 1 && !AppSett.ReminderPopup.day)
				need_delete = true;
			if (NOTIFY_WHEN == 2 && !AppSett.ReminderPopup.week)
				need_delete = true;
			if (NOTIFY_WHEN == 3 && !AppSett.ReminderPopup.month)
				need_delete = true;
		}
		if (NOTIFY_TYPE == 1) {
			if (!AppSett.ReminderPush.enabled)
				need_delete = true;
			if (NOTIFY_WHEN == 1 && !AppSett.ReminderPush.day)
				need_delete = true;
			if (NOTIFY_WHEN == 2 && !AppSett.ReminderPush.week)
				need_delete = true;
			if (NOTIFY_WHEN == 3 && !AppSett.ReminderPush.month)
				need_delete = true;
		}

		if (NOTIFY_TYPE == 2 && !AppSett.ReminderCalendar.enabled)
			need_delete = true;

		return need_delete;
	}

	@Override
	public	boolean parse(Context context, String[] header, String[] values, String separator) {
		boolean result = false;
		int i;
		if (header.length > 0 && values.length > 0) {
			result = true;
			for (i = 0; i < header.length; i++) {
				if (i <= values.length - 1) {
					String val = values[i].trim();
					String head = header[i].trim();
					if (head.equalsIgnoreCase("vehicle")) {
						// An empty vehicle name is stored as "0".
						IMPORT_VEHICLE_NAME = (val.length() > 0 ? val : "0");
					}
					if (head.equalsIgnoreCase("event_src")) {
						EVENT_SRC = Integer.parseInt(val);
					}
					if (head.equalsIgnoreCase("parent_id")) {
						IMPORT_ID_PARENT = Integer.parseInt(val);
					} else {
						if (head.equalsIgnoreCase("notify_id")) {
							this.NOTIFY_ID = Integer.parseInt(val);
						}
					}
				}
			}
		}
		return result;
	}

	@Override
	public	StringBuilder getFields(boolean for_all, String vehicle_name, boolean want_header) {
		return new StringBuilder(""
				+ (want_header ? "### calendar info" + (for_all ? "" : " ("+vehicle_name+")") + "\r\n" : "")
				+ (for_all ? "" : UtilString.getField("vehicle", vehicle_name, want_header))
				+ UtilString.getField("event_src", EVENT_SRC, want_header)
				+ UtilString.getField("parent_id", ID_PARENT, want_header)
				+ UtilString.getFieldLast("notify_id", NOTIFY_ID, want_header)
				+ "\r\n");
	}

	/**
	 * A blank NOTE returns false without querying. Source 1 checks notes, 2 checks parts, and any
	 * other value checks pats; only the row count is used.
	 */
	public boolean hasParent() {
		boolean parentFound = false;
		if(NOTE.trim().length()>0) {
			Cursor cursor = null;
			switch (this.EVENT_SRC) {
            case 1:
                cursor = AddData.db.getNote(this.ID_PARENT);
                break;
			case 2:
				cursor = AddData.db.getPart(this.ID_PARENT);
				break;
			default:
				cursor = AddData.db.getPat(this.ID_PARENT);
			}
	
			if(cursor!=null) {
				if(cursor.getCount()>0) {
					parentFound = true;
				}
				cursor.close();
			}
		}

		return parentFound;
	}
}
