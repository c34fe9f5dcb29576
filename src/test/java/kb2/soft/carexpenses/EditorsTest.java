/*
 * Robolectric tests that drive the expense, refill, part and note editors from the main activity's
 * pager pages and then check both memory and the stored rows. setUp stores one vehicle before
 * ActivityMain is built, so AddData.CURRENT_VEH and the pages exist. The helpers start whatever
 * activity was launched last from its recorded intent, flush the main looper after each action so
 * fragments and dialogs are attached, and find popups by their fragment tag. The checks read
 * AddData.db cursors and the AddData fields the editors set.
 */
package kb2.soft.carexpenses;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.common.DBAdapter;
import kb2.soft.carexpenses.obj.ItemCat;
import kb2.soft.carexpenses.obj.ItemVeh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The four editors, opened the way the app opens them and checked in the database. */
@RunWith(RobolectricTestRunner.class)
public class EditorsTest {
    /**
     * Built fresh in setUp for every test.
     */
    private ActivityMain main;

    @Before
    public void setUp() {
        ItemVeh veh = new ItemVeh();
        veh.NAME = "Car";
        AddData.openDB();
        veh.add();
        AddData.closeDB();
        // setup() takes the activity through create, start and resume, so its pager pages can be
        // reached.
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        idle();
    }

    static void idle() {
        // Robolectric runs posted main-thread work only when the looper is idled; without this,
        // fragments committed and dialogs shown by a click wouldn't exist yet.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity the given one started last, created and resumed. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from) throws Exception {
        // getNextStartedActivity removes the intent it returns, so each started activity can be
        // taken only once; it returns null if nothing was started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The recorded intent is passed on, so its extras reach the editor as they would on a
        // device.
        T a = (T) Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        idle();
        return a;
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    static View popup(AppCompatActivity a, String tag) {
        // A popup that isn't shown under that tag gives a null fragment here and fails the test.
        return ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getView();
    }

    /** The pager page at position, made current. */
    private View page(int position) {
        ((ViewPager) main.findViewById(R.id.vpMain)).setCurrentItem(position);
        idle();
        // "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives its
        // pages; setCurrentItem plus idle makes sure the page exists.
        return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vpMain + ":" + position).getView();
    }

    static List<String[]> rows(Cursor c, int... cols) {
        List<String[]> out = new ArrayList<>();
        // Rows are read from the cursor's current position onward, and the cursor is closed
        // afterwards, so it can't be reused.
        while (c.moveToNext()) {
            String[] r = new String[cols.length];
            for (int i = 0; i < cols.length; i++) r[i] = c.getString(cols[i]);
            out.add(r);
        }
        c.close();
        return out;
    }

