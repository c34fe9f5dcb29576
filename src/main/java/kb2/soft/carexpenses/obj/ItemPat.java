/*
 * Models an expense pattern: a named, categorised template with an optional repeat rule by
 * mileage, by months or once at a given mileage or date, plus a fuel flag that overrides the rule.
 * A row is loaded by readFields, then initFields rebuilds the once-date calendar and loads images,
 * and initFieldFull counts linked records. Before saving, prepareFields and checkFields write the
 * calendar back and normalise the flags. The add and update methods then store the row, and the
 * subject methods store the images under this ID and OBJ_TYPE. parse and getFields use the same
 * text keys for import and export, and the list methods build titles and subtitles from the same
 * fields.
 */
package kb2.soft.carexpenses.obj;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Calendar;

import kb2.soft.carexpenses.R;
import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.common.AppSett;
import kb2.soft.carexpenses.common.DBAdapter;
import kb2.soft.carexpenses.tool.UtilCalendar;
import kb2.soft.carexpenses.tool.UtilString;

public class ItemPat extends Item implements ItemListInterface, ItemExportInterface {
    /**
     * Stays 0 until a row is read, or getLastId or FoundExist sets it; addSubjects and
     * updateSubjects stamp this value on every image.
     */
    public int ID=0;
    public String NAME = "";
    public String COMMENT = "";
    public int AVATAR = 0;
    public long ID_CATEGORY =0;
    public int PERIOD_TYPE =0;
    public int PERIOD_MILEAGE =0;
    /**
     * Can be fractional; getSubTitles shows the fraction as 28-day units.
     */
    public float PERIOD_MONTH =0;
    public int PERIOD_MILEAGE_ONCE =0;
    /**
     * Integer date; it counts as present only above 19900000 in initFields, and parse converts it
     * only above 20000000.
     */
    public int PERIOD_DATE_ONCE =0;
    public int EVENT_SHOW = 1;
    public int PERIOD_FROM_FIRST =0;
    public int PERIOD_DONE_AT_PURCHASE = 0;
    public int EXPENSE_WHEN = 0;
    public int EXPENSE_TYPE = 1;
    public int ID_VEHICLE =0;
    public int FUEL_INCLUDES =0;
    public ArrayList<ItemImage> IMAGES = new ArrayList<>();
    public ItemCat CAT = new ItemCat();
    /**
     * Working copy of PERIOD_DATE_ONCE; initFields fills it from the integer and prepareFields
     * writes it back, but both steps run only while PERIOD_DATE_ONCE_EXIST is true.
     */
    public Calendar PERIOD_DATE_ONCE_CALENDAR = Calendar.getInstance();
    public boolean PERIOD_DATE_ONCE_EXIST = false;
    /**
     * Filled by checkExpCount or checkFuelCount; getChildCount and checkDelete read it, so it
     * stays 0 until one of those has run.
     */
    public int COUNT_EXP =0;
    /**
     * Receives the "_id" column from parse; ID is not touched by import.
     */
    public int IMPORT_ID = 0;
    /**
     * Imported category id; checkCat uses it only when ID_CATEGORY is still 0.
     */
    int IMPORT_ID_CATEGORY=0;
    String IMPORT_VEHICLE_NAME="";
    int IMPORT_ID_VEHICLE=0;
    boolean IMPORT_VEHICLE_FOUND=false;


    /**
     * Defaults the category to the current AddData.CAT when it has a positive id, then loads it so
     * EXPENSE_TYPE starts as that category's type; updateCatInfo queries AddData.db, so the
     * database must be usable here.
     */
    public ItemPat() {
        super();
        OBJ_TYPE = 5;
        if(AddData.CAT!=null && AddData.CAT.ID>0) {
            ID_CATEGORY = AddData.CAT.ID;
        }
        updateCatInfo();
        EXPENSE_TYPE = CAT.EXPENSE_TYPE;

        PERIOD_DATE_ONCE_CALENDAR = Calendar.getInstance();
    }

