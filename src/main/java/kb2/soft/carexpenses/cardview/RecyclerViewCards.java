/*
 * Adapter that shows one row per ItemCard of a list it holds by reference. Each row gets a title
 * from the card's kind and tank. When the card may be refreshed, the row also gets two
 * newline-joined columns, one of labels and one of values, built from the shared expense and
 * refill statistics in AddData. getFigures returns those columns as two parallel arrays, and
 * number and money format them with the separators, rounding and currency in AppSett. Binding
 * marks the card updated; a card that cannot refresh yet shows a waiting text instead.
 */
package kb2.soft.carexpenses.cardview;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import kb2.soft.carexpenses.R;
import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.common.AppSett;
import kb2.soft.carexpenses.common.CalcExp;
import kb2.soft.carexpenses.common.CalcFuel;
import kb2.soft.carexpenses.obj.ItemCard;
import kb2.soft.carexpenses.tool.UtilString;

/**
 * Binds each card's title and figures from AddData.calcExp / calcFuel. Creating it recomputes the
 * statistics when the current vehicle's records changed since they were computed.
 */
public class RecyclerViewCards extends RecyclerView.Adapter<RecyclerViewCards.CardHolder> {
    /**
     * Indexed by kind through getKindTitle with no range check, so a kind outside 0..6 throws
     * ArrayIndexOutOfBoundsException and the order here must match the kind values.
     */
    private static final int[] TITLES = {R.string.cards_exp_total, R.string.cards_exp_per_day,
            R.string.cards_exp_per_mileage, R.string.cards_exp_categories, R.string.cards_fuel_total,
            R.string.cards_fuel_consumption, R.string.cards_fuel_prediction};
    private final Activity activity;
    private final ArrayList<ItemCard> cards;

    public RecyclerViewCards(RecyclerView rv, Activity activity, ArrayList<ItemCard> cards, boolean animate, int place, int page) {
        this.activity = activity;
        // Held by reference, so adding or removing cards in this list changes getItemCount and the
        // rows once the adapter is notified.
        this.cards = cards;
        CalcExp.recalc(activity, false);
    }

    static class CardHolder extends RecyclerView.ViewHolder {
        final TextView tvTitle, tvLabels, tvValues;

        CardHolder(View v) {
            super(v);
            tvTitle = (TextView) v.findViewById(R.id.card_title);
            tvLabels = (TextView) v.findViewById(R.id.card_labels);
            tvValues = (TextView) v.findViewById(R.id.card_values);
        }
    }