    @Test
    public void expenseWithTwoLinesAndANewPart() throws Exception {
        // The first page's button opens the expense editor, which starts with one pattern line.
        page(0).findViewById(R.id.fab_exp).performClick();
        ActivityAddExp ed = next(main);
        View v = ed.findViewById(android.R.id.content);
        type(v, R.id.etEdExpMileage, "1200");
        type(v, R.id.etEdExpName, "Service");
        // the default line, edited
        ((ViewGroup) v.findViewById(R.id.llEdExpPats)).getChildAt(0).performClick();
        idle();
        View p = popup(ed, "pat");
        type(p, R.id.etPatCostPart, "100");
        type(p, R.id.etPatCostWork, "50");
        click(p, R.id.btnPatSave);
        // a second line with a new pattern
        click(v, R.id.btnEdExpAddPat);
        p = popup(ed, "pat");
        // ibtnPatAdd switches the popup to a new pattern, so the name typed next creates it.
        click(p, R.id.ibtnPatAdd);
        type(p, R.id.etPatName, "Wipers");
        type(p, R.id.etPatCostPart, "30");
        click(p, R.id.btnPatSave);
        // a new part, 2 x 20
        click(v, R.id.btnEdExpAddPart);
        p = popup(ed, "part");
        type(p, R.id.etPartName, "Filter");
        type(p, R.id.etPartCostPart, "20");
        type(p, R.id.etPartCountIn, "2");
        click(p, R.id.btnPartSave);
        assertEquals(2, ((ViewGroup) v.findViewById(R.id.llEdExpPats)).getChildCount());
        assertEquals(1, ((ViewGroup) v.findViewById(R.id.llEdExpParts)).getChildCount());
        // 100 + 50 + 30 + 2 × 20 = 220.
        assertTrue(((TextView) v.findViewById(R.id.tvEdExpTotal)).getText().toString().contains("220"));
        click(v, R.id.btnEdExpSave);
        assertTrue(ed.isFinishing());
        assertTrue(AddData.NEED_UPD_F_HOME);

        AddData.openDB();
        // Columns 0, 3 and 4 are read as id, mileage and name, as the checks below use them.
        List<String[]> exp = rows(AddData.db.getExpFilteredSorted("_id", "vehicle=?", String.valueOf(AddData.CURRENT_VEH.ID)), 0, 3, 4);
        assertEquals(1, exp.size());
        assertEquals("1200", exp.get(0)[1]);
        assertEquals("Service", exp.get(0)[2]);
        // Pattern lines come in id order, with part cost and work cost in columns 3 and 4.
        List<String[]> pats = rows(AddData.db.getExpPatFilteredSorted("_id", "id_expense=?", new String[]{exp.get(0)[0]}), 3, 4);
        assertEquals(2, pats.size());
        assertEquals(100f, Float.parseFloat(pats.get(0)[0]), 0.01);
        assertEquals(50f, Float.parseFloat(pats.get(0)[1]), 0.01);
        assertEquals(30f, Float.parseFloat(pats.get(1)[0]), 0.01);
        assertEquals(1, rows(AddData.db.getPatFilteredSorted("_id", "name=?", new String[]{"Wipers"})).size());
        List<String[]> parts = rows(AddData.db.getExpPartFilteredSorted("_id", "id_expense=?", new String[]{exp.get(0)[0]}), 2, 4, 6);
        assertEquals(1, parts.size());
        // The line's column 2 must equal the id of the vehicle's single stored part.
        assertEquals(rows(AddData.db.getPartFiltered("name", new String[]{"0", String.valueOf(AddData.CURRENT_VEH.ID)}), 0, 1).get(0)[0], parts.get(0)[0]);
        assertEquals(20f, Float.parseFloat(parts.get(0)[1]), 0.01);
        assertEquals(2f, Float.parseFloat(parts.get(0)[2]), 0.01);
        AddData.closeDB();
    }

