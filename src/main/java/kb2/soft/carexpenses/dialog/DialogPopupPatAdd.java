/*
 * Shows a dialog for editing one pattern line (ItemExpPat) of the expense held in AddData.EXP, or
 * for adding a new one. The line and two flags arrive as fragment arguments. onCreateView loads
 * categories and money types from the database and fills the spinners. Choosing a category calls
 * initPatList, which reloads the pattern spinner. Cost fields are shown in the chosen money type,
 * but their watchers convert them back to the main currency before writing them into EXPPAT. Save
 * or delete changes EXPPAT_LIST, notifies the target fragment and dismisses the dialog.
 */
package kb2.soft.carexpenses.dialog;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import kb2.soft.carexpenses.R;
import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.common.AppSett;
import kb2.soft.carexpenses.custom.CustomSpinnerAdapter;
import kb2.soft.carexpenses.obj.ItemCat;
import kb2.soft.carexpenses.obj.ItemExpPat;
import kb2.soft.carexpenses.obj.ItemPat;
import kb2.soft.carexpenses.tool.UtilString;

/**
 * Serves as the click listener only for the save and delete buttons; every other widget gets its
 * own anonymous listener.
 */
public class DialogPopupPatAdd extends DialogFragment implements OnClickListener {
	private Spinner spPat, spCat;
	/**
	 * create_new_pat becomes true once the add button is tapped and is never reset, so save will
	 * insert NEW_PAT as a new pattern.
	 */
	private boolean create_new_pat = false, deletable;
	private TextInputLayout ilPatName;
	private EditText etPatName, etPatNote;
	private LinearLayout llPat, llPatCostPart, llPatCostWork;
	private EditText etPatCostPart, etPatCostWork;
	private Spinner spPatCostPartUnit, spPatCostWorkUnit;
	private TextView tvPatCostPartUnit, tvPatCostWorkUnit;
	/**
	 * CATS and cat_name are parallel arrays in cursor order, and selected_cat indexes both.
	 */
	private ItemCat CATS[];
	private String cat_name[];
	/**
	 * PATS, pat_name and pat_avatar are parallel arrays that initPatList rebuilds whenever a
	 * category with patterns is selected.
	 */
	private ItemPat NEW_PAT, PATS[];
	private ItemExpPat EXPPAT;
	private String pat_name[];
	private int pat_avatar[];
	/**
	 * The two money type indexes point into equal and equal_orig, where index 0 is the main
	 * currency.
	 */
	private int selected_cat, selected_pat, selected_money_type_part = 0, selected_money_type_work = 0;
	private boolean cost_fields_visible;
	/**
	 * Per money type, a value shown in type t equals the stored main-currency value times equal[t]
	 * divided by equal_orig[t]. Slot 0 is fixed at 1 and 1.
	 */
	private float equal[], equal_orig[];
	private ImageButton ibtnPatAdd;

