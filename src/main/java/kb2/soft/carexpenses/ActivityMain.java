/*
 * Chooses between the no-vehicle view and the tabbed pages on each resume by loading the
 * categories and current vehicle from the database. The six-page pager is built once, when a
 * vehicle is first found, which also shows the edit and backup menu items and puts the vehicle's
 * name in the title. applyLanguage, also called by the wizard, sets the locale in onCreate;
 * NEED_RELAUNCH makes onResume recreate the activity in the new language. NEED_UPD_F_HOME makes
 * the adapter rebuild every page.
 */
package kb2.soft.carexpenses;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.Locale;

import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.common.AppSett;
import kb2.soft.carexpenses.settings.ActivityBackup;

/**
 * The start screen: with no vehicle stored it opens the vehicle wizard, otherwise it shows the
 * home, statistics, parts and notes pages in tabs. After a language change made in the wizard
 * (AddData.NEED_RELAUNCH) it starts again in the chosen language.
 */
public class ActivityMain extends AppCompatActivity
{
	private static final int[] TAB_TITLES = {R.string.main_tab_expenses, R.string.main_tab_refills,
			R.string.main_tab_stat_exp, R.string.main_tab_stat_fuel, R.string.main_tab_parts, R.string.main_tab_notes};
	private static Locale systemLocale;

	private ViewPager vpMain;
	private TabLayout tlMain;
	private View llMainNoVehicle;
	private boolean pagesShown = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// FragmentHomeLL keeps place and page in plain fields, which a restored instance would
		// lose, so the pages are always built anew instead of restored.
		super.onCreate(null);
		applyLanguage(this);
		setContentView(R.layout.activity_main);
		vpMain = findViewById(R.id.vpMain);
		tlMain = findViewById(R.id.tlMain);
		llMainNoVehicle = findViewById(R.id.llMainNoVehicle);
		findViewById(R.id.btnMainAddVeh).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				openWizard(0);
			}
		});
		// If the wizard is left without saving, onResume shows the no-vehicle view with its add
		// button.
		if (!loadData()) openWizard(0);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (AddData.NEED_RELAUNCH)
		{
			AddData.NEED_RELAUNCH = false;
			// recreate runs onCreate again, which reapplies the language; return skips work on
			// views that are about to be dropped.
			recreate();
			return;
		}
		// The wizard or the backup screen may have stored a vehicle meanwhile.
		if (!pagesShown && loadData()) showPages();
		// Each home page rebuilds its cards when its view is made anew: the first page to resume
		// clears NEED_UPD_F_HOME, so all pages are remade here instead.
		else if (pagesShown && AddData.NEED_UPD_F_HOME) vpMain.getAdapter().notifyDataSetChanged();
		// Exactly one of the no-vehicle view and the tab strip is visible.
		llMainNoVehicle.setVisibility(pagesShown ? View.GONE : View.VISIBLE);
		tlMain.setVisibility(pagesShown ? View.VISIBLE : View.GONE);
		setTitle(pagesShown ? AddData.CURRENT_VEH.NAME : getString(R.string.app_name));
	}

	/** Loads the categories and the current vehicle; true when a vehicle is stored. */
	private boolean loadData()
	{
		AddData.openDB();
		AddData.loadCategories();
		// A vehicle counts only when loading succeeds and its ID is positive.
		boolean found = AddData.loadCurrentVeh(this) && AddData.CURRENT_VEH.ID > 0;
		AddData.closeDB();
		return found;
	}

	private void showPages()
	{
		// Set first, so later resumes only refresh the pages instead of building the adapter
		// again.
		pagesShown = true;
		// Every page is built at once: a page built as the selected one (a tab tapped from afar)
		// misses its setUserVisibleHint, and FragmentParts would keep its add button hidden.
		vpMain.setOffscreenPageLimit(TAB_TITLES.length - 1);
		vpMain.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager())
		{
			@Override
			public Fragment getItem(int position)
			{
				switch (position)
				{
					// Pages 0 to 3 are FragmentHomeLL built with different first arguments; only
					// page 3 passes false.
					case 0: return FragmentHomeLL.newInstance(0, 0, true);
					case 1: return FragmentHomeLL.newInstance(1, 0, true);
					case 2: return FragmentHomeLL.newInstance(2, 0, true);
					case 3: return FragmentHomeLL.newInstance(3, 0, false);
					case 4: return new FragmentParts();
					default: return new FragmentNotes();
				}
			}

			@Override
			public int getItemPosition(Object object)
			{
				// POSITION_NONE makes notifyDataSetChanged drop and recreate every page, which the
				// home refresh in onResume relies on.
				return POSITION_NONE;
			}

			@Override
			public int getCount()
			{
				return TAB_TITLES.length;
			}

			@Override
			public CharSequence getPageTitle(int position)
			{
				return getString(TAB_TITLES[position]);
			}
		});
		tlMain.setupWithViewPager(vpMain);
		// Rebuilds the menu so onPrepareOptionsMenu can show the items now that the pages exist.
		invalidateOptionsMenu();
	}

	private void openWizard(int mode)
	{
		Intent intent = new Intent(this, ActivityAddVeh.class);
		intent.putExtra("mode", mode);
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.activity_main_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		menu.findItem(R.id.main_menu_edit_veh).setVisible(pagesShown);
		menu.findItem(R.id.main_menu_backup).setVisible(pagesShown);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.main_menu_edit_veh)
		{
			openWizard(1);
			return true;
		}
		if (item.getItemId() == R.id.main_menu_backup)
		{
			startActivity(new Intent(this, ActivityBackup.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Puts the language of AppSett.language_int into the resources' configuration. Index 0 is
	 * the device's own language.
	 */
	public static void applyLanguage(Context context)
	{
		// The device locale is captured once, before the first setDefault replaces it, so index 0
		// can always return to it.
		if (systemLocale == null) systemLocale = Locale.getDefault();
		String[] codes = context.getResources().getStringArray(R.array.sett_language_code_array_value);
		// Out-of-range indexes fall back to the device language: e.g. with 5 codes, 0 or 5 uses
		// systemLocale and 3 uses codes[3].
		boolean chosen = AppSett.language_int > 0 && AppSett.language_int < codes.length;
		Locale locale = chosen ? new Locale(codes[AppSett.language_int]) : systemLocale;
		Locale.setDefault(locale);
		// Both this context's and the application's resources are updated, so strings read through
		// either one use the locale.
		for (Resources res : new Resources[]{context.getResources(), context.getApplicationContext().getResources()})
		{
			Configuration config = new Configuration(res.getConfiguration());
			config.setLocale(locale);
			res.updateConfiguration(config, res.getDisplayMetrics());
		}
	}
}
