/*
 * Shows the given strings as a tappable list and reports the tapped index to the DialogInterface
 * it was created with. The action is always 0, so a caller can tell its lists apart only by which
 * one it opened.
 */
package kb2.soft.carexpenses.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import kb2.soft.carexpenses.fragments.DialogInterface;

/**
 * A plain list dialog; the chosen index goes back through onActionChoosen(0, index).
 */
public class DialogList extends DialogFragment {
	private DialogInterface listener;
	private String[] items;

	public static DialogList newInstance(DialogInterface listener, String[] items) {
		DialogList dialog = new DialogList();
		dialog.listener = listener;
		dialog.items = items;
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Restored by the system the listener is gone; a choice then only closes the list.
		return new AlertDialog.Builder(getActivity())
				.setItems(items == null ? new String[0] : items, new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(android.content.DialogInterface dialog, int which) {
						// which is the zero-based index into items.
						if (listener != null) listener.onActionChoosen(0, which);
					}
				})
				.create();
	}
}
