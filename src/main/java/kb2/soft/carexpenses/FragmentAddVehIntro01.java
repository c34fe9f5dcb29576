/*
 * Intro page whose import text closes the host activity and opens ActivityBackup.
 */
package kb2.soft.carexpenses;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import kb2.soft.carexpenses.settings.ActivityBackup;

public class FragmentAddVehIntro01 extends android.support.v4.app.Fragment
{
	// Это фрагмент - страничник Intro01 в AddVeh

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_add_veh_intro_01, container, false);


		view.findViewById(R.id.tvIntroImport).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The host activity is finished before ActivityBackup starts, so it is not left
				// behind the backup screen.
				getActivity().finish();
				Intent intent = new Intent(getActivity(), ActivityBackup.class);
				startActivity(intent);
			}
		});

		return view;
	}


}
