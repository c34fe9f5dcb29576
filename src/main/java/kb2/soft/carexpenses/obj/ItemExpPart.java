/*
 * Links one expense to one part, with part and work costs, counts in and out, an installed flag
 * and a comment. It moves that link between the database, related objects and a text export
 * format. readFields builds it from a cursor row, optionally with the mileage or the joined part,
 * and initFields records the costs as read. updateExpInfo and updatePartInfo reload the linked
 * expense and part by id, each opening and closing the database within the call. FoundExist and
 * getLastId fetch an id from stored rows, while parse and getFields convert to and from name-value
 * text, with imported ids kept in separate IMPORT_ fields.
 */
package kb2.soft.carexpenses.obj;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.tool.UtilString;

public class ItemExpPart extends Item implements Serializable, ItemExportInterface {
    public long ID = 0;
    public long ID_EXPENSE = 0;
    public long ID_PART = 0;
    public String COMMENT = "";
    public float COSTPART = 0;
    public float COSTWORK = 0;
    public float COUNT_IN = 1;
    public float COUNT_OUT = 1;
    public float COST_PART_ORIG = 0;
    public float COST_WORK_ORIG = 0;
    public int INSTALLED = 0;
    public int MILEAGE = 0;
    public ItemExp EXP;
    public ItemPart PART;
    public boolean ADD_NO_EDIT;
    public int IMPORT_ID = 0;
    /**
     * Filled by parse from the id_expense and id_part values, leaving ID_EXPENSE and ID_PART
     * untouched.
     */
    int IMPORT_ID_EXPENSE = 0;
    int IMPORT_ID_PART = 0;

    @Override
    public void prepareFields() {
    }

    @Override
    public void checkFields() {

    }

    /**
     * Columns are read in fixed order from n; one more column after them is the mileage. PART is
     * always replaced with a new item. That item is filled from the following columns only when a
     * part is linked and the cursor has more than ten columns.
     */
    @Override
    public void readFields(Cursor c, int n) {
        ID = c.getInt(n++);
        ID_EXPENSE = c.getInt(n++);
        ID_PART = c.getInt(n++);
        COMMENT = c.getString(n++);
        COSTPART = c.getFloat(n++);
        COSTWORK = c.getFloat(n++);
        COUNT_IN = c.getFloat(n++);
        COUNT_OUT = c.getFloat(n++);
        INSTALLED = c.getInt(n++);
        // After the nine reads, n points just past INSTALLED. With n starting at 0, a ten-column
        // cursor yields the mileage, and a cursor with eleven or more columns yields the joined
        // part, read from column 9 onward. So with exactly ten columns PART stays empty.
        if (c.getColumnCount() == n + 1) {
            MILEAGE = c.getInt(n);
        }
        PART = new ItemPart();
        if (ID_PART > 0) {
            if (c.getColumnCount() > 10) {
                PART.readOffseted(c, n, WITH_IMAGES);
            }
        }
    }

    @Override
    public void initFields(Context context) {
        // Keeps the costs as read, so COSTPART and COSTWORK can be changed later while the loaded
        // values stay available.
        COST_PART_ORIG = COSTPART;
        COST_WORK_ORIG = COSTWORK;
    }

    @Override
    public void updateObject() {
        // Add, update and delete call AddData.db directly without calling openDB, unlike the
        // lookup methods below.
        AddData.db.updateExpPart(this);
    }

    @Override
    public void updateSubjects() {

    }

    @Override
    public void addObject() {
        AddData.db.addExpPart(this);
    }

    @Override
    public void addSubjects() {

    }

    @Override
    public void deleteObject() {
        AddData.db.delExpPart(ID);
    }

    @Override
    public void deleteSubjects() {

    }

