/*
 * Pairs writing an item as one line of named fields, or as its header, with reading such a line
 * back.
 */
package kb2.soft.carexpenses.obj;

import android.content.Context;

/** Export of an item as a text line and its import back. */
public interface ItemExportInterface {
	StringBuilder getFields(boolean for_all, String vehicle_name, boolean header);

	boolean parse(Context context, String[] header, String[] values, String separator);
}
