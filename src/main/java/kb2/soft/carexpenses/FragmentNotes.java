/*
 * Lists notes read from the database in a linear RecyclerView with an add button. Rows are
 * filtered by the two vehicle ranges in AppSett.FILTER[4] and sorted with the option "note".
 * refresh runs the query and attaches a new adapter. It is called from onCreateView, and again
 * from onResume when AddData.NEED_UPD_F_NOTE is set or the filter reports a change. Tapping a row
 * loads that note's cursor into AddData.c and calls AddData.Do. The view menu item opens
 * DialogPopupFilterExp with this fragment as its target.
 */
package kb2.soft.carexpenses;

import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import kb2.soft.carexpenses.binder.RecyclerViewAdapterNotes;
import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.common.AppSett;
import kb2.soft.carexpenses.custom.RecyclerItemClickListener;
import kb2.soft.carexpenses.dialog.DialogPopupFilterExp;
import kb2.soft.carexpenses.obj.ItemNote;

public class FragmentNotes extends Fragment {
    private Tracker mTracker;
    private FloatingActionButton fab_add;
    private TextView tvError;
    private RecyclerView rvItems;
    private ArrayList<ItemNote> NOTES;
    /**
     * Guards setUserVisibleHint, which can be called before fab_add has been looked up.
     */
    private boolean isViewInited = false;
    /**
     * The first fully visible row, recorded on each tap. refresh scrolls back to it after
     * rebuilding, so the list keeps its place.
     */
    private int selected_position_list = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Needed before the menu callbacks are called for this fragment.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_note_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.fragment_note_menu_view) {
            // Passes 4, the same index this fragment reads from AppSett.FILTER. The target
            // fragment lets the dialog reach this fragment.
            DialogPopupFilterExp dialog = DialogPopupFilterExp.newInstance(4);
            dialog.setTargetFragment(this, 0);
            dialog.show(getActivity().getSupportFragmentManager(), "dlgNotePopupFilter");
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_recyclerview_fab, container, false);

        ApplicationAnalytics application = (ApplicationAnalytics) getActivity().getApplication();
        mTracker = application.getDefaultTracker();

        tvError = (TextView) view.findViewById(R.id.tvError);
        rvItems = (RecyclerView) view.findViewById(R.id.rvItems);

        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        rvItems.setLayoutManager(llm);
        rvItems.addOnItemTouchListener(
                new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
                    @Override public void onItemClick(View view, int position) {
                        // Recorded before the note opens, so the next refresh returns to the same
                        // scroll position.
                        selected_position_list = ((LinearLayoutManager) rvItems.getLayoutManager())
                                .findFirstCompletelyVisibleItemPosition();
                        AddData.openDB();
                        // position indexes NOTES directly. The adapter was built from that list,
                        // so the two stay in the same order.
                        Cursor c = AddData.db.getNote(NOTES.get(position).ID);
                        if (c != null) {
                            c.moveToFirst();
                            AddData.RESULT_LIST_FROM_FIRST = false;
                            AddData.c = c;
                            AddData.Do(getActivity(), 43, 9);
                            // Closed as soon as AddData.Do returns, so AddData.c is usable only
                            // during that call.
                            c.close();
                        }
                        AddData.closeDB();

                    }
                })
        );

        fab_add = (FloatingActionButton) view.findViewById(R.id.fab_add);
        fab_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddData.Do(getActivity(), 42, 9);
            }
        });

        isViewInited = true;

        refresh();

        return view;
    }

    @Override
    public void onResume() {
        mTracker.setScreenName("FragmentNotes");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        // Either the update flag or a changed filter triggers a rebuild. refresh clears both.
        if(AddData.NEED_UPD_F_NOTE || AppSett.FILTER[4].needUpdateFilter()) refresh();
        super.onResume();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if(isViewInited) {
            if (isVisibleToUser) {
                fab_add.show();
            } else {
                fab_add.hide();
            }
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    private void refresh() {
        // Both markers are cleared first, so onResume skips the next rebuild unless one of them is
        // set again.
        AddData.NEED_UPD_F_NOTE = false;
        AppSett.FILTER[4].setJustUpdated();
        NOTES = new ArrayList<>();

        String SortOption = "note";
        // The four placeholders are bound in order MIN_0, MAX_0, MIN_1, MAX_1. For example, the
        // values 1, 1, 5, 7 match vehicle 1 and vehicles 5 to 7.
        String SelectionOption = "( vehicle >= ? AND vehicle <= ? ) OR ( vehicle >= ? AND vehicle <= ? )";
        String[] ConditionOption = {String.valueOf(AppSett.FILTER[4].FILTER_VEHICLE_MIN_0), String.valueOf(AppSett.FILTER[4].FILTER_VEHICLE_MAX_0),
                String.valueOf(AppSett.FILTER[4].FILTER_VEHICLE_MIN_1),String.valueOf(AppSett.FILTER[4].FILTER_VEHICLE_MAX_1)};
        AddData.openDB();
        Cursor c = AddData.db.getNoteFilteredSorted(SortOption,SelectionOption, ConditionOption);
        if(c!=null){
            int count = c.getCount();
            if(count>0)
            {
                c.moveToFirst();

                // Reads exactly getCount rows, moving the cursor one row after each read.
                for(int i=0;i<count;i++)
                {
                    ItemNote NOTE = new ItemNote();
                    NOTE.read(c);
                    NOTES.add(NOTE);

                    c.moveToNext();
                }

            }
            c.close();
        }
        AddData.closeDB();
        // NOTES is also empty when the cursor is null, so that case shows the message too.
        if (NOTES.size() > 0) {
            tvError.setVisibility(View.GONE);
            rvItems.setVisibility(View.VISIBLE);

            RecyclerViewAdapterNotes adapter = new RecyclerViewAdapterNotes(getActivity(), NOTES);
            rvItems.setAdapter(adapter);
            // Restores the position recorded at the last tap, or 0 before any tap.
            rvItems.getLayoutManager().scrollToPosition(selected_position_list);
        } else {
            tvError.setVisibility(View.VISIBLE);
            rvItems.setVisibility(View.GONE);
        }

    }


}
