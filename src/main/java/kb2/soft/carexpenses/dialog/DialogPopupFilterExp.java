/*
 * Lets the user choose, for one filter picked by the modulator index, which expense categories and
 * which vehicles to show, and stores the choice when the approve button is pressed. onCreateView
 * reads four flags from AppConst.filter_settings for that index, which decide whether the category
 * section and the vehicle section appear. It builds one checkbox per category plus "show all" and
 * "show nothing" boxes, which the listeners and checkCommonCheckboxes keep in step through the
 * shared manual flag. onClick copies the checkbox states and a vehicle id range into
 * FILTER[modulator], flags and updates that filter, saves preferences, calls the target fragment's
 * onResume and dismisses.
 */
package kb2.soft.carexpenses.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import kb2.soft.carexpenses.ActivitySettings;
import kb2.soft.carexpenses.R;
import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.common.AppConst;

import static kb2.soft.carexpenses.common.AddData.CAT_CNT;
import static kb2.soft.carexpenses.common.AddData.CURRENT_VEH;
import static kb2.soft.carexpenses.common.AppSett.FILTER;

public class DialogPopupFilterExp extends DialogFragment implements OnClickListener {
	
	/**
	 * Loaded from columns 0 to 3 of AppConst.filter_settings[modulator]: category section shown,
	 * "not defined" category shown, vehicle section shown, and whether a hidden vehicle section
	 * may leave the vehicle range as it is.
	 */
	private boolean cat_filter, full_cat_filter, veh_filter, rec_filter, all_veh;
	/**
	 * Row index into both FILTER and AppConst.filter_settings; it is passed through the arguments
	 * bundle and read back in onCreateView.
	 */
	private int modulator; 
	/**
	 * Slot 0 is the "not defined" category and slots 1..CAT_CNT match AddData.CATS[0..CAT_CNT-1],
	 * so the array lines up with FILTER_CAT_CHECKED index for index. It is built only when
	 * cat_filter is true.
	 */
	private CheckBox[] chbFilterCat;
	private CheckBox chbFilterAll;
	private CheckBox chbFilterVoid;
	private RadioGroup rgFilterVeh;
	private RadioButton rbFilterVeh0,rbFilterVeh1,rbFilterVeh2,rbFilterVeh3;
	// guards against listener recursion while checkboxes are updated programmatically
	private boolean manual;
		
