/*
 * Models one vehicle: its units, currency, tank setup, purchase and sale data, technical specs,
 * mileage conversion coefficients and attached images, plus statistics gathered from its expense
 * and refill records. A database row is loaded by readFields (or through readFull in
 * loadAllFields), then initFields turns the stored date integers into Calendar objects with
 * matching "exist" flags and reloads the images. Before saving, prepareFields converts the
 * calendars back; addObject/updateObject write the row and addSubjects/updateSubjects write the
 * images. For list display, readInfoFromExp and readInfoFromFuel scan records into the INFO_*
 * fields, calcInfo lets purchase and sale values override them, and getSubTitles formats the
 * result. getFields writes a text export record that parse reads back by header name, and every
 * database call goes through the shared AddData.db handle.
 */
package kb2.soft.carexpenses.obj;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Calendar;

import kb2.soft.carexpenses.R;
import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.common.AppConst;
import kb2.soft.carexpenses.common.AppSett;
import kb2.soft.carexpenses.tool.UtilCalendar;
import kb2.soft.carexpenses.tool.UtilImage;
import kb2.soft.carexpenses.tool.UtilString;

/**
 * Adds to the Item persistence hooks the list-row contract (titles, avatar, counts) and the export
 * contract (getFields and parse). Callers read and write the fields directly. The first group
 * mirrors database columns. The second group holds import bookkeeping, date flags, Calendar copies
 * and computed statistics, though BIRTHDAY sits there and is still read from a column and
 * exported.
 */
public class ItemVeh extends Item implements ItemListInterface, ItemExportInterface {
	
	// Local vars
	public int ID = 0;
	public String NAME = "";
	public String COMMENT = "";
	/**
	 * Not written by getFields and not read by parse, so it does not survive an export and import
	 * round trip.
	 */
	public int AVATAR = 0;
	public int MIL_UNIT = 0;
	public int VOL_UNIT = 0;
	public int VOLMIL_UNIT = 0;
	public String CURRENCY = "";
	public int ORDER_CURRENCY = 0;
	public int CALC_METHOD = 0;
	public int MILADD_METHOD = 0;
	/**
	 * checkFields collapses any value of 1 or more to 1.
	 */
	public int TANK_COUNT = 0;
	public int TANK_MAIN = 2;
	public float TANK_0_VOLUME = 50;
	public float TANK_0_VOLUME_REST = 5;
	public float TANK_1_VOLUME = 50;
	public float TANK_1_VOLUME_REST = 5;
	public int SELL_DATE = 0;
	public int BUY_DATE = 0;
	public float SELL_PRICE = 0;
	public float BUY_PRICE = 0;
	public int SELL_MILEAGE = 0;
	public int BUY_MILEAGE = 0;
	public String MANUFACTURER = "";
	public String MODEL = "";
	public String MODIFICATION = "";
	public String EQUIPMENT = "";
	public String VIN = "";
	public int BODY = 0;
	public int COLOR = 0;
	public int ENGINE_VOLUME = 2000;
	public int ENGINE_TYPE = 0;
	public int TM_TYPE = 0;
	/**
	 * checkFields resets this to 1 whenever it falls outside the range from just above 0 up to 2.
	 */
	public float MIL_COEF = 1;
	public int TIRE_W_DEF = 185;
	public int TIRE_H_DEF = 55;
	public int TIRE_R_DEF = 15;
	public int TIRE_W_SET = 185;
	public int TIRE_H_SET = 55;
	public int TIRE_R_SET = 15;
	/**
	 * Together with MILEAGE_COEF_B and MILEAGE_COEF_C this defines a linear map between the
	 * mileage a user types and the mileage stored; the defaults 0, 1, 0 are the identity, for
	 * which haveAdditionalSettings returns false.
	 */
	public int MILEAGE_COEF_A = 0;
	public float MILEAGE_COEF_B = 1;
	public int MILEAGE_COEF_C = 0;
	public float OIL_CAPACITY = 0;
	public String OIL_TYPE = "";
	public float BRAKE_FLUID_CAPACITY = 0;
	public String BRAKE_FLUID_TYPE = "";
	public float COOLANT_CAPACITY = 0;
	public String COOLANT_TYPE = "";
	public String KEY_CODE = "";
	public String MMS_CODE = "";
	public float TIRE_PRESSURE_BEFORE = 0;
	public float TIRE_PRESSURE_BEHIND = 0;
	/**
	 * Forced to 0 by initFields and prepareFields whenever BUY_DATE_EXIST is false; SELL_CALC
	 * follows the same rule with SELL_DATE_EXIST.
	 */
	public int BUY_CALC = 1;
	public int SELL_CALC = 1;
	public int LAST_MILEAGE = 0;
	public int LAST_DATE = 0;
	/**
	 * findImages replaces this list wholesale, the first entry supplies the list avatar, and
	 * addSubjects/updateSubjects write every entry back.
	 */
	public ArrayList<ItemImage> IMAGES = new ArrayList<ItemImage>();
	
	// Temp vars
	public int IMPORT_ID = 0;
	/**
	 * Unlike the buy, sell and last dates, initFields treats this as present above 19500000
	 * instead of 19900000, while parse requires more than 20000000.
	 */
	public int BIRTHDAY = 0;
    public boolean BIRTHDAY_EXIST = false;
	/**
	 * Each flag decides in prepareFields whether the matching Calendar is written back or the date
	 * is stored as 0; initFields sets the flags from thresholds and parse sets them for imported
	 * dates.
	 */
	public boolean SELL_DATE_EXIST = false;
	public boolean BUY_DATE_EXIST = false;	
	public boolean LAST_DATE_EXIST = false;
	/**
	 * Row counts left by readInfoFromExp and readInfoFromFuel; getChildCount returns their sum, so
	 * it is 0 until both have run.
	 */
	public int COUNT_EXP = 0;
	public int COUNT_FUEL = 0;
	public boolean ADD_NO_EDIT = true;
	/**
	 * -1 means no nonzero mileage has been seen yet; if nothing sets it and BUY_MILEAGE is 0,
	 * getSubTitles prints it as is.
	 */
	public int INFO_FIRST_MILEAGE = -1;
	public int INFO_LAST_MILEAGE = 0;
	public int INFO_TOTAL_MILEAGE = 0;

