/*
 * Edits the shared expense AddData.EXP through one fragment that fills the form from its fields,
 * lists its pattern and part lines with their costs, and writes the form back on save. Tapping a
 * line or an add button records in AddData.EXP whether a line is added or edited and at which
 * index, then opens a popup aimed at the fragment. The fragment's onResume then redraws the lines
 * and the total. Saving copies the fields, stores the expense through AddData's database, raises
 * the home and parts refresh flags, sends a broadcast and closes the screen.
 */
package kb2.soft.carexpenses;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.common.AppSett;
import kb2.soft.carexpenses.dialog.DatePickerFragment;
import kb2.soft.carexpenses.dialog.DialogPopupPartAdd;
import kb2.soft.carexpenses.dialog.DialogPopupPatAdd;
import kb2.soft.carexpenses.obj.ItemExpPart;
import kb2.soft.carexpenses.obj.ItemExpPat;
import kb2.soft.carexpenses.tool.UtilCalendar;
import kb2.soft.carexpenses.tool.UtilString;

/**
 * Editor of AddData.EXP (AddData.Do(7,3)). The editor is a fragment, because the pattern and part
 * popups report back to their target fragment (onResume and onActivityResult).
 */
public class ActivityAddExp extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.ed_title_exp);
        // AddData.EXP is gone when the app was restarted under this screen
        if (AddData.EXP == null) finish();
        else if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new FragmentAddExp()).commit();
        }
    }

    /**
     * Public and static so the framework can recreate the fragment from its class name without an
     * enclosing activity instance.
     */
    public static class FragmentAddExp extends Fragment {
        private TextView tvDate, tvTotal;
        private EditText etMileage, etName, etNote;
        private LinearLayout llPats, llParts;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.activity_add_exp, container, false);
            tvDate = v.findViewById(R.id.tvEdExpDate);
            tvTotal = v.findViewById(R.id.tvEdExpTotal);
            etMileage = v.findViewById(R.id.etEdExpMileage);
            etName = v.findViewById(R.id.etEdExpName);
            etNote = v.findViewById(R.id.etEdExpNote);
            llPats = v.findViewById(R.id.llEdExpPats);
            llParts = v.findViewById(R.id.llEdExpParts);
            // A mileage of 0 or less leaves the field empty rather than showing 0.
            if (AddData.EXP.MILEAGE > 0) etMileage.setText(String.valueOf(AddData.EXP.MILEAGE));
            etName.setText(AddData.EXP.NAME);
            etNote.setText(AddData.EXP.NOTE);
            showDate();
            tvDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The picker starts from DATE_CALENDAR and writes the chosen day straight into
                    // it; DatePicker's 0-based month matches Calendar.set, and the time-of-day
                    // fields keep their values.
                    DialogFragment picker = DatePickerFragment.newInstance(AddData.EXP.DATE_CALENDAR,
                            new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker p, int year, int month, int day) {
                                    AddData.EXP.DATE_CALENDAR.set(year, month, day);
                                    showDate();
                                }
                            });
                    picker.show(getFragmentManager(), "datePicker");
                }
            });
            v.findViewById(R.id.btnEdExpAddPat).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // -1 asks openPat for a new pattern line instead of editing one.
                    openPat(-1);
                }
            });
            v.findViewById(R.id.btnEdExpAddPart).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openPart(-1);
                }
            });
            v.findViewById(R.id.btnEdExpSave).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    save();
                }
            });
            return v;
        }

        /** Also called by the popups after they changed the lines. */
        @Override
        public void onResume() {
            super.onResume();
            // Guards against a call before onCreateView has bound the views, since showLines
            // writes into them.
            if (llPats != null) showLines();
        }

        private void showDate() {
            tvDate.setText(UtilString.DateFormat(AddData.EXP.DATE_CALENDAR, AppSett.date_format, AppSett.date_separator));
        }

        /**
         * Formats with AppSett's rounding and separators and appends the currency unit; trim drops
         * the trailing space when no unit is set.
         */
        private String money(float value) {
            return (UtilString.FloatFormatString(value, AppSett.money_round, AppSett.digit_separator, AppSett.digit_thou)
                    + " " + AppSett.unit_currency).trim();
        }

        /**
         * Adds one tappable row to parent; index and pat are captured so a tap reopens that same
         * line in the pattern or part popup.
         */
        private void line(LinearLayout parent, String text, final int index, final boolean pat) {
            TextView tv = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.activity_add_exp_line, parent, false);
            tv.setText(text);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (pat) openPat(index);
                    else openPart(index);
                }
            });
            parent.addView(tv);
        }

        private void showLines() {
            // Both lists are cleared and refilled from AddData.EXP on every call, so each row's
            // captured index matches its current list position.
            llPats.removeAllViews();
            for (int i = 0; i < AddData.EXP.EXPPAT_LIST.size(); i++) {
                ItemExpPat p = AddData.EXP.EXPPAT_LIST.get(i);
                // A pattern line shows its part and work costs summed; a line without a PAT shows
                // only the amount.
                line(llPats, (p.PAT != null ? p.PAT.NAME : "") + "   " + money(p.COSTPART + p.COSTWORK), i, true);
            }
            llParts.removeAllViews();
            for (int i = 0; i < AddData.EXP.EXPPART_LIST.size(); i++) {
                ItemExpPart p = AddData.EXP.EXPPART_LIST.get(i);
                // A part line costs the count times the unit price plus work, e.g. COUNT_IN 2,
                // COSTPART 15, COSTWORK 10 gives 40.
                line(llParts, (p.PART != null ? p.PART.NAME : "") + "   " + money(p.COUNT_IN * p.COSTPART + p.COSTWORK), i, false);
            }
            // calcCost brings TOTAL_COST up to date with the lines before it is shown.
            AddData.EXP.calcCost();
            tvTotal.setText(getString(R.string.ed_total) + ": " + money(AddData.EXP.TOTAL_COST));
        }

        /** index -1 adds a line; the first line stays, so a line is deletable only when there are more. */
        private void openPat(int index) {
            // The popup reads this flag and index from AddData.EXP when it stores the line; e.g.
            // openPat(-1) sets add true and index 0, while openPat(2) sets edit and index 2, so
            // the index is never negative.
            AddData.EXP.PAT_ADD_NO_EDIT = index < 0;
            AddData.EXP.PAT_INDEX = Math.max(index, 0);
            ItemExpPat pat = index < 0 ? new ItemExpPat() : AddData.EXP.EXPPAT_LIST.get(index);
            DialogPopupPatAdd dialog = DialogPopupPatAdd.newInstance(pat, AddData.EXP.EXPPAT_LIST.size() > 1, true);
            dialog.setTargetFragment(this, 0);
            dialog.show(getFragmentManager(), "pat");
        }

        /**
         * Same handshake as openPat, with PART_ADD_NO_EDIT and PART_INDEX; the part popup gets
         * only the line, with no delete restriction.
         */
        private void openPart(int index) {
            AddData.EXP.PART_ADD_NO_EDIT = index < 0;
            AddData.EXP.PART_INDEX = Math.max(index, 0);
            ItemExpPart part = index < 0 ? new ItemExpPart() : AddData.EXP.EXPPART_LIST.get(index);
            DialogPopupPartAdd dialog = DialogPopupPartAdd.newInstance(part);
            dialog.setTargetFragment(this, 0);
            dialog.show(getFragmentManager(), "part");
        }

        private void save() {
            String mileage = etMileage.getText().toString().trim();
            // ENTERED_MILEAGE -1 tells ItemExp.prepareFields that no mileage was entered.
            AddData.EXP.ENTERED_MILEAGE = mileage.length() > 0 ? Math.round(UtilString.ParseFloat(mileage)) : -1;
            // MILEAGE never drops below 0 while ENTERED_MILEAGE keeps -1; e.g. " 1234.6 " gives
            // 1235 for both, an empty field gives -1 and 0.
            AddData.EXP.MILEAGE = Math.max(AddData.EXP.ENTERED_MILEAGE, 0);
            AddData.EXP.NAME = etName.getText().toString().trim();
            AddData.EXP.NOTE = etNote.getText().toString().trim();
            // DATE is derived from the calendar the picker edited, so the chosen day reaches the
            // stored record.
            AddData.EXP.DATE = UtilCalendar.getDate(AddData.EXP.DATE_CALENDAR);
            // The database is open only around add, as in the other editors.
            AddData.openDB();
            AddData.EXP.add();
            AddData.closeDB();
            AddData.NEED_UPD_F_HOME = true;
            // a part made in the part popup shows on the parts page
            AddData.NEED_UPD_F_PART = true;
            // Listeners match this exact action string to learn that an expense was stored.
            getActivity().sendBroadcast(new Intent("kb2.soft.carexpenses.service_back_broadcast_exp"));
            getActivity().finish();
        }
    }
}
