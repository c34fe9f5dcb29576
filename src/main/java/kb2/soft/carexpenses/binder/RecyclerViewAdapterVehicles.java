/*
 * Binds a list of vehicles to card rows in a RecyclerView. onCreateViewHolder inflates the vehicle
 * card and caches its child views in a ViewHolder, and onBindViewHolder fills one card from the
 * vehicle at the given position. Each summary line (record count, totals, date range, mileage
 * range) is shown only when its deciding value is positive, and is formatted with the app's unit,
 * digit and date settings. The avatar is either the vehicle's first photo cropped to a round image
 * or a body-type icon on a circle tinted with the primary colour. lastPosition is shared between
 * binds to pick each card's slide-in direction, and onViewDetachedFromWindow stops any running
 * animation.
 */
package kb2.soft.carexpenses.binder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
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
import kb2.soft.carexpenses.obj.ItemVeh;
import kb2.soft.carexpenses.tool.UtilString;
import kb2.soft.carexpenses.tool.UtilImage;

/**
 * RecyclerView Vehicles Adapter class.
 */
public class RecyclerViewAdapterVehicles extends RecyclerView.Adapter<RecyclerViewAdapterVehicles.ViewHolder> implements SimpleAdapter.ViewBinder  {
    /**
     * Backing list held by reference; each bound position indexes straight into it.
     */
    private List<ItemVeh> VEHICLES;
    private Context context;
    /**
     * Position of the most recently bound card, compared with the next bound position to choose
     * the slide direction.
     */
    private int lastPosition = 0;