	/**
	 * 0 means no date has been seen; readInfoFromExp and readInfoFromFuel treat 0 as unset when
	 * looking for the earliest date.
	 */
	public int INFO_FIRST_DATE = 0;
	public int INFO_LAST_DATE = 0;
	public int INFO_TOTAL_DATE = 0;

	public int IMPORT_FUEL_CNT = 0;
	public int IMPORT_EXP_CNT = 0;
	public int IMPORT_PAT_CNT = 0;
	public int IMPORT_PART_CNT = 0;
	public int IMPORT_NOTE_CNT = 0;
	public int IMPORT_NOTIFY_CNT = 0;

	/**
	 * Created in both constructors and replaced in initFields, so none of them is null after
	 * construction; prepareFields reads each one only when its flag is set.
	 */
	public Calendar SELL_DATE_CALENDAR;
	public Calendar BUY_DATE_CALENDAR;
	public Calendar BIRTHDAY_CALENDAR;
	public Calendar LAST_DATE_CALENDAR;

	public ItemVeh() {
		// OBJ_TYPE 1 tags this item's rows in the image table; findImages, addSubjects,
		// updateSubjects and deleteSubjects all pair it with ID.
		OBJ_TYPE = 1;
		this.IMAGES = new ArrayList<ItemImage>();
		// Starting at the current time keeps the calendars usable even when the matching date is
		// absent.
		SELL_DATE_CALENDAR = Calendar.getInstance();
		BUY_DATE_CALENDAR = Calendar.getInstance();
		BIRTHDAY_CALENDAR = Calendar.getInstance();
		LAST_DATE_CALENDAR = Calendar.getInstance();
	}

	/**
	 * Builds a placeholder vehicle whose name, comment and default currency come from string
	 * resources; IMAGES keeps the empty list from its field initializer.
	 */
	public ItemVeh( Context context ) {
		OBJ_TYPE = 1;
		NAME = (String) context.getResources().getText(R.string.veh_restored_title);
		COMMENT = (String) context.getResources().getText(R.string.veh_restored_subtitle);
		CURRENCY = context.getResources().getString(R.string.veh_currency_def);
		// The currency-order resource is stored as text, so it must hold an integer or
		// Integer.parseInt throws NumberFormatException.
		ORDER_CURRENCY = Integer.parseInt(context.getResources().getString(R.string.veh_currency_order_def));
		SELL_DATE_CALENDAR = Calendar.getInstance();
		BUY_DATE_CALENDAR = Calendar.getInstance();
		BIRTHDAY_CALENDAR = Calendar.getInstance();
		LAST_DATE_CALENDAR = Calendar.getInstance();
	}

	@Override
	public void readFields( Cursor cursor, int column ) {
		// Reads consecutive columns starting at the given index, incrementing after each read, so
		// this order must match the vehicle query's column order exactly. Starting at 0, for
		// example, ID is column 0, NAME 1, ORDER_CURRENCY 8, the skipped column 9 and
		// MILADD_METHOD 10. A new column needs a read inserted at the same position.
		ID = cursor.getInt(column++);
		NAME = cursor.getString(column++);
		COMMENT = cursor.getString(column++);
		AVATAR = cursor.getInt(column++);
		MIL_UNIT = cursor.getInt(column++);
		VOL_UNIT = cursor.getInt(column++);
		VOLMIL_UNIT = cursor.getInt(column++);
		CURRENCY = cursor.getString(column++);
		ORDER_CURRENCY = cursor.getInt(column++);
		// this column is not read
		column++;
		MILADD_METHOD = cursor.getInt(column++);
        TANK_COUNT = cursor.getInt(column++);
		TANK_MAIN = cursor.getInt(column++);
		TANK_0_VOLUME = cursor.getFloat(column++);
		TANK_0_VOLUME_REST = cursor.getFloat(column++);
		TANK_1_VOLUME = cursor.getFloat(column++);
		TANK_1_VOLUME_REST = cursor.getFloat(column++);
		SELL_DATE = cursor.getInt(column++);
		BUY_DATE = cursor.getInt(column++);
		SELL_PRICE = cursor.getFloat(column++);
		BUY_PRICE = cursor.getFloat(column++);
		SELL_MILEAGE = cursor.getInt(column++);
		BUY_MILEAGE = cursor.getInt(column++);
		MANUFACTURER = cursor.getString(column++);
		MODEL = cursor.getString(column++);
		MODIFICATION = cursor.getString(column++);
		EQUIPMENT = cursor.getString(column++);
		// BIRTHDAY comes between EQUIPMENT and VIN because that is its column position, not its
		// place among the field declarations.
		BIRTHDAY = cursor.getInt(column++);
		VIN = cursor.getString(column++);
		BODY = cursor.getInt(column++);
		COLOR = cursor.getInt(column++);
		ENGINE_VOLUME = cursor.getInt(column++);
		ENGINE_TYPE = cursor.getInt(column++);
		TM_TYPE = cursor.getInt(column++);
		MIL_COEF = cursor.getFloat(column++);
		TIRE_W_DEF = cursor.getInt(column++);
		TIRE_H_DEF = cursor.getInt(column++);
		TIRE_R_DEF = cursor.getInt(column++);
		TIRE_W_SET = cursor.getInt(column++);
		TIRE_H_SET = cursor.getInt(column++);
		TIRE_R_SET = cursor.getInt(column++);
		MILEAGE_COEF_A = cursor.getInt(column++);
		MILEAGE_COEF_B = cursor.getFloat(column++);
		MILEAGE_COEF_C = cursor.getInt(column++);
		OIL_CAPACITY = cursor.getFloat(column++);
		OIL_TYPE = cursor.getString(column++);
		BRAKE_FLUID_CAPACITY = cursor.getFloat(column++);
		BRAKE_FLUID_TYPE = cursor.getString(column++);
		COOLANT_CAPACITY = cursor.getFloat(column++);
		COOLANT_TYPE = cursor.getString(column++);
		KEY_CODE = cursor.getString(column++);
		MMS_CODE = cursor.getString(column++);
		TIRE_PRESSURE_BEFORE = cursor.getFloat(column++);
		TIRE_PRESSURE_BEHIND = cursor.getFloat(column++);
		BUY_CALC = cursor.getInt(column++);
		SELL_CALC = cursor.getInt(column++);
		LAST_MILEAGE = cursor.getInt(column++);
		LAST_DATE = cursor.getInt(column++);
	}