	public static DialogPopupFilterExp newInstance( int modulator ) {
		DialogPopupFilterExp dialog = new DialogPopupFilterExp();
		// Kept in the arguments, so a dialog the system recreates edits the same filter.
		Bundle args = new Bundle();
		args.putInt( "modulator", modulator );
		dialog.setArguments( args );
		return dialog;
	}
	
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ){
		modulator = 	getArguments().getInt( "modulator" );
		manual = false;
		cat_filter = 	AppConst.filter_settings[modulator][0];
		full_cat_filter = AppConst.filter_settings[modulator][1];
		veh_filter = 	AppConst.filter_settings[modulator][2];
		all_veh = 		AppConst.filter_settings[modulator][3];
    	// The feature request has to come before the dialog's content is set, which the
    	// DialogFragment does after onCreateView returns.
    	getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    	final View v = inflater.inflate(R.layout.popup_filter_exp, null);
    	LinearLayout llFilterCat = (LinearLayout) v.findViewById(R.id.llFilterCat);
    	TextView tvFilterCat = (TextView) v.findViewById(R.id.tvFilterCat);
    	TextView tvFilterVeh = (TextView) v.findViewById(R.id.tvFilterVeh);
		rgFilterVeh = (RadioGroup) v.findViewById(R.id.rgFilterVeh);
		rbFilterVeh0 = (RadioButton) v.findViewById(R.id.rbFilterVeh0);
		rbFilterVeh1 = (RadioButton) v.findViewById(R.id.rbFilterVeh1);
		rbFilterVeh2 = (RadioButton) v.findViewById(R.id.rbFilterVeh2);
		rbFilterVeh3 = (RadioButton) v.findViewById(R.id.rbFilterVeh3);
		v.findViewById(R.id.btnFilterApprove).setOnClickListener(this);
		chbFilterAll = new CheckBox( getContext() );
		chbFilterAll.setText( getString( R.string.show_all ) );	
		chbFilterVoid = new CheckBox( getContext() );		
		chbFilterVoid.setText( getString( R.string.show_nothing ) );
		// Checking "show all" clears "show nothing" and checks every category box. Clearing it
		// does the reverse. manual is raised first, so the per-category listener does not
		// recompute the summary boxes during the loop. Slot 0 is changed only when it is shown.
		chbFilterAll.setOnCheckedChangeListener( new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
				if( !manual ) {
					manual = true;
					chbFilterVoid.setChecked( isChecked ? false : true );
					for( int i=0; i<CAT_CNT; i++ ) chbFilterCat[i+1].setChecked(isChecked);
					if( full_cat_filter ) chbFilterCat[0].setChecked(isChecked);
					manual = false;
				}
			}
		});
		// chbFilterAll is changed before manual is raised, so its own listener runs and sets the
		// categories to the opposite of isChecked. The loop below then sets them again to the same
		// values.
		chbFilterVoid.setOnCheckedChangeListener( new OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
				if( !manual ) {
					chbFilterAll.setChecked( isChecked ? false : true );
					manual = true;
					for( int i=0; i<CAT_CNT; i++ ) chbFilterCat[i+1].setChecked( isChecked ? false : true );
					if( full_cat_filter ) chbFilterCat[0].setChecked( isChecked ? false : true );
					manual = false;
				}
			}
		});
		// Any single category change recomputes "show all" and "show nothing". Inside
		// checkCommonCheckboxes this is a no-op while manual is set.
		OnCheckedChangeListener onCheck = new OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
				if( cat_filter ) {
					checkCommonCheckboxes();
				}
			}
		};
		llFilterCat.addView( chbFilterAll );
		if( cat_filter ) {
			chbFilterCat = new CheckBox[CAT_CNT+1];

			// The "not defined" box is always created, so indexes stay aligned. It is hidden
			// unless full_cat_filter is set.
			CheckBox chbNotDefined = new CheckBox( getContext() );
			chbNotDefined.setText( getString( R.string.show_not_defined ) );
			chbNotDefined.setChecked( FILTER[modulator].FILTER_CAT_CHECKED[0] );
			chbNotDefined.setOnCheckedChangeListener( onCheck );
			llFilterCat.addView( chbNotDefined );
			chbFilterCat[0] = chbNotDefined;

			for( int i=0; i<CAT_CNT; i++ ) {
				CheckBox chbCat = new CheckBox( getActivity() );
				chbCat.setText( AddData.CATS[i].NAME );
				chbCat.setChecked( FILTER[modulator].FILTER_CAT_CHECKED[i+1] );
				chbCat.setOnCheckedChangeListener( onCheck );
				llFilterCat.addView( chbCat );
				chbFilterCat[i+1] = chbCat;
			}
			chbFilterCat[0].setVisibility( full_cat_filter ? View.VISIBLE : View.GONE );
		}
		llFilterCat.addView( chbFilterVoid );

		// Sets the summary boxes from the loaded states. For example, if every shown box is
		// checked, "show all" is checked and "show nothing" is not.
		if( cat_filter ) checkCommonCheckboxes();

		if( veh_filter ) {
			// Exactly one radio button matches the stored choice 0 to 3. onClick maps these
			// choices to vehicle id ranges.
			rbFilterVeh0.setChecked( FILTER[modulator].FILTER_VEHICLE_MODULATOR==0 );
			rbFilterVeh1.setChecked( FILTER[modulator].FILTER_VEHICLE_MODULATOR==1 );
			rbFilterVeh2.setChecked( FILTER[modulator].FILTER_VEHICLE_MODULATOR==2 );
			rbFilterVeh3.setChecked( FILTER[modulator].FILTER_VEHICLE_MODULATOR==3 );
			// Choice 2 filters on CURRENT_VEH.ID, so its label gets the current vehicle's name
			// appended.
			String label_my_vehicle = rbFilterVeh2.getText()+" "+CURRENT_VEH.NAME;
			rbFilterVeh2.setText( label_my_vehicle );
		}
		tvFilterCat.setVisibility( cat_filter ? View.VISIBLE : View.GONE );
		llFilterCat.setVisibility( cat_filter ? View.VISIBLE : View.GONE );
		tvFilterVeh.setVisibility( veh_filter ? View.VISIBLE : View.GONE );
		rgFilterVeh.setVisibility( veh_filter ? View.VISIBLE : View.GONE );
		return v;
    }
    
    /**
     * "show all" becomes true only if every counted category box is checked, and "show nothing"
     * only if none is. Slot 0 counts only when full_cat_filter is set. Example with CAT_CNT 3 and
     * boxes 1..3 set to true, true, false: both summary boxes end up unchecked. manual is held so
     * these setChecked calls do not reach the bulk listeners and overwrite the categories.
     */
    private void checkCommonCheckboxes() {
    	if( !manual ) {
    		manual = true;
    		boolean all_checked = true;
    		boolean all_unchecked = true;
    		for( int i=0; i<CAT_CNT; i++ ) {
    			all_checked = all_checked && chbFilterCat.length>=i+1 && chbFilterCat[i+1].isChecked();
    			all_unchecked = all_unchecked && chbFilterCat.length>=i+1 && !chbFilterCat[i+1].isChecked();
    		}
    		if( full_cat_filter ) {
    			all_checked = all_checked && chbFilterCat[0].isChecked();
    			all_unchecked = all_unchecked && !chbFilterCat[0].isChecked();
    		}
    		chbFilterAll.setChecked( all_checked );
    		chbFilterVoid.setChecked( all_unchecked );
    		manual = false;
    	}
    }
    
    @Override
    public void onClick( View v ) {
        switch( v.getId() ){
            case R.id.btnFilterApprove:
            	if( cat_filter ) {
                	// All CAT_CNT+1 slots are written back. A hidden slot 0 still holds the value
                	// loaded in onCreateView, so it is stored unchanged.
                	for( int i=0; i<chbFilterCat.length; i++ ) {
                		FILTER[modulator].FILTER_CAT_CHECKED[i] = chbFilterCat[i].isChecked();            			
                	}
                }
            	if( veh_filter ) {
            		// vehicle id filter is the union of two ranges [min_0..max_0] and [min_1..max_1]
            		int modulator_veh = 0;
            		// These defaults, -1..1000 in both ranges, stay in place for choice 0 and let
            		// any id in that span through.
            		int min_0 = -1;
                	int max_0 = 1000;
                	int min_1 = -1;
                	int max_1 = 1000;
                	if( rbFilterVeh0.isChecked() ) {
                		modulator_veh = 0;
                	}
                	if( rbFilterVeh1.isChecked() ) {
                		modulator_veh = 1;
                		// Choice 1 narrows both ranges to id 0.
                		min_0 = 0;
                		max_0 = 0;
                		min_1 = 0;
                		max_1 = 0;
                	}
                	if( rbFilterVeh2.isChecked() ) {
                		modulator_veh = 2;
                		// With both ranges set to the current id, only the current vehicle
                		// matches.
                		min_0 = CURRENT_VEH.ID;
                		max_0 = CURRENT_VEH.ID;
                    	min_1 = CURRENT_VEH.ID;
                    	max_1 = CURRENT_VEH.ID;
                	}
                	if( rbFilterVeh3.isChecked() ) {
                		modulator_veh = 3;
                		// Two ranges skip the current vehicle. With ID 5 they are 1..4 and
                		// 6..1000.
                		min_0 = 1;
                		max_0 = CURRENT_VEH.ID-1;
        				min_1 = CURRENT_VEH.ID+1;
        				max_1 = 1000; 
                	}
                	FILTER[modulator].FILTER_VEHICLE_MIN_0 = min_0;
                	FILTER[modulator].FILTER_VEHICLE_MAX_0 = max_0;
                	FILTER[modulator].FILTER_VEHICLE_MIN_1 = min_1;
                	FILTER[modulator].FILTER_VEHICLE_MAX_1 = max_1;
                	FILTER[modulator].FILTER_VEHICLE_MODULATOR = modulator_veh;
            	}
            	else if( !all_veh ) {
            		FILTER[modulator].FILTER_VEHICLE_MIN_0 = CURRENT_VEH.ID;
            		FILTER[modulator].FILTER_VEHICLE_MAX_0 = CURRENT_VEH.ID;
            		FILTER[modulator].FILTER_VEHICLE_MIN_1 = CURRENT_VEH.ID;
                	FILTER[modulator].FILTER_VEHICLE_MAX_1 = CURRENT_VEH.ID;
                	FILTER[modulator].FILTER_VEHICLE_MODULATOR = 2;
            	}
                // The in-memory filter is flagged and updated first. Then preferences are saved
                // and the target fragment's onResume is called directly so it refreshes before the
                // dialog closes.
                FILTER[modulator].setNeedUpdated();
                FILTER[modulator].updateNewSettings();
        		ActivitySettings.writePreference(getActivity());
        		if( getTargetFragment()!=null ) getTargetFragment().onResume();
                dismiss();
            	break;
        }
    }

}