	/**
	 * Arguments travel in a Bundle so they survive fragment recreation; the booleans are boxed as
	 * Serializable and cast back in onCreateView.
	 */
	public static DialogPopupPatAdd newInstance(ItemExpPat pat, boolean deletable, boolean cost_fields_visible) {
		DialogPopupPatAdd f = new DialogPopupPatAdd();
		Bundle args = new Bundle();
		args.putSerializable("MOVE_IN_PAT_KEY", pat);
		args.putSerializable("MOVE_IN_PAT_KEY_DELETE", deletable);
		args.putSerializable("MOVE_IN_PAT_KEY_COST", cost_fields_visible);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Window features must be requested before the dialog content is set, so this runs before
		// the view is returned.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		NEW_PAT = new ItemPat();
		// EXPPAT is edited in place; the listeners below write straight into it.
		EXPPAT = (ItemExpPat) getArguments().getSerializable("MOVE_IN_PAT_KEY");
		deletable = (Boolean) getArguments().getSerializable("MOVE_IN_PAT_KEY_DELETE");
		cost_fields_visible = (Boolean) getArguments().getSerializable("MOVE_IN_PAT_KEY_COST");

		View v = inflater.inflate(R.layout.popup_pat_add, null);
		ibtnPatAdd = (ImageButton) v.findViewById(R.id.ibtnPatAdd);
		ilPatName = (TextInputLayout) v.findViewById(R.id.ilPatName);

		etPatName = (EditText) v.findViewById(R.id.etPatName);
		etPatNote = (EditText) v.findViewById(R.id.etPatNote);
		llPat = (LinearLayout) v.findViewById(R.id.llPat);
		etPatCostPart = (EditText) v.findViewById(R.id.etPatCostPart);
		etPatCostWork = (EditText) v.findViewById(R.id.etPatCostWork);
		spPatCostWorkUnit = (Spinner) v.findViewById(R.id.spPatCostWorkUnit);
		spPatCostPartUnit = (Spinner) v.findViewById(R.id.spPatCostPartUnit);
		tvPatCostWorkUnit = (TextView) v.findViewById(R.id.tvPatCostWorkUnit);
		tvPatCostPartUnit = (TextView) v.findViewById(R.id.tvPatCostPartUnit);
		llPatCostPart = (LinearLayout) v.findViewById(R.id.llPatCostPart);
		llPatCostWork = (LinearLayout) v.findViewById(R.id.llPatCostWork);
		llPatCostPart.setVisibility(cost_fields_visible ? View.VISIBLE : View.GONE);
		llPatCostWork.setVisibility(cost_fields_visible ? View.VISIBLE : View.GONE);

		// Switches from picking an existing pattern to typing a name for a new one: hides the
		// pattern row and shows the name field.
		ibtnPatAdd.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				etPatName.requestFocus();
				llPat.setVisibility(View.GONE);
				ilPatName.setVisibility(View.VISIBLE);
				create_new_pat = true;
			}
		});
		ilPatName.setVisibility(View.GONE);

		// The cost fields start non-focusable so the keyboard does not open on them at once. The
		// first touch enables focus in touch mode, and returning false lets that touch go on
		// normally.
		etPatCostPart.setFocusable(false);
		etPatCostWork.setFocusable(false);
		etPatCostPart.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				etPatCostPart.setFocusableInTouchMode(true);
				return false;
			}
		});
		etPatCostWork.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				etPatCostWork.setFocusableInTouchMode(true);
				return false;
			}
		});
		etPatName.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable arg0) {
				// NEW_PAT.NAME follows the name field on every edit, but it is only used if save
				// runs with create_new_pat set.
				NEW_PAT.NAME = etPatName.getText().toString().trim();
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		etPatNote.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable arg0) {
				String NOTE = etPatNote.getText().toString().trim();
				// Writes only when the trimmed note differs ignoring case, so a change of letter
				// case alone is not stored.
				if (!EXPPAT.NOTE.equalsIgnoreCase(NOTE)) {
					EXPPAT.NOTE = NOTE;
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		spPat = (Spinner) v.findViewById(R.id.spPat);
		spCat = (Spinner) v.findViewById(R.id.spCat);

		AddData.openDB();
		Cursor cursor = AddData.db.getCatSorted("name");
		int count = cursor.getCount();
		CATS = new ItemCat[count];
		cat_name = new String[count];
		if (count > 0) {
			cursor.moveToFirst();
			for (int i = 0; i < count; i++) {
				CATS[i] = new ItemCat();
				CATS[i].read(cursor);
				cat_name[i] = CATS[i].NAME;
				// selected_cat stays 0 unless an existing line is being edited and its pattern's
				// category matches this row.
				if (!AddData.EXP.PAT_ADD_NO_EDIT && EXPPAT.PAT.ID_CATEGORY == CATS[i].ID) {
					selected_cat = i;
				}
				cursor.moveToNext();
			}
		}
		cursor.close();
		CustomSpinnerAdapter ar_adapter = new CustomSpinnerAdapter(getActivity(), cat_name);
		spCat.setAdapter(ar_adapter);
		// Also fires for the initial setSelection, so the pattern list is first built here rather
		// than directly in onCreateView.
		spCat.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				selected_cat = position;
				initPatList();
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		spCat.setSelection(selected_cat);

		// Index 0 of each array is kept for the main currency, and cursor rows fill 1..count.
		// Column 2 is the name and columns 4 and 5 are the factors. If the cursor is null, the
		// arrays keep length 1.
		Cursor cursor1 = AddData.db.getMoneyTypeAll();
		String[] money_type = new String[1];
		equal = new float[1];
		equal_orig = new float[1];
		if (cursor1 != null) {
			cursor1.moveToFirst();
			money_type = new String[cursor1.getCount() + 1];
			equal = new float[cursor1.getCount() + 1];
			equal_orig = new float[cursor1.getCount() + 1];
			for (int t = 1; t < cursor1.getCount() + 1; t++) {
				money_type[t] = cursor1.getString(2);
				equal[t] = Float.parseFloat(cursor1.getString(4));
				equal_orig[t] = Float.parseFloat(cursor1.getString(5));
				cursor1.moveToNext();
			}
			cursor1.close();
		}
		money_type[0] = AppSett.unit_currency;
		equal[0] = 1;
		equal_orig[0] = 1;
		AddData.closeDB();

		// With only the main currency available, static labels replace the unit spinners.
		if (money_type.length > 1) {
			spPatCostPartUnit.setVisibility(View.VISIBLE);
			spPatCostWorkUnit.setVisibility(View.VISIBLE);
			tvPatCostWorkUnit.setVisibility(View.GONE);
			tvPatCostPartUnit.setVisibility(View.GONE);
			CustomSpinnerAdapter ar_adapter1 = new CustomSpinnerAdapter(getActivity(), money_type);
			spPatCostPartUnit.setAdapter(ar_adapter1);
			spPatCostWorkUnit.setAdapter(ar_adapter1);
		} else {
			spPatCostPartUnit.setVisibility(View.GONE);
			spPatCostWorkUnit.setVisibility(View.GONE);
			tvPatCostWorkUnit.setVisibility(View.VISIBLE);
			tvPatCostPartUnit.setVisibility(View.VISIBLE);
			tvPatCostWorkUnit.setText(AppSett.unit_currency);
			tvPatCostPartUnit.setText(AppSett.unit_currency);
		}
		// Converts the shown text from the old type to the new one: first back to the main
		// currency using the old type's factors, then into the new type. Example: with equal[1]=2
		// and equal_orig[1]=1, 10 in type 0 becomes 20 in type 1, and 20 goes back to 10. Text
		// that starts with a dot or comma counts as 0.
		spPatCostPartUnit.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				float costpart = 0;
				String text = etPatCostPart.getText().toString().trim();
				if (text.length() > 0 && !text.startsWith(".") && !text.startsWith(",")) {
					costpart = UtilString.ParseFloat(text);
				}
				if (selected_money_type_part != position) {
					costpart = (costpart * equal_orig[selected_money_type_part]) / equal[selected_money_type_part];
				}
				selected_money_type_part = position;
				costpart = (costpart * equal[selected_money_type_part]) / equal_orig[selected_money_type_part];

				// back in the main currency, snap to the original cost if within 1%
				if (position == 0) {
					// The difference is taken relative to the current value, with a divisor of 1
					// when that value is zero. Example: 99.5 against an original of 100 gives
					// about 0.5, which is below 1, so 100 is restored.
					if (((100 * Math.abs(costpart - EXPPAT.COST_PART_ORIG)) / (costpart != 0 ? costpart : 1)) < 1) {
						costpart = EXPPAT.COST_PART_ORIG;
					}
				}
				// A value of zero or less leaves the field empty. Once the watcher below is
				// attached, this setText also stores the value back into EXPPAT.COSTPART.
				etPatCostPart.setText(costpart > 0 ? UtilString.FloatFormatString(costpart, AppSett.money_round, ".", "") : "");
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		// Same conversion as the part-cost listener, applied to the work cost and snapping to
		// COST_WORK_ORIG.
		spPatCostWorkUnit.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				float costwork = 0;
				String text = etPatCostWork.getText().toString().trim();
				if (text.length() > 0 && !text.startsWith(".") && !text.startsWith(",")) {
					costwork = UtilString.ParseFloat(text);
				}
				if (selected_money_type_work != position) {
					costwork = (costwork * equal_orig[selected_money_type_work]) / equal[selected_money_type_work];
				}
				selected_money_type_work = position;
				costwork = (costwork * equal[selected_money_type_work]) / equal_orig[selected_money_type_work];
				if (position == 0) {
					if (((100 * Math.abs(costwork - EXPPAT.COST_WORK_ORIG)) / (costwork != 0 ? costwork : 1)) < 1) {
						costwork = EXPPAT.COST_WORK_ORIG;
					}
				}
				etPatCostWork.setText(costwork > 0 ? UtilString.FloatFormatString(costwork, AppSett.money_round, ".", "") : "");
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		// Initial texts are set before the cost watchers are attached, so they do not write back
		// into EXPPAT here.
		etPatCostPart.setText(UtilString.FloatFormatString(EXPPAT.COSTPART, AppSett.money_round, ".", ""));
		etPatCostWork.setText(UtilString.FloatFormatString(EXPPAT.COSTWORK, AppSett.money_round, ".", ""));
		etPatNote.setText(EXPPAT.NOTE);
		etPatCostPart.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable arg0) {
				// Stored costs stay in the main currency. Example: 20 typed in a type with equal 2
				// and equal_orig 1 stores 10.
				float COSTPART = UtilString.ParseFloat(etPatCostPart.getText().toString());
				if (selected_money_type_part > 0) {
					COSTPART = (COSTPART * equal_orig[selected_money_type_part]) / equal[selected_money_type_part];
				}
				EXPPAT.COSTPART = COSTPART;
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		etPatCostWork.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable arg0) {
				float COSTWORK = UtilString.ParseFloat(etPatCostWork.getText().toString());
				if (selected_money_type_work > 0) {
					COSTWORK = (COSTWORK * equal_orig[selected_money_type_work]) / equal[selected_money_type_work];
				}
				EXPPAT.COSTWORK = COSTWORK;
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		v.findViewById(R.id.btnPatSave).setOnClickListener(this);
		// Delete is shown only when an existing line is being edited and the caller passed
		// deletable as true.
		v.findViewById(R.id.btnPatDelete).setVisibility(
				(!AddData.EXP.PAT_ADD_NO_EDIT && deletable) ? View.VISIBLE : View.GONE);
		v.findViewById(R.id.btnPatDelete).setOnClickListener(this);
		return v;
	}

	/**
	 * Loads the selected category's patterns for the current vehicle, sorted by name. When
	 * editing, it preselects the line's pattern and sets EXPPAT.PAT. With no patterns, it only
	 * hides the pattern spinner.
	 */
	private void initPatList() {
		AddData.openDB();
		Cursor cursor;
		String SortOption = "p.name";
		String[] selectionArgs = { String.valueOf(CATS[selected_cat].ID), String.valueOf(AddData.CURRENT_VEH.ID) };
		cursor = AddData.db.getPatCatVehFiltered(SortOption, selectionArgs);
		int count = cursor.getCount();
		if (count > 0) {
			cursor.moveToFirst();
			PATS = new ItemPat[count];
			pat_name = new String[count];
			pat_avatar = new int[count];
			for (int i = 0; i < count; i++) {
				PATS[i] = new ItemPat();
				PATS[i].read(cursor);
				pat_name[i] = PATS[i].NAME;
				pat_avatar[i] = PATS[i].AVATAR;
				if (!AddData.EXP.PAT_ADD_NO_EDIT && PATS[i].ID == EXPPAT.ID_PATTERN) {
					selected_pat = i;
					EXPPAT.PAT = PATS[i];
				}
				cursor.moveToNext();
			}
			cursor.close();
			// selected_pat may be left over from a longer list in an earlier category, so an
			// out-of-range value falls back to 0.
			if (selected_pat >= pat_name.length) {
				selected_pat = 0;
			}
			// Looks up the ic_cat_00 drawable by name and passes it to the adapter together with
			// the category color.
			int resId = getResources().getIdentifier("ic_cat_00", "drawable", getActivity().getPackageName());
			CustomSpinnerAdapter ar_adapter = new CustomSpinnerAdapter(getActivity(), pat_name, pat_avatar, resId,
					CATS[selected_cat].COLOR, false);
			spPat.setAdapter(ar_adapter);
			spPat.setOnItemSelectedListener(new OnItemSelectedListener() {
				// A pick updates EXPPAT's pattern at once. Choosing the fuel pattern opens a
				// prompt that cannot be cancelled.
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					selected_pat = position;
					EXPPAT.PAT = PATS[selected_pat];
					EXPPAT.ID_PATTERN = PATS[selected_pat].ID;
					if (EXPPAT.ID_PATTERN == AddData.ID_PATTERN_FUEL) {
						new AlertDialog.Builder(getActivity())
								.setTitle(R.string.dialog_exp_add_go_to_fuel_title)
								.setMessage(R.string.dialog_exp_add_go_to_fuel_message)
								.setCancelable(false)
								.setPositiveButton(R.string.dialog_exp_add_go_to_fuel_yes,
										new DialogInterface.OnClickListener() {
											// Yes closes this dialog and the activity, then hands
											// off to AddData.Do.
											public void onClick(DialogInterface dialog, int id) {
												DialogPopupPatAdd.this.dismiss();
												getActivity().finish();
												AddData.Do(getActivity(), 1, 4);
											}
										})
								.setNegativeButton(R.string.dialog_exp_add_go_to_fuel_no,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												// No moves the selection off the fuel pattern: to
												// the first entry, else to the second if there is
												// one, else to the first category. Each setSelection
												// runs the matching listener again.
												if (selected_pat > 0) {
													selected_pat = 0;
													spPat.setSelection(selected_pat);
												} else if (pat_name.length > 1) {
													selected_pat = 1;
													spPat.setSelection(selected_pat);
												} else {
													selected_cat = 0;
													spCat.setSelection(selected_cat);
												}
											}
										}).show();
					}
				}

				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			spPat.setVisibility(View.VISIBLE);
			spPat.setSelection(selected_pat);
		} else {
			spPat.setVisibility(View.GONE);
			cursor.close();
		}
		AddData.closeDB();
	}

	/**
	 * Both paths end by marking the expense changed, calling onResume and onActivityResult
	 * directly on the target fragment, and dismissing the dialog. The caller must have set a
	 * target fragment.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnPatSave:
			// The new pattern is inserted first, with the current category, and NEW_PAT.ID then
			// becomes the line's pattern id.
			if (create_new_pat) {
				NEW_PAT.ID_CATEGORY = CATS[selected_cat].ID;
				NEW_PAT.add();
				NEW_PAT.getLastId();
				EXPPAT.PAT = NEW_PAT;
				EXPPAT.ID_PATTERN = NEW_PAT.ID;
			}
			EXPPAT.ID_EXPENSE = AddData.EXP.ID;
			// A line with the fuel pattern is never put into EXPPAT_LIST.
			if (EXPPAT.ID_PATTERN != AddData.ID_PATTERN_FUEL) {
				// Editing replaces the entry at PAT_INDEX and keeps its position; adding appends
				// to the end.
				if (!AddData.EXP.PAT_ADD_NO_EDIT) {
					AddData.EXP.EXPPAT_LIST.remove(AddData.EXP.PAT_INDEX);
					AddData.EXP.EXPPAT_LIST.add(AddData.EXP.PAT_INDEX, EXPPAT);
				} else {
					AddData.EXP.EXPPAT_LIST.add(EXPPAT);
				}
			}
			break;
		case R.id.btnPatDelete:
			// The entry is removed only if the pattern list loaded at least one pattern, but the
			// cost is recalculated either way.
			if (PATS != null && PATS.length > 0) {
				AddData.EXP.EXPPAT_LIST.remove(AddData.EXP.PAT_INDEX);
			}
			AddData.EXP.calcCost();
			break;
		}
		AddData.EXP.setChangedWithCalc();
		getTargetFragment().onResume();
		getTargetFragment().onActivityResult(0, 0, null);
		this.dismiss();
	}
}