    public RecyclerViewAdapterVehicles(Context context, List<ItemVeh> vehicles) {
        this.context = context;
        this.VEHICLES = vehicles;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_vehicle, parent, false);
        return new ViewHolder(v);
    }

    /**
     * Stops any slide animation still running on a card leaving the screen, so a reused holder
     * starts its next bind without it.
     */
    @Override
    public void onViewDetachedFromWindow(ViewHolder holder) {
        holder.itemView.clearAnimation();
        super.onViewDetachedFromWindow(holder);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ItemVeh VEHICLE = VEHICLES.get(position);

        // margine
        int dimenInDp = (int) context.getResources().getDimension(R.dimen.dimen_card_margin);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Only the first card gets a top margin; all cards share the side margins and have no
        // bottom margin.
        cardParams.setMargins(dimenInDp, position == 0 ? dimenInDp : 0, dimenInDp, 0);
        holder.cvVehicle.setLayoutParams(cardParams);

        holder.tvVehicleName.setText(VEHICLE.NAME);

        // count expenses
        if ((VEHICLE.COUNT_EXP + VEHICLE.COUNT_FUEL) > 0) {
            // The badge counts expense and fuel records together, e.g. 4 expenses and 2 fuel
            // entries show " 6 ".
            holder.tvVehicleCount.setVisibility(View.VISIBLE);
            holder.tvVehicleCount.setText(" " + String.valueOf(VEHICLE.COUNT_EXP + VEHICLE.COUNT_FUEL) + " ");
        } else {
            holder.tvVehicleCount.setVisibility(View.GONE);
        }

        // info total
        if ((VEHICLE.INFO_TOTAL_MILEAGE > 0) || (VEHICLE.INFO_TOTAL_DATE > 0)) {
            // The totals block appears if either total is positive, and then both texts are set,
            // so one of them may read zero.
            holder.llVehicleTotal.setVisibility(View.VISIBLE);
            holder.tvVehicleTotalMileage.setText(UtilString.FloatFormatString(VEHICLE.INFO_TOTAL_MILEAGE, 0,
                    AppSett.digit_separator, AppSett.digit_thou) + " " + AppSett.unit_mileage);
            // INFO_TOTAL_DATE both selects the plural form for days and fills its number.
            holder.tvVehicleTotalDate.setText(context.getResources().getQuantityString(R.plurals.plural_days, VEHICLE.INFO_TOTAL_DATE, VEHICLE.INFO_TOTAL_DATE));
        } else {
            holder.llVehicleTotal.setVisibility(View.GONE);
        }

        // date interval
        if (VEHICLE.INFO_FIRST_DATE > 0) {
            holder.tvVehicleDate.setVisibility(View.VISIBLE);
            // The range is shown only when the first date is set; the last date is formatted
            // without its own check.
            holder.tvVehicleDate.setText(UtilString.DateFormat(VEHICLE.INFO_FIRST_DATE, AppSett.date_format, AppSett.date_separator) + " - "
                    + UtilString.DateFormat(VEHICLE.INFO_LAST_DATE, AppSett.date_format, AppSett.date_separator));
        } else {
            holder.tvVehicleDate.setVisibility(View.GONE);
        }

        // mileage interval
        if (VEHICLE.INFO_LAST_MILEAGE > 0) {
            holder.tvVehicleMileage.setVisibility(View.VISIBLE);
            // Shown when the last mileage is positive; the first mileage is printed as the start
            // of the range even if it is zero.
            holder.tvVehicleMileage.setText(UtilString.FloatFormatString(VEHICLE.INFO_FIRST_MILEAGE, 0,
                    AppSett.digit_separator, AppSett.digit_thou) + " - " +
                    UtilString.FloatFormatString(VEHICLE.INFO_LAST_MILEAGE, 0,
                            AppSett.digit_separator, AppSett.digit_thou) + " " + AppSett.unit_mileage);
        } else {
            holder.tvVehicleMileage.setVisibility(View.GONE);
        }

        // avatar
        if (VEHICLE.IMAGES.size() > 0) {
            // The first image's bitmap is cropped to the round layout size in pixels and becomes
            // the frame's background, so the icon view is hidden.
            int pixelSize = context.getResources().getDimensionPixelSize(R.dimen.round_image_layout_size);
            Bitmap round_image = UtilImage.getCroppedBitmap(VEHICLE.IMAGES.get(0).BMP, pixelSize);
            Drawable div = new BitmapDrawable(context.getResources(), round_image);
            holder.rlVehicleAvatar.setBackground(div);
            holder.ivVehicleAvatar.setVisibility(View.GONE);
        } else {
            int resId = context.getResources().getIdentifier("ic_veh_00", "drawable", context.getPackageName());
            // The id of ic_veh_00 is offset by BODY, e.g. BODY 2 gives that id plus 2, which names
            // the intended icon only if the body icons' ids follow ic_veh_00 consecutively.
            holder.ivVehicleAvatar.setImageResource(resId + VEHICLE.BODY);
            holder.ivVehicleAvatar.setVisibility(View.VISIBLE);

            // background color
            Drawable dr = context.getResources().getDrawable(R.drawable.round_layout);
            if (dr != null) {
                // Without a photo, the round shape behind the icon is tinted with the app's
                // primary colour.
                dr.setColorFilter(AppConst.color_primary, PorterDuff.Mode.SRC_ATOP);
                holder.rlVehicleAvatar.setBackground(dr);
            }
        }

        // animation on the card
        if (AppSett.animation_enabled) {
            // A position at or after the last bound one slides up from the bottom, an earlier one
            // slides down from the top; e.g. after binding 8, binding 2 slides down.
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
        return VEHICLES.size();
    }

    /**
     * Looks up each child of one vehicle card once, when the row is inflated, so every bind writes
     * to cached references.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final CardView cvVehicle;
        public final TextView tvVehicleName, tvVehicleDate, tvVehicleMileage;
        public final TextView tvVehicleTotalDate, tvVehicleTotalMileage, tvVehicleCount;
        public final LinearLayout llVehicleTotal;
        public final ImageView ivVehicleAvatar;
        public final FrameLayout rlVehicleAvatar;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            cvVehicle = (CardView) view.findViewById(R.id.cvVehicle);
            tvVehicleName = (TextView) view.findViewById(R.id.tvVehicleName);
            tvVehicleDate = (TextView) view.findViewById(R.id.tvVehicleDate);
            tvVehicleMileage = (TextView) view.findViewById(R.id.tvVehicleMileage);
            tvVehicleTotalDate = (TextView) view.findViewById(R.id.tvVehicleTotalDate);
            tvVehicleTotalMileage = (TextView) view.findViewById(R.id.tvVehicleTotalMileage);
            tvVehicleCount = (TextView) view.findViewById(R.id.tvVehicleCount);
            ivVehicleAvatar = (ImageView) view.findViewById(R.id.ivVehicleAvatar);
            llVehicleTotal = (LinearLayout) view.findViewById(R.id.llVehicleTotal);
            rlVehicleAvatar = (FrameLayout) view.findViewById(R.id.rlVehicleAvatar);
        }
    }
}