	@Override
	void readComplexFields( Context context, Cursor cursor, int column ) {
	}

	public void readNames( Cursor c ) {
		// setNotChanged runs even when the cursor is null or empty. The method reads the cursor's
		// current row without moving it, so the caller must position it on a row with the id in
		// column 0 and the name in column 1.
		setNotChanged();
		if ( c != null && c.getCount() > 0 ) {
			ID = c.getInt(0);
			NAME = c.getString(1);
		}
	}

	public void loadAllFields() {
		// Looks the vehicle up by the current ID. When no row matches, every field is left
		// unchanged, and the cursor is closed in both cases.
		Cursor c = AddData.db.getVeh ( ID );
		if ( c != null ) {
			if ( c.getCount() > 0 ) {
				c.moveToFirst();
				readFull(c);
			}
			c.close();
		}
	}

	@Override
	public void initFields(Context context) {
		// Each flag is true only above its threshold. With BUY_DATE 0, for example, BUY_DATE_EXIST
		// becomes false, BUY_DATE_CALENDAR is set to the current time and BUY_CALC is forced to 0
		// two steps later.
		BIRTHDAY_EXIST = BIRTHDAY > 19500000;
		BUY_DATE_EXIST = BUY_DATE > 19900000;
		SELL_DATE_EXIST = SELL_DATE > 19900000;
		LAST_DATE_EXIST = LAST_DATE > 19900000;
		BIRTHDAY_CALENDAR = BIRTHDAY_EXIST ? UtilCalendar.getDate( BIRTHDAY ) : Calendar.getInstance();
		BUY_DATE_CALENDAR = BUY_DATE_EXIST ? UtilCalendar.getDate( BUY_DATE ) : Calendar.getInstance();
		SELL_DATE_CALENDAR = SELL_DATE_EXIST ? UtilCalendar.getDate( SELL_DATE )  : Calendar.getInstance();
		LAST_DATE_CALENDAR = LAST_DATE_EXIST ? UtilCalendar.getDate( LAST_DATE )  : Calendar.getInstance();
		// A calc setting only counts when its date exists, matching the same step in
		// prepareFields.
		BUY_CALC = BUY_DATE_EXIST ? BUY_CALC : 0;
		SELL_CALC = SELL_DATE_EXIST ? SELL_CALC : 0;
		// Reloads IMAGES from the database, discarding any in-memory list; WITH_IMAGES chooses
		// between full and simple image reads.
		findImages(WITH_IMAGES);
	}

	@Override
	public void checkFields() {
		// For example 2.5 or 0 becomes 1, while 1.6 is kept.
		if ( MIL_COEF <=0 || MIL_COEF > 2 ) MIL_COEF = 1;
		// A name that is empty or only spaces is replaced so a vehicle never saves without a
		// title.
		if ( NAME.trim().length() == 0 ) NAME = "Car";
        // A value of 2 becomes 1, and 0 or negative values are left as they are.
        if ( TANK_COUNT >= 1 ) TANK_COUNT = 1;
	}

	@Override
	public void prepareFields() {
		// The inverse of initFields. A cleared flag stores 0 even though its Calendar still holds
		// a date, so switching a date off in the editor discards it on save.
		BIRTHDAY = BIRTHDAY_EXIST ? UtilCalendar.getDate(BIRTHDAY_CALENDAR) : 0;
		BUY_DATE = BUY_DATE_EXIST ? UtilCalendar.getDate(BUY_DATE_CALENDAR) : 0;
		SELL_DATE = SELL_DATE_EXIST ? UtilCalendar.getDate(SELL_DATE_CALENDAR) : 0;
		LAST_DATE = LAST_DATE_EXIST ? UtilCalendar.getDate(LAST_DATE_CALENDAR) : 0;
		BUY_CALC = BUY_DATE_EXIST ? BUY_CALC : 0;
		SELL_CALC = SELL_DATE_EXIST ? SELL_CALC : 0;
	}

	public void readInfoFromExp() {
        // Selects this vehicle's expenses ordered by date then mileage; the minimum and maximum
        // tests below do not rely on that order.
        String Sort = "date,mileage";
        String Field = "vehicle=?";
        String Condition = String.valueOf( ID );
		Cursor c = AddData.db.getExpFilteredSorted( Sort, Field, Condition );
		if ( c != null ) {
			// On an empty cursor COUNT_EXP is 0 and the loop body never runs; otherwise it visits
			// each row once, from i = 1 to COUNT_EXP.
			c.moveToFirst();
			COUNT_EXP = c.getCount();
			ItemExp EXP;
			for ( int i = 1; i < COUNT_EXP+1 ; i++ ) {
				EXP = new ItemExp();
				EXP.readSimple(c);
				// Keeps the smallest nonzero mileage, with -1 as "none yet". Mileages 0, 12000 and
				// 11500 give 11500, because the 0 row is skipped.
				if ( 
						( INFO_FIRST_MILEAGE > EXP.MILEAGE 
						  || INFO_FIRST_MILEAGE == -1 )
						&& EXP.MILEAGE != 0  
						) 
					INFO_FIRST_MILEAGE = EXP.MILEAGE;
				// Keeps the largest mileage. It is not reset here, so it also keeps any larger
				// value set earlier.
				if ( INFO_LAST_MILEAGE < EXP.MILEAGE ) 
					INFO_LAST_MILEAGE = EXP.MILEAGE;
				// Keeps the earliest date, treating 0 as unset. A row dated 0 sets it back to 0,
				// after which the next row's date replaces it.
				if ( INFO_FIRST_DATE > EXP.DATE  
						|| INFO_FIRST_DATE == 0 
						) 
					INFO_FIRST_DATE = EXP.DATE;
				if ( INFO_LAST_DATE < EXP.DATE ) 
					INFO_LAST_DATE = EXP.DATE;
				c.moveToNext();
			}
			c.close();
		}		
	}