    /**
     * Reads 17 columns in a fixed order from index i, and that order must match the query's
     * columns: EXPENSE_WHEN comes before EXPENSE_TYPE, and ID_VEHICLE, FUEL_INCLUDES and
     * PERIOD_FROM_FIRST sit between them and PERIOD_DONE_AT_PURCHASE.
     */
    @Override
    public void readFields(Cursor c, int i) {
        this.ID = c.getInt(i++);
        this.NAME = c.getString(i++);
        this.COMMENT = c.getString(i++);
        this.AVATAR = c.getInt(i++);
        this.ID_CATEGORY =  c.getInt(i++);
        this.PERIOD_TYPE = c.getInt(i++);
        this.PERIOD_MILEAGE = c.getInt(i++);
        this.PERIOD_MONTH = c.getFloat(i++);
        this.PERIOD_MILEAGE_ONCE = c.getInt(i++);
        this.PERIOD_DATE_ONCE = c.getInt(i++);
        this.EVENT_SHOW = c.getInt(i++);
        this.EXPENSE_WHEN = c.getInt(i++);
        this.EXPENSE_TYPE = c.getInt(i++);
        this.ID_VEHICLE = c.getInt(i++);
        this.FUEL_INCLUDES =  c.getInt(i++);
        this.PERIOD_FROM_FIRST =  c.getInt(i++);
        this.PERIOD_DONE_AT_PURCHASE =  c.getInt(i++);
        //Cat
        CAT = new ItemCat();
        // After the 17 reads, i points past the pattern columns, so joined category columns are
        // read only when more exist; starting at 0, i is 17 and the cursor needs at least 18
        // columns. Otherwise CAT stays an empty ItemCat.
        if(ID_CATEGORY>0 && c.getColumnCount()>i) {
            CAT.read(null,c,true, true,false,i);
            // A category with fuel flag 0 forces the pattern's flag to 0; a category flag of 1
            // leaves the value read from the row.
            if (CAT.FUEL_INCLUDES == 0) {
                FUEL_INCLUDES = CAT.FUEL_INCLUDES;
            }
        }
    }

    @Override
    void initFieldFull() {
        if(ID==AddData.ID_PATTERN_FUEL) {
            checkFuelCount();
        } else {
            checkExpCount();
        }
    }
    @Override
    public void initFields(Context c) {
        // A value of 0, or any value at or below the threshold, means no once-date and leaves the
        // calendar unchanged.
        PERIOD_DATE_ONCE_EXIST = PERIOD_DATE_ONCE > 19900000;
        if(PERIOD_DATE_ONCE_EXIST) {
            PERIOD_DATE_ONCE_CALENDAR = UtilCalendar.getDate(PERIOD_DATE_ONCE);
        }
        // Fuel patterns get no images loaded, so IMAGES keeps its previous contents; WITH_IMAGES
        // picks a full or simple read.
        if(FUEL_INCLUDES==0) findImages(WITH_IMAGES);
    }
    @Override
    public void prepareFields() {
        if(CAT.ID>0) {
            ID_CATEGORY = CAT.ID;
        }
        if(PERIOD_DATE_ONCE_EXIST) {
            PERIOD_DATE_ONCE = UtilCalendar.getDate(PERIOD_DATE_ONCE_CALENDAR);
        }
    }
    @Override
    public void checkFields() {
        //Fuel exceptions
        if (CAT.FUEL_INCLUDES == 1 && ID_CATEGORY == DBAdapter.ID_CATEGORY_FUEL_SEED && AVATAR == 35) {
            FUEL_INCLUDES = 1;
            EXPENSE_TYPE = 1;
        }
        if(FUEL_INCLUDES==1) {
            PERIOD_TYPE=0;
            PERIOD_MILEAGE=0;
            PERIOD_MONTH=0;
            PERIOD_MILEAGE_ONCE=0;
            PERIOD_DATE_ONCE=0;
            EXPENSE_WHEN=0;
            EXPENSE_TYPE=1;
        }
        // These three options apply only to non-fuel patterns with a repeat rule; for example,
        // PERIOD_TYPE 0 clears EVENT_SHOW even when it was 1.
        EVENT_SHOW = (FUEL_INCLUDES==0 && PERIOD_TYPE>0?EVENT_SHOW:0);
        PERIOD_FROM_FIRST = (FUEL_INCLUDES==0 && PERIOD_TYPE>0?PERIOD_FROM_FIRST:0);
        PERIOD_DONE_AT_PURCHASE =(FUEL_INCLUDES==0 && PERIOD_TYPE>0? PERIOD_DONE_AT_PURCHASE :0);
        ID_VEHICLE =(FUEL_INCLUDES==0?ID_VEHICLE:0);
    }
    /**
     * Always replaces CAT. A zero id, a null cursor or an empty result leaves an empty ItemCat;
     * otherwise the first row is read in full.
     */
    public void updateCatInfo() {
        CAT = new ItemCat();
        if(ID_CATEGORY>0) {
            Cursor cc = AddData.db.getCat(ID_CATEGORY);
            if (cc != null) {
                cc.moveToFirst();
                if (cc.getCount() > 0) {
                    CAT.readFull(cc);
                }
                cc.close();
            }
        }
    }
    /**
     * Sets COUNT_EXP to the number of expense rows linked to this ID; a null cursor keeps the
     * previous count.
     */
    private void checkExpCount() {
        String SortOption = "_id";
        String [] ConditionOption = new String[] {String.valueOf(this.ID)};
        Cursor cc = AddData.db.getExpPatForPat(SortOption,ConditionOption);
        if(cc!=null) {
            this.COUNT_EXP = cc.getCount();
            cc.close();
        }
    }
    /**
     * Counts every fuel row returned by getFuelAll, with no filter on this pattern.
     */
    private void checkFuelCount() {
        Cursor cc = AddData.db.getFuelAll();
        if(cc!=null) {
            this.COUNT_EXP = cc.getCount();
            cc.close();
        }
    }

