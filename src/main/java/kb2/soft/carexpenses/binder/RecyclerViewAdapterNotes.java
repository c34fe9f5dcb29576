/*
 * Binds a list of notes to cards, each showing the note text beside a colour bar. The list is kept
 * by reference, so changes to it appear once the owner notifies the adapter. When animations are
 * enabled, cards slide up while scrolling down and down while scrolling up, with lastPosition
 * giving the direction.
 */
package kb2.soft.carexpenses.binder;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import kb2.soft.carexpenses.R;
import kb2.soft.carexpenses.common.AppConst;
import kb2.soft.carexpenses.common.AppSett;
import kb2.soft.carexpenses.obj.ItemNote;

/**
 * RecyclerView Notes Adapter class: the note text beside a bar in the note's colour.
 */
public class RecyclerViewAdapterNotes extends RecyclerView.Adapter<RecyclerViewAdapterNotes.ViewHolder> {
    private ArrayList<ItemNote> NOTES;
    private Context context;
    /**
     * Position of the last animated card, compared with the next bound position to choose the
     * animation direction.
     */
    private int lastPosition = 0;

    public RecyclerViewAdapterNotes(Context context, ArrayList<ItemNote> notes) {
        this.context = context;
        this.NOTES = notes;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_note, parent, false);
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
        ItemNote NOTE = NOTES.get(position);

        // margine: only the first card gets a top margin
        int dimenInDp = (int) context.getResources().getDimension(R.dimen.dimen_card_margin);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cardParams.setMargins(dimenInDp, position == 0 ? dimenInDp : 0, dimenInDp, 0);
        holder.cvNote.setLayoutParams(cardParams);

        holder.tvNoteText.setText(NOTE.NOTE);
        // COLOR indexes color_list, as a category's colour does
        boolean colored = NOTE.COLOR >= 0 && NOTE.COLOR < AppConst.color_list.length;
        // An out-of-range COLOR such as -1 falls back to the primary colour instead of throwing.
        holder.vNoteColor.setBackgroundColor(colored ? AppConst.color_list[NOTE.COLOR] : AppConst.color_primary);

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
        return NOTES.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final CardView cvNote;
        public final TextView tvNoteText;
        public final View vNoteColor;

        public ViewHolder(View view) {
            super(view);
            cvNote = (CardView) view.findViewById(R.id.cvNote);
            tvNoteText = (TextView) view.findViewById(R.id.tvNoteText);
            vNoteColor = view.findViewById(R.id.vNoteColor);
        }
    }
}
