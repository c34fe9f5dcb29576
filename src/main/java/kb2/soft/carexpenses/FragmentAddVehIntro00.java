/*
 * Shows a language button on an intro page and lets the user pick a language from a list dialog.
 * Choosing a language other than the current one saves the setting, sets AddData.NEED_RELAUNCH,
 * resets the database and closes the host activity.
 */
package kb2.soft.carexpenses;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.Locale;

import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.common.AppSett;
import kb2.soft.carexpenses.dialog.DialogList;
import kb2.soft.carexpenses.fragments.DialogInterface;

public class FragmentAddVehIntro00 extends android.support.v4.app.Fragment implements DialogInterface
{
	// Это фрагмент - страничник Intro00 в AddVeh

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_add_veh_intro_00, container, false);

		final Button btnLanguage = view.findViewById(R.id.btnLanguage);

		final String[] languageNamesList = getResources().getStringArray(R.array.sett_language_array);
		final String[] languageCodesList = getResources().getStringArray(R.array.sett_language_code_array_value);
		// Index 0 is replaced by the device's default language, so the button shows that code
		// whenever language_int is 0.
		languageCodesList[0] = Locale.getDefault().getLanguage();

		btnLanguage.setText(languageCodesList[AppSett.language_int]);

		btnLanguage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// This fragment is passed as the listener, so the chosen index comes back through
				// onActionChoosen.
				DialogList dialogList = DialogList.newInstance(FragmentAddVehIntro00.this, languageNamesList);
				dialogList.show(getFragmentManager(), "dialogList");
			}
		});

		return view;
	}

	@Override
	public void onActionChoosen(int action, int value)
	{
		// Процесс выбора языка
		if (AppSett.language_int != value)
		{
			AppSett.language_int = value;
			AppSett.writePreferenceFlags(getContext());
			AddData.NEED_RELAUNCH = true;
			AddData.resetDb();
			getActivity().finish();
		}
	}

	@Override
	public void onTextEntered(int action, String string) { }

}
