/*
 * Shows a vertically scrolling staggered grid of cards taken from one AppSett card set, chosen by
 * place and, for places 2 and 3, by page. onCreateView wires the floating buttons and a broadcast
 * receiver to suit place, then calls rearrangeCard. rearrangeCard copies the chosen cards into
 * CARDS and builds a new adapter. It runs again on resume when AddData.NEED_UPD_F_HOME is set, and
 * whenever the tank filter changes. Broadcasts do not rebuild anything: updateView only redraws
 * the cards that report they can update now. The tune menu item and the empty-list message both
 * copy place, page and uniq_param into AddData fields before calling AddData.Do.
 */
package kb2.soft.carexpenses;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import kb2.soft.carexpenses.cardview.RecyclerViewCards;
import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.common.AppSett;
import kb2.soft.carexpenses.obj.ItemCard;
import kb2.soft.carexpenses.obj.ItemExp;
import kb2.soft.carexpenses.tool.BK;

public class FragmentHomeLL extends Fragment {
    /**
     * Selects the card source and the button wiring: 0 reads AppSett.HomeExpCards, 1
     * HomeFuelCards, 2 StatExpCards[page] and 3 StatFuelCards[page]. Any other value matches no
     * case, so no cards load and the buttons get no listeners.
     */
    int place = 0;
    /**
     * For places 2 and 3, page indexes the StatExpCards and StatFuelCards arrays, so it must be a
     * valid index there. For every place it is also passed to the adapter and stored as
     * AddData.setted_card_order.
     */
    int page = 0;
    private Tracker mTracker;
    private BroadcastReceiver br;
    /**
     * Holds references to the same ItemCard objects as the chosen AppSett list, not copies. Flags
     * such as isUpdated that are set here are therefore also seen through AppSett.
     */
    private ArrayList<ItemCard> CARDS = new ArrayList<>();
    private RecyclerView rvItems;
    private TextView tvError;

    private FloatingActionButton fab_add;
    private FloatingActionButton fab_exp;
    private FloatingActionButton fab_fuel;
    /**
     * True while fab_exp and fab_fuel are expanded. Only doubleOnClick flips it, and only place 0
     * uses that listener, so for every other place it stays false.
     */
    private boolean fab_menu_opened = false;
    /**
     * Becomes true once onCreateView has looked up the buttons. setUserVisibleHint can be called
     * before that, while the button fields are still null.
     */
    private boolean initiated = false;
    /**
     * When this is false and the current vehicle has at least one tank, the tank menu item is
     * shown and place 3 filters its cards by tank_number.
     */
    private boolean uniq_param = true;
    private int tank_number = 2; // 0 - first; 1 - second; 2 - all

