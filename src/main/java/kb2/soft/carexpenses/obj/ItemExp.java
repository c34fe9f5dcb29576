/*
 * Represents one vehicle expense record. It reads the record from database cursors, attaches its
 * pattern entries, part entries and images, and keeps the cost totals. It also saves and deletes
 * the record with its linked rows, exports and imports it as text columns, and supplies the data
 * shown in the expense list. Loading runs readFields or readComplexFields and then initFields: a
 * fuel expense gets a single fuel pattern entry, while any other expense reloads its parts,
 * patterns and images and recomputes its totals through calcCost. Statistics code calls clearStat,
 * defineCatI and analyzeStatPeriod to spread the costs over a date and mileage range, clamped to
 * the overall range held in AddData.calcExp. Many display methods read EXPPAT_LIST.get(0), and
 * findPats and initPatFuelInfo each make sure that entry exists after loading.
 */
package kb2.soft.carexpenses.obj;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;

import kb2.soft.carexpenses.R;
import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.common.AppSett;
import kb2.soft.carexpenses.tool.UtilCalendar;
import kb2.soft.carexpenses.tool.UtilString;

public class ItemExp extends Item implements ItemListInterface, ItemExportInterface{

		public int      ID      			= 0;
		/**
		 * Takes the current vehicle's ID when the object is built, so the current vehicle must be
		 * set before any ItemExp is created. The constructor assigns it again.
		 */
		public int      ID_VEHICLE      = AddData.CURRENT_VEH.ID;
        public int      DATE            = 0;
        public int      MILEAGE         = 0;
		public int 		PREDICATED_MILEAGE  = 0;
		/**
		 * -1 marks a mileage that was never entered. prepareFields predicts a mileage only in that
		 * state, and turns an entered 0 into a predicted value of -1.
		 */
		public int 		ENTERED_MILEAGE = -1;
        public String   NAME            = "";
        public String   NOTE            = "";
		public float    TOTAL_COSTWORK  = 0f;
		public float    TOTAL_COSTPART  = 0f;
		/**
		 * The sum of the two totals above. initFields, calcCost and denominate each recompute it.
		 */
		public float    TOTAL_COST      = 0f;

		public boolean 	need_remove = false;
		public boolean 	need_update = false;

		/**
		 * These four strings hold the patterns' IDs, costs and notes joined into single export
		 * columns. preparePatternValues fills them for getFields.
		 */
		private String 	PATTERNS_ID = "";
		private String  PATTERNS_COSTPART = "";
		private String  PATTERNS_COSTWORK = "";
		private String 	PATTERNS_NOTES = "";

		/**
		 * Part links with a positive ID_PART. findParts skips the others, and addSubjects stores
		 * only those.
		 */
		public ArrayList<ItemExpPart>  EXPPART_LIST        	 = new ArrayList<>();
		/**
		 * Pattern links. Entry 0 supplies the title, avatar, colour and statistics category, so
		 * display code expects at least one entry.
		 */
		public ArrayList<ItemExpPat>   EXPPAT_LIST        	 = new ArrayList<>();
		public ArrayList<ItemImage>    IMAGES            	 = new ArrayList<>();

		public int PART_INDEX = 0;
		public boolean PART_ADD_NO_EDIT = true;
		public int PAT_INDEX = 0;
	public boolean PAT_ADD_NO_EDIT = true;
	public Calendar  DATE_CALENDAR   = Calendar.getInstance();
		public int SAME_PAT_PART_ID = 0;
		/**
		 * The IMPORT_ fields hold the values parse reads from text. IMPORT_ID is also copied into
		 * each pattern entry that parse creates.
		 */
		public int IMPORT_ID = 0;
		public String IMPORT_VEHICLE_NAME = "";
		public boolean IMPORT_VEHICLE_FOUND = false;
		public int IMPORT_ID_PATTERN = 0;
		public int IMPORT_ID_VEHICLE = AddData.CURRENT_VEH.ID;
		public int STAGE = 0;

        public float FUEL_VOLUME = 0f;
        public float FUEL_VOLUMECOST = 0f;
        public int FUEL_MARK = 0;
        public int IS_FUEL = 0;
        public int STAT_CAT_I = 0;
	public int STAT_I = 0;

        public float COSTWORK_PER_DAY = 0f;
        public float COSTPART_PER_DAY = 0f;
        public float COSTWORK_PER_MIL = 0f;
        public float COSTPART_PER_MIL = 0f;
        /**
         * analyzeStatPeriod sets the STAT_ fields and per-day and per-mileage rates from here
         * down, and clearStat resets them.
         */
        public Calendar STAT_FIRST_DATE = Calendar.getInstance();
        public Calendar STAT_LAST_DATE = Calendar.getInstance();
	public int STAT_FIRST_DAY = 0;
        public int STAT_LAST_DAY = 0;
	public int STAT_FIRST_MILEAGE = 0;
        public int STAT_LAST_MILEAGE = 0;
        public boolean STAT_SPREAD_DATE = false;
	public boolean STAT_SPREAD_MILEAGE = false;
		public boolean DAY_CONNECTED = false;

        public int PREVIOUS_ID_EXP_WITH_DM = -1;
        public int NEXT_ID_EXP_WITH_DM = -1;

		// ----------------------------------------------------------------------
		public ItemExp() {
			super();
			// Type code 2 is paired with ID when images are looked up, added or deleted, so it
			// must stay the same for stored images to be found.
			OBJ_TYPE 		 	= 2;
			ID_VEHICLE       	= AddData.CURRENT_VEH.ID;
			IMAGES 		     	= new ArrayList<>();
			EXPPART_LIST        = new ArrayList<>();
			EXPPAT_LIST         = new ArrayList<>();
			DATE_CALENDAR		= Calendar.getInstance();
		}

		// ----------------------------------------------------------------------
		@Override
		public void readFields(Cursor cursor, int next_cursor_index) {
			// Reads nine consecutive columns, starting at the given index with the row ID. The
			// order must match the column order of the query that produced the cursor.
			int i = next_cursor_index;
			ID              = cursor.getInt   (i++);
			ID_VEHICLE      = cursor.getInt   (i++);
			DATE            = cursor.getInt   (i++);
			MILEAGE         = cursor.getInt   (i++);
			NAME           	= cursor.getString(i++);
			NOTE           	= cursor.getString(i++);
			TOTAL_COSTPART  = cursor.getFloat (i++);
			TOTAL_COSTWORK  = cursor.getFloat (i++);
			PREDICATED_MILEAGE = cursor.getInt (i++);

		}

		// ----------------------------------------------------------------------
		@Override
		void readComplexFields(Context ctx, Cursor cursor, int next_cursor_index) {
			// Reads a different column layout from readFields: it starts with the date, adds four
			// fuel columns and ends with the row ID. It also leaves ID_VEHICLE untouched.
			int i = next_cursor_index;
			DATE = cursor.getInt(i++);
			MILEAGE = cursor.getInt(i++);
			NAME = cursor.getString(i++);
			NOTE = cursor.getString(i++);
			TOTAL_COSTPART = cursor.getFloat(i++);
			TOTAL_COSTWORK = cursor.getFloat(i++);
			PREDICATED_MILEAGE = cursor.getInt(i++);
            FUEL_VOLUME = cursor.getFloat(i++);
            FUEL_MARK = cursor.getInt(i++);
            FUEL_VOLUMECOST = cursor.getFloat(i++);
            IS_FUEL = cursor.getInt(i++);
			ID = cursor.getInt(i++);

		}

		/**
		 * Replaces MILEAGE with the current vehicle's getMileageToSave result, and addObject calls
		 * it only when NEED_RECALC_MILEAGE is set.
		 */
		public void recalcMileage() {
			MILEAGE = AddData.CURRENT_VEH.getMileageToSave(MILEAGE);
		}

