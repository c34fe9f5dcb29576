/*
 * Edits the purchase and sale data of the vehicle held in the shared AddData.VEH record: prices,
 * mileages, dates, and whether each date is counted. It also offers buttons to open the archive
 * dialog and to delete all expenses or all refills after a confirmation. onCreateView finds the
 * views and attaches listeners that write each edit straight into AddData.VEH, calling
 * setChangedWithCalc when a value actually changes. onResume then runs updateView, which copies
 * the record back into the views, so it relies on onCreateView having assigned every view field
 * first. The two date callbacks are fields handed to DatePickerFragment and write the chosen date
 * into the record.
 */
package kb2.soft.carexpenses;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.common.AppSett;
import kb2.soft.carexpenses.dialog.DatePickerFragment;
import kb2.soft.carexpenses.dialog.DialogVehArchive;
import kb2.soft.carexpenses.tool.UtilCalendar;
import kb2.soft.carexpenses.tool.UtilString;

public class FragmentAddVeh03 extends android.support.v4.app.Fragment
{
	// Это фрагмент - страничник 3 в AddVeh

	private EditText etBuyPrice, etSellPrice, etDateBuy, etDateSell, etMileageBuy, etMileageSell;
	private ImageButton ibtnDeleteDateBuy, ibtnDeleteDateSell;
	private TextView tvBuyPriceUnitBefore, tvBuyPriceUnitAfter, tvSellPriceUnitBefore, tvSellPriceUnitAfter, tvBuyMileageUnit, tvSellMileageUnit;
	private CheckBox chbBuyCalc, chbSellCalc;
	/**
	 * Hold the most recently shown picker for each date; each tap on a date row replaces it with a
	 * new instance.
	 */
	private DialogFragment DialogDatePickerBuy, DialogDatePickerSell;
	private Button btnVehArchive, btnVehDeleteAllExpenses, btnVehDeleteAllRefills;
	private CardView cvVehArchive;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_add_veh_03, container, false);

		etBuyPrice = view.findViewById(R.id.etBuyPrice);
		etSellPrice = view.findViewById(R.id.etSellPrice);
		etDateBuy = view.findViewById(R.id.etDateBuy);
		etDateSell = view.findViewById(R.id.etDateSell);
		etMileageBuy = view.findViewById(R.id.etMileageBuy);
		etMileageSell = view.findViewById(R.id.etMileageSell);
		tvBuyPriceUnitBefore = view.findViewById(R.id.tvBuyPriceUnitBefore);
		tvBuyPriceUnitAfter = view.findViewById(R.id.tvBuyPriceUnitAfter);
		tvSellPriceUnitBefore = view.findViewById(R.id.tvSellPriceUnitBefore);
		tvSellPriceUnitAfter = view.findViewById(R.id.tvSellPriceUnitAfter);
		chbBuyCalc = view.findViewById(R.id.chbBuyCalc);
		chbSellCalc = view.findViewById(R.id.chbSellCalc);
		tvBuyMileageUnit = view.findViewById(R.id.tvMileageBuyUnit);
		tvSellMileageUnit = view.findViewById(R.id.tvMileageSellUnit);
		cvVehArchive = view.findViewById(R.id.cvVehArchive);
		// The archive card is hidden here, and no code in this class makes it visible again.
		cvVehArchive.setVisibility(View.GONE);
		btnVehArchive = view.findViewById(R.id.btnVehArchive);
		btnVehDeleteAllExpenses = view.findViewById(R.id.btnVehDeleteAllExpenses);
		btnVehDeleteAllRefills = view.findViewById(R.id.btnVehDeleteAllRefills);
		ibtnDeleteDateBuy = view.findViewById(R.id.ibtnDeleteDateBuy);
		ibtnDeleteDateSell = view.findViewById(R.id.ibtnDeleteDateSell);

		// Both labels are built at runtime by joining two string resources with " - ", so the
		// wording follows the current resources.
		btnVehDeleteAllExpenses.setText(getContext().getResources().getString(R.string.expenses) + " - " + getContext().getResources().getString(R.string.deleteall));
		btnVehDeleteAllRefills.setText(getContext().getResources().getString(R.string.refills) + " - " + getContext().getResources().getString(R.string.deleteall));

		ibtnDeleteDateBuy.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Clearing drops both the calendar and the exist flag, so updateView will no
				// longer refill the date field or touch the checkbox; the record is marked changed
				// like any other edit.
				AddData.VEH.BUY_DATE_CALENDAR = null;
				AddData.VEH.BUY_DATE_EXIST = false;
				AddData.VEH.setChangedWithCalc();
				etDateBuy.setText("");
			}
		});

		ibtnDeleteDateSell.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Same clearing steps as for the buy date, applied to the sale date.
				AddData.VEH.SELL_DATE_CALENDAR = null;
				AddData.VEH.SELL_DATE_EXIST = false;
				AddData.VEH.setChangedWithCalc();
				etDateSell.setText("");
			}
		});

		btnVehArchive.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Passes the vehicle id and its BUY_DATE and SELL_DATE fields, not the calendar
				// fields edited on this page.
				DialogFragment dialog = DialogVehArchive.newInstance(AddData.VEH.ID, AddData.VEH.BUY_DATE, AddData.VEH.SELL_DATE);
				dialog.show(getFragmentManager(), "datePicker");
			}
		});

		btnVehDeleteAllExpenses.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Deletion runs only from the positive button; the negative button does nothing,
				// and the dialog simply closes.
				AlertDialog ad = new AlertDialog.Builder(getContext())
						.setMessage(R.string.delete_confirm)
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Delete all expenses of the vehicle
								AddData.Do(getContext(), 9, 3);
							}
						})
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which) { }
						})
						.create();
				ad.show();
			}
		});

		btnVehDeleteAllRefills.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Same confirm-then-delete flow as for expenses, with different arguments to
				// AddData.Do.
				AlertDialog ad = new AlertDialog.Builder(getContext())
						.setMessage(R.string.delete_confirm)
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Delete all refills of the vehicle
								AddData.Do(getContext(), 18, 4);
							}
						})
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which) { }
						})
						.create();
				ad.show();
			}
		});

		view.findViewById(R.id.llDateBuy).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The picker opens preset to BIRTHDAY_CALENDAR, and the chosen date comes back
				// through myCallBackBuy.
				DialogDatePickerBuy = DatePickerFragment.newInstance(AddData.VEH.BIRTHDAY_CALENDAR, myCallBackBuy);
				DialogDatePickerBuy.show(getFragmentManager(), "datePicker");
			}
		});

		view.findViewById(R.id.llDateSell).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Also preset to BIRTHDAY_CALENDAR; the result arrives in myCallBackSell.
				DialogDatePickerSell = DatePickerFragment.newInstance(AddData.VEH.BIRTHDAY_CALENDAR, myCallBackSell);
				DialogDatePickerSell.show(getFragmentManager(), "datePicker");
			}
		});

		etBuyPrice.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int after) { }

			@Override
			public void afterTextChanged(Editable editable)
			{
				// Parses on every edit, but the record is updated and marked changed only when the
				// parsed value differs from the stored one. If updateView refills the field with
				// text that parses back to the stored value, no change is flagged.
				// setChangedWithCalc runs before the new value is stored.
				float BUY_PRICE = UtilString.ParseFloat(etBuyPrice.getText().toString());
				if (AddData.VEH.BUY_PRICE != BUY_PRICE)
				{
					AddData.VEH.setChangedWithCalc();
					AddData.VEH.BUY_PRICE = BUY_PRICE;
				}
			}
		});

		etSellPrice.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int after) { }

			@Override
			public void afterTextChanged(Editable editable)
			{
				// Same compare-then-store rule as the buy price.
				float SELL_PRICE = UtilString.ParseFloat(etSellPrice.getText().toString());
				if (AddData.VEH.SELL_PRICE != SELL_PRICE)
				{
					AddData.VEH.setChangedWithCalc();
					AddData.VEH.SELL_PRICE = SELL_PRICE;
				}
			}
		});

		etMileageSell.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int after) { }

			@Override
			public void afterTextChanged(Editable editable)
			{
				// Mileages are parsed as int, unlike the float prices, but follow the same
				// compare-then-store rule.
				int SELL_MILEAGE = UtilString.ParseInt(etMileageSell.getText().toString());
				if (AddData.VEH.SELL_MILEAGE != SELL_MILEAGE)
				{
					AddData.VEH.setChangedWithCalc();
					AddData.VEH.SELL_MILEAGE = SELL_MILEAGE;
				}
			}
		});

		etMileageBuy.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int after) { }

			@Override
			public void afterTextChanged(Editable editable)
			{
				int BUY_MILEAGE = UtilString.ParseInt(etMileageBuy.getText().toString());
				if (AddData.VEH.BUY_MILEAGE != BUY_MILEAGE)
				{
					AddData.VEH.setChangedWithCalc();
					AddData.VEH.BUY_MILEAGE = BUY_MILEAGE;
				}
			}
		});

		chbBuyCalc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
			{
				// BUY_CALC becomes 1 only when a buy date exists and the box is checked. For
				// example, checking it with no date stored gives 0. The setChecked call in
				// updateView also fires this listener, which writes the value back.
				AddData.VEH.BUY_CALC = (AddData.VEH.BUY_DATE_EXIST && isChecked) ? 1 : 0;
			}
		});

		chbSellCalc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
			{
				// Same rule for the sale date and SELL_CALC.
				AddData.VEH.SELL_CALC = (AddData.VEH.SELL_DATE_EXIST && isChecked) ? 1 : 0;
			}
		});

		return view;
	}

	@Override
	public void onResume()
	{
		// updateView runs on every resume, before the superclass call, so the page shows the
		// current AddData.VEH each time it comes back.
		updateView();
		super.onResume();
	}

	/**
	 * DatePickerDialog passes monthOfYear zero-based (0 = January), and it goes to
	 * UtilCalendar.setDate unchanged. Setting the date also sets BUY_DATE_EXIST and the change
	 * flag, and enables its "count in statistics" box.
	 */
	private DatePickerDialog.OnDateSetListener myCallBackBuy = new DatePickerDialog.OnDateSetListener()
	{
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
		{
			AddData.VEH.BUY_DATE_CALENDAR = UtilCalendar.setDate(dayOfMonth, monthOfYear, year);
			AddData.VEH.BUY_DATE_EXIST = true;
			AddData.VEH.setChangedWithCalc();
			etDateBuy.setText(UtilString.DateFormat(AddData.VEH.BUY_DATE_CALENDAR, AppSett.date_format, AppSett.date_separator));
			chbBuyCalc.setEnabled(true);
		}
	};

	/**
	 * Sale counterpart of myCallBackBuy: it stores SELL_DATE_CALENDAR, sets SELL_DATE_EXIST, flags
	 * the change and enables chbSellCalc.
	 */
	private DatePickerDialog.OnDateSetListener myCallBackSell = new DatePickerDialog.OnDateSetListener()
	{
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
		{
			AddData.VEH.SELL_DATE_CALENDAR = UtilCalendar.setDate(dayOfMonth, monthOfYear, year);
			AddData.VEH.SELL_DATE_EXIST = true;
			AddData.VEH.setChangedWithCalc();
			etDateSell.setText(UtilString.DateFormat(AddData.VEH.SELL_DATE_CALENDAR, AppSett.date_format, AppSett.date_separator));
			chbSellCalc.setEnabled(true);
		}
	};

	/**
	 * Copies AddData.VEH into the views; it uses every view field, so it must run after
	 * onCreateView.
	 */
	private void updateView()
	{
		tvBuyPriceUnitBefore.setText(AddData.VEH.CURRENCY);
		tvBuyPriceUnitAfter.setText(AddData.VEH.CURRENCY);
		tvSellPriceUnitBefore.setText(AddData.VEH.CURRENCY);
		tvSellPriceUnitAfter.setText(AddData.VEH.CURRENCY);
		// ORDER_CURRENCY 0 shows the currency label before each price, and any positive value
		// shows it after. For example, 1 hides both "before" labels and shows both "after" labels;
		// a negative value hides all four.
		tvBuyPriceUnitBefore.setVisibility(AddData.VEH.ORDER_CURRENCY == 0 ? View.VISIBLE : View.GONE);
		tvBuyPriceUnitAfter.setVisibility(AddData.VEH.ORDER_CURRENCY > 0 ? View.VISIBLE : View.GONE);
		tvSellPriceUnitBefore.setVisibility(AddData.VEH.ORDER_CURRENCY == 0 ? View.VISIBLE : View.GONE);
		tvSellPriceUnitAfter.setVisibility(AddData.VEH.ORDER_CURRENCY > 0 ? View.VISIBLE : View.GONE);

		// MIL_UNIT is used directly as an index into this array, so it must lie within the array's
		// bounds.
		String[] _mileage_unit_val = getResources().getStringArray(R.array.veh_mileage_array_value);
		tvBuyMileageUnit.setText(_mileage_unit_val[AddData.VEH.MIL_UNIT]);
		tvSellMileageUnit.setText(_mileage_unit_val[AddData.VEH.MIL_UNIT]);

		// Only positive values are written back; zero or a negative value leaves the field with
		// whatever text it already has.
		if (AddData.VEH.BUY_PRICE > 0) etBuyPrice.setText(String.valueOf(AddData.VEH.BUY_PRICE));
		if (AddData.VEH.SELL_PRICE > 0) etSellPrice.setText(String.valueOf(AddData.VEH.SELL_PRICE));
		if (AddData.VEH.BUY_MILEAGE > 0) etMileageBuy.setText(String.valueOf(AddData.VEH.BUY_MILEAGE));
		if (AddData.VEH.SELL_MILEAGE > 0) etMileageSell.setText(String.valueOf(AddData.VEH.SELL_MILEAGE));

		// Without a stored date, the date field and checkbox are left untouched. With one, the
		// checkbox is enabled and checked exactly when BUY_CALC is 1.
		if (AddData.VEH.BUY_DATE_EXIST)
		{
			etDateBuy.setText(UtilString.DateFormat(AddData.VEH.BUY_DATE_CALENDAR, AppSett.date_format, AppSett.date_separator));
			chbBuyCalc.setEnabled(true);
			chbBuyCalc.setChecked(AddData.VEH.BUY_CALC == 1);
		}
		// Same handling for the sale date, driven by SELL_DATE_EXIST and SELL_CALC.
		if (AddData.VEH.SELL_DATE_EXIST)
		{
			etDateSell.setText(UtilString.DateFormat(AddData.VEH.SELL_DATE_CALENDAR, AppSett.date_format, AppSett.date_separator));
			chbSellCalc.setEnabled(true);
			chbSellCalc.setChecked(AddData.VEH.SELL_CALC == 1);
		}
	}
}
