/*
 * Shows a popup dialog that attaches a part to the expense held in AddData.EXP, either by picking
 * an existing part of the current vehicle from a spinner or by typing a name for a new part.
 * onCreateView loads the parts and money types from the database, then wires watchers and
 * listeners that write each edit straight into the ItemExpPart passed in the arguments and refresh
 * the total. Part and work costs are kept in the base currency, and the currency spinners convert
 * the shown amount using the equal and equal_orig arrays. Save or delete updates the expense,
 * recalculates its cost, notifies the target fragment and closes the dialog.
 */
package kb2.soft.carexpenses.dialog;

import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import kb2.soft.carexpenses.R;
import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.common.AppConst;
import kb2.soft.carexpenses.common.AppSett;
import kb2.soft.carexpenses.custom.CustomSpinnerAdapter;
import kb2.soft.carexpenses.obj.ItemExpPart;
import kb2.soft.carexpenses.obj.ItemPart;
import kb2.soft.carexpenses.tool.UtilString;

public class DialogPopupPartAdd extends DialogFragment implements View.OnClickListener {

    private Spinner spPart;
    private EditText etPartCostPart, etPartCostWork, etPartCountIn, etPartCountOut, etPartComment, etPartName;
    private Spinner spPartCostWorkUnit, spPartCostPartUnit;
    private TextInputLayout ilPartName;
    private LinearLayout llInstalled, llPart, llPartName;
    private RadioButton rbPartInstalledYes, rbPartInstalledNo, rbPartInstalledUndefined;
    /**
     * The expense-part record being edited; every watcher writes into it directly, and COSTPART
     * and COSTWORK are stored in the base currency whatever currency is shown.
     */
    private ItemExpPart EXPPART;
    /**
     * Runs parallel to part_name and part_avatar, so a spinner position indexes all three arrays.
     */
    private ItemPart[] PARTS;
    /**
     * Collects the typed name; it is written to the database only on save in adding mode with
     * create_new_part set.
     */
    private ItemPart NEW_PART;
    private TextView tvPartCostTotal, tvPartCostWorkUnit, tvPartCostPartUnit;
    private ImageButton ibtnPartAdd, ibtnPartList;

    /**
     * Stays 0 when no loaded part matches EXPPART.ID_PART, so the spinner then opens on the first
     * part.
     */
    private int selected_part;
    private boolean create_new_part = false;
    /**
     * Indexes into equal and equal_orig; index 0 is the base currency, where both factors are 1
     * and no conversion happens.
     */
    private int selected_money_type_part = 0;
    private int selected_money_type_work = 0;
    private String[] part_name = new String[0];
    private int[] part_avatar = new int[0];
    /**
     * Converting a shown amount to the base currency multiplies by equal_orig[i] / equal[i], and
     * the reverse multiplies by equal[i] / equal_orig[i].
     */
    private float[] equal;
    private float[] equal_orig;

    public DialogPopupPartAdd() {
        this.PARTS = new ItemPart[0];
    }


