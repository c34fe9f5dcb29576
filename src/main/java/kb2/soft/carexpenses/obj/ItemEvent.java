/*
 * Holds one future event for a vehicle and formats it for a list row. The event is built from a
 * parent record whose kind EVENT_SRC selects (0, 1 or 2 per the field comment). readFields fills
 * the stored values from a cursor. updateParentInfo then loads the parent named by ID_PARENT into
 * PAT, NOT or PART, and loadFields copies name, avatar, color, vehicle and period settings from
 * that parent, so loadFields gives meaningful values only after updateParentInfo has run. The
 * display methods format the future date and mileage and flag them once they are passed. Avatar,
 * color, child count and progress queries go to the parent of the current source.
 */
package kb2.soft.carexpenses.obj;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

import kb2.soft.carexpenses.R;
import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.common.AppConst;
import kb2.soft.carexpenses.common.AppSett;
import kb2.soft.carexpenses.tool.UtilCalendar;
import kb2.soft.carexpenses.tool.UtilString;

public class ItemEvent extends Item implements ItemListInterface {
    public int ID = 0;
    public String NOTE = "";
    public int AVATAR = 0;
    public int COLOR = 0;
    public int EVENT_SRC = 0; //0-pat, 1-note, 2-part
    public int ID_VEHICLE = 0;
    public int ID_PARENT = 0;
    public int PERIOD_LAST_MILEAGE = 0;
    public int PERIOD_FIRST_MILEAGE = 0;
    public int PERIOD_LAST_DATE = 0;
    public int PERIOD_FIRST_DATE = 0;
    public int PERIOD_FUTURE_MILEAGE = 0;
    public int PERIOD_FUTURE_DATE = 0;
    public int PERIOD_FROM_FIRST = 0;
    public int RESOURCE = 0;
    public int COUNT_EXP = 0;
    public int PERIOD_RANGE = 0;
    public boolean EXP_EXIST = false;
    public boolean IS_MISSED = false;
    public boolean NEED_REMOVE = false;
    public int PERIOD_TYPE = 0;
    public int PERIOD_MILEAGE = 0;
    public float PERIOD_MONTH = 0;
    public int PERIOD_MILEAGE_ONCE = 0;
    public int PERIOD_DATE_ONCE = 0;
    public int PROGRESS = 0;
    public int DIFF_DATE = 0;
    /**
     * Used by getSubTitles only when DIFF_DATE is not positive, and then as a negative day count.
     */
    public int DIFF_DATE_NEG = 0;
    public int DIFF_MILEAGE = 0;
    public ItemPat PAT;
    public ItemNote NOT;
    public ItemPart PART;

    public ItemEvent() {
        super();
        PAT = new ItemPat();
        NOT = new ItemNote();
        PART = new ItemPart();
        OBJ_TYPE = 11;
        // CURRENT_VEH must be set before construction; readFields and loadFields later overwrite
        // this default vehicle id.
        ID_VEHICLE = AddData.CURRENT_VEH.ID;
    }

    @Override
    public void prepareFields() {
    }

    @Override
    public void checkFields() {

    }

    @Override
    public void readFields(Cursor c, int n) {
        // Seventeen columns are read in fixed order from n, with COLOR before AVATAR, so the
        // cursor's query must return them in this order. PERIOD_TYPE, PERIOD_MILEAGE and the other
        // period settings are not among them and come from loadFields instead.
        ID = c.getInt(n++);
        NOTE = c.getString(n++);
        COLOR = c.getInt(n++);
        AVATAR = c.getInt(n++);
        EVENT_SRC = c.getInt(n++);
        ID_VEHICLE = c.getInt(n++);
        ID_PARENT = c.getInt(n++);
        PERIOD_LAST_MILEAGE = c.getInt(n++);
        PERIOD_LAST_DATE = c.getInt(n++);
        PERIOD_FUTURE_MILEAGE = c.getInt(n++);
        PERIOD_FUTURE_DATE = c.getInt(n++);
        RESOURCE = c.getInt(n++);
        COUNT_EXP = c.getInt(n++);
        DIFF_MILEAGE = c.getInt(n++);
        DIFF_DATE = c.getInt(n++);
        DIFF_DATE_NEG = c.getInt(n++);
        PROGRESS = c.getInt(n++);
    }

    @Override
    public void initFields(Context context) {

    }

    @Override
    public void updateObject() {

    }

    @Override
    public void updateSubjects() {

    }

    @Override
    public void addObject() {
        AddData.db.addEvent(this);
    }

    @Override
    public void addSubjects() {

    }

    @Override
    public void deleteObject() {

    }

    @Override
    public void deleteSubjects() {

    }

    @Override
    public void getLastId() {

    }