    @Override
    public CardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; passing the parent
        // still applies the layout's parameters.
        return new CardHolder(LayoutInflater.from(activity).inflate(R.layout.item_card, parent, false));
    }

    @Override
    public void onBindViewHolder(CardHolder holder, int position) {
        ItemCard card = cards.get(position);
        holder.tvTitle.setText(getTitle(activity, card));
        // The two columns are joined with the same separator, so line i of the labels sits beside
        // line i of the values.
        if (card.canUpdatedNow()) {
            String[][] f = getFigures(activity, card);
            holder.tvLabels.setText(TextUtils.join("\n", f[0]));
            holder.tvValues.setText(TextUtils.join("\n", f[1]));
            // Set only after the figures are shown; setAllNotUpdated and set_period clear it
            // again.
            card.isUpdated = true;
        } else {
            holder.tvLabels.setText("");
            holder.tvValues.setText(R.string.cards_wait);
        }
    }

    @Override
    public int getItemCount() {
        return cards.size();
    }

    public static String getKindTitle(Context ctx, int kind) {
        return ctx.getString(TITLES[kind]);
    }

    public static String getTitle(Context ctx, ItemCard card) {
        String title = getKindTitle(ctx, card.TYPE);
        // The tank suffix appears only for fuel cards with tank 0 or 1 on a vehicle whose
        // TANK_COUNT is above 0. The number shown is TANK + 1, so tank 0 reads as 1, and tank 2
        // (both) gets no suffix.
        if (card.isFuel() && card.TANK < 2 && AddData.CURRENT_VEH.TANK_COUNT > 0)
            title += " (" + ctx.getString(R.string.cards_tank, card.TANK + 1) + ")";
        return title;
    }

    /** The card's labels ([0]) and values ([1]). */
    public static String[][] getFigures(Context ctx, ItemCard card) {
        // l and v grow in step, one label per value, so both returned arrays have the same length.
        ArrayList<String> l = new ArrayList<>(), v = new ArrayList<>();
        CalcExp e = AddData.calcExp;
        // TANK indexes calcFuel directly, so it has to stay within 0..2; the lookup happens even
        // for expense cards.
        CalcFuel f = AddData.calcFuel[card.TANK];
        String mil = AppSett.unit_mileage, vol = AppSett.unit_volume;
        switch (card.TYPE) {
            case ItemCard.EXP_TOTAL:
                add(ctx, l, v, R.string.cards_total, money(e.TOTAL_COST));
                add(ctx, l, v, R.string.cards_records, String.valueOf(e.COUNT));
                add(ctx, l, v, R.string.cards_days, String.valueOf(e.DAYS));
                add(ctx, l, v, R.string.cards_distance, number(e.MILEAGE, 0) + " " + mil);
                break;
            case ItemCard.EXP_PER_DAY:
                add(ctx, l, v, R.string.cards_average_day, money(e.COST_PER_DAY));
                add(ctx, l, v, R.string.cards_period_cost, money(e.PERIOD_COST));
                add(ctx, l, v, R.string.cards_period_day, money(e.PERIOD_PER_DAY));
                break;
            case ItemCard.EXP_PER_MILEAGE:
                // These labels take the mileage unit as a format argument, so they are built with
                // getString instead of add.
                l.add(ctx.getString(R.string.cards_per_unit, mil));
                v.add(money(e.COST_PER_MILEAGE));
                l.add(ctx.getString(R.string.cards_per_100, mil));
                // The per-hundred figure is the per-unit cost times 100: 0.12 per km shows as 12
                // per 100 km, before money rounding.
                v.add(money(e.COST_PER_MILEAGE * 100));
                break;
            case ItemCard.EXP_CATEGORIES:
                // CAT_COST[i] pairs with CATS_LIST.get(i), and the loop stops at the shorter of
                // the two; categories with zero cost are left out.
                for (int i = 0; i < e.CAT_COST.length && i < AddData.CATS_LIST.size(); i++) {
                    if (e.CAT_COST[i] == 0) continue;
                    l.add(AddData.CATS_LIST.get(i).NAME);
                    v.add(money(e.CAT_COST[i]));
                }
                // With no costed category the card still shows one row: the none label with an
                // empty value.
                if (l.isEmpty()) add(ctx, l, v, R.string.cards_none, "");
                break;
            case ItemCard.FUEL_TOTAL:
                add(ctx, l, v, R.string.cards_refills, String.valueOf(f.COUNT));
                add(ctx, l, v, R.string.cards_volume, number(f.VOLUME, AppSett.digit_round) + " " + vol);
                add(ctx, l, v, R.string.cards_cost, money(f.COST));
                add(ctx, l, v, R.string.cards_price, money(f.PRICE));
                break;
            case ItemCard.FUEL_CONSUMPTION:
                // Both consumption labels take the volume and mileage units as format arguments.
                l.add(ctx.getString(R.string.cards_consumption_avg, vol, mil));
                v.add(number(f.CONSUMPTION, 2));
                l.add(ctx.getString(R.string.cards_consumption_last, vol, mil));
                v.add(number(f.CONSUMPTION_LAST, 2));
                break;
            case ItemCard.FUEL_PREDICTION:
                add(ctx, l, v, R.string.cards_mileage_day, number(f.MILEAGE_PER_DAY, 1) + " " + mil);
                add(ctx, l, v, R.string.cards_prediction, number(f.stat_mileage_prediction_now, 0) + " " + mil);
                break;
        }
        // [0] holds the labels and [1] the values, as onBindViewHolder reads them.
        return new String[][]{l.toArray(new String[0]), v.toArray(new String[0])};
    }

    private static void add(Context ctx, ArrayList<String> l, ArrayList<String> v, int label, String value) {
        l.add(ctx.getString(label));
        v.add(value);
    }

    private static String number(float value, int round) {
        // Passes the number of decimals plus the decimal and thousands separators from AppSett.
        return UtilString.FloatFormatString(value, round, AppSett.digit_separator, AppSett.digit_thou);
    }

    private static String money(float value) {
        String s = number(value, AppSett.money_round);
        // With no currency set, the number is shown bare.
        if (AppSett.unit_currency == null || AppSett.unit_currency.length() == 0) return s;
        // ORDER_CURRENCY 0 puts the currency first, so with unit_currency "EUR" a value reads "EUR
        // " followed by the number; any other value puts the currency after the number.
        return AddData.CURRENT_VEH.ORDER_CURRENCY == 0 ? AppSett.unit_currency + " " + s : s + " " + AppSett.unit_currency;
    }
}
