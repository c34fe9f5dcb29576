/*
 * Hosts the vehicle wizard in a tabbed pager and keeps the vehicle being edited in AddData.VEH,
 * shared by all pages. The vehicle is loaded on a fresh start, either new with defaults or as a
 * copy of the current one, and it survives rotation through that field. The save menu item adds or
 * updates it according to ADD_NO_EDIT, makes it current and returns RESULT_OK.
 */
package kb2.soft.carexpenses;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.obj.ItemVeh;

/**
 * Host of the vehicle wizard pages. Int extra "mode": 0 adds the first vehicle (language and
 * import pages, then FragmentAddVeh03), 1 edits the current vehicle (FragmentAddVeh03 only). The
 * pages edit AddData.VEH; the save item stores it and makes it the current vehicle.
 */
public class ActivityAddVeh extends AppCompatActivity
{
	private int mode = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Applied before setContentView so the layout and page titles are read in the chosen
		// language.
		ActivityMain.applyLanguage(this);
		setContentView(R.layout.activity_add_veh);
		mode = getIntent().getIntExtra("mode", 0);
		// A restored instance keeps the vehicle already being edited unless AddData.VEH was lost
		// with the process; a fresh start always reloads it.
		if (savedInstanceState == null || AddData.VEH == null) AddData.VEH = loadVeh(this, mode);

		// titles sets the page count; in mode 1 it has one entry, so getItem's last-page test is
		// already true at position 0.
		final int[] titles = mode == 0
				? new int[]{R.string.main_wizard_language, R.string.main_wizard_import, R.string.main_wizard_vehicle}
				: new int[]{R.string.main_wizard_vehicle};
		ViewPager vpAddVeh = findViewById(R.id.vpAddVeh);
		vpAddVeh.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager())
		{
			@Override
			public Fragment getItem(int position)
			{
				// Page 3 is the last one in both modes.
				if (position == titles.length - 1) return new FragmentAddVeh03();
				// Only mode 0 gets here: position 0 is the language page and 1 the import page.
				return position == 0 ? new FragmentAddVehIntro00() : new FragmentAddVehIntro01();
			}

			@Override
			public int getCount()
			{
				return titles.length;
			}

			@Override
			public CharSequence getPageTitle(int position)
			{
				return getString(titles[position]);
			}
		});
		TabLayout tlAddVeh = findViewById(R.id.tlAddVeh);
		tlAddVeh.setupWithViewPager(vpAddVeh);
		// A single page needs no tab strip.
		tlAddVeh.setVisibility(titles.length > 1 ? View.VISIBLE : View.GONE);
		// The manifest's label was read before the language was applied.
		setTitle(mode == 1 ? AddData.VEH.NAME : getString(R.string.app_name));
	}

	/**
	 * A new vehicle for mode 0, else a full copy of the current one, read from the database. Its
	 * fields are initialised (dates and their calendars), as FragmentAddVeh03 expects; a new one
	 * gets the default currency.
	 */
	static ItemVeh loadVeh(Context context, int mode)
	{
		ItemVeh veh = new ItemVeh();
		AddData.openDB();
		if (mode == 1)
		{
			veh.ID = AddData.CURRENT_VEH.ID;
			veh.loadAllFields();
			// false makes save update the stored row instead of adding another.
			veh.ADD_NO_EDIT = false;
		}
		else
		{
			veh.initFields(context);
			veh.CURRENCY = context.getString(R.string.veh_currency_def);
			// parseInt throws NumberFormatException if this resource is not a plain integer.
			veh.ORDER_CURRENCY = Integer.parseInt(context.getString(R.string.veh_currency_order_def));
			veh.ADD_NO_EDIT = true;
		}
		AddData.closeDB();
		return veh;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.activity_add_veh_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.add_veh_menu_save)
		{
			save();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void save()
	{
		AddData.openDB();
		if (AddData.VEH.ADD_NO_EDIT) AddData.VEH.add();
		else AddData.VEH.update();
		AddData.closeDB();
		// Cleared after storing, so later saves of this same object update the row rather than
		// adding a duplicate.
		AddData.VEH.ADD_NO_EDIT = false;
		AddData.setCurrentVeh(this, AddData.VEH);
		// The home cards are computed for the current vehicle, which has just changed.
		AddData.NEED_UPD_F_HOME = true;
		setResult(RESULT_OK);
		finish();
	}
}
