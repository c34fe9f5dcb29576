/*
 * Binds a list of expense patterns to card rows in a RecyclerView. onCreateViewHolder inflates the
 * pattern card layout and wraps it in a ViewHolder that caches its child views. onBindViewHolder
 * then fills one card from the pattern at the given position, showing or hiding each optional line
 * depending on whether its value is set, and tinting the avatar and icons from app-wide colours
 * and settings. The adapter keeps a reference to the list it was given, so getItemCount and each
 * bind see whatever the caller currently holds in it. lastPosition is shared between binds to pick
 * each card's slide-in direction, and onViewDetachedFromWindow stops any running animation.
 */
package kb2.soft.carexpenses.binder;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;

import kb2.soft.carexpenses.R;
import kb2.soft.carexpenses.common.AppConst;
import kb2.soft.carexpenses.common.AppSett;
import kb2.soft.carexpenses.obj.ItemPat;
import kb2.soft.carexpenses.tool.UtilString;

/**
 * RecyclerView Patterns Adapter class.
 */
public class RecyclerViewAdapterPatterns extends RecyclerView.Adapter<RecyclerViewAdapterPatterns.ViewHolder> implements SimpleAdapter.ViewBinder  {
    /**
     * Backing list held by reference; each position passed to onBindViewHolder indexes straight
     * into it.
     */
    private List<ItemPat> PATTERNS;
    private Context context;
    /**
     * Position of the most recently bound card, compared with the next bound position to choose
     * the slide direction; starting at 0 makes the first binds slide up.
     */
    private int lastPosition = 0;