    /**
     * The record travels in the arguments bundle under the key that onCreateView reads back.
     */
    public static DialogPopupPartAdd newInstance(ItemExpPart exppart) {
        DialogPopupPartAdd partFragment = new DialogPopupPartAdd();
        Bundle bundle = new Bundle();
        bundle.putSerializable("MOVE_IN_PART_KEY", exppart);
        partFragment.setArguments(bundle);
        return partFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        EXPPART = (ItemExpPart) getArguments().getSerializable("MOVE_IN_PART_KEY");
        View v = inflater.inflate(R.layout.popup_part_add, null);
        tvPartCostTotal = v.findViewById(R.id.tvPartCostTotal);
        etPartComment = v.findViewById(R.id.etPartComment);
        etPartCostPart = v.findViewById(R.id.etPartCostPart);
        etPartCostWork = v.findViewById(R.id.etPartCostWork);
        etPartCountIn = v.findViewById(R.id.etPartCountIn);
        etPartCountOut = v.findViewById(R.id.etPartCountOut);
        llInstalled = v.findViewById(R.id.llInstalled);
        rbPartInstalledYes = v.findViewById(R.id.rbPartInstalledYes);
        rbPartInstalledNo = v.findViewById(R.id.rbPartInstalledNo);
        rbPartInstalledUndefined = v.findViewById(R.id.rbPartInstalledUndefined);
        spPartCostWorkUnit = v.findViewById(R.id.spPartCostWorkUnit);
        spPartCostPartUnit = v.findViewById(R.id.spPartCostPartUnit);
        tvPartCostWorkUnit = v.findViewById(R.id.tvPartCostWorkUnit);
        tvPartCostPartUnit = v.findViewById(R.id.tvPartCostPartUnit);
        ibtnPartAdd = v.findViewById(R.id.ibtnPartAdd);
        ibtnPartList = v.findViewById(R.id.ibtnPartList);
        ilPartName = v.findViewById(R.id.ilPartName);
        etPartName = v.findViewById(R.id.etPartName);
        llPart = v.findViewById(R.id.llPart);
        llPartName = v.findViewById(R.id.llPartName);
        // Created before the name watcher below, which writes into it on every keystroke.
        NEW_PART = new ItemPart();

        ibtnPartAdd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only toggles the mode; nothing is saved until the save button is pressed.
                create_new_part = true;
                updatePartVisibility();
            }
        });
        ibtnPartList.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                create_new_part = false;
                updatePartVisibility();
            }
        });
        etPartName.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                NEW_PART.NAME = etPartName.getText().toString().trim();
            }
        });
        etPartComment.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                EXPPART.COMMENT = etPartComment.getText().toString().trim();
            }
        });

        etPartCountIn.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // While the two counts are still equal, the out count follows the in count: with
                // both at 1, typing 2 sets the out field to "2.0". The comparison must use the old
                // values, so COUNT_IN is assigned only afterwards.
                float COUNT_IN = UtilString.ParseFloat(etPartCountIn.getText().toString());
                if (EXPPART.COUNT_IN == EXPPART.COUNT_OUT) {
                    etPartCountOut.setText(String.valueOf(COUNT_IN));
                }
                EXPPART.COUNT_IN = COUNT_IN;
                updateTotalCostField();
            }
        });

        etPartCountOut.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                float COUNT_OUT = UtilString.ParseFloat(etPartCountOut.getText().toString());
                EXPPART.COUNT_OUT = COUNT_OUT;
                updateTotalCostField();
            }
        });

        etPartCostPart.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An amount typed in another currency is stored in the base currency: with equal 2
                // and equal_orig 1, a typed 200 is stored as 200 * 1 / 2 = 100.
                float COSTPART = UtilString.ParseFloat(etPartCostPart.getText().toString());
                if (selected_money_type_part > 0) {
                    COSTPART = COSTPART * equal_orig[selected_money_type_part] / equal[selected_money_type_part];
                }
                EXPPART.COSTPART = COSTPART;
                updateTotalCostField();
            }
        });

        etPartCostWork.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                float COSTWORK = UtilString.ParseFloat(etPartCostWork.getText().toString());
                if (selected_money_type_work > 0) {
                    COSTWORK = COSTWORK * equal_orig[selected_money_type_work] / equal[selected_money_type_work];
                }
                EXPPART.COSTWORK = COSTWORK;
                updateTotalCostField();
            }
        });

        CompoundButton.OnCheckedChangeListener onInstalledChanges = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Installed state is coded 2 for yes, 1 for no and 0 for undefined, the same codes
                // updateInstallVisibility reads back.
                if (rbPartInstalledYes.isChecked()) EXPPART.INSTALLED = 2;
                if (rbPartInstalledNo.isChecked()) EXPPART.INSTALLED = 1;
                if (rbPartInstalledUndefined.isChecked()) EXPPART.INSTALLED = 0;
            }
        };
        rbPartInstalledYes.setOnCheckedChangeListener(onInstalledChanges);
        rbPartInstalledNo.setOnCheckedChangeListener(onInstalledChanges);
        rbPartInstalledUndefined.setOnCheckedChangeListener(onInstalledChanges);

        spPart = v.findViewById(R.id.spPart);
        String SortOption = "name";
        // The query is limited to the current vehicle's ID and sorted by name.
        String[] ConditionOption = new String[]{String.valueOf(AddData.CURRENT_VEH.ID), String.valueOf(0)};
        AddData.openDB();
        Cursor cursor = AddData.db.getPartFiltered(SortOption, ConditionOption);
        int count = cursor.getCount();
        if (count > 0) {
            cursor.moveToFirst();
            PARTS = new ItemPart[count];
            part_name = new String[count];
            part_avatar = new int[count];
            for (int i = 0; i < count; i++) {
                PARTS[i] = new ItemPart();
                PARTS[i].read(cursor, 0);
                part_name[i] = PARTS[i].NAME;
                part_avatar[i] = PARTS[i].AVATAR;
                // Preselects the part the record already points to and refreshes the installed row
                // for it.
                if (PARTS[i].ID == EXPPART.ID_PART) {
                    selected_part = i;
                    EXPPART.PART = PARTS[i];
                    updateInstallVisibility();
                }
                cursor.moveToNext();
            }
            cursor.close();
            // Fallback icon passed to the spinner adapter.
            int resId = getResources().getIdentifier("ic_cat_00", "drawable", getActivity().getPackageName());
            CustomSpinnerAdapter ar_adapter = new CustomSpinnerAdapter(getActivity(), part_name, part_avatar, resId, AppConst.color_primary, true);
            spPart.setAdapter(ar_adapter);
            spPart.setSelection(selected_part);
        } else {
            // With no stored parts the spinner is hidden, and create_new_part is later set so the
            // name field shows instead.
            spPart.setVisibility(View.GONE);
            cursor.close();
        }
        // index 0 is the base currency, the rest come from the money types table
        String[] money_type = new String[1];
        equal = new float[1];
        equal_orig = new float[1];
        cursor = AddData.db.getMoneyTypeAll();
        if (cursor != null) {
            cursor.moveToFirst();
            // One extra slot is reserved so index 0 can hold the base currency; rows fill slots
            // 1..n, reading the name from column 2 and the two factors from columns 4 and 5.
            money_type = new String[cursor.getCount() + 1];
            equal = new float[cursor.getCount() + 1];
            equal_orig = new float[cursor.getCount() + 1];
            for (int i = 1; i < cursor.getCount() + 1; i++) {
                money_type[i] = cursor.getString(2);
                equal[i] = Float.parseFloat(cursor.getString(4));
                equal_orig[i] = Float.parseFloat(cursor.getString(5));
                cursor.moveToNext();
            }
            cursor.close();
        }
        // Set after the loop so the base currency sits at index 0 with factors of 1 even when the
        // query returned no cursor.
        money_type[0] = AppSett.unit_currency;
        equal[0] = 1;
        equal_orig[0] = 1;
        // Both queries are done by this point, so the database is closed before any listener runs.
        AddData.closeDB();

        spPart.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                selected_part = position;
                // The record's part and ID follow the spinner; the installed row is then shown or
                // hidden for the new part.
                EXPPART.PART = PARTS[selected_part];
                EXPPART.ID_PART = PARTS[selected_part].ID;

                updateInstallVisibility();
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // A currency picker appears only when at least one money type exists beyond the base
        // currency; otherwise a fixed base-currency label is shown.
        if (money_type.length > 1) {
            spPartCostPartUnit.setVisibility(View.VISIBLE);
            spPartCostWorkUnit.setVisibility(View.VISIBLE);
            tvPartCostWorkUnit.setVisibility(View.GONE);
            tvPartCostPartUnit.setVisibility(View.GONE);
            CustomSpinnerAdapter ar_adapter = new CustomSpinnerAdapter(getActivity(), money_type);
            spPartCostPartUnit.setAdapter(ar_adapter);
            spPartCostWorkUnit.setAdapter(ar_adapter);
        } else {
            spPartCostPartUnit.setVisibility(View.GONE);
            spPartCostWorkUnit.setVisibility(View.GONE);
            tvPartCostWorkUnit.setVisibility(View.VISIBLE);
            tvPartCostPartUnit.setVisibility(View.VISIBLE);
            tvPartCostWorkUnit.setText(AppSett.unit_currency);
            tvPartCostPartUnit.setText(AppSett.unit_currency);
        }
        // on currency change, convert the entered value back to the base currency, then into the new one
        spPartCostPartUnit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                float costpart;
                String text = etPartCostPart.getText().toString().trim();
                // Empty text, or text starting with a dot or comma, counts as zero.
                if (text.length() > 0 & !text.startsWith(".") & !text.startsWith(",")) {
                    costpart = UtilString.ParseFloat(text);
                } else {
                    costpart = 0;
                }
                // The shown amount is first taken back to the base currency using the previously
                // selected currency's factors; when the selection has not changed, the amount is
                // still treated as already in the base currency.
                if (selected_money_type_part != position) {
                    costpart = costpart * equal_orig[selected_money_type_part] / equal[selected_money_type_part];
                }
                selected_money_type_part = position;
                // Example: a base amount of 100 switched to a currency with equal 2 and equal_orig
                // 1 shows 100 * 2 / 1 = 200.
                costpart = costpart * equal[selected_money_type_part] / equal_orig[selected_money_type_part];
                // On return to the base currency, a result within 1 percent of COST_PART_ORIG
                // snaps back to it, so repeated switching does not drift: 99.8 against 99.5
                // differs by about 0.3 percent, so 99.5 is used.
                if (position == 0 && 100 * Math.abs(costpart - EXPPART.COST_PART_ORIG) / (costpart != 0 ? costpart : 1) < 1)
                    costpart = EXPPART.COST_PART_ORIG;
                // setText triggers the cost watcher, which converts the shown value back into the
                // base-currency COSTPART; zero or negative amounts leave the field empty.
                etPartCostPart.setText(costpart > 0 ? UtilString.FloatFormatString(costpart, AppSett.money_round, ".", "") : "");
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spPartCostWorkUnit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                float costwork;
                String text = etPartCostWork.getText().toString().trim();
                if (text.length() > 0 & !text.startsWith(".") & !text.startsWith(",")) {
                    costwork = UtilString.ParseFloat(text);
                } else {
                    costwork = 0;
                }
                // Same conversion and 1 percent snap as for the part cost, applied to the work
                // cost and COST_WORK_ORIG.
                if (selected_money_type_work != position) {
                    costwork = costwork * equal_orig[selected_money_type_work] / equal[selected_money_type_work];
                }
                selected_money_type_work = position;
                costwork = costwork * equal[selected_money_type_work] / equal_orig[selected_money_type_work];
                if (position == 0 && 100 * Math.abs(costwork - EXPPART.COST_WORK_ORIG) / (costwork != 0 ? costwork : 1) < 1)
                    costwork = EXPPART.COST_WORK_ORIG;
                etPartCostWork.setText(costwork > 0 ? UtilString.FloatFormatString(costwork, AppSett.money_round, ".", "") : "");
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Each setText fires the matching watcher, so the record's fields are rewritten from the
        // formatted text; with no parts the fields stay empty and the total shows 0.
        if (PARTS != null && PARTS.length > 0) {
            etPartCostPart.setText(UtilString.FloatFormatString(EXPPART.COSTPART, AppSett.money_round, ".", ""));
            etPartCostWork.setText(UtilString.FloatFormatString(EXPPART.COSTWORK, AppSett.money_round, ".", ""));
            etPartComment.setText(EXPPART.COMMENT);
            etPartCountIn.setText(String.valueOf(EXPPART.COUNT_IN));
            etPartCountOut.setText(String.valueOf(EXPPART.COUNT_OUT));
            spPart.requestFocus();
        }

        v.findViewById(R.id.btnPartSave).setOnClickListener(this);
        // The delete button is hidden in adding mode.
        v.findViewById(R.id.btnPartDelete).setVisibility(AddData.EXP.PART_ADD_NO_EDIT ? View.GONE : View.VISIBLE);
        v.findViewById(R.id.btnPartDelete).setOnClickListener(this);

        // The dialog opens in new-part mode only when the vehicle has no parts to pick from.
        create_new_part = part_name.length == 0;
        updatePartVisibility();
        updateInstallVisibility();
        return v;
    }

    private void updatePartVisibility() {
        // The list row and the name row are shown one at a time; the back-to-list button appears
        // only in new-part mode.
        llPart.setVisibility(create_new_part ? View.GONE : View.VISIBLE);
        llPartName.setVisibility(create_new_part ? View.VISIBLE : View.GONE);
        ibtnPartList.setVisibility(create_new_part ? View.VISIBLE : View.GONE);
    }

    private void updateInstallVisibility() {
        // The installed row is shown only for a reusable part; the radio buttons are always set
        // from INSTALLED so they match the record.
        llInstalled.setVisibility(EXPPART.PART != null && EXPPART.PART.REUSABLE == 1 ? View.VISIBLE : View.GONE);
        rbPartInstalledYes.setChecked(EXPPART.INSTALLED == 2);
        rbPartInstalledNo.setChecked(EXPPART.INSTALLED == 1);
        rbPartInstalledUndefined.setChecked(EXPPART.INSTALLED == 0);
    }

    private void updateTotalCostField() {
        float sym = 0;
        if (PARTS != null && PARTS.length > 0) {
            // Total is in count times unit price plus work: 2 * 150 + 50 = 350, shown in the base
            // currency.
            sym = EXPPART.COUNT_IN * EXPPART.COSTPART + EXPPART.COSTWORK;
        }
        tvPartCostTotal.setText(UtilString.FloatFormatString(sym, AppSett.money_round, AppSett.digit_separator, AppSett.digit_thou) + " " + AppSett.unit_currency);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnPartSave: {
                // The record is appended to the expense only in adding mode; otherwise this branch
                // only recalculates the cost.
                if (AddData.EXP.PART_ADD_NO_EDIT) {
                    if (PARTS == null) PARTS = new ItemPart[1];
                    if (create_new_part) {
                        // A new part takes its icon from the expense's first EXPPAT_LIST entry, so
                        // that list must not be empty here.
                        NEW_PART.AVATAR = AddData.EXP.EXPPAT_LIST.get(0).PAT.AVATAR;
                        NEW_PART.add();
                        // The new part's ID is read into the record only after add() and
                        // getLastId() have run.
                        NEW_PART.getLastId();
                        EXPPART.PART = NEW_PART;
                        EXPPART.ID_PART = NEW_PART.ID;
                        EXPPART.ID_EXPENSE = AddData.EXP.ID;
                        AddData.EXP.EXPPART_LIST.add(EXPPART);
                    } else if (PARTS.length > 0) {
                        EXPPART.ID_EXPENSE = AddData.EXP.ID;
                        AddData.EXP.EXPPART_LIST.add(EXPPART);
                    }
                }
                // Sets a flag read elsewhere in the app after the cost has been recalculated.
                AddData.EXP.calcCost();
                AddData.NEED_UPD_F_PAT = true;
            }
            break;
            case R.id.btnPartDelete: {
                // Removes the entry at PART_INDEX from the expense's part list.
                AddData.EXP.EXPPART_LIST.remove(AddData.EXP.PART_INDEX);
                AddData.EXP.calcCost();
            }
            break;
        }
        // Runs for both buttons; the target fragment is refreshed and notified through
        // onActivityResult with request and result 0 before the dialog closes.
        AddData.EXP.setChangedWithCalc();
        getTargetFragment().onResume();
        getTargetFragment().onActivityResult(0, 0, null);
        dismiss();
    }
}