	public void readInfoFromFuel() {
        String Sort = "date,mileage";
        String Field = "vehicle=?";
        String Condition = String.valueOf( ID );
		Cursor c = AddData.db.getFuelFilteredSorted( Sort, Field, Condition );
		if ( c != null ) {
			c.moveToFirst();
			COUNT_FUEL = c.getCount();
			// Only the first mileage is reset before scanning refills. It ends up reflecting
			// refills alone, while INFO_LAST_MILEAGE and both date fields keep values left by an
			// earlier readInfoFromExp and extend them.
			INFO_FIRST_MILEAGE = -1;
			ItemRefill FUEL;
			for ( int i = 1; i < COUNT_FUEL+1 ; i++ ) {
				FUEL = new ItemRefill();
				FUEL.readSimple(c);
				// Same rules as for expenses: the smallest nonzero refill mileage wins, with -1 as
				// the starting marker.
				if ( 
						( INFO_FIRST_MILEAGE > FUEL.MILEAGE 
						  || INFO_FIRST_MILEAGE == -1 ) 
						  && FUEL.MILEAGE != 0  
						) 
					INFO_FIRST_MILEAGE = FUEL.MILEAGE;
				if ( INFO_LAST_MILEAGE < FUEL.MILEAGE ) 
					INFO_LAST_MILEAGE = FUEL.MILEAGE;
				if ( INFO_FIRST_DATE > FUEL.DATE  
						|| INFO_FIRST_DATE == 0 
						) 
					INFO_FIRST_DATE = FUEL.DATE;
				if ( INFO_LAST_DATE < FUEL.DATE ) 
					INFO_LAST_DATE = FUEL.DATE;
				c.moveToNext();
			}
			c.close();
		}
	}
	
	public void calcInfo() {
		// A recorded sale or purchase takes precedence over what the expense and refill scans
		// found, for both mileage and date ends.
		if ( SELL_MILEAGE > 0 ) INFO_LAST_MILEAGE = SELL_MILEAGE;
		if ( BUY_MILEAGE > 0 ) INFO_FIRST_MILEAGE = BUY_MILEAGE;
		if ( SELL_DATE > 0 ) INFO_LAST_DATE = SELL_DATE;
		if ( BUY_DATE > 0 ) INFO_FIRST_DATE = BUY_DATE;
		// For example, BUY_MILEAGE 10000 with a largest record mileage of 25000 gives 15000. With
		// no positive last mileage the total is 0.
		INFO_TOTAL_MILEAGE = INFO_LAST_MILEAGE > 0 ? INFO_LAST_MILEAGE - INFO_FIRST_MILEAGE : 0;
		// The day count between the first and last dates feeds the plural "days" text in
		// getSubTitles.
		INFO_TOTAL_DATE = UtilCalendar.CalcDayDiff(INFO_FIRST_DATE, INFO_LAST_DATE);
	}

	// Methods for db
	@Override
	public void addObject() {
		// Inserts the row only. ID is not updated here; getLastId reads the new id, and
		// addSubjects depends on it.
		AddData.db.addVeh(this);
	}

	@Override
	public void addSubjects() {
		// Stamps each image with this vehicle's ID and OBJ_TYPE before adding it, so ID must
		// already hold the saved row's id.
		for ( int i=0; i < IMAGES.size(); i++ ) {
			IMAGES.get(i).ID_OBJECT = ID;
			IMAGES.get(i).TYPE_OBJECT = OBJ_TYPE;
			IMAGES.get(i).add();
		}
	}

	@Override
	public void updateObject() {
		AddData.db.updateVeh(this);
	}

	@Override
	public void updateSubjects() {
		// Deletes every stored image for this vehicle, then re-adds the current list, so the list
		// must hold the full set; images dropped from it are removed from the database.
		AddData.db.deleteImageForObject(ID, OBJ_TYPE);
		for ( int i=0; i < IMAGES.size(); i++ ) {
			IMAGES.get(i).ID_OBJECT = ID;
			IMAGES.get(i).TYPE_OBJECT = OBJ_TYPE;
			IMAGES.get(i).add();
		}		
	}

	@Override
	public void deleteObject() {
		AddData.db.delVeh(ID);
	}

	@Override
	public void deleteSubjects() {
		AddData.db.deleteImageForObject(ID, OBJ_TYPE);
		// Besides the images, removes every refill row whose vehicle column equals this ID.
		AddData.db.delFuelAll ( "vehicle=?", String.valueOf(ID) );
	}

	@Override
	public void getLastId() {
		// Takes column 0 of the first row as text and parses it into ID; a null cursor leaves ID
		// unchanged.
		Cursor cid = AddData.db.getVehLastId();
		if (cid != null) {
			cid.moveToFirst();
			ID = Integer.valueOf(cid.getString(0));
			cid.close();
		}
	}

	// Additional methods
	public boolean haveAdditionalSettings() {
		// True as soon as any coefficient differs from the identity 0, 1, 0; MILEAGE_COEF_B is
		// compared exactly as a float.
		return MILEAGE_COEF_A == 0 && MILEAGE_COEF_B == 1 && MILEAGE_COEF_C == 0 ? false : true;
	}
	
	public int getMileageToSave( int entered_mileage ) {
		// Applies (entered - A) * B + C and rounds it. With A 100, B 1.5 and C 50, an entered 1100
		// is stored as 1550. An entered 0 passes through unchanged.
		return haveAdditionalSettings() 
				&& entered_mileage != 0
				? Math.round( ( entered_mileage - MILEAGE_COEF_A ) * MILEAGE_COEF_B + MILEAGE_COEF_C )
				: entered_mileage;  
	}

	public int getMileageEntered( int saved_mileage ) {
		// Reverses getMileageToSave with (saved - C) / B + A, rounded: 1550 with the same
		// coefficients gives back 1100. A B of 0 or a saved 0 returns the input unchanged, which
		// also prevents division by zero.
		return haveAdditionalSettings() 
				&& saved_mileage != 0
				&& MILEAGE_COEF_B != 0
				? Math.round( ( saved_mileage - MILEAGE_COEF_C ) / MILEAGE_COEF_B + MILEAGE_COEF_A )
				: saved_mileage;  
	}


