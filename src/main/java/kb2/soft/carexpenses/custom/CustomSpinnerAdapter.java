/*
 * Supplies spinner rows either from the platform's plain text layouts or, in avatar mode, from
 * item_spinner_avatar with an icon next to each name. The constructor fixes the mode: the plain
 * one leaves avatars null. getView and getDropDownView both test that field, so in avatar mode
 * both the closed spinner and its drop-down go through bind.
 */
package kb2.soft.carexpenses.custom;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import kb2.soft.carexpenses.R;
import kb2.soft.carexpenses.common.AppConst;

/**
 * Spinner adapter of plain names, or of names with an avatar: the icon is baseResId + avatars[i]
 * on a round background tinted with color. colorIsValue tells whether color is a colour value
 * (true) or an index into AppConst.color_list (false, as a category's COLOR is).
 */
public class CustomSpinnerAdapter extends ArrayAdapter<String> {
	private final int[] avatars;
	private final int baseResId;
	private final int color;

	public CustomSpinnerAdapter(Context context, String[] names) {
		super(context, android.R.layout.simple_spinner_item, names);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		avatars = null;
		baseResId = 0;
		color = 0;
	}

	public CustomSpinnerAdapter(Context context, String[] names, int[] avatars, int baseResId, int color, boolean colorIsValue) {
		super(context, R.layout.item_spinner_avatar, R.id.tvSpinnerName, names);
		this.avatars = avatars;
		this.baseResId = baseResId;
		// With colorIsValue false, color is an index: 3 stores AppConst.color_list[3].
		this.color = colorIsValue ? color : AppConst.color_list[color];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return avatars == null ? super.getView(position, convertView, parent) : bind(position, convertView, parent);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return avatars == null ? super.getDropDownView(position, convertView, parent) : bind(position, convertView, parent);
	}

	private View bind(int position, View view, ViewGroup parent) {
		// A recycled row is refilled in place; a new one is inflated only when there is none to
		// reuse.
		if (view == null) view = LayoutInflater.from(getContext()).inflate(R.layout.item_spinner_avatar, parent, false);
		((TextView) view.findViewById(R.id.tvSpinnerName)).setText(getItem(position));
		ImageView ivAvatar = view.findViewById(R.id.ivSpinnerAvatar);
		// Positions past the end of avatars fall back to baseResId itself: with avatars {2, 5},
		// position 1 shows baseResId + 5 and position 4 shows baseResId.
		ivAvatar.setImageResource(baseResId + (position < avatars.length ? avatars[position] : 0));
		// mutate gives this row its own drawable state, so the tint set next does not reach other
		// users of round_layout.
		Drawable dr = getContext().getResources().getDrawable(R.drawable.round_layout).mutate();
		dr.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		ivAvatar.setBackground(dr);
		return view;
	}
}
