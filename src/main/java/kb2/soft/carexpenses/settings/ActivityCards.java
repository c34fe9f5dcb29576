/*
 * Lists every card kind that the set's place offers as a checkable row, ticked according to what
 * the current set holds. Because the titles are built in kinds order, a row position maps straight
 * to kinds[position]. A click copies the row's new tick into the set, writes the preference flags
 * at once and marks the home page for a refresh.
 */
package kb2.soft.carexpenses.settings;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import kb2.soft.carexpenses.R;
import kb2.soft.carexpenses.cardview.CardSet;
import kb2.soft.carexpenses.cardview.RecyclerViewCards;
import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.common.AppSett;

/**
 * Do(45,19): which cards the set of AddData.setted_card_place / setted_card_order holds. Each
 * tick is saved at once and flags the home page for a rebuild.
 */
public class ActivityCards extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cards);
        setTitle(R.string.cards_settings_title);
        // The listener captures this final set, so each change goes into the object that
        // CardSet.get returned.
        final CardSet set = CardSet.get(AddData.setted_card_place, AddData.setted_card_order);
        final int[] kinds = CardSet.kinds(set.PLACE);
        String[] titles = new String[kinds.length];
        for (int i = 0; i < kinds.length; i++) titles[i] = RecyclerViewCards.getKindTitle(this, kinds[i]);

        final ListView lv = (ListView) findViewById(R.id.cards_list);
        lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        lv.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, titles));
        // The initial ticks are set before the listener is attached, so they trigger no save.
        for (int i = 0; i < kinds.length; i++) lv.setItemChecked(i, set.contains(kinds[i]));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The ListView toggles the row's checked state before it calls this listener, so
                // isItemChecked already reports the new tick.
                set.setCard(kinds[position], lv.isItemChecked(position));
                AppSett.writePreferenceFlags(ActivityCards.this);
                AddData.NEED_UPD_F_HOME = true;
            }
        });
    }
}