		// ----------------------------------------------------------------------
		@Override
		public void initFields(Context ctx) {
			// Only values above 20000000 are converted to a calendar, so a zero or small DATE
			// leaves DATE_CALENDAR at its previous value.
			if (DATE>20000000) DATE_CALENDAR		= UtilCalendar.getDate(DATE);
            if (IS_FUEL==1) {
               // A fuel record with zero volume has its costs forced to 0 before the total is
               // formed.
               if (FUEL_VOLUME==0) {
                   TOTAL_COSTPART = 0f;
                   TOTAL_COSTWORK = 0f;
               }
            }
            // For a fuel expense this total comes from the stored column values. The else branch
            // overwrites it through calcCost, using the reloaded lists.
            TOTAL_COST = TOTAL_COSTPART+TOTAL_COSTWORK;
            // A fuel expense gets one synthetic pattern entry and no parts or images. Any other
            // expense replaces its part, pattern and image lists from the database, in that order,
            // because calcCost needs both lists.
            if (IS_FUEL==1) initPatFuelInfo(ctx);
            else {
				findParts();
				findPats();
				calcCost();
				findImages(WITH_IMAGES);
			}
		}

		// ----------------------------------------------------------------------
		@Override
		public void checkFields() {
			// When a real mileage exists, the prediction is cleared: a record never keeps both a
			// positive predicted and a positive actual mileage.
			if (PREDICATED_MILEAGE>0 && MILEAGE>0){
				PREDICATED_MILEAGE = 0;
			}
		}

		// ----------------------------------------------------------------------
		private void findImages(boolean full) {
			// Images are selected by this record's ID together with OBJ_TYPE, sorted by _id. The
			// list is replaced even when the cursor is null, so the result is empty rather than
			// stale.
			Cursor c = AddData.db.getImageForObject("_id",new String[]{
					String.valueOf(this.ID),
					String.valueOf(this.OBJ_TYPE)});
			this.IMAGES = new ArrayList<>();
			if (c!=null) {
				if (c.getCount()>0) {
					c.moveToFirst();
					for (int i=0;i<c.getCount();i++) {
						ItemImage IMAGE = new ItemImage();
						// full picks readFull over readSimple for each row. initFields passes the
						// inherited WITH_IMAGES flag.
						if (full) IMAGE.readFull(c);
						else IMAGE.readSimple(c);
						this.IMAGES.add(IMAGE);
						c.moveToNext();
					}
				}
				c.close();
			}
		}

		// ----------------------------------------------------------------------
		@Override
		public void addObject() {
			if (NEED_RECALC_MILEAGE) recalcMileage();
			// The row is inserted here. Linked rows are written separately by addSubjects, which
			// relies on ID already holding the saved row's ID.
			AddData.db.addExp(this);
		}

		// ----------------------------------------------------------------------
		@Override
		public void addSubjects() {
			for (int i=0; i<IMAGES.size();i++) {
				// Each image is tagged with this record's ID and type before add(), so it is
				// stored as belonging to this expense.
				IMAGES.get(i).ID_OBJECT   = this.ID;
				IMAGES.get(i).TYPE_OBJECT = this.OBJ_TYPE;
				IMAGES.get(i).add();
			}
			for (int i=0; i<EXPPART_LIST.size();i++) {
				// Entries with a non-positive part or pattern ID are skipped rather than stored.
				if (EXPPART_LIST.get(i).ID_PART>0) {
					EXPPART_LIST.get(i).ID_EXPENSE = this.ID;
					EXPPART_LIST.get(i).add();
				}
			}
			for (int i=0; i<EXPPAT_LIST.size();i++) {
				if (EXPPAT_LIST.get(i).ID_PATTERN>0) {
					EXPPAT_LIST.get(i).ID_EXPENSE = this.ID;
					EXPPAT_LIST.get(i).add();
				}
			}
		}

		// ----------------------------------------------------------------------
		@Override
		public void updateObject() {
			AddData.db.updateExp(this);
		}

		// ----------------------------------------------------------------------
		@Override
		public void updateSubjects() {
			if (WITH_IMAGES) {
				// Images are replaced only when WITH_IMAGES is set. Otherwise the stored images
				// stay untouched, even if the IMAGES list differs.
				AddData.db.deleteImageForObject(this.ID, this.OBJ_TYPE);
				for (int i=0; i<IMAGES.size();i++) {
					IMAGES.get(i).ID_OBJECT   = this.ID;
					IMAGES.get(i).TYPE_OBJECT = this.OBJ_TYPE;
					IMAGES.get(i).add();
				}
			}
			// Part and pattern links are deleted and then re-added in full. Unlike addSubjects,
			// this neither filters by ID nor reassigns ID_EXPENSE, so each entry must already
			// carry this expense's ID.
			AddData.db.deleteExpPartForExp(this.ID);
			AddData.db.deleteExpPatForExp(ID);
			for (int i=0; i<EXPPART_LIST.size();i++) {
				EXPPART_LIST.get(i).add();
			}
			for (int i=0; i<EXPPAT_LIST.size();i++) {
				EXPPAT_LIST.get(i).add();
			}

		}

		// ----------------------------------------------------------------------
		@Override
		public void deleteObject() {
			AddData.db.delExp(this.ID);
		}

		// ----------------------------------------------------------------------
		@Override
		public void deleteSubjects() {
			// Removes the images and the part and pattern links, and deleteObject removes the row
			// itself.
			AddData.db.deleteImageForObject(this.ID, this.OBJ_TYPE);
			AddData.db.deleteExpPartForExp(this.ID);
			AddData.db.deleteExpPatForExp(this.ID);
		}

		// ----------------------------------------------------------------------
        private void initPatFuelInfo(Context ctx) {
			ItemPat PAT = new ItemPat();
            // Looks up the pattern whose ID is AddData.ID_PATTERN_FUEL. The avatar and name are
            // then replaced with values derived from the fuel mark and volume.
            Cursor c = AddData.db.getPat(AddData.ID_PATTERN_FUEL);
            if (c!=null) {
                c.moveToFirst();
                if (c.getCount()>0) {
                    PAT.readSimple(c);
					PAT.AVATAR = ItemRefill.getFuelAvatarSrc(FUEL_MARK, FUEL_VOLUME);
					PAT.NAME = ItemRefill.getFuelTitle(ctx, FUEL_MARK, FUEL_VOLUME);
                }
                c.close();
            }

			// The entry is appended even when no pattern row was found, and then holds a default
			// ItemPat. This keeps EXPPAT_LIST non-empty for fuel records.
			ItemExpPat EXPPAT = new ItemExpPat();
			EXPPAT.PAT = PAT;
			EXPPAT.ID_PATTERN = PAT.ID;
			EXPPAT_LIST.add(EXPPAT);
        }

