/*
 * Constant colours and per-slot filter options. filter_settings has one row per filter slot, and
 * AppSett sizes its FILTER array from its length, so adding a row adds a slot. Each row's four
 * flags are read in the order the comment above the array gives.
 */
package kb2.soft.carexpenses.common;

/**
 * Fixed values: the colours (ARGB) the lists draw with, and the filter slots.
 */
public class AppConst {

    /** Palette a category's COLOR indexes. */
    public static final int[] color_list = {
            0xFFF44336, 0xFFE91E63, 0xFF9C27B0, 0xFF673AB7, 0xFF3F51B5, 0xFF2196F3,
            0xFF03A9F4, 0xFF00BCD4, 0xFF009688, 0xFF4CAF50, 0xFF8BC34A, 0xFFCDDC39,
            0xFFFFC107, 0xFFFF9800, 0xFFFF5722, 0xFF795548, 0xFF9E9E9E, 0xFF607D8B
    };
    public static final int color_primary = 0xFF3F51B5;
    public static final int color_selection = 0xFFFF9800;
    public static final int color_text_hint = 0xFF9E9E9E;

    /**
     * Per filter slot (AppSett.FILTER index, DialogPopupFilterExp.newInstance): {category section
     * shown, not-defined box shown, vehicle section shown, without the vehicle section: leave the
     * vehicle filter alone (true) or pin it to the current vehicle (false)}.
     * Slot 1 is the parts list, slot 4 the notes list; both filter by vehicle only. No list uses
     * slots 0, 2 and 3 yet.
     */
    public static final boolean[][] filter_settings = {
            {true, true, true, true},
            {false, false, true, true},     // 1 parts
            {true, true, true, true},
            {true, true, true, true},
            {false, false, true, true},     // 4 notes
    };
}