	//
	// Export/Import
	//

	@Override
	public StringBuilder getFields ( boolean for_all, String vehicle_name, boolean want_header ) {
		// Builds one export record of name and value pairs through UtilString.getField, with
		// getFieldLast for the final pair and a closing CRLF. Omitted here are AVATAR and IMAGES.
		StringBuilder export_data = new StringBuilder();
		// The "### vehicle info" line is added only when want_header is set, with the vehicle name
		// in brackets unless for_all is set. Several names are padded with spaces, but parse trims
		// header names, so the padding does not affect import.
		export_data.append( want_header ? "### vehicle info" + ( for_all ? "" : " ("+vehicle_name+")" ) + nl : "" )
			.append(UtilString.getField("_id"            , ID                    , want_header))
			.append(UtilString.getField("name                ", NAME              , want_header))
			.append(UtilString.getField("comment                       ", COMMENT              , want_header))
			.append(UtilString.getField("mil_unit"       , MIL_UNIT              , want_header))
			.append(UtilString.getField("vol_unit"       , VOL_UNIT              , want_header))
			.append(UtilString.getField("volmil_unit"    , VOLMIL_UNIT           , want_header))
			.append(UtilString.getField("currency"        , CURRENCY              , want_header))
			.append(UtilString.getField("order_currency"        , ORDER_CURRENCY        , want_header))			
			.append(UtilString.getField("miladd_method"    , MILADD_METHOD       , want_header))
			.append(UtilString.getField("tank_count"       , TANK_COUNT          , want_header))
			.append(UtilString.getField("tank_main"        , TANK_MAIN           , want_header))
			.append(UtilString.getField("tank_volume"     , TANK_0_VOLUME        , want_header))
			.append(UtilString.getField("tank_volume_rest", TANK_0_VOLUME_REST   , want_header))
			.append(UtilString.getField("tank_volume_1"     , TANK_1_VOLUME        , want_header))
			.append(UtilString.getField("tank_volume_rest_1", TANK_1_VOLUME_REST   , want_header))
			.append(UtilString.getField("sell_date"       , SELL_DATE              , want_header))
			.append(UtilString.getField("buy_date"        , BUY_DATE               , want_header))
			.append(UtilString.getField("sell_price  "    , SELL_PRICE             , want_header))
			.append(UtilString.getField("buy_price  "     , BUY_PRICE              , want_header))
			.append(UtilString.getField("sell_mileage"    , SELL_MILEAGE           , want_header))
			.append(UtilString.getField("buy_mileage"     , BUY_MILEAGE            , want_header))
			.append(UtilString.getField("veh_manufacturer", MANUFACTURER           , want_header))
			.append(UtilString.getField("veh_model         ", MODEL                 , want_header))
			.append(UtilString.getField("veh_modification", MODIFICATION           , want_header))
			.append(UtilString.getField("veh_equipment"   , EQUIPMENT              , want_header))
			.append(UtilString.getField("veh_birthday"       , BIRTHDAY             , want_header))
			.append(UtilString.getField("veh_vin           "   , VIN             , want_header))
			.append(UtilString.getField("key_code           "   , KEY_CODE             , want_header))
			.append(UtilString.getField("mms_code           "   , MMS_CODE             , want_header))
			.append(UtilString.getField("veh_body"   , BODY                  , want_header))
			.append(UtilString.getField("veh_color"  , COLOR                 , want_header))
			.append(UtilString.getField("engine_volume"   , ENGINE_VOLUME          , want_header))
			.append(UtilString.getField("engine_type"    , ENGINE_TYPE           , want_header))
			.append(UtilString.getField("tm_type"         , TM_TYPE               , want_header))
			.append(UtilString.getField("mil_coef"           , MIL_COEF              , want_header))
			.append(UtilString.getField("w_def"           , TIRE_W_DEF            , want_header))
			.append(UtilString.getField("h_def"           , TIRE_H_DEF            , want_header))
			.append(UtilString.getField("r_def"           , TIRE_R_DEF            , want_header))
			.append(UtilString.getField("w_set"           , TIRE_W_SET            , want_header))
			.append(UtilString.getField("h_set"           , TIRE_H_SET            , want_header))
			.append(UtilString.getField("r_set"           , TIRE_R_SET            , want_header))
			.append(UtilString.getField("coef_a"          , MILEAGE_COEF_A        , want_header))
			.append(UtilString.getField("coef_b"          , MILEAGE_COEF_B        , want_header))
			.append(UtilString.getField("coef_c"          , MILEAGE_COEF_C        , want_header))
			.append(UtilString.getField("oil_capacity"          , OIL_CAPACITY        , want_header))
			.append(UtilString.getField("oil_type"          , OIL_TYPE        , want_header))
			.append(UtilString.getField("brake_fluid_capacity"          , BRAKE_FLUID_CAPACITY        , want_header))
			.append(UtilString.getField("brake_fluid_type"          , BRAKE_FLUID_TYPE        , want_header))
			.append(UtilString.getField("coolant_capacity"          , COOLANT_CAPACITY        , want_header))
			.append(UtilString.getField("coolant_type"          , COOLANT_TYPE        , want_header))
			.append(UtilString.getField("tire_pressure_before"          , TIRE_PRESSURE_BEFORE        , want_header))
			.append(UtilString.getField("tire_pressure_behind"          , TIRE_PRESSURE_BEHIND        , want_header))
			.append(UtilString.getField("buy_calc"          , BUY_CALC        , want_header))
			.append(UtilString.getField("sell_calc"          , SELL_CALC        , want_header))
			.append(UtilString.getField("last_mileage"          , LAST_MILEAGE        , want_header))
			.append(UtilString.getFieldLast("last_date"          , LAST_DATE        , want_header))
			.append("\r\n");
			return export_data;		
	}

