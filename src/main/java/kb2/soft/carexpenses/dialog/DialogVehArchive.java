/*
 * Builds a one-button alert whose message is the buy and sell dates joined by " - ", each
 * formatted with the app's date format and separator.
 */
package kb2.soft.carexpenses.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import kb2.soft.carexpenses.R;
import kb2.soft.carexpenses.common.AppSett;
import kb2.soft.carexpenses.tool.UtilString;

/**
 * Shows the period a vehicle was owned (buy and sell date). FragmentAddVeh03 keeps the card with
 * its button hidden, so nothing opens this at present. The id is not needed to show the dates.
 */
public class DialogVehArchive extends DialogFragment {
	/**
	 * Kept only in fields, so a dialog rebuilt by the system has both at 0.
	 */
	private int buyDate, sellDate;

	public static DialogVehArchive newInstance(int id, int buyDate, int sellDate) {
		DialogVehArchive dialog = new DialogVehArchive();
		dialog.buyDate = buyDate;
		dialog.sellDate = sellDate;
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A date of 0 or less leaves its side empty: buyDate set and sellDate 0 gives "<buy date>
		// - ", and both at 0 give " - ".
		String period = (buyDate > 0 ? UtilString.DateFormat(buyDate, AppSett.date_format, AppSett.date_separator) : "")
				+ " - " + (sellDate > 0 ? UtilString.DateFormat(sellDate, AppSett.date_format, AppSett.date_separator) : "");
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.main_veh_archive)
				.setMessage(period)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
