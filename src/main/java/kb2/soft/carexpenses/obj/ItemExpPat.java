/*
 * Links one expense to one pattern with part and work costs and a note. readFields builds the link
 * from six cursor columns and, when a pattern is linked and more columns follow, also reads the
 * joined pattern. updatePatInfo reloads the pattern by id without opening the database itself,
 * while FoundExist and getLastId open and close it around their lookup. initFields records the
 * costs as read, and add, update and delete pass the object to AddData.db.
 */
package kb2.soft.carexpenses.obj;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import kb2.soft.carexpenses.common.AddData;

public class ItemExpPat extends Item implements Serializable {
    public long ID;
    public long ID_EXPENSE = 0;
    public long ID_PATTERN = 0;
    public float COSTPART = 0;
    public float COSTWORK = 0;
    public float COST_PART_ORIG = 0;
    public float COST_WORK_ORIG = 0;
    public String NOTE = "";
    public ItemExp EXP;
    public ItemPat PAT;
    public boolean ADD_NO_EDIT;
    public int IMPORT_ID = 0;
    int IMPORT_ID_EXPENSE = 0;
    int IMPORT_ORDER_EXPENSE = 0;
    int IMPORT_ID_PATTERN = 0;

    @Override
    public void prepareFields() {
    }

    @Override
    public void checkFields() {

    }

    @Override
    public void readFields(Cursor c, int n) {
        // Six columns are read from n. The pattern is read at the next offset only when the cursor
        // has columns beyond them, for example from column 6 when n is 0 and the cursor has seven
        // or more columns.
        ID = c.getInt(n++);
        ID_EXPENSE = c.getInt(n++);
        ID_PATTERN = c.getInt(n++);
        COSTPART = c.getFloat(n++);
        COSTWORK = c.getFloat(n++);
        NOTE = c.getString(n++);
        PAT = new ItemPat();
        if (ID_PATTERN > 0) {
            if (c.getColumnCount() > n) {
                PAT.readOffseted(c, n, WITH_IMAGES);
            }
        }
    }

    @Override
    public void initFields(Context context) {
        // Keeps the costs as read alongside the editable COSTPART and COSTWORK.
        COST_PART_ORIG = COSTPART;
        COST_WORK_ORIG = COSTWORK;
    }

    @Override
    public void updateObject() {
        AddData.db.updateExpPat(this);
    }

    @Override
    public void updateSubjects() {

    }

    @Override
    public void addObject() {
        AddData.db.addExpPat(this);
    }

    @Override
    public void addSubjects() {

    }

    @Override
    public void deleteObject() {
        AddData.db.delExpPat(ID);
    }

    @Override
    public void deleteSubjects() {

    }

    public void updatePatInfo() {
        // PAT is replaced on every call, so with no pattern id or no matching row it ends up as a
        // fresh item.
        PAT = new ItemPat();
        if (ID_PATTERN > 0) {
            //Open cursor with selected Pattern record
            Cursor c = AddData.db.getPat(ID_PATTERN);
            if (c != null) {
                c.moveToFirst();
                if (c.getCount() > 0) {
                    PAT.readFull(c);
                }
                c.close();
            }
        }
    }

    public long FoundExist() {
        long res = 0;
        String SortOption = "_id";
        String FieldOption = "id_expense=? AND id_pattern=? AND costwork=? AND costpart=? ";
        // Costs are compared with = rather than LIKE, and the note is not compared. With no match
        // 0 is returned and ID stays unchanged; otherwise the first row's id is returned and
        // copied into ID.
        String ConditionOption[] = new String[]{String.valueOf(ID_EXPENSE), String.valueOf(ID_PATTERN),
                String.valueOf(COSTWORK), String.valueOf(COSTPART)};
        AddData.openDB();
        Cursor c = AddData.db.getExpPatFilteredSorted(SortOption, FieldOption, ConditionOption);
        if (c != null) {
            c.moveToFirst();
            if (c.getCount() > 0) {
                ItemExpPat EXPPAT_OTHER = new ItemExpPat();
                EXPPAT_OTHER.readSimple(c);
                res = EXPPAT_OTHER.ID;
                ID = EXPPAT_OTHER.ID;
            }
            c.close();
        }
        AddData.closeDB();
        return res;
    }

    @Override
    public void getLastId() {
        AddData.openDB();
        Cursor c = AddData.db.getExpPatLastId();
        if (c != null) {
            c.moveToFirst();
            // Parses the first column of the first row as an integer, then widens it to the long
            // ID.
            ID = Integer.valueOf(c.getString(0));
            c.close();
        }
        AddData.closeDB();
    }

}