    /**
     * Writes the values straight into fields, because place, page and uniq_param are read directly
     * in onCreateView and in the menu handlers.
     */
    public static FragmentHomeLL newInstance(int input_place, int input_page, boolean input_uniq_param) {
        FragmentHomeLL fragment = new FragmentHomeLL();
        fragment.place = input_place;
        fragment.page = input_page;
        fragment.uniq_param = input_uniq_param;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Needed before onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuild the grid with the column count for the new display configuration
        int count_col = BK.getDisplayColumns(getActivity());
        StaggeredGridLayoutManager llm = new StaggeredGridLayoutManager(count_col, StaggeredGridLayoutManager.VERTICAL);
        // rvItems is null until onCreateView has run, so a configuration change before then is
        // ignored.
        if(rvItems != null) rvItems.setLayoutManager(llm);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_home_menu, menu);
        // The tank item shows only when uniq_param is false and AddData.CURRENT_VEH.TANK_COUNT >
        // 0. Its icon is set from tank_number, so it stays correct when the menu is recreated.
        if(!uniq_param && AddData.CURRENT_VEH.TANK_COUNT > 0) {
            menu.findItem(R.id.fragment_stat_fuel_menu_tank).setVisible(true);
            menu.findItem(R.id.fragment_stat_fuel_menu_tank).setIcon(tank_number == 2 ? R.drawable.ic_action_tank_all : tank_number == 1 ? R.drawable.ic_action_tank_second : R.drawable.ic_action_tank_first);
        } else menu.findItem(R.id.fragment_stat_fuel_menu_tank).setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.fragment_home_menu_tune) {
            // Stores this fragment's place, page and uniq_param, with both dates set to 0, in
            // AddData fields so that they are set when AddData.Do(activity, 45, 19) runs.
            AddData.setted_card_place = place;
            AddData.setted_card_order = page;
            AddData.setted_card_start_date = 0;
            AddData.setted_card_final_date = 0;
            AddData.setted_show_param_value = uniq_param;
            AddData.Do(getActivity(), 45, 19);
        } else if (itemId == R.id.fragment_stat_fuel_menu_tank) {
            // Cycles 2 → 0 → 1 → 2, that is all, first, second, then all again. The wrap keeps the
            // value in the range the icon choice handles. rearrangeCard then rebuilds the grid
            // with the new tank.
            tank_number++;
            if (tank_number > 2) tank_number = 0;
            item.setIcon(tank_number == 2 ? R.drawable.ic_action_tank_all : tank_number == 1 ? R.drawable.ic_action_tank_second : R.drawable.ic_action_tank_first);
            rearrangeCard();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_rv, container, false);
        // This cast requires the application class to be ApplicationAnalytics.
        ApplicationAnalytics application = (ApplicationAnalytics) getActivity().getApplication();
        mTracker = application.getDefaultTracker();

        rvItems = (RecyclerView) view.findViewById(R.id.rvItems);
        tvError = (TextView) view.findViewById(R.id.tvError);
        // Stays hidden until rearrangeCard finds no cards to show.
        tvError.setVisibility(View.GONE);
        tvError.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same hand-off to AddData as the tune menu item, except that setted_card_param is
                // also reset to 0.
                AddData.setted_card_place = place;
                AddData.setted_card_order = page;
                AddData.setted_card_param = 0;
                AddData.setted_card_start_date = 0;
                AddData.setted_card_final_date = 0;
                AddData.setted_show_param_value = uniq_param;
                AddData.Do(getActivity(), 45, 19);
            }
        });

        fab_add = (FloatingActionButton) view.findViewById(R.id.fab_add);
        fab_exp = (FloatingActionButton) view.findViewById(R.id.fab_exp);
        fab_fuel = (FloatingActionButton) view.findViewById(R.id.fab_fuel);


        // Toggles fab_menu_opened, then rotates fab_add right and shows the two sub-buttons when
        // opening, or rotates it left and hides them when closing.
        View.OnClickListener doubleOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fab_menu_opened = !fab_menu_opened;
                if(fab_menu_opened) {
                    fab_add.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.rotate_right));
                    fab_exp.show();
                    fab_fuel.show();
                } else {
                    fab_add.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.rotate_left));
                    fab_exp.hide();
                    fab_fuel.hide();
                }
            }
        };
        View.OnClickListener addExpOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs fab_add's own listener first. In place 0 that listener is doubleOnClick, so
                // the open menu collapses before a fresh ItemExp with default values is handed
                // over through AddData.EXP.
                fab_add.callOnClick();
                AddData.EXP = new ItemExp();
                AddData.EXP.initDefaultPat();
                AddData.Do(getActivity(), 7, 3);
            }
        };
        View.OnClickListener addFuelOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddData.Do(getActivity(), 1, 4);
            }
        };
        // Each new view starts collapsed, whatever state an earlier view was left in.
        fab_menu_opened = false;
        fab_exp.hide();
        fab_fuel.hide();

        // Refreshes only individual cards, through updateView. The adapter and layout stay as they
        // are.
        br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateView();
            }
        };
        // Every place listens for the two fuel actions. The switch adds the expense actions for
        // places 0 and 2, and the event action only for place 0.
        IntentFilter intentFilter = new IntentFilter("kb2.soft.carexpenses.service_back_broadcast_fuel");
        intentFilter.addAction("kb2.soft.carexpenses.service_back_broadcast_fuel_charts");
        switch (place) {
            case 0:
                fab_add.setOnClickListener(doubleOnClick);
                fab_exp.setOnClickListener(addExpOnClick);
                fab_fuel.setOnClickListener(addFuelOnClick);
                intentFilter.addAction("kb2.soft.carexpenses.service_back_broadcast_exp");
                intentFilter.addAction("kb2.soft.carexpenses.service_back_broadcast_event");
                intentFilter.addAction("kb2.soft.carexpenses.service_back_broadcast_exp_charts");
                fab_add.show();
                break;
            case 1:
                fab_add.setOnClickListener(addFuelOnClick);
                fab_exp.setOnClickListener(addExpOnClick);
                fab_fuel.setOnClickListener(addFuelOnClick);
                fab_add.show();
                break;
            // Place 2 hides fab_add and never sets listeners, so the add buttons do nothing there.
            case 2:
                fab_add.hide();
                intentFilter.addAction("kb2.soft.carexpenses.service_back_broadcast_exp");
                intentFilter.addAction("kb2.soft.carexpenses.service_back_broadcast_exp_charts");
                break;
            // Place 3 sets the listeners but does not call show, so fab_add's visibility comes
            // from the layout and from setUserVisibleHint.
            case 3:
                fab_add.setOnClickListener(addFuelOnClick);
                fab_exp.setOnClickListener(addExpOnClick);
                fab_fuel.setOnClickListener(addFuelOnClick);
                break;
        }

        // A new receiver is registered for every view created. onDestroyView unregisters it, so
        // the two calls must stay paired.
        getActivity().registerReceiver(br,
                intentFilter);
        // Set before rearrangeCard so that any later visibility change may touch the buttons,
        // which exist from this point on.
        initiated = true;
        rearrangeCard();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the registration made in onCreateView. Calling unregisterReceiver for a receiver
        // that is not registered throws IllegalArgumentException.
        getActivity().unregisterReceiver(br);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if(initiated) {
            if (isVisibleToUser) {
                // Place 2 never shows fab_add. The two sub-buttons come back only if the menu was
                // open when the page was hidden.
                if (place != 2) fab_add.show();
                if(fab_menu_opened) {
                    fab_exp.show();
                    fab_fuel.show();
                }
            } else {
                fab_add.hide();
                fab_exp.hide();
                fab_fuel.hide();
            }
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onResume() {
        mTracker.setScreenName("FragmentHomeCards");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        // Rebuilds only when another part of the app has set the flag. rearrangeCard clears it
        // again.
        if(AddData.NEED_UPD_F_HOME) {
            rearrangeCard();
        }
        super.onResume();
    }

    private void rearrangeCard() {
        // Cleared first, so later onResume calls skip the rebuild until the flag is set again.
        AddData.NEED_UPD_F_HOME = false;
        CARDS.clear();
        // The adapter and layout manager are detached before the cards load. If no cards are
        // found, none remain attached, and updateView then sees a null adapter.
        rvItems.removeAllViews();
        rvItems.setAdapter(null);
        rvItems.setLayoutManager(null);
        switch (place) {
            case 0:
                int last_position = AppSett.HomeExpCards.last_position;
                for (ItemCard itemCard : AppSett.HomeExpCards.CARDS) CARDS.add(itemCard);
                break;
            case 1:
                last_position = AppSett.HomeFuelCards.last_position;
                for (ItemCard itemCard : AppSett.HomeFuelCards.CARDS) CARDS.add(itemCard);
                break;
            case 2:
                last_position = AppSett.StatExpCards[page].last_position;
                for (ItemCard itemCard : AppSett.StatExpCards[page].CARDS) CARDS.add(itemCard);
                break;
            case 3:
                last_position = AppSett.StatFuelCards[page].last_position;
                // In place 3, when uniq_param is false, set_period gets tank_number if the vehicle
                // has tanks and 0 otherwise. For example, TANK_COUNT 2 with tank_number 1 passes
                // 1, while TANK_COUNT 0 passes 0. This runs before the cards are copied.
                if(!uniq_param) AppSett.StatFuelCards[page].set_period(AddData.CURRENT_VEH.TANK_COUNT > 0 ? tank_number : 0);
                for (ItemCard itemCard : AppSett.StatFuelCards[page].CARDS) CARDS.add(itemCard);
                break;
        }

        // With no cards the message replaces the list, and the method returns with no adapter or
        // layout manager set.
        if (CARDS != null && CARDS.size() > 0) {
            rvItems.setVisibility(View.VISIBLE);
            tvError.setVisibility(View.GONE);
        } else {
            tvError.setVisibility(View.VISIBLE);
            rvItems.setVisibility(View.GONE);
            return;
        }

        // Clearing isUpdated on every card lets updateView notify any of them again after the next
        // broadcast.
        for (int i = 0; i < CARDS.size(); i++) CARDS.get(i).isUpdated = false;

        // Uses the same column count source as onConfigurationChanged.
        StaggeredGridLayoutManager llm = new StaggeredGridLayoutManager(BK.getDisplayColumns(getActivity()), StaggeredGridLayoutManager.VERTICAL);
        rvItems.setLayoutManager(llm);

        RecyclerViewCards adapter = new RecyclerViewCards(rvItems, getActivity(), CARDS, true, place, page);
        rvItems.setAdapter(adapter);
    }

    private void updateView() {
        // Does nothing while no adapter is attached. Otherwise it notifies position i for each
        // card whose isUpdated is false and whose canUpdatedNow is true. Index i is also the
        // adapter position, because the adapter was built from this same CARDS list.
        if(rvItems.getAdapter() != null && CARDS != null && CARDS.size() > 0) {
            for (int i = 0; i < CARDS.size(); i++)
                if (!CARDS.get(i).isUpdated && CARDS.get(i).canUpdatedNow()) {
                    rvItems.getAdapter().notifyItemChanged(i);
                }
        }
    }
}