	@Override
	public boolean parse( Context context, String[] header, String[] value, String separator ) {
		// Returns true whenever both arrays are non-empty, even if no header matched. Unknown
		// header names are ignored, and each recognised name overwrites its field.
		boolean flag = false;
		String field_name, field_value;
		if ( header.length > 0 && value.length > 0 ) {
			flag = true;
			for ( int field=0; field < header.length; field++  ) {
				// Headers with no value at the same index are skipped, so a short value row leaves
				// the remaining fields untouched.
				if ( field <= value.length-1 ) {
					field_value = value[field].trim();
					field_name = header[field].trim();
					// "_id" is tested in its own if rather than as part of the chain below, so the
					// chain still runs for it and matches nothing.
					if ( field_name.equalsIgnoreCase( "_id" ) ) { 
						IMPORT_ID = Integer.parseInt(field_value);
					}
					// Names are trimmed and matched case-insensitively, and the first matching
					// branch wins. Some fields accept a second name, such as mileage_unit for
					// mil_unit or currency_order for order_currency.
					if ( field_name.equalsIgnoreCase( "name" ) ) { 
						NAME = field_value;
					}
					else
						if ( field_name.equalsIgnoreCase( "comment" ) ) { 
							COMMENT = field_value;
						}
						else
							if ( field_name.equalsIgnoreCase( "mil_unit" ) 
								|| field_name.equalsIgnoreCase( "mileage_unit" )
							   ) { 
								// Integer fields use Integer.parseInt directly, so an empty or
								// non-numeric value throws NumberFormatException out of parse;
								// only last_date guards against empty text.
								MIL_UNIT = Integer.parseInt(field_value);
							}
							else
								if ( field_name.equalsIgnoreCase( "vol_unit" ) 
									|| field_name.equalsIgnoreCase( "volume_unit" )
								   ) { 
									VOL_UNIT = Integer.parseInt(field_value);
								}
								else
									if ( field_name.equalsIgnoreCase( "volmil_unit" ) ) { 
										VOLMIL_UNIT = Integer.parseInt(field_value);
									}
									else
										if ( field_name.equalsIgnoreCase( "currency" ) 
											|| field_name.equalsIgnoreCase( "currency_unit" )
										   ) { 
											CURRENCY = field_value;
										}
										else
											if ( field_name.equalsIgnoreCase( "order_currency" ) 
												|| field_name.equalsIgnoreCase( "currency_order" )
											   ) { 
												ORDER_CURRENCY = Integer.parseInt(field_value);
											}
											else
												if ( field_name.equalsIgnoreCase( "miladd_method" )
													|| field_name.equalsIgnoreCase( "mileage_method" )
												   ) { 
													MILADD_METHOD = Integer.parseInt(field_value);
												}
												else
													if ( field_name.equalsIgnoreCase( "tank_count" ) ) { 
														// Although tank_count and tank_main are integers,
														// they pass through UtilString.replaceSeparator with
														// the record's separator before parsing, like the
														// decimal fields.
														TANK_COUNT = Integer.parseInt( UtilString.replaceSeparator( field_value, separator));
													}
													else
														if ( field_name.equalsIgnoreCase( "tank_main" ) ) { 
															TANK_MAIN = Integer.parseInt( UtilString.replaceSeparator( field_value, separator));
														}
														else
															if ( field_name.equalsIgnoreCase( "tank_volume" ) ) { 
																// Decimal fields pass through
																// UtilString.replaceSeparator with the record's
																// separator before Float.parseFloat.
																TANK_0_VOLUME = Float.parseFloat( UtilString.replaceSeparator( field_value, separator));
															}
															else
																if ( field_name.equalsIgnoreCase( "tank_volume_rest" ) ) { 
																	TANK_0_VOLUME_REST = Float.parseFloat( UtilString.replaceSeparator( field_value, separator));
																}
																else
																	if ( field_name.equalsIgnoreCase( "tank_volume_1" ) ) { 
																		TANK_1_VOLUME = Float.parseFloat( UtilString.replaceSeparator( field_value, separator));
																	}
																	else
																		if ( field_name.equalsIgnoreCase( "tank_volume_rest_1" ) ) { 
																			TANK_1_VOLUME_REST = Float.parseFloat( UtilString.replaceSeparator( field_value, separator));
																		}
																		else
																			if ( field_name.equalsIgnoreCase( "sell_date" ) ) { 
																				SELL_DATE = Integer.parseInt(field_value);
																				// The import threshold of 20000000 is stricter than
																				// the 19900000 in initFields. A value at or below it
																				// is still stored, but its flag and calendar are
																				// left as they were.
																				if ( SELL_DATE > 20000000 ) {
																					SELL_DATE_CALENDAR = UtilCalendar.getDate( SELL_DATE );
																					SELL_DATE_EXIST = true;
																				}
																			}
																			else
																				if ( field_name.equalsIgnoreCase( "buy_date" ) ) { 
																					BUY_DATE = Integer.parseInt(field_value);
																					if ( BUY_DATE > 20000000 ) {
																						BUY_DATE_CALENDAR = UtilCalendar.getDate( BUY_DATE );
																						BUY_DATE_EXIST = true;
																					}
																				}
																				else
																					if ( field_name.equalsIgnoreCase( "sell_price" ) ) { 
																						SELL_PRICE = Float.parseFloat( UtilString.replaceSeparator( field_value, separator));
																					}
																					else
																						if ( field_name.equalsIgnoreCase( "buy_price" ) ) { 
																							BUY_PRICE = Float.parseFloat( UtilString.replaceSeparator( field_value, separator));
																						}
																						else
																							if ( field_name.equalsIgnoreCase( "sell_mileage" ) ) { 
																								SELL_MILEAGE = Integer.parseInt(field_value);
																							}
																							else
																								if ( field_name.equalsIgnoreCase( "buy_mileage" ) ) { 
																									BUY_MILEAGE = Integer.parseInt(field_value);
																								}
																								else
																									if ( field_name.equalsIgnoreCase( "veh_manufacturer" ) ) { 
																										MANUFACTURER = field_value;
																									}
																									else
																										if ( field_name.equalsIgnoreCase( "veh_model" ) ) { 
																											MODEL = field_value;
																										}
																										else
																											if ( field_name.equalsIgnoreCase( "veh_modification" ) ) { 
																												MODIFICATION = field_value;
																											}
																											else
																												if ( field_name.equalsIgnoreCase( "veh_equipment" ) ) { 
																													EQUIPMENT = field_value;
																												}
																												else
																													if ( field_name.equalsIgnoreCase( "veh_birthday" ) ) { 
																														BIRTHDAY = Integer.parseInt(field_value);
																														// Import needs more than 20000000 here, while
																														// initFields accepts a birthday above 19500000.
																														if ( BIRTHDAY > 20000000 ) {
																															BIRTHDAY_CALENDAR = UtilCalendar.getDate( BIRTHDAY );
																															BIRTHDAY_EXIST = true;
																														}
																													}
																													else
																														if ( field_name.equalsIgnoreCase( "veh_vin" ) ) { 
																															VIN = field_value;
																														}
																														else
																															if ( field_name.equalsIgnoreCase( "key_code" ) ) { 
																																KEY_CODE = field_value;
																															}
																															else
																																if ( field_name.equalsIgnoreCase( "mms_code" ) ) { 
																																	MMS_CODE = field_value;
																																}
																																else
																																	if ( field_name.equalsIgnoreCase( "veh_body" ) ) { 
																																		BODY = Integer.parseInt(field_value);
																																	}
																																	else
																																		if ( field_name.equalsIgnoreCase( "veh_color" ) ) { 
																																			COLOR = Integer.parseInt(field_value);
																																		}
																																		else
																																			if ( field_name.equalsIgnoreCase( "engine_volume" ) ) { 
																																				ENGINE_VOLUME = Integer.parseInt(field_value);
																																			}
																																			else
																																				if ( field_name.equalsIgnoreCase( "engine_type" ) ) { 
																																					ENGINE_TYPE = Integer.parseInt(field_value);
																																				}
																																				else
																																					if ( field_name.equalsIgnoreCase( "tm_type" ) ) { 
																																						TM_TYPE = Integer.parseInt(field_value);
																																					}
																																					else
																																						if ( field_name.equalsIgnoreCase( "mil_coef" ) ) { 
																																							MIL_COEF = Float.parseFloat( UtilString.replaceSeparator( field_value, separator));
																																						}
																																						else
																																							if ( field_name.equalsIgnoreCase( "w_def" ) ) { 
																																								TIRE_W_DEF = Integer.parseInt(field_value);
																																							}
																																							else
																																								if ( field_name.equalsIgnoreCase( "h_def" ) ) { 
																																									TIRE_H_DEF = Integer.parseInt(field_value);
																																								}
																																								else
																																									if ( field_name.equalsIgnoreCase( "r_def" ) ) { 
																																										TIRE_R_DEF = Integer.parseInt(field_value);
																																									}
																																									else
																																										if ( field_name.equalsIgnoreCase( "w_set" ) ) { 
																																											TIRE_W_SET = Integer.parseInt(field_value);
																																										}
																																										else
																																											if ( field_name.equalsIgnoreCase( "h_set" ) ) { 
																																												TIRE_H_SET = Integer.parseInt(field_value);
																																											}
																																											else
																																												if ( field_name.equalsIgnoreCase( "r_set" ) ) { 
																																													TIRE_R_SET = Integer.parseInt(field_value);
																																												}
																																												else
																																													if ( field_name.equalsIgnoreCase( "coef_a" ) ) { 
																																														MILEAGE_COEF_A = Integer.parseInt(field_value);
																																													}
																																													else
																																														if ( field_name.equalsIgnoreCase( "coef_b" ) ) { 
																																															MILEAGE_COEF_B = Float.parseFloat( UtilString.replaceSeparator( field_value, separator));
																																														}
																																														else
																																															if ( field_name.equalsIgnoreCase( "coef_c" ) ) { 
																																																MILEAGE_COEF_C = Integer.parseInt(field_value);
																																															}
																																															else
																																																if ( field_name.equalsIgnoreCase( "coef_a" ) ) { 
																																																	MILEAGE_COEF_A = Integer.parseInt(field_value);
																																																}
																																																else
																																																	if ( field_name.equalsIgnoreCase( "coef_b" ) ) { 
																																																		MILEAGE_COEF_B = Float.parseFloat( UtilString.replaceSeparator( field_value, separator));
																																																	}
																																																	else
																																																		if ( field_name.equalsIgnoreCase( "coef_c" ) ) { 
																																																			MILEAGE_COEF_C = Integer.parseInt(field_value);
																																																		}
																																																		else
																																																			if ( field_name.equalsIgnoreCase( "oil_capacity" ) ) { 
																																																				OIL_CAPACITY = Float.parseFloat( UtilString.replaceSeparator( field_value, separator));
																																																			}
																																																			else
																																																				if ( field_name.equalsIgnoreCase( "oil_type" ) ) { 
																																																					OIL_TYPE = field_value;
																																																				}
																																																				else
																																																					if ( field_name.equalsIgnoreCase( "brake_fluid_capacity" ) ) { 
																																																						BRAKE_FLUID_CAPACITY = Float.parseFloat( UtilString.replaceSeparator( field_value, separator));
																																																					}
																																																					else
																																																						if ( field_name.equalsIgnoreCase( "brake_fluid_type" ) ) { 
																																																							BRAKE_FLUID_TYPE = field_value;
																																																						}
																																																						else
																																																							if ( field_name.equalsIgnoreCase( "coolant_capacity" ) ) { 
																																																								COOLANT_CAPACITY = Float.parseFloat( UtilString.replaceSeparator( field_value, separator));
																																																							}
																																																							else
																																																								if ( field_name.equalsIgnoreCase( "coolant_type" ) ) { 
																																																									COOLANT_TYPE = field_value;
																																																								}
																																																								else
																																																									if ( field_name.equalsIgnoreCase( "tire_pressure_before" ) ) { 
																																																										TIRE_PRESSURE_BEFORE = Float.parseFloat( UtilString.replaceSeparator( field_value, separator));
																																																									}
																																																									else
																																																										if ( field_name.equalsIgnoreCase( "tire_pressure_behind" ) ) { 
																																																											TIRE_PRESSURE_BEHIND = Float.parseFloat( UtilString.replaceSeparator( field_value, separator));
																																																										}
																																																										else
																																																											if ( field_name.equalsIgnoreCase( "buy_calc" ) ) { 
																																																												BUY_CALC = Integer.parseInt(field_value);
																																																											}
																																																											else
																																																												if ( field_name.equalsIgnoreCase( "sell_calc" ) ) { 
																																																													SELL_CALC = Integer.parseInt(field_value);
																																																												}
																																																												else
																																																													if ( field_name.equalsIgnoreCase( "last_mileage" ) ) { 
																																																														LAST_MILEAGE = Integer.parseInt(field_value);
																																																													}
																																																													else
																																																														if ( field_name.equalsIgnoreCase( "last_date" ) ) { 
																																																															// An empty last_date becomes "0" so Integer.parseInt
																																																															// succeeds and the date counts as absent.
																																																															field_value = field_value.length() > 0 ? field_value : "0";
																																																															LAST_DATE = Integer.parseInt(field_value);
																																																															if ( LAST_DATE > 20000000 ) {
																																																																LAST_DATE_CALENDAR = UtilCalendar.getDate( LAST_DATE );
																																																																LAST_DATE_EXIST = true;
																																																															}
																																																														}
				}
			}
		}
		return flag;
	}		

