/*
 * Binds a list of parts to cards with the name, an optional comment and an avatar icon on a round
 * background tinted in the primary colour. The list is kept by reference and only read. The first
 * card's top margin and the scroll-direction animation work as in the notes adapter, with
 * lastPosition giving the direction.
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
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import kb2.soft.carexpenses.R;
import kb2.soft.carexpenses.common.AppConst;
import kb2.soft.carexpenses.common.AppSett;
import kb2.soft.carexpenses.obj.ItemPart;

/**
 * RecyclerView Parts Adapter class: name, comment and avatar of each part.
 */
public class RecyclerViewAdapterParts extends RecyclerView.Adapter<RecyclerViewAdapterParts.ViewHolder> {
    private ArrayList<ItemPart> PARTS;
    private Context context;
    /**
     * Position of the last animated card; a smaller next position flips the slide direction.
     */
    private int lastPosition = 0;

    public RecyclerViewAdapterParts(Context context, ArrayList<ItemPart> parts) {
        this.context = context;
        this.PARTS = parts;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_part, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onViewDetachedFromWindow(ViewHolder holder) {
        // Stops a running slide so a recycled view does not carry it into its next binding.
        holder.itemView.clearAnimation();
        super.onViewDetachedFromWindow(holder);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ItemPart PART = PARTS.get(position);

        // margine: only the first card gets a top margin
        int dimenInDp = (int) context.getResources().getDimension(R.dimen.dimen_card_margin);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cardParams.setMargins(dimenInDp, position == 0 ? dimenInDp : 0, dimenInDp, 0);
        holder.cvPart.setLayoutParams(cardParams);

        holder.tvPartName.setText(PART.NAME);
        // A null, empty or blank comment hides the comment line; the text is cleared as well, so a
        // recycled holder never keeps an old comment.
        boolean withComment = PART.COMMENT != null && PART.COMMENT.trim().length() > 0;
        holder.tvPartComment.setVisibility(withComment ? View.VISIBLE : View.GONE);
        holder.tvPartComment.setText(withComment ? PART.COMMENT : "");

        // avatar: offset from ic_cat_00, as in the pattern adapter
        int resId = context.getResources().getIdentifier("ic_cat_00", "drawable", context.getPackageName());
        // The icon id is ic_cat_00's id plus AVATAR, e.g. AVATAR 3 gives the fourth id after it,
        // so the icons need consecutive resource ids.
        holder.ivPartAvatar.setImageResource(resId + PART.AVATAR);
        Drawable dr = context.getResources().getDrawable(R.drawable.round_layout);
        // When the drawable is null the holder keeps its previous background.
        if (dr != null) {
            dr.setColorFilter(AppConst.color_primary, PorterDuff.Mode.SRC_ATOP);
            holder.rlPartAvatar.setBackground(dr);
        }

        // animation on the card
        if (AppSett.animation_enabled) {
            // A position at or after the last one means scrolling down, so the card rises from the
            // bottom; a smaller one drops from the top.
            holder.itemView.startAnimation(AnimationUtils.loadAnimation(context, (position >= lastPosition)
                    ? R.anim.up_from_bottom
                    : R.anim.down_from_top));
            lastPosition = position;
        }
    }

    @Override
    public int getItemCount() {
        return PARTS.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final CardView cvPart;
        public final TextView tvPartName, tvPartComment;
        public final ImageView ivPartAvatar;
        public final FrameLayout rlPartAvatar;

        public ViewHolder(View view) {
            super(view);
            cvPart = (CardView) view.findViewById(R.id.cvPart);
            tvPartName = (TextView) view.findViewById(R.id.tvPartName);
            tvPartComment = (TextView) view.findViewById(R.id.tvPartComment);
            ivPartAvatar = (ImageView) view.findViewById(R.id.ivPartAvatar);
            rlPartAvatar = (FrameLayout) view.findViewById(R.id.rlPartAvatar);
        }
    }
}
