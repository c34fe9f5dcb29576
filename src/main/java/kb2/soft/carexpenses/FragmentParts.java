/*
 * Lists parts read from the database in a linear RecyclerView with an add button. Rows are
 * filtered by the condition and parameters that AppSett.FILTER[1] builds, and sorted with the
 * option "name". refresh runs the query, attaches a new adapter and sets AddData.info_no_vehicle
 * according to whether any parts were found. It is called from onCreateView, and from onResume
 * when AddData.NEED_UPD_F_PART is set or the filter reports a change. Tapping a row hands that
 * part's cursor to AddData.Do.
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

import kb2.soft.carexpenses.binder.RecyclerViewAdapterParts;
import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.common.AppSett;
import kb2.soft.carexpenses.custom.RecyclerItemClickListener;
import kb2.soft.carexpenses.dialog.DialogPopupFilterExp;
import kb2.soft.carexpenses.obj.ItemPart;

public class FragmentParts extends Fragment {
    private Tracker mTracker;
    private FloatingActionButton fab_add;
    private TextView tvError;
    private RecyclerView rvItems;
    private ArrayList<ItemPart> PARTS;
    /**
     * Guards setUserVisibleHint, which can be called before fab_add has been looked up.
     */
    private boolean isViewInited = false;
    /**
     * Recorded on each tap. refresh scrolls back to it after rebuilding the list.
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
        inflater.inflate(R.menu.fragment_part_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.fragment_part_menu_view) {
            // Passes 1, the same index this fragment reads from AppSett.FILTER. The target
            // fragment lets the dialog reach this fragment.
            DialogPopupFilterExp dialog = DialogPopupFilterExp.newInstance(1);
            dialog.setTargetFragment(this, 0);
            dialog.show(getActivity().getSupportFragmentManager(), "dlgPartPopupFilter");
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
                        // Recorded before the part opens, so the next refresh returns to the same
                        // scroll position.
                        selected_position_list = ((LinearLayoutManager) rvItems.getLayoutManager())
                                .findFirstCompletelyVisibleItemPosition();
                        AddData.openDB();
                        // position indexes PARTS, which has the same order as the adapter built
                        // from it.
                        Cursor c = AddData.db.getPart(PARTS.get(position).ID);
                        if (c != null) {
                            c.moveToFirst();
                            AddData.RESULT_LIST_FROM_FIRST = false;
                            AddData.c = c;
                            AddData.Do(getActivity(), 40, 8);
                            // Closed as soon as AddData.Do returns, so AddData.c is usable only
                            // during that call.
                            c.close();
                        }
                        AddData.closeDB();
                    }
                })
        );

        fab_add = (FloatingActionButton) view.findViewById(R.id.fab_add);
        // Hidden at first. setUserVisibleHint shows it when the page becomes visible.
        fab_add.hide();
        fab_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddData.Do(getActivity(), 39, 8);
            }
        });

        isViewInited = true;

        refresh();

        return view;
    }

    @Override
    public void onResume() {
        mTracker.setScreenName("FragmentParts");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        // Either the update flag or a changed filter triggers a rebuild. refresh clears both.
        if(AddData.NEED_UPD_F_PART || AppSett.FILTER[1].needUpdateFilter()) refresh();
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
        AddData.NEED_UPD_F_PART = false;
        AppSett.FILTER[1].setJustUpdated();
        String SortOption = "name";
        AddData.openDB();
        // The WHERE text and its bound values both come from the same filter object, so they stay
        // in step.
        Cursor c = AddData.db.getPartItemFiltered(SortOption, AppSett.FILTER[1].getCondition(),
                AppSett.FILTER[1].getConditionParams());
        PARTS = new ArrayList<>();
        if(c!=null) {
            int count = c.getCount();
            if(count>0){
                c.moveToFirst();
                // Reads exactly getCount rows, moving the cursor one row after each read. Each row
                // is read with argument 0.
                for(int i=0;i<count;i++) {
                    ItemPart PART = new ItemPart();
                    PART.read(c, 0);
                    PARTS.add(PART);
                    c.moveToNext();
                }
            }
            c.close();
        }
        AddData.closeDB();


        if (PARTS.size() > 0) {
            // Set to false whenever at least one part was loaded, and to true in the empty branch,
            // so the field tracks this fragment's last query.
            AddData.info_no_vehicle = false;
            tvError.setVisibility(View.GONE);
            rvItems.setVisibility(View.VISIBLE);

            RecyclerViewAdapterParts adapter = new RecyclerViewAdapterParts(getActivity(), PARTS);
            rvItems.setAdapter(adapter);
            rvItems.getLayoutManager().scrollToPosition(selected_position_list);
        } else {
            AddData.info_no_vehicle = true;
            tvError.setVisibility(View.VISIBLE);
            rvItems.setVisibility(View.GONE);
        }

    }

}