    public RecyclerViewAdapterPatterns(Context context, List<ItemPat> patterns) {
        this.context = context;
        this.PATTERNS = patterns;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pattern, parent, false);
        return new ViewHolder(v);
    }

    /**
     * Stops any slide animation still running on a card leaving the screen, so a reused holder
     * does not carry it into its next bind.
     */
    @Override
    public void onViewDetachedFromWindow(ViewHolder holder) {
        holder.itemView.clearAnimation();
        super.onViewDetachedFromWindow(holder);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ItemPat PATTERN = PATTERNS.get(position);
        int resId;

        // margine
        int dimenInDp = (int) context.getResources().getDimension(R.dimen.dimen_card_margin);
        // getDimension returns pixels as a float, truncated by the cast; only the card at position
        // 0 gets a top margin, so the list starts inset while later cards stack with no top or
        // bottom margin.
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cardParams.setMargins(dimenInDp, position == 0 ? dimenInDp : 0, dimenInDp, 0);
        holder.cvPattern.setLayoutParams(cardParams);

        holder.tvPatternName.setText(PATTERN.NAME);

        // count expenses
        if (PATTERN.COUNT_EXP > 0) {
            // Each optional line sets its visibility in both branches because holders are reused
            // and would otherwise keep the state of the pattern bound before; the count is padded
            // with a space on each side, e.g. 7 shows as " 7 ".
            holder.tvPatternCount.setVisibility(View.VISIBLE);
            holder.tvPatternCount.setText(" " + String.valueOf(PATTERN.COUNT_EXP) + " ");
        } else {
            holder.tvPatternCount.setVisibility(View.GONE);
        }

        // period mileage
        if (PATTERN.PERIOD_MILEAGE > 0) {
            holder.tvPatternPeriodMileage.setVisibility(View.VISIBLE);
            holder.tvPatternPeriodMileage.setText(context.getResources().getString(R.string.pat_every) + " "
                    + String.valueOf(PATTERN.PERIOD_MILEAGE) + " " + AppSett.unit_mileage);
        } else {
            holder.tvPatternPeriodMileage.setVisibility(View.GONE);
        }

        // period month
        if (PATTERN.PERIOD_MONTH > 0) {
            holder.tvPatternPeriodMonth.setVisibility(View.VISIBLE);
            // The month count both selects the plural form and fills its number, e.g. PERIOD_MONTH
            // 6 picks the form for 6 and inserts 6; the cast drops any fractional part.
            holder.tvPatternPeriodMonth.setText(context.getResources().getString(R.string.pat_every) + " "
                    + context.getResources().getQuantityString(R.plurals.pat_period_month, (int) PATTERN.PERIOD_MONTH, (int) PATTERN.PERIOD_MONTH));
        } else {
            holder.tvPatternPeriodMonth.setVisibility(View.GONE);
        }

        // add period mileage once
        if (PATTERN.PERIOD_MILEAGE_ONCE > 0) {
            holder.tvPatternPeriodMileageOnce.setVisibility(View.VISIBLE);
            holder.tvPatternPeriodMileageOnce.setText(context.getResources().getString(R.string.pat_add_period_once_mileage) + " "
                    + String.valueOf(PATTERN.PERIOD_MILEAGE_ONCE) + " " + AppSett.unit_mileage);
        } else {
            holder.tvPatternPeriodMileageOnce.setVisibility(View.GONE);
        }

        // add period date once
        if (PATTERN.PERIOD_DATE_ONCE_EXIST) {
            holder.tvPatternPeriodDateOnce.setVisibility(View.VISIBLE);
            // The one-off date is rendered with the user's chosen date format and separator.
            holder.tvPatternPeriodDateOnce.setText(context.getResources().getString(R.string.pat_add_period_once_date) + " "
                    + UtilString.DateFormat(PATTERN.PERIOD_DATE_ONCE_CALENDAR, AppSett.date_format, AppSett.date_separator));
        } else {
            holder.tvPatternPeriodDateOnce.setVisibility(View.GONE);
        }

        // avatar
        resId = context.getResources().getIdentifier("ic_cat_00", "drawable", context.getPackageName());
        // The id of ic_cat_00 is looked up by name and AVATAR is added as an offset, e.g. AVATAR 3
        // gives that id plus 3; this yields the intended icon only if the category icons' resource
        // ids follow ic_cat_00 consecutively.
        holder.ivPatternAvatar.setImageResource(resId + PATTERN.AVATAR);

        // background color
        Drawable dr = context.getResources().getDrawable(R.drawable.round_layout);
        if (dr != null) {
            // The category's COLOR is an index into AppConst.color_list and must be within its
            // bounds; SRC_ATOP paints that colour over the round shape.
            dr.setColorFilter(AppConst.color_list[PATTERN.CAT.COLOR], PorterDuff.Mode.SRC_ATOP);
            holder.rlPatternAvatar.setBackground(dr);
        }

        // animation on the card
        if (AppSett.animation_enabled) {
            // A position at or after the last bound one slides up from the bottom, an earlier one
            // slides down from the top; e.g. after binding 5, binding 6 slides up and binding 3
            // slides down.
            Animation animation = AnimationUtils.loadAnimation(context, (position >= lastPosition)
                    ? R.anim.up_from_bottom
                    : R.anim.down_from_top);
            holder.itemView.startAnimation(animation);
            lastPosition = position;
        }

        // expense type
        switch (PATTERN.EXPENSE_WHEN) {
            // Only the values 0, 1, 2 and 4 choose a type icon; any other value leaves resId
            // holding the avatar id found above.
            case 0: resId = R.drawable.ic_type_once; break;
            case 1: resId = R.drawable.ic_type_spread; break;
            case 2: resId = R.drawable.ic_type_after; break;
            case 4: resId = R.drawable.ic_type_before; break;
        }
        holder.ivPatPeriodType.setImageDrawable(context.getResources().getDrawable(resId));
        // MULTIPLY tints the icon with the hint colour so it reads as secondary.
        holder.ivPatPeriodType.setColorFilter(AppConst.color_text_hint, PorterDuff.Mode.MULTIPLY);
        // For value 0 the icon is still loaded but the card hides it.
        if (PATTERN.EXPENSE_WHEN != 0) {
            holder.ivPatPeriodType.setVisibility(View.VISIBLE);
        } else {
            holder.ivPatPeriodType.setVisibility(View.GONE);
        }

        // image exist
        if (PATTERN.IMAGES.size() > 0) {
            // One attached image shows the single-image icon; two or more show the multiple-images
            // icon.
            holder.ivPatImageExist.setImageResource(PATTERN.IMAGES.size() == 1 ? R.drawable.ic_image : R.drawable.ic_images);
            holder.ivPatImageExist.setVisibility(View.VISIBLE);
            holder.ivPatImageExist.setColorFilter(AppConst.color_text_hint, PorterDuff.Mode.MULTIPLY);
        } else {
            holder.ivPatImageExist.setVisibility(View.GONE);
        }

        // animation on the card
        if (AppSett.animation_enabled) {
            Animation animation = (position >= lastPosition)
                    ? AnimationUtils.loadAnimation(context, R.anim.up_from_bottom)
                    : AnimationUtils.loadAnimation(context, R.anim.down_from_top);
            holder.itemView.startAnimation(animation);
            lastPosition = position;
        }
    }

    @Override
    public boolean setViewValue(View view, Object data, String s) {
        // Returning false tells a SimpleAdapter to bind the view with its default handling.
        return false;
    }

    @Override
    public int getItemCount() {
        // Counts the backing list at call time, so the size reflects changes the caller has made
        // to it.
        return PATTERNS.size();
    }

    /**
     * Looks up each child of one pattern card once, when the row is inflated, so every bind writes
     * to cached references instead of searching the view tree.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final CardView cvPattern;
        public final TextView tvPatternName;
        public final TextView tvPatternPeriodMileage;
        public final TextView tvPatternPeriodMonth;
        public final TextView tvPatternPeriodMileageOnce;
        public final TextView tvPatternPeriodDateOnce;
        public final TextView tvPatternCount;
        public final ImageView ivPatternAvatar;
        public final ImageView ivPatPeriodType;
        public final ImageView ivPatImageExist;
        /**
         * Frame whose background is the tinted round shape behind the avatar icon.
         */
        public final FrameLayout rlPatternAvatar;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            cvPattern = (CardView) view.findViewById(R.id.cvPattern);
            tvPatternName = (TextView) view.findViewById(R.id.tvPatternName);
            tvPatternPeriodMileage = (TextView) view.findViewById(R.id.tvPatternPeriodMileage);
            tvPatternPeriodMonth = (TextView) view.findViewById(R.id.tvPatternPeriodMonth);
            tvPatternPeriodMileageOnce = (TextView) view.findViewById(R.id.tvPatternPeriodMileageOnce);
            tvPatternPeriodDateOnce = (TextView) view.findViewById(R.id.tvPatternPeriodDateOnce);
            tvPatternCount = (TextView) view.findViewById(R.id.tvPatternCount);
            ivPatternAvatar = (ImageView) view.findViewById(R.id.ivPatternAvatar);
            ivPatPeriodType = (ImageView) view.findViewById(R.id.ivPatPeriodType);
            ivPatImageExist = (ImageView) view.findViewById(R.id.ivPatImageExist);
            rlPatternAvatar = (FrameLayout) view.findViewById(R.id.rlPatternAvatar);
        }
    }
}