	//
	// Interfaces for list
	//

	@Override
	public	int getId() {
		return ID;
	}

	@Override
	public	String getTitle() {
		return NAME;
	}

	@Override
	public	String getSubTitle() {
		return null;
	}

	@Override
	public	String[] getSubTitles( Context context ) {
		// First line: the earliest and latest record dates, formatted with the global date format
		// and separator from AppSett.
		String First_Date = UtilString.DateFormat( INFO_FIRST_DATE, AppSett.date_format, AppSett.date_separator )
				+ " - " +
				UtilString.DateFormat( INFO_LAST_DATE, AppSett.date_format, AppSett.date_separator );
		// Second line: the first and last mileage with no decimals, thousands grouping from
		// AppSett, and the mileage unit. These values are only meaningful after readInfoFromExp,
		// readInfoFromFuel and calcInfo have run.
		String Mileage_First_Last = UtilString.FloatFormatString( INFO_FIRST_MILEAGE, 0, AppSett.digit_separator, AppSett.digit_thou ) 
				+ " - " 
				+ UtilString.FloatFormatString( INFO_LAST_MILEAGE, 0, AppSett.digit_separator, AppSett.digit_thou ) 
				+ " " 
				+ AppSett.unit_mileage;
		// Third line: the total mileage followed by the localized "in" and a plural-aware day
		// count, where INFO_TOTAL_DATE selects the plural form and fills the number.
		String Total = UtilString.FloatFormatString( INFO_TOTAL_MILEAGE, 0, AppSett.digit_separator, AppSett.digit_thou ) 
				+ " " 
				+ AppSett.unit_mileage 
				+ " " 
				+ context.getResources().getString(R.string.in) 
				+ " " 
				+ context.getResources().getQuantityString(R.plurals.plural_days,
						INFO_TOTAL_DATE, INFO_TOTAL_DATE);
		// Returns three lines in order: the date range, the mileage range and the totals.
		return new String[] { First_Date, Mileage_First_Last, Total };
	}
	