    public void updateParentInfo() {
        // Any source other than 0, 1 or 2 matches no case, so no parent is loaded and PAT, NOT and
        // PART keep their previous contents.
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
        // The cursor is moved to its first row before the count is checked. An empty result leaves
        // PAT unchanged, and the cursor is closed whenever it is not null.
        Cursor c = AddData.db.getPat(ID_PARENT);
        if (c != null) {
            c.moveToFirst();
            if (c.getCount() > 0) {
                PAT.readFullWithoutImages(c);
                // The category lookup runs only after a row was read; loadFields later takes COLOR
                // from PAT.CAT.
                PAT.updateCatInfo();
            }
            c.close();
        }
    }

    private void updateNoteInfo() {
        // Same steps as updatePatInfo but without a category step; NOT keeps its old contents when
        // no row is found.
        Cursor c = AddData.db.getNote(ID_PARENT);
        if (c != null) {
            c.moveToFirst();
            if (c.getCount() > 0) {
                NOT.readFullWithoutImages(c);
            }
            c.close();
        }
    }

    private void updatePartInfo() {
        // Same steps for a part; only PART is refreshed.
        Cursor c = AddData.db.getPart(ID_PARENT);
        if (c != null) {
            c.moveToFirst();
            if (c.getCount() > 0) {
                PART.readFullWithoutImages(c);
            }
            c.close();
        }
    }

    public void loadFields() {
        // Reads whichever parent updateParentInfo loaded. The default branch covers source 2 and
        // any unknown source, so an unknown source is filled from PART.
        switch (EVENT_SRC) {
            case 0:
                NOTE = PAT.NAME;
                AVATAR = PAT.AVATAR;
                COLOR = PAT.CAT.COLOR;
                ID_VEHICLE = PAT.ID_VEHICLE;
                PERIOD_TYPE = PAT.PERIOD_TYPE;
                // PERIOD_FROM_FIRST is copied only for this source; the other branches leave it as
                // it was.
                PERIOD_FROM_FIRST = PAT.PERIOD_FROM_FIRST;
                PERIOD_MILEAGE = PAT.PERIOD_MILEAGE;
                PERIOD_MONTH = PAT.PERIOD_MONTH;
                PERIOD_MILEAGE_ONCE = PAT.PERIOD_MILEAGE_ONCE;
                PERIOD_DATE_ONCE = PAT.PERIOD_DATE_ONCE;
                break;

            case 1:
                NOTE = NOT.NOTE;
                // AVATAR is cleared here rather than kept from an earlier load, because a note
                // supplies no avatar.
                AVATAR = 0;
                COLOR = NOT.COLOR;
                ID_VEHICLE = NOT.ID_VEHICLE;
                PERIOD_TYPE = NOT.PERIOD_TYPE;
                PERIOD_MILEAGE = NOT.PERIOD_MILEAGE;
                PERIOD_MONTH = NOT.PERIOD_MONTH;
                PERIOD_MILEAGE_ONCE = NOT.PERIOD_MILEAGE_ONCE;
                PERIOD_DATE_ONCE = NOT.PERIOD_DATE_ONCE;
                break;

            default:
                NOTE = PART.NAME;
                AVATAR = PART.AVATAR;
                COLOR = AppConst.color_selection;
                ID_VEHICLE = PART.ID_VEHICLE;
                // A part always gets period type 4 with no monthly or mileage interval, and its
                // one-off date is zeroed below.
                PERIOD_TYPE = 4;
                //in mileage theory
                PERIOD_MILEAGE_ONCE = AddData.calcExp.ALL_LAST_MILEAGE + PART.RECYCLE_MILEAGE - PART.TOTAL_MILEAGE;
                PERIOD_MILEAGE = 0;
                PERIOD_MONTH = 0;
                PERIOD_DATE_ONCE = 0;
                break;
        }
    }

    @Override
    public int getId() {
        // Returns the parent's id, not the event's own ID. The same number can belong to parents
        // of different sources, and getItemModificator supplies EVENT_SRC to tell them apart.
        return ID_PARENT;
    }

    @Override
    public int getItemModificator() {
        return EVENT_SRC;
    }

    @Override
    public String getTitle() {
        return NOTE;
    }

    @Override
    public String getSubTitle() {
        return null;
    }

