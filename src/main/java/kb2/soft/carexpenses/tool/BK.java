/*
 * Picks the number of card grid columns from the current configuration's screen width, for example
 * 599dp gives 1 and 600dp gives 2.
 */
package kb2.soft.carexpenses.tool;

import android.content.Context;

public class BK {

    /** Card grid columns for the screen width: 1 on a phone, 2 from 600dp (tablets, landscape). */
    public static int getDisplayColumns(Context context) {
        int width_dp = context.getResources().getConfiguration().screenWidthDp;
        return width_dp >= 600 ? 2 : 1;
    }
}