    @Override
    public void addObject() {
        AddData.db.addPat(this);
    }
    @Override
    public void addSubjects() {
        for (int i = 0; i < IMAGES.size(); i++) {
            IMAGES.get(i).ID_OBJECT = this.ID;
            IMAGES.get(i).TYPE_OBJECT = OBJ_TYPE;
            IMAGES.get(i).add();
        }
    }
    /**
     * IMAGES is replaced by a fresh list before the query, so a null or empty result leaves no
     * images from an earlier load.
     */
    private void findImages(boolean full) {
        // Get images
        String SortOption = "_id";
        String[] ConditionOption = new String[] {String.valueOf(this.ID), String.valueOf(OBJ_TYPE)};
        Cursor cc = AddData.db.getImageForObject(SortOption,ConditionOption);
        IMAGES = new ArrayList<>();
        if (cc != null) {
            if (cc.getCount() > 0) {
                cc.moveToFirst();
                for (int i = 0; i < cc.getCount(); i++) {
                    ItemImage IMAGE = new ItemImage();
                    if (full) {
                        IMAGE.readFull(cc);
                    } else {
                        IMAGE.readSimple(cc);
                    }
                    IMAGES.add(IMAGE);
                    cc.moveToNext();
                }
            }
            cc.close();
        }
    }

    @Override
    public void updateObject() {
        AddData.db.updatePat(this);
    }
    @Override
    public void updateSubjects() {
        AddData.db.deleteImageForObject(this.ID,OBJ_TYPE);
        for (int i = 0; i < IMAGES.size(); i++) {
            IMAGES.get(i).ID_OBJECT = this.ID;
            IMAGES.get(i).TYPE_OBJECT = OBJ_TYPE;
            IMAGES.get(i).add();
        }
    }

    @Override
    public int checkDelete() {
        int ret=0;
        if(this.FUEL_INCLUDES==1) {
            ret = 4;
        } else {
            AddData.openDB();
            if(ID==AddData.ID_PATTERN_FUEL) {
                checkFuelCount();
            } else {
                checkExpCount();
            }
            AddData.closeDB();
            if (this.COUNT_EXP > 0) {
                ret = 2;
            }
        }
        return ret;
    }
    @Override
    public void deleteObject() {
        AddData.db.delPat(this.ID);
    }
    @Override
    public void deleteSubjects() {
        // Removes this pattern's images and the notifications recorded for its ID with type 0.
        AddData.db.deleteImageForObject(this.ID,OBJ_TYPE);
        AddData.db.deleteNotifyForObject(this.ID,0);
    }

    /**
     * Looks for a stored pattern with the same name and the same five period values. On a match it
     * adopts that row's ID and returns it; otherwise it returns 0 and leaves ID unchanged. It
     * opens and closes the database itself.
     */
    public long FoundExist() {
        long ret_id=0;
        String SortOption = "_id";
        // The whole name is matched through LIKE, ignoring case, so a % or _ in NAME acts as a wildcard.
        String FieldOption = "name LIKE ? AND period_type=? AND period_mileage=? AND period_month=? AND period_mileage_once=? AND period_date_once=? ";

        String[] ConditionOption = new String[] {
                this.NAME,
                String.valueOf(this.PERIOD_TYPE),
                String.valueOf(this.PERIOD_MILEAGE),
                String.valueOf(this.PERIOD_MONTH),
                String.valueOf(this.PERIOD_MILEAGE_ONCE),
                String.valueOf(this.PERIOD_DATE_ONCE) };
        AddData.openDB();
        Cursor cc = AddData.db.getPatFilteredSorted(SortOption, FieldOption, ConditionOption);
        if (cc != null) {
            cc.moveToFirst();
            if (cc.getCount() > 0) {
                ItemPat PAT_OTHER = new ItemPat();
                PAT_OTHER.readSimple(cc);
                ret_id = PAT_OTHER.ID;
                this.ID = PAT_OTHER.ID;
            }
            cc.close();
        }
        AddData.closeDB();
        return ret_id;
    }