    @Override
    public String[] getSubTitles(Context context) {
        // All eight slots start as empty text. Only slots 0 and 1 (mileage) and 4 and 5 (date) are
        // filled, and only when the matching future value is positive.
        String res[] = new String[8];
        for (int i = 0; i < res.length; i++) {
            res[i] = "";
        }
        int DIFF_DAY = 0;
        if (PERIOD_FUTURE_DATE > 0) {
            // The approximately-equal sign is prefixed when neither PERIOD_MONTH nor
            // PERIOD_DATE_ONCE is positive, that is, when no date-based period setting exists.
            res[4] = ((PERIOD_MONTH > 0 || PERIOD_DATE_ONCE > 0 ? "" : "\u2248 ") + UtilString.DateFormat(UtilCalendar.getDate(PERIOD_FUTURE_DATE), AppSett.date_format, AppSett.date_separator));
            // A positive DIFF_DATE wins; otherwise DIFF_DATE_NEG is used as a negative value.
            // Example: DIFF_DATE 0 and DIFF_DATE_NEG 12 give DIFF_DAY -12, and both the count and
            // the plural form below use 12, so the sign itself is not shown.
            if (DIFF_DATE > 0) {
                DIFF_DAY = DIFF_DATE;
            } else {
                if (DIFF_DATE_NEG > 0) {
                    DIFF_DAY = -DIFF_DATE_NEG;
                }
            }
            res[5] = ((PERIOD_MONTH > 0 || PERIOD_DATE_ONCE > 0 ? "" : "\u2248 ") + context.getResources().getQuantityString(R.plurals.plural_days, Math.abs(DIFF_DAY), Math.abs(DIFF_DAY)));
        }
        if (PERIOD_FUTURE_MILEAGE > 0) {
            // Same prefix rule for mileage, keyed on PERIOD_MILEAGE and PERIOD_MILEAGE_ONCE. Slot
            // 0 shows the future mileage and slot 1 shows DIFF_MILEAGE, both with no decimals and
            // with the mileage unit appended.
            res[0] = ((PERIOD_MILEAGE > 0 || PERIOD_MILEAGE_ONCE > 0 ? "" : "\u2248 ") + UtilString.FloatFormatString(PERIOD_FUTURE_MILEAGE, 0, AppSett.digit_separator, AppSett.digit_thou) + " " + AppSett.unit_mileage);
            res[1] = ((PERIOD_MILEAGE > 0 || PERIOD_MILEAGE_ONCE > 0 ? "" : "\u2248 ") + UtilString.FloatFormatString(DIFF_MILEAGE, 0, AppSett.digit_separator, AppSett.digit_thou) + " " + AppSett.unit_mileage);
        }
        return res;
    }

    @Override
    public boolean[] getSubTitleHighLight() {
        boolean res[] = new boolean[8];
        for (int i = 0; i < res.length; i++) {
            res[i] = false;
        }
        // Slot 5 is flagged when the future date lies before the latest recorded date, and slot 1
        // when the future mileage lies below the latest mileage. A future value of 0 compares
        // below any positive latest value, so a flag can be set for a slot that getSubTitles left
        // empty.
        res[5] = (PERIOD_FUTURE_DATE < AddData.calcExp.ALL_LAST_DATE);
        res[1] = (PERIOD_FUTURE_MILEAGE < AddData.calcExp.ALL_LAST_MILEAGE);
        return res;
    }

    @Override
    public ArrayList getSubItems() {
        return null;
    }

    @Override
    public String getAvatarString() {
        return null;
    }

    @Override
    public int getAvatarLayoutResId() {
        // Source 1 uses the note, source 2 the part, and every other value the pattern.
        switch (EVENT_SRC) {
            case 1:
                return NOT.getAvatarLayoutResId();
            case 2:
                return PART.getAvatarLayoutResId();
            default:
                return PAT.getAvatarLayoutResId();
        }
    }

    @Override
    public int getAvatarSizeInPx(Context c) {
        // getDimension gives pixels as a float; the cast drops the fraction.
        return (int) c.getResources().getDimension(R.dimen.round_image_layout_size);
    }

    @Override
    public int getAvatarResId() {
        return AVATAR;
    }

    @Override
    public String getAvatarResBase() {
        return "ic_cat_00";
    }

    @Override
    public Drawable getAvatarDrawable(Context c) {
        return null;
    }

    @Override
    public int getColor() {
        int m = 0;
        switch (EVENT_SRC) {
            case 1:
                m = NOT.getColor();
                break;
            case 2:
                m = PART.getColor();
                break;
            default:
                m = PAT.getColor();
                break;
        }
        return m;
    }

    @Override
    public int getColorCode() {
        int m = 0;
        // Unlike getColor, source 0 is a named case here, and only an unknown source falls back to
        // the stored COLOR.
        switch (EVENT_SRC) {
            case 0:
                m = PAT.getColorCode();
                break;
            case 1:
                m = NOT.getColorCode();
                break;
            case 2:
                m = PART.getColorCode();
                break;
            default:
                m = COLOR;
                break;
        }
        return m;
    }

    @Override
    public int getChildCount() {
        int m = 0;
        // Notes report no children; source 2 asks the part, and any other source asks the pattern.
        switch (EVENT_SRC) {
            case 1:
                m = 0;
                break;
            case 2:
                m = PART.getChildCount();
                break;
            default:
                m = PAT.getChildCount();
                break;
        }
        return m;
    }

    @Override
    public String getChildCountText(Context c) {
        return null;
    }

    @Override
    public int getImageCount() {
        return 0;
    }

    @Override
    public int getPeriodType() {
        return -1;
    }

    @Override
    public int getProgress() {
        int m = 0;
        // Only a part computes its own progress; every other source returns PROGRESS as read from
        // the cursor.
        switch (EVENT_SRC) {
            case 2:
                m = PART.getProgress();
                break;
            default:
                m = PROGRESS;
                break;
        }
        return m;
    }

}
