/*
 * Lets the user choose which fuel filter marks from FILTER_FUEL to show, with one checkbox per
 * mark and hidden boxes for marks that are not enabled. "Show all" and "show nothing" boxes frame
 * the list, and the listeners and checkCommonCheckboxes keep them in step through the manual flag.
 * On approval the checked states go into FILTER_FUEL.FILTER_MARK_CHECKED, the filter is flagged
 * for update, preferences are written, the target fragment's onResume is called and the dialog
 * closes.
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

import kb2.soft.carexpenses.ActivitySettings;
import kb2.soft.carexpenses.R;

import static kb2.soft.carexpenses.common.AppSett.FILTER_FUEL;

public class DialogPopupFilterFuel extends DialogFragment implements OnClickListener {
	
	private CheckBox[] chbFilter;
	private CheckBox chbFilterAll;
	private CheckBox chbFilterVoid;
	/**
	 * manual is raised while boxes are set in bulk, so the listeners do not feed back into each
	 * other.
	 */
	private boolean manual = false, full_cat_filter = false;
		
	public static DialogPopupFilterFuel newInstance() {
		return new DialogPopupFilterFuel();
	}
	
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ){
    	getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    	final View v = inflater.inflate(R.layout.popup_filter_fuel, null);
    	LinearLayout llFilter = (LinearLayout) v.findViewById(R.id.llFilter);
		v.findViewById(R.id.btnFilterApprove).setOnClickListener(this);
		chbFilterAll = new CheckBox( getContext() );
		chbFilterAll.setText( getString( R.string.show_all ) );	
		chbFilterVoid = new CheckBox( getContext() );		
		chbFilterVoid.setText( getString( R.string.show_nothing ) );
		// Sets or clears every mark box and sets "show nothing" to the opposite. Marks that are
		// not enabled are changed too, because the loop covers all FILTER_FUEL.SIZE entries.
		chbFilterAll.setOnCheckedChangeListener( new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
				if( !manual ) {
					manual = true;
					chbFilterVoid.setChecked( isChecked ? false : true );
					for( int i=0; i<FILTER_FUEL.SIZE; i++ ) chbFilter[i].setChecked(isChecked);
					manual = false;
				}
			}
		});
		// "show all" is flipped before manual is raised, so its listener already sets the marks.
		// The loop then repeats the same values.
		chbFilterVoid.setOnCheckedChangeListener( new OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
				if( !manual ) {
					chbFilterAll.setChecked( isChecked ? false : true );
					manual = true;
					for( int i=0; i< FILTER_FUEL.SIZE; i++ ) chbFilter[i].setChecked( isChecked ? false : true );
					manual = false;
				}
			}
		});
		OnCheckedChangeListener onCheck = new OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
				checkCommonCheckboxes();
			}
		};
		llFilter.addView( chbFilterAll );	
			chbFilter = new CheckBox[ FILTER_FUEL.SIZE +1];
			
			// Box i mirrors mark i. Disabled marks still get a box, set to GONE, so indexes stay
			// aligned with the FILTER_FUEL arrays.
			for( int i=0; i<FILTER_FUEL.SIZE; i++ ) {
				CheckBox chb = new CheckBox( getActivity() );
				chb.setText( FILTER_FUEL.FILTER_MARK_TITLES[i] );
				chb.setChecked( FILTER_FUEL.FILTER_MARK_CHECKED[i]);
				chb.setVisibility( FILTER_FUEL.FILTER_MARK_ENABLED[i]? View.VISIBLE : View.GONE );
				chb.setOnCheckedChangeListener( onCheck );
				llFilter.addView( chb );
				chbFilter[i] = chb;
			}
		llFilter.addView( chbFilterVoid );

		// Sets the summary boxes from the loaded mark states.
		checkCommonCheckboxes();

		return v;
    }
    
    /**
     * Hidden marks count like shown ones, so "show all" is checked only if every mark, visible or
     * not, is checked.
     */
    private void checkCommonCheckboxes() {
    	if( !manual ) {
    		manual = true;
    		boolean all_checked = true;
    		boolean all_unchecked = true;
    		for( int i=0; i<FILTER_FUEL.SIZE; i++ ) {
    			all_checked = all_checked && chbFilter.length>=i+1 && chbFilter[i].isChecked();
    			all_unchecked = all_unchecked && chbFilter.length>=i+1 && !chbFilter[i].isChecked();
    		}
    		if( full_cat_filter ) {
    			all_checked = all_checked && chbFilter[0].isChecked();
    			all_unchecked = all_unchecked && !chbFilter[0].isChecked();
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
                	// Every mark is written back, including hidden ones, which keep their loaded
                	// value unless a summary box changed them.
                	for( int i=0; i<FILTER_FUEL.SIZE; i++ ) {
                		FILTER_FUEL.FILTER_MARK_CHECKED[i] = chbFilter[i].isChecked();            			
                	}
                FILTER_FUEL.setNeedUpdated();
        		ActivitySettings.writePreference(getActivity());
        		if( getTargetFragment()!=null ) getTargetFragment().onResume();
                dismiss();
            	break;
        }
    }

}