        // ----------------------------------------------------------------------
        void findPats() {
            String SortOption       = "_id";
            String[] ConditionOption = {String.valueOf(this.ID)};

            Cursor c = AddData.db.getExpPatCatForExp(SortOption,ConditionOption);
            // The list is replaced, so earlier entries are dropped even when the query returns
            // nothing.
            this.EXPPAT_LIST = new ArrayList<>();
            if (c != null) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    for (int i = 0; i < c.getCount(); i++) {
                        ItemExpPat EXPPAT = new ItemExpPat();
						EXPPAT.readFullWithoutImages(c);
                        this.EXPPAT_LIST.add(EXPPAT);
                        c.moveToNext();
                    }
                }
                c.close();
            }
			// With no stored patterns, a default one is added. This guarantees the entry at index
			// 0 that display and statistics code read.
			if (EXPPAT_LIST.size()==0) {
				initDefaultPat();
			}
        }

        // ----------------------------------------------------------------------
        void findParts() {
            String SortOption       = "_id";
            String[] ConditionOption = {String.valueOf(this.ID)};

            Cursor c = AddData.db.getExpPartPartForExp(SortOption,ConditionOption);
            this.EXPPART_LIST = new ArrayList<>();
            if (c != null) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    for (int i = 0; i < c.getCount(); i++) {
                        ItemExpPart EXPPART = new ItemExpPart();
                        EXPPART.readSimple(c);
                        // Rows whose joined part ID is not positive are dropped. For example, with
                        // rows of part IDs 5, 0 and 7, only 5 and 7 are kept.
                        if (EXPPART.ID_PART>0) this.EXPPART_LIST.add(EXPPART);
                        c.moveToNext();
                    }
                }
                c.close();
            }
        }

        // ----------------------------------------------------------------------
		public void calcCost() {
			// The totals are rebuilt from scratch. A pattern whose EXPENSE_TYPE is 1 adds its
			// costs, and any other type subtracts them.
			this.TOTAL_COSTPART = 0f;
			this.TOTAL_COSTWORK = 0f;
			if (this.EXPPAT_LIST!=null && this.EXPPAT_LIST.size()>0) {
				for (int i = 0; i < this.EXPPAT_LIST.size(); i++) {
                    if (this.EXPPAT_LIST.get(i).PAT.EXPENSE_TYPE==1) {
                        this.TOTAL_COSTWORK += this.EXPPAT_LIST.get(i).COSTWORK;
                        this.TOTAL_COSTPART += this.EXPPAT_LIST.get(i).COSTPART;
                    } else {
                        this.TOTAL_COSTWORK -= this.EXPPAT_LIST.get(i).COSTWORK;
                        this.TOTAL_COSTPART -= this.EXPPAT_LIST.get(i).COSTPART;
                    }
				}
			}
			// Parts always add: their part cost is multiplied by COUNT_IN, and their work cost is
			// added once. For example, a type-1 pattern with work 10 and part 5, a pattern of
			// another type with work 3, and a part costing 2 with COUNT_IN 3 and work 4 give work
			// 10-3+4=11, part 5+6=11 and a total of 22.
			if (this.EXPPART_LIST!=null && this.EXPPART_LIST.size()>0) {
				for (int i=0; i<this.EXPPART_LIST.size();i++) {
					this.TOTAL_COSTPART += (this.EXPPART_LIST.get(i).COSTPART*this.EXPPART_LIST.get(i).COUNT_IN);
					this.TOTAL_COSTWORK += this.EXPPART_LIST.get(i).COSTWORK;
				}
			}
			this.TOTAL_COST = TOTAL_COSTPART + TOTAL_COSTWORK;

		}

	public void initDefaultPat() {
		ItemPat PAT = new ItemPat();
		// Falls back to the first category when every category includes fuel. AddData.CATS_LIST
		// must therefore hold at least one category.
		PAT.ID_CATEGORY = AddData.CATS_LIST.get(0).ID;
		for (int i=0;i<AddData.CATS_LIST.size();i++) {
			if (AddData.CATS_LIST.get(i).FUEL_INCLUDES==0) {
				PAT.ID_CATEGORY = AddData.CATS_LIST.get(i).ID;
				break;
			}
		}

		// Takes the first pattern of the chosen category sorted by name. If the category has none,
		// PAT stays a default object with only ID_CATEGORY set.
		String SortOption       = "name";
		String selection        = "id_category = ? ";
		String[] selectionArgs  = {String.valueOf(PAT.ID_CATEGORY)};

		// The database is opened and closed around the query and updateCatInfo, so this method can
		// run outside an open connection.
		AddData.openDB();
		Cursor c = AddData.db.getPatFilteredSorted(SortOption, selection, selectionArgs);
		if (c!=null) {
			if (c.getCount()>0) {
				c.moveToFirst();
				PAT.readFullWithoutImages(c);
			}
			c.close();
		}
		PAT.updateCatInfo();
		AddData.closeDB();

		ItemExpPat EXPPAT = new ItemExpPat();
		EXPPAT.PAT = PAT;
		EXPPAT.ID_PATTERN = PAT.ID;

		this.EXPPAT_LIST.add(EXPPAT);
	}

		// ----------------------------------------------------------------------
		public void initPat(long id_pattern) {
			ItemPat PAT = new ItemPat();
			AddData.openDB();
			// Loads the given pattern together with its category through getPatCat and readFull,
			// then appends it as a new entry. Entries already in the list stay.
			Cursor c = AddData.db.getPatCat(id_pattern);
			if (c!=null) {
				if (c.getCount()>0) {
					c.moveToFirst();
					PAT.readFull(c);
				}
				c.close();
			}
			AddData.closeDB();

			ItemExpPat EXPPAT = new ItemExpPat();
			EXPPAT.PAT = PAT;
			EXPPAT.ID_PATTERN = PAT.ID;

			this.EXPPAT_LIST.add(EXPPAT);
		}

		// ----------------------------------------------------------------------
		public void initCat(long id_category) {
			ItemPat PAT = new ItemPat();
			AddData.openDB();
			String SortOption       = "_id";
			String FieldOption 		= "id_category=?";
			String[] ConditionOption = {String.valueOf(id_category)};

			// Takes the first pattern of the category in _id order, unlike initDefaultPat, which
			// sorts by name. updateCatInfo then fills in the category data.
			Cursor c = AddData.db.getPatFilteredSorted(SortOption, FieldOption, ConditionOption);
			if (c!=null) {
				if (c.getCount()>0) {
					c.moveToFirst();
					PAT.readFull(c);
				}
				c.close();
			}

			PAT.updateCatInfo();
			AddData.closeDB();

			ItemExpPat EXPPAT = new ItemExpPat();
			EXPPAT.PAT = PAT;
			EXPPAT.ID_PATTERN = PAT.ID;

			EXPPAT_LIST.add(EXPPAT);
		}

		// ----------------------------------------------------------------------
		public void clearStat() {
			// Resets the stage, the category and item indexes, the period bounds, the spread flags
			// and the rates. analyzeStatPeriod relies on this, because its branches leave any end
			// they do not set at its previous value.
			STAGE = 0;
			STAT_CAT_I = 0;
			STAT_I = 0;
			STAT_FIRST_DAY = 0;
			STAT_LAST_DAY = 0;
			COSTWORK_PER_DAY = 0f;
			COSTPART_PER_DAY = 0f;
			COSTWORK_PER_MIL = 0f;
			COSTPART_PER_MIL = 0f;
			STAT_FIRST_DATE = Calendar.getInstance();
			STAT_LAST_DATE = Calendar.getInstance();
			STAT_FIRST_MILEAGE = 0;
			STAT_LAST_MILEAGE = 0;
			STAT_SPREAD_DATE = false;
			STAT_SPREAD_MILEAGE = false;
		}

		// ----------------------------------------------------------------------
		public void defineCatI() {
			// Stores the index in AddData.CATS_LIST of the category of the first pattern entry. If
			// no category matches, or there are no pattern entries, STAT_CAT_I keeps its old
			// value.
			for (int j=0;j<AddData.CATS_LIST.size();j++) {
				if (EXPPAT_LIST.size()>=1) {
					if (AddData.CATS_LIST.get(j).ID == EXPPAT_LIST.get(0).PAT.ID_CATEGORY) {
						STAT_CAT_I = j;
					}
				}
			}
		}
		// ----------------------------------------------------------------------
		public void analyzeStatPeriod() {
			// The first pattern's EXPENSE_WHEN picks the layout of the period: 0 is a single
			// point, 1 runs forward from the expense, 2 runs from the expense to the end of the
			// overall range, and 4 runs back from the expense. Other values set nothing here, and
			// only the clamping below applies.
			ItemPat PAT = EXPPAT_LIST.get(0).PAT;
			switch (PAT.EXPENSE_WHEN) {
				case 0:
					{
						// Both ends are the same point, so after clamping the day and mileage
						// differences are normally 0 and all four rates stay 0.
						STAT_FIRST_MILEAGE = MILEAGE;
						STAT_LAST_MILEAGE = MILEAGE;
						STAT_FIRST_DATE = (Calendar)DATE_CALENDAR.clone();
						STAT_LAST_DATE = (Calendar)DATE_CALENDAR.clone();

					} break;

				case 1:
					{
						switch (PAT.PERIOD_TYPE) {
							case 1: // mileage
                            {
                                STAT_SPREAD_MILEAGE = true;
                                STAT_FIRST_MILEAGE = MILEAGE;
                                // For example, an expense at mileage 50000 with PERIOD_MILEAGE
                                // 10000 gives the range 50000 to 60000, which is later clamped to
                                // the overall last mileage.
                                STAT_LAST_MILEAGE = MILEAGE+PAT.PERIOD_MILEAGE;
                            } break;
							case 2: // month
							{
								STAT_SPREAD_DATE = true;
								STAT_FIRST_DATE = (Calendar)DATE_CALENDAR.clone();
								STAT_LAST_DATE = (Calendar)DATE_CALENDAR.clone();

								STAT_LAST_DATE.add(Calendar.MONTH, (int) PAT.PERIOD_MONTH);
								// Adds the fractional part of the month count as days, at 28 days
								// per month. For example, PERIOD_MONTH 1.5 adds 1 month, then
								// 42-28=14 days, then takes away 1 day, so an expense on 1 March
								// ends on 14 April.
								STAT_LAST_DATE.add(Calendar.DAY_OF_MONTH, (int) (PAT.PERIOD_MONTH * 28 - (int)PAT.PERIOD_MONTH*28));
								STAT_LAST_DATE.add(Calendar.DAY_OF_MONTH, -1);
							} break;
							case 3: // combined
							{
                                // Combined periods set each dimension only when its length is
                                // positive, so a pattern with only a month length spreads over
                                // dates alone.
                                if (PAT.PERIOD_MILEAGE>0) {
                                    STAT_SPREAD_MILEAGE = true;
                                    STAT_FIRST_MILEAGE = MILEAGE;
                                    STAT_LAST_MILEAGE = MILEAGE + PAT.PERIOD_MILEAGE;
                                }

								if (PAT.PERIOD_MONTH>0) {
									STAT_SPREAD_DATE = true;
									STAT_FIRST_DATE = (Calendar)DATE_CALENDAR.clone();
									STAT_LAST_DATE = (Calendar)DATE_CALENDAR.clone();

									STAT_LAST_DATE.add(Calendar.MONTH, (int) PAT.PERIOD_MONTH);
									STAT_LAST_DATE.add(Calendar.DAY_OF_MONTH, (int) (PAT.PERIOD_MONTH * 28 - (int)PAT.PERIOD_MONTH*28));
									STAT_LAST_DATE.add(Calendar.DAY_OF_MONTH, -1);
								}
							} break;
						    default: // no restriction
                            {
                                STAT_SPREAD_MILEAGE = true;
                                // Without a restriction, the cost is spread over the whole
                                // recorded range of both mileage and date.
                                STAT_FIRST_MILEAGE = AddData.calcExp.ALL_FIRST_MILEAGE;
                                STAT_LAST_MILEAGE = AddData.calcExp.ALL_LAST_MILEAGE;
                                STAT_SPREAD_DATE = true;
                                STAT_FIRST_DATE = AddData.calcExp.ALL_FIRST_DATE_CALENDAR;
                                STAT_LAST_DATE = AddData.calcExp.ALL_LAST_DATE_CALENDAR;
                            } break;

						}
					} break;

				case 2:
					{
						switch (PAT.PERIOD_TYPE) {
							case 1: // mileage
                            {
                                STAT_SPREAD_MILEAGE = true;
                                STAT_FIRST_MILEAGE = MILEAGE;
                                STAT_LAST_MILEAGE = MILEAGE+PAT.PERIOD_MILEAGE;
                                // When the mileage window runs past the last recorded mileage, a
                                // date range from the expense to the last recorded date is also
                                // set. STAT_SPREAD_DATE stays unchanged.
                                if (STAT_LAST_MILEAGE>AddData.calcExp.ALL_LAST_MILEAGE) {
                                    STAT_FIRST_DATE = (Calendar)DATE_CALENDAR.clone();
                                    STAT_LAST_DATE = (Calendar)AddData.calcExp.ALL_LAST_DATE_CALENDAR.clone();
                                }
                            } break;

							case 2: // month
							{
								STAT_SPREAD_DATE = true;
								STAT_FIRST_DATE = (Calendar)DATE_CALENDAR.clone();
								STAT_LAST_DATE = (Calendar)DATE_CALENDAR.clone();

								STAT_LAST_DATE.add(Calendar.MONTH, (int) PAT.PERIOD_MONTH);
								STAT_LAST_DATE.add(Calendar.DAY_OF_MONTH, (int) (PAT.PERIOD_MONTH * 28 - (int)PAT.PERIOD_MONTH*28));
								STAT_LAST_DATE.add(Calendar.DAY_OF_MONTH, -1);
							} break;
							case 3: // combined
							{
								if (PAT.PERIOD_MILEAGE>0) {
                                    STAT_SPREAD_MILEAGE = true;
                                    STAT_FIRST_MILEAGE = MILEAGE;
                                    // Runs from this expense to the last recorded mileage, not to
                                    // a fixed length.
                                    STAT_LAST_MILEAGE = AddData.calcExp.ALL_LAST_MILEAGE;
                                }

                                if (PAT.PERIOD_MILEAGE_ONCE>0) {
                                    STAT_SPREAD_MILEAGE = true;
                                    STAT_FIRST_MILEAGE = MILEAGE;
                                    // A one-time mileage limit extends the end only when it is
                                    // greater. If PERIOD_MILEAGE was not positive, the end is
                                    // still 0 from clearStat, so any positive limit is taken.
                                    if (PAT.PERIOD_MILEAGE_ONCE > STAT_LAST_MILEAGE) STAT_LAST_MILEAGE = PAT.PERIOD_MILEAGE_ONCE;
                                }
								if (PAT.PERIOD_MONTH>0){
                                    STAT_SPREAD_DATE = true;
                                    STAT_FIRST_DATE = (Calendar)DATE_CALENDAR.clone();
                                    STAT_LAST_DATE = AddData.calcExp.ALL_LAST_DATE_CALENDAR;
                                }
								if (PAT.PERIOD_DATE_ONCE_EXIST) {
                                    STAT_SPREAD_DATE = true;
                                    STAT_FIRST_DATE = (Calendar)DATE_CALENDAR.clone();
                                    // The end moves to the one-time date only when the day
                                    // difference from the current end to that date is positive.
                                    int day_diff = UtilCalendar.CalcDayDiff(STAT_LAST_DATE, UtilCalendar.getDate(PAT.PERIOD_DATE_ONCE));
                                    if (day_diff>0) STAT_LAST_DATE = UtilCalendar.getDate(PAT.PERIOD_DATE_ONCE);
                                }


							} break;
						    default:  // no restriction
                            {
                                STAT_SPREAD_MILEAGE = true;
                                STAT_FIRST_MILEAGE = MILEAGE;
                                STAT_LAST_MILEAGE = AddData.calcExp.ALL_LAST_MILEAGE;
                                STAT_SPREAD_DATE = true;
                                STAT_FIRST_DATE = (Calendar)DATE_CALENDAR.clone();
                                STAT_LAST_DATE = AddData.calcExp.ALL_LAST_DATE_CALENDAR;
                            } break;
						}
					} break;
				case 4:
					{
						switch (PAT.PERIOD_TYPE) {
							case 1: // mileage
                            {
                                STAT_SPREAD_MILEAGE = true;
                                // The mileage window ends at this expense and starts
                                // PERIOD_MILEAGE earlier. If that start lies before the first
                                // recorded mileage, a date range from the first recorded date to
                                // this expense is also set.
                                STAT_FIRST_MILEAGE = MILEAGE - PAT.PERIOD_MILEAGE;
                                STAT_LAST_MILEAGE = MILEAGE;
                                if (STAT_FIRST_MILEAGE<AddData.calcExp.ALL_FIRST_MILEAGE) {
                                    STAT_FIRST_DATE = (Calendar)AddData.calcExp.ALL_FIRST_DATE_CALENDAR.clone();
                                    STAT_LAST_DATE = (Calendar)DATE_CALENDAR.clone();
                                }
                            } break;
							case 2: // month
							{
								STAT_SPREAD_DATE = true;
								STAT_FIRST_DATE = (Calendar)DATE_CALENDAR.clone();
								// The period runs back from the expense date, up to the day before it.
								STAT_FIRST_DATE.add(Calendar.MONTH, (int)PAT.PERIOD_MONTH*-1);
								// Subtracts the same fractional month remainder in days that the
								// forward branches add. For example, PERIOD_MONTH 2.5 goes back 2
								// months and then 14 more days.
								STAT_FIRST_DATE.add(Calendar.DAY_OF_MONTH, (int) (PAT.PERIOD_MONTH * 28 - (int)PAT.PERIOD_MONTH*28)*-1);

								STAT_LAST_DATE = (Calendar)DATE_CALENDAR.clone();
								STAT_LAST_DATE.add(Calendar.DAY_OF_MONTH, -1);
							} break;
							case 3: // combined
							{
                                if (PAT.PERIOD_MILEAGE>0) {
                                    STAT_SPREAD_MILEAGE = true;
                                    // In the backward combined case, each dimension runs from the
                                    // start of the overall range up to this expense.
                                    STAT_FIRST_MILEAGE = AddData.calcExp.ALL_FIRST_MILEAGE;
                                    STAT_LAST_MILEAGE = MILEAGE;
                                }
								if (PAT.PERIOD_MONTH>0) {
									STAT_SPREAD_DATE = true;
									STAT_FIRST_DATE = AddData.calcExp.ALL_FIRST_DATE_CALENDAR;
									STAT_LAST_DATE = (Calendar)DATE_CALENDAR.clone();
								}

							} break;
						    default:
                            {
                                STAT_SPREAD_MILEAGE = true;
                                STAT_FIRST_MILEAGE = AddData.calcExp.ALL_FIRST_MILEAGE;
                                STAT_LAST_MILEAGE = MILEAGE;
                                STAT_SPREAD_DATE = true;
                                STAT_FIRST_DATE = AddData.calcExp.ALL_FIRST_DATE_CALENDAR;
                                STAT_LAST_DATE = (Calendar)DATE_CALENDAR.clone();
                            } break;
						}
					} break;
			}

			// Clamp the period to the overall range
			if (STAT_LAST_MILEAGE>AddData.calcExp.ALL_LAST_MILEAGE) STAT_LAST_MILEAGE=AddData.calcExp.ALL_LAST_MILEAGE;
			// Both mileage ends and both date ends are kept inside the overall range. A date end
			// outside it is replaced by a clone, so later changes to it do not alter the shared
			// calendars.
			if (STAT_FIRST_MILEAGE<AddData.calcExp.ALL_FIRST_MILEAGE) STAT_FIRST_MILEAGE=AddData.calcExp.ALL_FIRST_MILEAGE;
			if (STAT_LAST_DATE.getTimeInMillis()>AddData.calcExp.ALL_LAST_DATE_CALENDAR.getTimeInMillis()) STAT_LAST_DATE=(Calendar)AddData.calcExp.ALL_LAST_DATE_CALENDAR.clone();
			if (STAT_FIRST_DATE.getTimeInMillis()<AddData.calcExp.ALL_FIRST_DATE_CALENDAR.getTimeInMillis()) STAT_FIRST_DATE=(Calendar)AddData.calcExp.ALL_FIRST_DATE_CALENDAR.clone();


			// The day values are derived after clamping, so they match the dates that were
			// actually used.
			STAT_FIRST_DAY = UtilCalendar.getDate(STAT_FIRST_DATE);
			STAT_LAST_DAY = UtilCalendar.getDate(STAT_LAST_DATE);
			float date_diff = UtilCalendar.CalcDayDiff(STAT_FIRST_DATE, STAT_LAST_DATE);
			int mileage_diff = STAT_LAST_MILEAGE-STAT_FIRST_MILEAGE;

			// Rates are the totals divided by the length of the range. A range that is zero or
			// negative gives 0 instead of dividing. For example, a work cost of 300 over 30 days
			// gives 10 per day, and a part cost of 150 over 1000 mileage units gives 0.15 per
			// unit.
			COSTWORK_PER_DAY = date_diff>0  ? TOTAL_COSTWORK/date_diff : 0;
			COSTPART_PER_DAY = date_diff>0  ? TOTAL_COSTPART/date_diff : 0;
			COSTWORK_PER_MIL = mileage_diff>0  ? TOTAL_COSTWORK/mileage_diff : 0;
			COSTPART_PER_MIL = mileage_diff>0  ? TOTAL_COSTPART/mileage_diff : 0;
		}

		// ----------------------------------------------------------------------
		@Override
		public void prepareFields() {
			// DATE is derived from the calendar, so changes made through DATE_CALENDAR take effect
			// here before saving.
			DATE    = UtilCalendar.getDate(DATE_CALENDAR);

            calcCost();

			// Keeps the old prediction so that a change can be detected at the end.
			int previous_predicated_mileage = PREDICATED_MILEAGE;
            Calendar today = Calendar.getInstance();
            int todayDate = UtilCalendar.getDate(today);

            // A prediction is filled in only if no mileage was entered, the setting is on, the
            // fuel statistics hold a positive prediction, and the expense is dated today.
            if (ENTERED_MILEAGE==-1) {
                if (AppSett.exp_to_predicate_mileage) {
                    if (AddData.calcFuel[2].stat_mileage_prediction_now > 0) {
                        if (DATE == todayDate) {
                            PREDICATED_MILEAGE = AddData.calcFuel[2].stat_mileage_prediction_now;
                        }
                    }
                }
            }

            if (ENTERED_MILEAGE!=-1) {
                if (ENTERED_MILEAGE==0) {
                    PREDICATED_MILEAGE = -1;
                }
            }

			// A real mileage always wins: the prediction is cleared, whatever the branches above
			// set.
			if (MILEAGE>0) PREDICATED_MILEAGE = 0;

			// Any change to the prediction, including clearing it, is reported through
			// setChangedWithCalc.
			if (previous_predicated_mileage!=PREDICATED_MILEAGE) setChangedWithCalc();
		}

		// ----------------------------------------------------------------------
		public void clearImageID() {
			// Resets each image's own ID and owner ID to 0. The images themselves stay in the
			// list.
			for (int i=0;i<IMAGES.size();i++) {
				IMAGES.get(i).ID = 0;
				IMAGES.get(i).ID_OBJECT = 0;
			}
		}

		// ----------------------------------------------------------------------
		public long FoundExist() {
			long found = 0;

			String SortOption   = "_id";

			// The number of arguments must equal the number of placeholders: six when a name is
			// given, adding a LIKE match, and five otherwise.
			int condition_count = this.NAME.length()>0 ? 6 : 5;
			int condition = 0;
			String[] ConditionOption = new String[condition_count];

			String FieldOption = "";
			if (this.NAME.length()>0) {
				FieldOption += "name LIKE ? AND ";
				// The name matches as a substring. For example, NAME "oil" becomes the pattern
				// "%oil%".
				ConditionOption[condition++] = "%"+this.NAME+"%";
			}

			ConditionOption[condition++] = String.valueOf(this.ID_VEHICLE);
			FieldOption += "vehicle=? AND ";
			ConditionOption[condition++] = String.valueOf(this.DATE);
			FieldOption += "date=? AND ";
			ConditionOption[condition++] = String.valueOf(this.MILEAGE);
			FieldOption += "mileage=? AND ";
			// The costs are compared as the text that Float.toString gives for them, so the stored
			// values must match that text for a row to be found.
			ConditionOption[condition++] = String.valueOf(this.TOTAL_COSTPART);
			FieldOption += "total_costpart=? AND ";
			ConditionOption[condition++] = String.valueOf(this.TOTAL_COSTWORK);
			FieldOption += "total_costwork=? ";

			AddData.openDB();
			Cursor c = AddData.db.getExpFilteredSorted(SortOption,FieldOption,ConditionOption);
			if (c!=null) {
				c.moveToFirst();
				// On a match, the found row's ID is both returned and copied into this object.
				// With no match, 0 is returned and ID is left as it was.
				if (c.getCount()>0) {
					ItemExp EXP_OTHER = new ItemExp();
					EXP_OTHER.readSimple(c);
					found = EXP_OTHER.ID;
					this.ID = EXP_OTHER.ID;
				}
				c.close();
			}
			AddData.closeDB();

			return found;
		}

		// ----------------------------------------------------------------------
		@Override
		public void getLastId() {
			AddData.openDB();
			Cursor ID_Cursor = AddData.db.getExpLastId();
			if (ID_Cursor!=null) {
				ID_Cursor.moveToFirst();
				// The last ID is read from the first column as text and parsed into an int.
				this.ID = Integer.valueOf(ID_Cursor.getString(0));
				ID_Cursor.close();
			}
			AddData.closeDB();
		}

		// ----------------------------------------------------------------------
		public boolean denominate() {
			// Recomputes the totals exactly as calcCost does, then uses them only to decide
			// whether there is any cost to scale.
			this.TOTAL_COSTPART = 0f;
			this.TOTAL_COSTWORK = 0f;
			if (this.EXPPAT_LIST!=null && this.EXPPAT_LIST.size()>0) {
				for (int i = 0; i < this.EXPPAT_LIST.size(); i++) {
					if (this.EXPPAT_LIST.get(i).PAT.EXPENSE_TYPE==1) {
						this.TOTAL_COSTWORK += this.EXPPAT_LIST.get(i).COSTWORK;
						this.TOTAL_COSTPART += this.EXPPAT_LIST.get(i).COSTPART;
					} else {
						this.TOTAL_COSTWORK -= this.EXPPAT_LIST.get(i).COSTWORK;
						this.TOTAL_COSTPART -= this.EXPPAT_LIST.get(i).COSTPART;
					}
				}
			}
			if (this.EXPPART_LIST!=null && this.EXPPART_LIST.size()>0) {
				for (int i=0; i<this.EXPPART_LIST.size();i++) {
					this.TOTAL_COSTPART += (this.EXPPART_LIST.get(i).COSTPART*this.EXPPART_LIST.get(i).COUNT_IN);
					this.TOTAL_COSTWORK += this.EXPPART_LIST.get(i).COSTWORK;
				}
			}
			this.TOTAL_COST = TOTAL_COSTPART + TOTAL_COSTWORK;

			boolean result = true;
			// With both totals at zero, nothing is scaled and false is returned. Otherwise every
			// pattern and part cost is multiplied by AddData.DENOM_COEF and true is returned.
			if (TOTAL_COSTPART==0 && TOTAL_COSTWORK==0) result = false;
			else {
				if (this.EXPPAT_LIST!=null && this.EXPPAT_LIST.size()>0) {
					for (int i = 0; i < this.EXPPAT_LIST.size(); i++) {
						this.EXPPAT_LIST.get(i).COSTWORK = this.EXPPAT_LIST.get(i).COSTWORK*AddData.DENOM_COEF;
						this.EXPPAT_LIST.get(i).COSTPART = this.EXPPAT_LIST.get(i).COSTPART*AddData.DENOM_COEF;
					}
				}
				if (this.EXPPART_LIST!=null && this.EXPPART_LIST.size()>0) {
					for (int i=0; i<this.EXPPART_LIST.size();i++) {
						this.EXPPART_LIST.get(i).COSTWORK = this.EXPPART_LIST.get(i).COSTWORK*AddData.DENOM_COEF;
						this.EXPPART_LIST.get(i).COSTPART = this.EXPPART_LIST.get(i).COSTPART*AddData.DENOM_COEF;
					}
				}

			}

			return result;
		}

		// ----------------------------------------------------------------------
		public int sameSearch(String search) {
			// Result codes: -1 means no match, 0 means the record's name or note matched, i means
			// pattern entry i matched, and 100+i means part entry i matched. All comparisons
			// ignore case.
			SAME_PAT_PART_ID = -1;
			if (search==null) return SAME_PAT_PART_ID;

			if (this.NAME.toLowerCase().contains(search.toLowerCase())) {
				SAME_PAT_PART_ID = 0;
			}
			if (SAME_PAT_PART_ID<0) {
				if (this.NOTE.toLowerCase().contains(search.toLowerCase())) {
					SAME_PAT_PART_ID = 0;
				}
			}
			if (SAME_PAT_PART_ID<0) {
                if (this.EXPPAT_LIST!=null && this.EXPPAT_LIST.size()>0) {
				for (int i = 0; i < this.EXPPAT_LIST.size(); i++) {
					// Within each pattern, fields are checked in order: the entry note, then the
					// category name and comment, then the pattern name and comment. The first hit
					// sets the code, and the checks that follow are skipped.
					if (SAME_PAT_PART_ID<0) {
						if (this.EXPPAT_LIST.get(i).NOTE.toLowerCase().contains(search.toLowerCase()))
							SAME_PAT_PART_ID = i;
					}
					if (SAME_PAT_PART_ID<0) {
						if (this.EXPPAT_LIST.get(i).PAT.CAT.NAME.toLowerCase().contains(search.toLowerCase()))
							SAME_PAT_PART_ID = i;
					}
					if (SAME_PAT_PART_ID<0) {
						if (this.EXPPAT_LIST.get(i).PAT.CAT.COMMENT.toLowerCase().contains(search.toLowerCase()))
							SAME_PAT_PART_ID = i;
					}
					if (SAME_PAT_PART_ID<0) {
						if (this.EXPPAT_LIST.get(i).PAT.NAME.toLowerCase().contains(search.toLowerCase()))
							SAME_PAT_PART_ID = i;
					}
					if (SAME_PAT_PART_ID<0) {
						if (this.EXPPAT_LIST.get(i).PAT.COMMENT.toLowerCase().contains(search.toLowerCase()))
							SAME_PAT_PART_ID = i;
					}
				}}
			}
			if (SAME_PAT_PART_ID<0) {
                if (this.EXPPART_LIST!=null && this.EXPPART_LIST.size()>0) {
				for (int i = 0; i < this.EXPPART_LIST.size(); i++) {
					if (SAME_PAT_PART_ID<0) {
						// Parts are searched only when nothing matched before. For example, a
						// match in the name of the third part returns 102.
						if (this.EXPPART_LIST.get(i).COMMENT.toLowerCase().contains(search.toLowerCase()))
							SAME_PAT_PART_ID = 100+i;
					}
					if (SAME_PAT_PART_ID<0) {
						if (this.EXPPART_LIST.get(i).PART.NAME.toLowerCase().contains(search.toLowerCase()))
							SAME_PAT_PART_ID = 100+i;
					}
					if (SAME_PAT_PART_ID<0) {
						if (this.EXPPART_LIST.get(i).PART.COMMENT.toLowerCase().contains(search.toLowerCase()))
							SAME_PAT_PART_ID = 100+i;
					}
				}}
			}

			return SAME_PAT_PART_ID;
		}

		// ----------------------------------------------------------------------
		public void actualize() {
			// Moves the expense to today and clears both the actual and the predicted mileage.
			DATE_CALENDAR    = Calendar.getInstance();
			DATE    = UtilCalendar.getDate(DATE_CALENDAR);
			MILEAGE = 0;
			PREDICATED_MILEAGE = 0;
		}

		// ----------------------------------------------------------------------
		private void preparePatternValues() {
            if (EXPPAT_LIST!=null && EXPPAT_LIST.size()>0){
                for(int i=0;i<EXPPAT_LIST.size();i++) {
                    // Entries after the first start with a space, and every entry except the last
                    // ends with ";". For example, pattern IDs 3 and 7 give "3; 7". The text is
                    // appended to whatever the four strings already hold.
                    String first_indent = i==0 ? "" : " ";
                    String s = i==EXPPAT_LIST.size()-1 ? "" : ";";

                    PATTERNS_ID += first_indent+Integer.toString(EXPPAT_LIST.get(i).PAT.ID)+s;
                    PATTERNS_COSTPART += first_indent+UtilString.CleanDigit(Float.toString(EXPPAT_LIST.get(i).COSTPART))+s;
                    PATTERNS_COSTWORK += first_indent+UtilString.CleanDigit(Float.toString(EXPPAT_LIST.get(i).COSTWORK))+s;
                    // Each note is followed by a space before its separator, so notes "a" and "b"
                    // give "a ;b ". parse splits this on ";" and trims each part.
                    PATTERNS_NOTES += EXPPAT_LIST.get(i).NOTE+" "+s;

                }
            }
		}

		// ----------------------------------------------------------------------
		@Override
		public StringBuilder getFields(boolean export_all, String vehicle_name, boolean isheader) {
			// A header row only writes column names, so the pattern strings are built only for
			// data rows.
			if (!isheader) {
				preparePatternValues();
			}
			StringBuilder sb = new StringBuilder();
			// The vehicle column appears only when a single vehicle is exported, and that
			// vehicle's name is added to the header title.
			sb.append((isheader ? ("### expenses info"+(export_all?"":" ("+vehicle_name+")")+ nl) : ""))
					.append(UtilString.getField("_id"           	                           , ID              	, isheader))
					.append((!export_all?UtilString.getField("vehicle"                            , vehicle_name	, isheader):""))
					.append(UtilString.getField("id_pattern     "                              , this.PATTERNS_ID             , isheader))
					.append(UtilString.getField("date     "                                    , DATE            	, isheader))
					.append(UtilString.getField("mileage"                						   , MILEAGE         	, isheader))
                    .append(UtilString.getField("predicated_mileage"             			   , PREDICATED_MILEAGE, isheader))
					.append(UtilString.getField("name                                               ", NAME            	, isheader))
					.append(UtilString.getField("note                                               ", NOTE            	, isheader))
					.append(UtilString.getField("costpart"              					   , this.PATTERNS_COSTPART         	, isheader))
					.append(UtilString.getField("costwork"                                    , this.PATTERNS_COSTWORK          	, isheader))
					.append(UtilString.getField("comment"                                    , PATTERNS_NOTES	, isheader))
					.append(UtilString.getField("total_costpart"             				   , TOTAL_COSTPART  	, isheader))
					.append(UtilString.getFieldLast("total_costwork"             		 , TOTAL_COSTWORK 		, isheader))
			.append(nl);
			return sb;
		}

		// ----------------------------------------------------------------------
		@Override
		public boolean parse(Context ctx, String[] header, String[] values, String digit_sep){
			boolean result = false;
			if (header.length>0 && values.length>0) {
				for(int i=0;i<header.length;i++) {
                    if (i<=values.length-1) {
                        String val = values[i].trim();
                        String head = header[i].trim();
                        // Columns are matched by their position in the header. The header's padded
                        // names (such as "id_pattern     ") match once trimmed. Header columns
                        // beyond the end of values are ignored. NumberFormatException from the parse
                        // calls is not caught here.
                        if (head.equalsIgnoreCase("_id")) IMPORT_ID = Integer.parseInt(val);
                        else if (head.contains("vehicle")) {
                            // An empty vehicle cell is stored as the name "0". Because this test
                            // uses contains, it also catches any header that includes the word
                            // "vehicle".
                            if (val.length() <= 0) val = "0";
                            this.IMPORT_VEHICLE_NAME = val;
                        } else if (head.equalsIgnoreCase("id_pattern")) {
                            // Each listed ID creates one new pattern entry tagged with IMPORT_ID.
                            // The _id column must therefore come before id_pattern, or the entries
                            // get the previous value.
                            if (val.length() > 0) {
                                int[] pats = UtilString.ParserLineIntValues(val);
                                for (int pat : pats) {
                                    ItemExpPat EXPPAT = new ItemExpPat();
                                    EXPPAT.IMPORT_ID_EXPENSE = this.IMPORT_ID;
                                    EXPPAT.IMPORT_ID_PATTERN = pat;
                                    this.EXPPAT_LIST.add(EXPPAT);
                                }
                            }
                        } else if (head.equalsIgnoreCase("costpart")) {
                            if (val.length() > 0) {
                                float[] cost_part = UtilString.ParserLineFloatValues(val, digit_sep);
                                // Costs are assigned to the entries by position, so id_pattern
                                // must come first. Extra values are ignored. For example, three
                                // costs with two entries set only entries 0 and 1.
                                for (int j = 0; j < cost_part.length; j++) {
                                    if (j < this.EXPPAT_LIST.size()) this.EXPPAT_LIST.get(j).COSTPART = cost_part[j];
                                }
                            }
                        } else if (head.equalsIgnoreCase("costwork")) {
                            if (val.length() > 0) {
                                float[] cost_work = UtilString.ParserLineFloatValues(val, digit_sep);
                                for (int j = 0; j < cost_work.length; j++) {
                                    if (j < this.EXPPAT_LIST.size()) this.EXPPAT_LIST.get(j).COSTWORK = cost_work[j];
                                }
                            }
                        } else if (head.equalsIgnoreCase("comment")) {
                            if (val.length() > 0) {
                                String[] notes = val.split(";");
                                for (int j = 0; j < notes.length; j++) {
                                    if (j < this.EXPPAT_LIST.size())
                                        this.EXPPAT_LIST.get(j).NOTE = notes[j].trim();
                                }
                            }
                        } else if (head.equalsIgnoreCase("date")) {
                            // The date is parsed as a plain int. It becomes a calendar only when
                            // above 20000000, the same rule initFields uses.
                            this.DATE = Integer.parseInt(val);
                            if (this.DATE > 20000000) this.DATE_CALENDAR = UtilCalendar.getDate(this.DATE);
                        } else if (head.equalsIgnoreCase("mileage")) {
                            val = UtilString.replaceSeparator(val, digit_sep);
                            // The decimal separator is normalised first, and the value is then
                            // rounded. For example, "12345.6" becomes 12346.
                            this.MILEAGE = Math.round(Float.parseFloat(val));
                        } else if (head.equalsIgnoreCase("name"))
                            this.NAME = val;
                        else if (head.equalsIgnoreCase("note")) this.NOTE = val;
                        else if (head.equalsIgnoreCase("total_costpart")) {
                            val = UtilString.replaceSeparator(val, digit_sep);
                            this.TOTAL_COSTPART = Float.parseFloat(val);
                        } else if (head.equalsIgnoreCase("total_costwork")) {
                            val = UtilString.replaceSeparator(val, digit_sep);
                            this.TOTAL_COSTWORK = Float.parseFloat(val);
                        }
                    }
				}
				// Returns true whenever both arrays are non-empty, even if no header column was
				// recognised.
				result = true;
			}
			return result;
		}

		// ======================================================================
		// ItemListInterface
		@Override
		public int getId() {
			return ID;
		}

		@Override
		public int getItemModificator() {
			// Reports the fuel flag as the item's modifier.
			return IS_FUEL;
		}

		@Override
		public String getTitle() {
			// Needs at least one pattern entry. The title comes from that pattern, and NAME is
			// shown as a subtitle instead.
			return EXPPAT_LIST.get(0).PAT.NAME;
		}

		@Override
		public String getSubTitle() {
			return null;
		}

		@Override
		public String[] getSubTitles(Context ctx) {
			// Builds one line from the formatted date, then the mileage, or a prediction marked
			// with "≈" when no mileage is set and prediction is enabled, then the cost.
			String comment = UtilString.DateFormat(DATE_CALENDAR, AppSett.date_format, AppSett.date_separator);
			if (MILEAGE>0) comment += "   "
					+ UtilString.FloatFormatString(MILEAGE, 0, AppSett.digit_separator, AppSett.digit_thou)+" "+AppSett.unit_mileage;
			else {
				if (AppSett.exp_to_predicate_mileage && PREDICATED_MILEAGE>0) {
					comment += "   ≈ "+
							UtilString.FloatFormatString(PREDICATED_MILEAGE, 0, AppSett.digit_separator, AppSett.digit_thou)+" "+AppSett.unit_mileage;
				}
			}
            // A zero total shows no cost. The total is multiplied by AppSett.profit_is_positive
            // before formatting, and the currency goes before the amount when the vehicle's
            // ORDER_CURRENCY is 0 and after it otherwise.
            if (TOTAL_COST != 0) {
                if (AddData.CURRENT_VEH.ORDER_CURRENCY==0) {
                    comment += "   " + AppSett.unit_currency + " " + UtilString.FloatFormatString(AppSett.profit_is_positive*TOTAL_COST, AppSett.money_round, AppSett.digit_separator, AppSett.digit_thou);
                } else {
                    comment += "   " + UtilString.FloatFormatString(AppSett.profit_is_positive*TOTAL_COST, AppSett.money_round, AppSett.digit_separator, AppSett.digit_thou) + " " + AppSett.unit_currency;
                }
            }
			return new String[]{comment, NAME};
		}

		@Override
		public boolean[] getSubTitleHighLight() {
			return null;
		}

		@Override
		public ArrayList getSubItems() {
			// Patterns and parts are first reduced to one entry per avatar value, keeping the
			// first one found in list order.
			ArrayList<ItemExpPat> SUBPATS = new ArrayList<>();
			ArrayList<ItemExpPart> SUBPARTS = new ArrayList<>();

			if (EXPPAT_LIST.size()>0) {
				for (ItemExpPat itemExpPat : EXPPAT_LIST) {
					boolean found = false;
					for (ItemExpPat expPat : SUBPATS) {
						if (expPat.PAT.AVATAR==itemExpPat.PAT.AVATAR) {
							found = true;
							break;
						}
					}
					if (!found) SUBPATS.add(itemExpPat);
				}
			}
			if (EXPPART_LIST.size()>0) {
				for (ItemExpPart itemExpPart : EXPPART_LIST) {
					boolean found = false;
					for (ItemExpPart expPart : SUBPARTS) {
						if (expPart.PART.AVATAR==itemExpPart.PART.AVATAR) {
							found = true;
							break;
						}
					}
					if (!found) SUBPARTS.add(itemExpPart);
				}
			}

			ArrayList SUBITEMS = new ArrayList();

			int total_max_count = 6;
			// At most six sub-items are shown, and the first pattern is left out of the count.
			// Each round removes one from the larger count, patterns on a tie. For example, 6
			// patterns (count 5) and 4 parts shrink to 3 patterns and 3 parts.
			int total_pat_count = EXPPAT_LIST.size()-1;
			int total_part_count = EXPPART_LIST.size();

			while (total_pat_count+total_part_count>total_max_count) {
				if (total_part_count>total_pat_count) total_part_count--;
				else  total_pat_count--;
			}

			if (SUBPATS.size()>1) {
				// Starting at index 1 skips the first distinct pattern. The limits come from the
				// full list sizes but index the lists without duplicates.
				for (int i=1;i<SUBPATS.size();i++) {
					if (i<total_pat_count+1) {
						SUBITEMS.add(SUBPATS.get(i).PAT);
					}
				}
			}
			if (SUBPARTS.size()>0) {
				for (int i=0;i<SUBPARTS.size();i++) {
					if (i<total_part_count) {
						SUBITEMS.add(SUBPARTS.get(i).PART);
					}
				}
			}

			return SUBITEMS;
		}

		@Override
		public String getAvatarString() {
			return null;
		}

		@Override
		public int getAvatarLayoutResId() {
			return R.drawable.round_layout;
		}

		@Override
		public int getAvatarSizeInPx(Context ctx) {
			return (int) ctx.getResources().getDimension(R.dimen.round_image_layout_size);
		}

		@Override
		public int getAvatarResId() {
			// A non-fuel expense whose first pattern has FUEL_INCLUDES 0 shows that pattern's
			// avatar. Any other expense shows the fixed drawable ic_cat_37.
			return IS_FUEL == 0&&EXPPAT_LIST.get(0).PAT.FUEL_INCLUDES==0 ?
					EXPPAT_LIST.get(0).PAT.AVATAR : R.drawable.ic_cat_37;
		}

		@Override
		public String getAvatarResBase() {
			// Returns the base name "ic_cat_00" only in the non-fuel case that getAvatarResId
			// uses, and null otherwise.
			return IS_FUEL == 0&&EXPPAT_LIST.get(0).PAT.FUEL_INCLUDES==0 ?
					"ic_cat_00" : null;
		}

	@Override
	public Drawable getAvatarDrawable(Context context) {
		return null;
	}

	@Override
	public int getColor() {
			return -1;
		}

		@Override
		public int getColorCode() {
			// The colour comes from the category of the first pattern entry, which must exist.
			return EXPPAT_LIST.get(0).PAT.CAT.COLOR;
		}

		@Override
		public int getChildCount() {
			return 0;
		}

		@Override
		public String getChildCountText(Context ctx) {
			return null;
		}

		@Override
		public int getImageCount() {
			// Counts the loaded images, treating a null list as 0.
			return IMAGES!=null ? IMAGES.size():0;
		}

		@Override
		public int getPeriodType() {
			return -1;
		}

		@Override
		public int getProgress() {
			return -1;
		}

		// ----------------------------------------------------------------------
		public static Comparator<ItemExp> getMileageDateComparator() {
			// c only ever answers "e0 first" (-1) or "no opinion" (0). A value that is 0 or less
			// is not used to place e0 ahead of e1, but a positive value in e0 can still cancel the
			// result.
			final Comparator<ItemExp> c = new Comparator<ItemExp>() {
				@Override
				public int compare(ItemExp e0, ItemExp e1) {
					// Returns -1 when e0 has a positive mileage below e1's or a positive date
					// before e1's. That result is cancelled if e0 has a positive mileage or date
					// above a positive value in e1. In every other case it returns 0, and it never
					// returns a positive value: the comparator returned asks it both ways.
					boolean need_replace = false;
					if (e0.MILEAGE>0) {
						if (e0.MILEAGE<e1.MILEAGE)  need_replace=true;
					}

					if (e0.DATE>0) {
						if (e0.DATE<e1.DATE)  need_replace=true;
					}

					if (e0.MILEAGE>0) {
						if (e0.MILEAGE>e1.MILEAGE && e1.MILEAGE>0) need_replace=false;
					}

					if (e0.DATE>0) {
						if (e0.DATE>e1.DATE && e1.DATE>0) need_replace=false;
					}

					return need_replace ? -1 : 0;
				}
			};
			return new Comparator<ItemExp>() {
				@Override
				public int compare(ItemExp e0, ItemExp e1) {
					// The inner comparator is asked in both directions to get a three-way result.
					// For example, with mileages 100 and 200 and no dates, c(e0,e1) is -1, so the
					// result is -1. Swapped, c(e0,e1) is 0 and c(e1,e0) is -1, so the result is 1.
					return c.compare(e0, e1) < 0 ? -1 : c.compare(e1, e0) < 0 ? 1 : 0;
				}
			};
		}

}