    /** Popup branches the editor rests on: add appends, edit changes the line in place, delete removes. */
    @Test
    public void popupsAddEditDeleteAndMoneyTypes() throws Exception {
        ContentValues rate = new ContentValues();
        rate.put("equal", 2f);
        rate.put("equal_orig", 1f);
        AddData.openDB();
        // With a null where clause every money type row gets equal 2 and equal_orig 1, so the
        // second unit is worth 2 per main unit.
        AddData.db.getDatabase().update(DBAdapter.TABLE_MONEY_TYPE, rate, null, null);
        ItemCat empty = new ItemCat();
        empty.NAME = "Zz no patterns";
        // A category with no patterns, used below to check that the pattern spinner hides.
        empty.add();
        AddData.closeDB();
        page(0).findViewById(R.id.fab_exp).performClick();
        ActivityAddExp ed = next(main);
        View v = ed.findViewById(android.R.id.content);
        ViewGroup pats = v.findViewById(R.id.llEdExpPats), parts = v.findViewById(R.id.llEdExpParts);
        // the only line can't be deleted
        pats.getChildAt(0).performClick();
        idle();
        View p = popup(ed, "pat");
        // A new expense's only line offers no delete.
        assertEquals(View.GONE, p.findViewById(R.id.btnPatDelete).getVisibility());
        // a cost typed in the second money type (2 per 1 main unit) is kept in the main one; a
        // comma is read as the decimal separator
        type(p, R.id.etPatCostPart, "10,0");
        Spinner unit = p.findViewById(R.id.spPatCostPartUnit);
        // (the two-argument form: Robolectric's setSelection(int) reports the pick twice)
        unit.setSelection(1, false);
        idle();
        // 10 in the main unit reads 20 after switching to the second unit; the 30 typed next in
        // that unit is saved as 15 in the main unit.
        assertEquals(20f, Float.parseFloat(((EditText) p.findViewById(R.id.etPatCostPart)).getText().toString()), 0.01);
        type(p, R.id.etPatCostPart, "30");
        click(p, R.id.btnPatSave);
        assertEquals(1, AddData.EXP.EXPPAT_LIST.size());
        assertEquals(15f, AddData.EXP.EXPPAT_LIST.get(0).COSTPART, 0.01);

        // a new line: the user picks another category, after one with no patterns
        click(v, R.id.btnEdExpAddPat);
        p = popup(ed, "pat");
        ((Spinner) p.findViewById(R.id.spCat)).setSelection(7, false);
        idle();
        assertEquals(View.GONE, p.findViewById(R.id.spPat).getVisibility());
        ((Spinner) p.findViewById(R.id.spCat)).setSelection(1, false);
        idle();
        assertEquals(View.VISIBLE, p.findViewById(R.id.spPat).getVisibility());
        click(p, R.id.btnPatSave);
        assertEquals(2, pats.getChildCount());
        // Reopening the second line and saving changes it in place, so there are still two lines.
        pats.getChildAt(1).performClick();
        idle();
        p = popup(ed, "pat");
        type(p, R.id.etPatCostWork, "7");
        click(p, R.id.btnPatSave);
        assertEquals(2, AddData.EXP.EXPPAT_LIST.size());
        assertEquals(7f, AddData.EXP.EXPPAT_LIST.get(1).COSTWORK, 0.01);
        pats.getChildAt(1).performClick();
        idle();
        // Deleting the second line leaves only the first, with its cost of 15.
        click(popup(ed, "pat"), R.id.btnPatDelete);
        assertEquals(1, pats.getChildCount());

        click(v, R.id.btnEdExpAddPart);
        p = popup(ed, "part");
        // A part being added has no delete button yet.
        assertEquals(View.GONE, p.findViewById(R.id.btnPartDelete).getVisibility());
        type(p, R.id.etPartName, "Belt");
        type(p, R.id.etPartCostWork, "2,5");
        ((Spinner) p.findViewById(R.id.spPartCostWorkUnit)).setSelection(1, false);
        idle();
        // 2.5 in the main unit shows as 5 in the second unit.
        assertEquals(5f, Float.parseFloat(((EditText) p.findViewById(R.id.etPartCostWork)).getText().toString()), 0.01);
        click(p, R.id.btnPartSave);
        parts.getChildAt(0).performClick();
        idle();
        p = popup(ed, "part");
        type(p, R.id.etPartCostWork, "5");
        // Saving an existing part line changes it in place, so there is still one line.
        click(p, R.id.btnPartSave);
        assertEquals(1, AddData.EXP.EXPPART_LIST.size());
        assertEquals(5f, AddData.EXP.EXPPART_LIST.get(0).COSTWORK, 0.01);
        parts.getChildAt(0).performClick();
        idle();
        click(popup(ed, "part"), R.id.btnPartDelete);
        assertEquals(0, parts.getChildCount());
        // After both deletions only the first pattern line's 15 remains in the total.
        assertTrue(((TextView) v.findViewById(R.id.tvEdExpTotal)).getText().toString().contains("15"));
    }

    /** The pattern popup keeps its line (with the pattern) in its arguments: the saved state must parcel. */
    @Test
    public void savedStateParcelsWithThePatternPopupOpen() throws Exception {
        page(0).findViewById(R.id.fab_exp).performClick();
        // The controller is kept so the test can drive the lifecycle by hand.
        ActivityController<ActivityAddExp> ed = Robolectric.buildActivity(ActivityAddExp.class, shadowOf(main).getNextStartedActivity()).setup();
        idle();
        ((ViewGroup) ed.get().findViewById(R.id.llEdExpPats)).getChildAt(0).performClick();
        idle();
        Bundle state = new Bundle();
        // pause and stop come before saveInstanceState, in the order the framework uses.
        ed.pause().stop().saveInstanceState(state);
        Parcel parcel = Parcel.obtain();
        // writeToParcel throws when the saved arguments hold a value that can't be parcelled, so
        // reaching the end of the test is the check.
        state.writeToParcel(parcel, 0);
        parcel.recycle();
    }

