/*
 * Gathers what one list row reads from an item (texts, avatar, colour, counts and progress), so
 * notes and parts share one row layout. The implementations shown answer null, 0 or -1 where a
 * value does not apply.
 */
package kb2.soft.carexpenses.obj;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/** What a list row shows of an item. */
public interface ItemListInterface {
	int getId();

	int getItemModificator();

	String getTitle();

	String getSubTitle();

	String[] getSubTitles(Context context);

	boolean[] getSubTitleHighLight();

	ArrayList getSubItems();

	String getAvatarString();

	int getAvatarLayoutResId();

	int getAvatarSizeInPx(Context context);

	int getAvatarResId();

	String getAvatarResBase();

	Drawable getAvatarDrawable(Context context);

	int getColor();

	int getColorCode();

	int getChildCount();

	String getChildCountText(Context context);

	int getImageCount();

	int getPeriodType();

	int getProgress();
}
