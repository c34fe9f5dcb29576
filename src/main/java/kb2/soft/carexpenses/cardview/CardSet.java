/*
 * Holds an ordered, editable list of ItemCard objects for one place and page. The list starts from
 * defaultKinds and is saved as a comma-separated list of card kinds under a key built from the
 * place and page. The static helpers map a place and page to the shared sets AppSett owns, and
 * mark every card in those sets stale. set_period and setCard keep each card's TANK equal to the
 * set's tank, so cards added later follow the period already chosen. read fills the list only with
 * kinds the place offers, and write stores them back in display order.
 */
package kb2.soft.carexpenses.cardview;

import android.content.SharedPreferences;

import java.util.ArrayList;

import kb2.soft.carexpenses.common.AppSett;
import kb2.soft.carexpenses.obj.ItemCard;

/**
 * The cards of a place (0 home expenses, 1 home refills, 2 expense statistics pages, 3 refill
 * statistics pages) and page, kept in the settings as a list of card kinds.
 */
public class CardSet {
    /**
     * Place 0..3 as in the class comment; it decides both which kinds are allowed and the settings
     * key.
     */
    public final int PLACE;
    public final int PAGE;
    public ArrayList<ItemCard> CARDS = new ArrayList<>();
    public int last_position = 0;
    /**
     * The initialiser runs before the constructor body, so the default cards start with tank 2.
     */
    private int tank = 2;

    public CardSet(int place, int page) {
        PLACE = place;
        PAGE = page;
        // setKinds goes through setCard, so the default cards get the tank value above and no kind
        // twice.
        setKinds(defaultKinds(place));
    }

    /** The kinds of card a place offers. */
    public static int[] kinds(int place) {
        // Even places (0, 2) show expenses and odd places (1, 3) show refills, so a statistics
        // page offers the same kinds as its home counterpart.
        return place % 2 == 0
                ? new int[]{ItemCard.EXP_TOTAL, ItemCard.EXP_PER_DAY, ItemCard.EXP_PER_MILEAGE, ItemCard.EXP_CATEGORIES}
                : new int[]{ItemCard.FUEL_TOTAL, ItemCard.FUEL_CONSUMPTION, ItemCard.FUEL_PREDICTION};
    }

    static int[] defaultKinds(int place) {
        // The home places start with two cards; places 2, 3 and any other value start with every
        // kind kinds(place) offers.
        switch (place) {
            case 0: return new int[]{ItemCard.EXP_TOTAL, ItemCard.EXP_CATEGORIES};
            case 1: return new int[]{ItemCard.FUEL_TOTAL, ItemCard.FUEL_CONSUMPTION};
            default: return kinds(place);
        }
    }

    /** The set of AppSett a place and page name; a page out of range gives page 0. */
    public static CardSet get(int place, int page) {
        // Any place other than 1, 2 or 3 falls back to the home expense set; for example get(2, 5)
        // with one statistics page returns StatExpCards[0].
        switch (place) {
            case 1: return AppSett.HomeFuelCards;
            case 2: return AppSett.StatExpCards[page >= 0 && page < AppSett.StatExpCards.length ? page : 0];
            case 3: return AppSett.StatFuelCards[page >= 0 && page < AppSett.StatFuelCards.length ? page : 0];
            default: return AppSett.HomeExpCards;
        }
    }

    /** Marks every card of every set stale, so the pages show the statistics just computed. */
    public static void setAllNotUpdated() {
        ArrayList<CardSet> sets = new ArrayList<>();
        sets.add(AppSett.HomeExpCards);
        sets.add(AppSett.HomeFuelCards);
        // A null statistics array is skipped here, and a null set is skipped in the loop below.
        if (AppSett.StatExpCards != null) for (CardSet s : AppSett.StatExpCards) sets.add(s);
        if (AppSett.StatFuelCards != null) for (CardSet s : AppSett.StatFuelCards) sets.add(s);
        for (CardSet s : sets) if (s != null) for (ItemCard card : s.CARDS) card.isUpdated = false;
    }

    /** The refill cards show tank 0, 1, or 2 for both. */
    public void set_period(int tank) {
        this.tank = tank;
        // Every card is marked stale, so its next bind computes figures for the new tank.
        for (ItemCard card : CARDS) {
            card.TANK = tank;
            card.isUpdated = false;
        }
    }

    public boolean contains(int kind) {
        for (ItemCard card : CARDS) if (card.TYPE == kind) return true;
        return false;
    }

    /** Adds the kind at the end or removes it. */
    public void setCard(int kind, boolean on) {
        // Adding a kind that is already present does nothing, so a set never holds a kind twice; a
        // new card takes the set's current tank.
        if (on && !contains(kind)) {
            ItemCard card = new ItemCard(kind);
            card.TANK = tank;
            CARDS.add(card);
        }
        // Walks backward so that removing an element does not shift the next one past an index
        // still to be checked.
        if (!on) for (int i = CARDS.size() - 1; i >= 0; i--) if (CARDS.get(i).TYPE == kind) CARDS.remove(i);
    }

    private void setKinds(int[] kinds) {
        // Clearing first makes the result exactly the given kinds, in their order.
        CARDS.clear();
        for (int kind : kinds) setCard(kind, true);
    }

    private String key() {
        // Place 2, page 0 gives "cards_2_0"; each set has its own key, so pages never overwrite
        // each other.
        return "cards_" + PLACE + "_" + PAGE;
    }

    /** Reads the kinds; a set never saved keeps its defaults, a saved empty one stays empty. */
    public void read(SharedPreferences sp) {
        String s = sp.getString(key(), null);
        // With no stored value, the constructor's defaults stay.
        if (s == null) return;
        ArrayList<Integer> list = new ArrayList<>();
        // Text that is not a number is skipped, and so is a kind the place does not offer or one
        // already taken; the first occurrence sets the order. A saved empty set is stored as "",
        // which splits into one empty piece that fails to parse, so the list stays empty.
        for (String k : s.split(",")) {
            try {
                int kind = Integer.parseInt(k.trim());
                for (int allowed : kinds(PLACE)) if (allowed == kind && !list.contains(kind)) list.add(kind);
            } catch (NumberFormatException ignored) {
            }
        }
        int[] kinds = new int[list.size()];
        for (int i = 0; i < kinds.length; i++) kinds[i] = list.get(i);
        // Rebuilds through setCard, so the cards read here get the set's current tank.
        setKinds(kinds);
    }

    public void write(SharedPreferences.Editor ed) {
        StringBuilder sb = new StringBuilder();
        // The comma goes before every kind but the first: kinds a and b give "a,b", and no cards
        // give "".
        for (ItemCard card : CARDS) sb.append(sb.length() > 0 ? "," : "").append(card.TYPE);
        ed.putString(key(), sb.toString());
    }
}
