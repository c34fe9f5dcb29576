/*
 * Describes one statistics card by a kind constant and a tank index, and tells whether its figures
 * can be shown: the fuel kinds ask AddData.calcFuel for the chosen tank, and the other kinds ask
 * AddData.calcExp.
 */
package kb2.soft.carexpenses.obj;

import kb2.soft.carexpenses.common.AddData;

/**
 * A card of a card set: its kind (which figures it shows) and, for the refill kinds, the tank
 * (0, 1, or 2 for both). isUpdated is set once the card has shown ready statistics.
 */
public class ItemCard {
    public static final int EXP_TOTAL = 0;
    public static final int EXP_PER_DAY = 1;
    public static final int EXP_PER_MILEAGE = 2;
    public static final int EXP_CATEGORIES = 3;
    public static final int FUEL_TOTAL = 4;
    public static final int FUEL_CONSUMPTION = 5;
    public static final int FUEL_PREDICTION = 6;

    public int TYPE;
    public int TANK = 2;
    public boolean isUpdated = false;

    public ItemCard(int type) {
        TYPE = type;
    }

    public boolean isFuel() {
        // Relies on the fuel kinds being numbered last, so kinds 4 to 6 count as fuel.
        return TYPE >= FUEL_TOTAL;
    }

    /** True when the statistics the card shows are computed. */
    public boolean canUpdatedNow() {
        return isFuel() ? AddData.calcFuel[TANK].READY : AddData.calcExp.READY;
    }
}