    @Override
    public void getLastId() {
        Cursor cc = AddData.db.getPatLastId();
        if(cc!=null) {
            cc.moveToFirst();
            this.ID = Integer.valueOf(cc.getString(0));
            cc.close();
        }
    }
    void checkCat() {
        if(this.ID_CATEGORY==0) {
            if(IMPORT_ID_CATEGORY>0) {
                this.ID_CATEGORY = IMPORT_ID_CATEGORY;
            }
        }
    }
    @Override
    public StringBuilder getFields(boolean for_all, String vehicle_name, boolean header) {
        StringBuilder out = new StringBuilder();
        out.append( header?"### pattern info"+(for_all?"":" ("+vehicle_name+")")+nl:"");
        out.append(UtilString.getField("_id", this.ID, header));
        out.append(UtilString.getField("name                                              ", this.NAME, header));
        out.append(UtilString.getField("comment                                              ", this.COMMENT, header));
        out.append(UtilString.getField("avatar", this.AVATAR, header));
        out.append(UtilString.getField("id_category", this.ID_CATEGORY, header));
        out.append(UtilString.getField("period_type", this.PERIOD_TYPE, header));
        out.append(UtilString.getField("period_mileage", this.PERIOD_MILEAGE, header));
        out.append(UtilString.getField("period_month", this.PERIOD_MONTH, header));
        out.append(UtilString.getField("period_mileage_once", this.PERIOD_MILEAGE_ONCE, header));
        out.append(UtilString.getField("period_date_once", this.PERIOD_DATE_ONCE, header));
        out.append(UtilString.getField("event_show", this.EVENT_SHOW, header));
        out.append(UtilString.getField("expense_when", this.EXPENSE_WHEN, header));
        out.append(UtilString.getField("expense_type", this.EXPENSE_TYPE, header));
        out.append(for_all?"":UtilString.getField("vehicle", vehicle_name, header));
        out.append(UtilString.getField("fuel_includes", this.FUEL_INCLUDES, header));
        out.append(UtilString.getField("period_from_first", this.PERIOD_FROM_FIRST, header));
        out.append(UtilString.getFieldLast("period_done", this.PERIOD_DONE_AT_PURCHASE, header));
        out.append(nl);

        return new StringBuilder(out);
    }
    @Override
    public boolean parse(Context c, String[] fields, String[] values, String separator) {
        boolean ret = false;
        if (fields.length > 0 && values.length > 0) {
            ret = true;
            for (int i = 0; i < fields.length; i++) {
                if (i<=values.length-1) {
                    String value = values[i].trim();
                    String field = fields[i].trim();
                    if (field.equalsIgnoreCase("_id")) {
                        this.IMPORT_ID = Integer.parseInt(value);
                    } else if (field.equalsIgnoreCase("name")) {
                        this.NAME = value;
                    } else if (field.equalsIgnoreCase("comment")) {
                        this.COMMENT = value;
                    } else if (field.equalsIgnoreCase("avatar")) {
                        this.AVATAR = Integer.parseInt(value);
                    } else if (field.equalsIgnoreCase("id_category")) {
                        this.IMPORT_ID_CATEGORY =  Integer.parseInt(value);
                    } else if (field.equalsIgnoreCase("period_type")) {
                        this.PERIOD_TYPE = Integer.parseInt(value);
                    } else if (field.equalsIgnoreCase("period_mileage")) {
                        this.PERIOD_MILEAGE = Integer.parseInt(value);
                    } else if (field.equalsIgnoreCase("period_month")) {
                        // The value's decimal separator is passed through replaceSeparator with
                        // the given separator before Float.parseFloat parses it.
                        this.PERIOD_MONTH = Float.parseFloat(UtilString.replaceSeparator(value,separator));
                    } else if (field.equalsIgnoreCase("period_mileage_once")) {
                        this.PERIOD_MILEAGE_ONCE = Integer.parseInt(value);
                    } else if (field.equalsIgnoreCase("period_date_once")) {
                        this.PERIOD_DATE_ONCE = Integer.parseInt(value);
                        // Only the calendar is set here; PERIOD_DATE_ONCE_EXIST is still derived
                        // later by initFields.
                        if(PERIOD_DATE_ONCE>20000000) {
                            this.PERIOD_DATE_ONCE_CALENDAR = UtilCalendar.getDate(PERIOD_DATE_ONCE);
                        }
                    } else if (field.equalsIgnoreCase("event_show")) {
                        this.EVENT_SHOW = Integer.parseInt(value);
                    } else if (field.equalsIgnoreCase("expense_when")) {
                        this.EXPENSE_WHEN = Integer.parseInt(value);
                    } else if (field.equalsIgnoreCase("expense_type")) {
                        value = (value.length() > 0 ? value : "1");
                        this.EXPENSE_TYPE = Integer.parseInt(value);
                    } else if (field.equalsIgnoreCase("vehicle")) {
                        // An empty vehicle name becomes "-----" rather than an empty string.
                        value = (value.length() > 0 ? value : "-----");
                        this.IMPORT_VEHICLE_NAME = value;
                    } else if (field.equalsIgnoreCase("fuel_includes")) {
                        this.FUEL_INCLUDES = Integer.parseInt(value);
                    } else if (field.equalsIgnoreCase("period_from_first")) {
                        this.PERIOD_FROM_FIRST = Integer.parseInt(value);
                    } else if (field.equalsIgnoreCase("period_done")) {
                        this.PERIOD_DONE_AT_PURCHASE = Integer.parseInt(value);
                    }
                }
            }
        }
        return ret;
    }