	@Override
	public	int getAvatarResId() {
		// Returns BODY as the avatar index, which the list uses with the base name from
		// getAvatarResBase.
		return BODY;
	}

	@Override
	public	String getAvatarResBase() {
		return "ic_veh_00";
	}

	@Override
	public	String getAvatarString() {
		return null;
	}

	@Override
	public	int getColor() {
		return AppConst.color_selection;
	}
	
	@Override
	public int getColorCode() {
		return 0;
	}

	@Override
	public Drawable getAvatarDrawable( Context context ) {
		// Returns null when there are no images; otherwise it crops the first image's bitmap to
		// the round layout size given in pixels.
		BitmapDrawable draw = null;
		if ( IMAGES.size() > 0 ) {
			int lay_size = context.getResources().getDimensionPixelSize( R.dimen.round_image_layout_size );
			Bitmap round_image = UtilImage.getCroppedBitmap( IMAGES.get(0).BMP, lay_size );
			draw = new BitmapDrawable( context.getResources(), round_image );			
		}
		return draw;
	}

	@Override
	public int getAvatarSizeInPx(Context context) {
		return (int) context.getResources().getDimension(R.dimen.round_image_vehicle_avatar_size);
	}
	
	@Override
	public	int getAvatarLayoutResId() {
		return R.drawable.round_layout;
	}
	
	@Override
	public	int getChildCount() {
		// Counts expenses and refills together. Both counts stay 0 until readInfoFromExp and
		// readInfoFromFuel have run.
		return COUNT_EXP + COUNT_FUEL;
	}
	
	@Override
	public String getChildCountText( Context context ) {
		return null;
	}
		
	@Override
	public int getImageCount() {
		return 0;
	}
	
	@Override
	public ArrayList getSubItems() {
		return null;
	}

	@Override
	public boolean[] getSubTitleHighLight() {
		return null;
	}

	@Override
	public int getPeriodType() {
		return -1;
	}

	@Override
	public int getProgress() {
		return -1;
	}

	@Override
	public int getItemModificator() {
		return -1;
	}

	private void findImages( boolean withImages ) {
		// Selects the image rows belonging to this vehicle by ID and OBJ_TYPE.
		Cursor cursor = AddData.db.getImageForObject ( "_id", new String[] { String.valueOf(ID), String.valueOf(OBJ_TYPE) } );
		// A fresh list replaces IMAGES even when the cursor is null or empty, so any unsaved
		// in-memory images are dropped.
		IMAGES = new ArrayList<ItemImage>();
		ItemImage IMAGE;
		if ( cursor != null ) {
			if ( cursor.getCount() > 0 ) {
				cursor.moveToFirst();
				for ( int i = 0; i < cursor.getCount(); i++ ) {
					IMAGE = new ItemImage();
					// readFull loads each whole image row, while readSimple keeps the load
					// lighter; the flag passed in from initFields decides which one runs.
					if ( withImages ) IMAGE.readFull(cursor);
					else IMAGE.readSimple(cursor);
					IMAGES.add(IMAGE);
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
	}

}