    @Test
    public void refill() throws Exception {
        // The second page's button opens the refill editor.
        page(1).findViewById(R.id.fab_add).performClick();
        ActivityAddRefill ed = next(main);
        click(ed.getWindow().getDecorView(), R.id.tvEdRefillDate);
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero-based, so 0 gives 20240115.
        d.updateDate(2024, 0, 15);
        d.getButton(Dialog.BUTTON_POSITIVE).performClick();
        View v = ed.getWindow().getDecorView();
        type(v, R.id.etEdRefillMileage, "1000");
        type(v, R.id.etEdRefillVolume, "40");
        type(v, R.id.etEdRefillPrice, "1.5");
        click(v, R.id.cbEdRefillFull);
        click(v, R.id.btnEdRefillSave);
        assertTrue(ed.isFinishing());
        AddData.openDB();
        // date, mileage, volume, price, cost, mark
        List<String[]> r = rows(AddData.db.getFuelAll(), 1, 4, 5, 6, 7, 9);
        AddData.closeDB();
        assertEquals(1, r.size());
        // The cost 60 is 40 × 1.5.
        assertEquals("[20240115, 1000, 40, 1.5, 60, 10]", Arrays.toString(r.get(0)));
        // The in-memory last mark and full-tank state must match what was stored.
        assertEquals(10, AddData.LAST_MARK);
        assertTrue(AddData.LAST_FULL_TANK);
    }

    /** Add through the page's button, then edit and delete the stored one as the page opens it. */
    private void addEditDelete(int position, int object, int nameId, int saveId, int deleteId) throws Exception {
        page(position).findViewById(R.id.fab_add).performClick();
        Activity ed = next(main);
        type(ed.getWindow().getDecorView(), nameId, "First");
        click(ed.getWindow().getDecorView(), saveId);
        AddData.openDB();
        // object 8 reads the parts table and any other value reads the notes; the Do code below is
        // picked to match.
        Cursor c = object == 8 ? AddData.db.getPartAll() : AddData.db.getNoteAll();
        assertEquals("[[First]]", Arrays.deepToString(rows(c, 1).toArray()));
        // Pass 0 renames "First" to "Second" and saves; pass 1 reopens, sees "Second" and deletes,
        // so the text typed before the delete isn't stored.
        for (int step = 0; step < 2; step++) {
            // Do gets the record through AddData.c, positioned on the first row.
            AddData.c = c = object == 8 ? AddData.db.getPartAll() : AddData.db.getNoteAll();
            c.moveToFirst();
            AddData.Do(main, object == 8 ? 40 : 43, object);
            // The cursor is closed as soon as Do returns, before the editor is built.
            c.close();
            ed = next(main);
            View v = ed.getWindow().getDecorView();
            assertEquals(step == 0 ? "First" : "Second", ((EditText) v.findViewById(nameId)).getText().toString());
            type(v, nameId, "Second");
            click(v, step == 0 ? saveId : deleteId);
            assertTrue(ed.isFinishing());
        }
        c = object == 8 ? AddData.db.getPartAll() : AddData.db.getNoteAll();
        // After the delete no rows remain.
        assertEquals(0, c.getCount());
        c.close();
        AddData.closeDB();
    }

    @Test
    public void part() throws Exception {
        // Page 4 holds the parts; the flag shows the page was marked for a refresh.
        addEditDelete(4, 8, R.id.etEdPartName, R.id.btnEdPartSave, R.id.btnEdPartDelete);
        assertTrue(AddData.NEED_UPD_F_PART);
    }

    @Test
    public void note() throws Exception {
        // Page 5 holds the notes, with the matching refresh flag.
        addEditDelete(5, 9, R.id.etEdNote, R.id.btnEdNoteSave, R.id.btnEdNoteDelete);
        assertTrue(AddData.NEED_UPD_F_NOTE);
    }
}