    @Override
    public int getId() {
        return this.ID;
    }
    @Override
    public int getItemModificator() {
        return -1;
    }
    @Override
    public ArrayList getSubItems() {
        return null;
    }
    @Override
    public String getTitle() {
        return this.NAME;
    }
    @Override
    public String getSubTitle() {
        return this.COMMENT;
    }
    @Override
    public String[] getSubTitles(Context c) {
        String mess_mile = (PERIOD_MILEAGE>0?c.getResources().getString(R.string.pat_every)+" "+String.valueOf(PERIOD_MILEAGE)+" "+AppSett.unit_mileage:"");
        String mess_mile_once = (PERIOD_MILEAGE_ONCE>0?c.getResources().getString(R.string.pat_add_period_once_mileage)+" "+String.valueOf(PERIOD_MILEAGE_ONCE)+" "+AppSett.unit_mileage:"");
        String mess_month = "";
        int month = (int) (PERIOD_MONTH);
        int days = (int) (PERIOD_MONTH*28-month*28);
        if(PERIOD_MONTH>0) {
            mess_month=c.getResources().getString(R.string.pat_every)+" ";
            if(month>0) {
                mess_month +=  c.getResources().getQuantityString(R.plurals.pat_period_month, month, month);
            }
            if(month>0 && days>0) {
                mess_month +=  ", ";
            }
            if(days>0) {
                mess_month +=  c.getResources().getQuantityString(R.plurals.plural_days, days, days);
            }
        }
        String mess_once = "";
        // Depends on initFields having set the flag and the calendar; otherwise no once-date text
        // is produced.
        if(PERIOD_DATE_ONCE_EXIST) {
            mess_once = c.getResources().getString(R.string.pat_add_period_once_date)+" "+UtilString.DateFormat(PERIOD_DATE_ONCE_CALENDAR,AppSett.date_format, AppSett.date_separator);
        }
        return new String[]{mess_mile, mess_month, mess_mile_once, mess_once} ;
    }
    @Override
    public boolean[] getSubTitleHighLight() {
        return null;
    }
    @Override
    public String getAvatarString() {
        return null;
    }
    @Override
    public int getAvatarResId() {
        return AVATAR;
    }
    @Override
    public int getAvatarLayoutResId() {
        return R.drawable.round_layout;
    }
    @Override
    public String getAvatarResBase() {
        return  "ic_cat_00";
    }
    @Override
    public int getAvatarSizeInPx(Context c) {
        return (int) c.getResources().getDimension(R.dimen.round_image_layout_size);
    }
    @Override
    public Drawable getAvatarDrawable(Context c) {
        return null;
    }
    @Override
    public int getProgress() {
        return -1;
    }
    @Override
    public int getChildCount() {
        return this.COUNT_EXP;
    }
    @Override
    public String getChildCountText(Context c) {
        return null;
    }
    @Override
    public int getColor() {
        return -1;
    }
    @Override
    public int getColorCode() {
        // Comes from the loaded category; with no category it is the empty ItemCat's default
        // colour.
        return CAT.COLOR;
    }
    @Override
    public int getPeriodType() {
        return this.EXPENSE_WHEN;
    }
    @Override
    public int getImageCount() {
        return (IMAGES!=null?IMAGES.size():0);
    }
}