    public void updateExpInfo() {
        AddData.openDB();
        // EXP is replaced on every call. With no expense id or no matching row it ends up as a
        // fresh item, while MILEAGE keeps its previous value.
        EXP = new ItemExp();
        if (ID_EXPENSE > 0) {
            //Open cursor with selected Exp record
            Cursor c = AddData.db.getExp(ID_EXPENSE);
            if (c != null) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    EXP.readSimple(c);
                    // The expense's mileage overwrites any mileage taken from the cursor in
                    // readFields.
                    MILEAGE = EXP.MILEAGE;
                }
                c.close();
            }
        }
        AddData.closeDB();
    }

    public void updatePartInfo() {
        AddData.openDB();
        // PART is always replaced. Unlike in readFields, the whole stored row is read with
        // readFull instead of at an offset.
        PART = new ItemPart();
        if (ID_PART > 0) {
            //Open cursor with selected Part record
            Cursor c = AddData.db.getPart(ID_PART);
            if (c != null) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    PART.readFull(c);
                }
                c.close();
            }
        }
        AddData.closeDB();
    }

    public long FoundExist() {
        long res = 0;
        String SortOption = "_id";
        String FieldOption = "comment LIKE ? AND id_expense=? AND id_part=? AND costpart=? AND costwork=? AND count_in=? AND count_out=? ";
        // The comment is wrapped in % for LIKE, so any stored comment that contains this one
        // matches, and an empty comment matches every row. The numbers are passed as their
        // String.valueOf text, for example 12.5f as 12.5.
        String ConditionOption[] = new String[]{"%" + COMMENT + "%", String.valueOf(ID_EXPENSE), String.valueOf(ID_PART),
                String.valueOf(COSTPART), String.valueOf(COSTWORK), String.valueOf(COUNT_IN), String.valueOf(COUNT_OUT)};
        AddData.openDB();
        Cursor c = AddData.db.getExpPartFilteredSorted(SortOption, FieldOption, ConditionOption);
        if (c != null) {
            c.moveToFirst();
            // Only the first matching row counts: its id is returned and also copied into ID. With
            // no match the result is 0 and ID is left unchanged.
            if (c.getCount() > 0) {
                ItemExpPart EXPPART_OTHER = new ItemExpPart();
                EXPPART_OTHER.readSimple(c);
                res = EXPPART_OTHER.ID;
                ID = EXPPART_OTHER.ID;
            }
            c.close();
        }
        AddData.closeDB();
        return res;
    }

    @Override
    public void getLastId() {
        AddData.openDB();
        Cursor c = AddData.db.getExpPartLastId();
        if (c != null) {
            c.moveToFirst();
            // Takes the first column of the first row as text and parses it as an integer before
            // widening it to the long ID.
            ID = Integer.valueOf(c.getString(0));
            c.close();
        }
        AddData.closeDB();
    }

    @Override
    public boolean parse(Context context, String[] fields, String[] values, String exported_separator) {
        boolean res = false;
        // Names and values are paired by index. Names past the end of values, and names that match
        // none of the cases, are skipped. The result is true whenever both arrays are non-empty,
        // even if no name matched.
        if ((fields.length > 0) && (values.length > 0)) {
            for (int i = 0; i < fields.length; i++) {
                if (i <= values.length - 1) {
                    // Both sides are trimmed and names are compared ignoring case. Integer values
                    // that do not parse throw NumberFormatException.
                    String sv = values[i].trim();
                    String sf = fields[i].trim();
                    if (sf.equalsIgnoreCase("id_expense")) {
                        IMPORT_ID_EXPENSE = Integer.parseInt(sv);
                    }
                    if (sf.equalsIgnoreCase("id_part")) {
                        IMPORT_ID_PART = Integer.parseInt(sv);
                    }
                    if (sf.equalsIgnoreCase("comment")) {
                        COMMENT = sv;
                    }
                    if (sf.equalsIgnoreCase("costpart")) {
                        // Decimal values pass through replaceSeparator with exported_separator
                        // before Float.parseFloat, which throws on text it cannot parse.
                        COSTPART = Float.parseFloat(UtilString.replaceSeparator(sv, exported_separator));
                    }
                    if (sf.equalsIgnoreCase("costwork")) {
                        COSTWORK = Float.parseFloat(UtilString.replaceSeparator(sv, exported_separator));
                    }
                    if (sf.equalsIgnoreCase("count_in")) {
                        COUNT_IN = Float.parseFloat(UtilString.replaceSeparator(sv, exported_separator));
                    }
                    if (sf.equalsIgnoreCase("count_out")) {
                        COUNT_OUT = Float.parseFloat(UtilString.replaceSeparator(sv, exported_separator));
                    }
                    if (sf.equalsIgnoreCase("installed")) {
                        INSTALLED = Integer.parseInt(sv);
                    }
                }
            }
            res = true;
        }
        return res;
    }

    @Override
    public StringBuilder getFields(boolean export_all, String VEHICLE_NAME, boolean header_export) {
        StringBuilder res = new StringBuilder();
        if (header_export) {
            // The heading names the vehicle only when export_all is false; the heading and the
            // closing line both end with CRLF.
            res.append("### exp-part info" + (export_all ? "" : " (" + VEHICLE_NAME + ")") + "\r\n");
        }
        res.append(UtilString.getField("id_expense", ID_EXPENSE, header_export));
        res.append(UtilString.getField("id_part", ID_PART, header_export));
        // The comment key carries trailing spaces; parse trims field names before comparing them.
        res.append(UtilString.getField("comment                                              ", COMMENT, header_export));
        res.append(UtilString.getField("costpart", COSTPART, header_export));
        res.append(UtilString.getField("costwork", COSTWORK, header_export));
        res.append(UtilString.getField("count_in", COUNT_IN, header_export));
        res.append(UtilString.getField("count_out", COUNT_OUT, header_export));
        res.append(UtilString.getField("installed", INSTALLED, header_export));
        res.append("\r\n");
        return res;
    }

}
