/*
 * Opens a DatePickerDialog set to the given date, or to today for null, and hands the picked date
 * straight to the given listener.
 */
package kb2.soft.carexpenses.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.Calendar;

/**
 * Date picker opened on the given date; the picked date goes to the given listener.
 */
public class DatePickerFragment extends DialogFragment {
	private Calendar date;
	private DatePickerDialog.OnDateSetListener listener;

	public static DatePickerFragment newInstance(Calendar date, DatePickerDialog.OnDateSetListener listener) {
		DatePickerFragment fragment = new DatePickerFragment();
		fragment.date = date != null ? date : Calendar.getInstance();
		fragment.listener = listener;
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Date and listener live only in fields, so after the system rebuilds the fragment date is
		// null and falls back to today.
		if (date == null) date = Calendar.getInstance();
		// Calendar months count from 0, as DatePickerDialog expects, so the month passes
		// unchanged.
		return new DatePickerDialog(getActivity(), listener, date.get(Calendar.YEAR), date.get(Calendar.MONTH),
				date.get(Calendar.DAY_OF_MONTH));
	}
}
