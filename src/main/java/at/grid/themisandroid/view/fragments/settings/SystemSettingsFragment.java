/*
 * Shows the system preferences defined in the settings_system XML resource and stores their values
 * in the shared preferences file named themis_prefs instead of the default file; the list view
 * gets a white background.
 */
package at.grid.themisandroid.view.fragments.settings;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import at.grid.themisandroid.R;

public class SystemSettingsFragment extends PreferenceFragmentCompat {

	@Override
	public void onCreatePreferences(Bundle savedInstanceState,String rootKey){
		// The file name must be set before setPreferencesFromResource so the inflated preferences
		// read and write themis_prefs.
		getPreferenceManager().setSharedPreferencesName("themis_prefs");
		// Load the preferences from an XML resource
		setPreferencesFromResource(R.xml.settings_system,rootKey);

	}

	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){
		View view = super.onCreateView(inflater,container,savedInstanceState);
		view.setBackgroundColor(getResources().getColor(R.color.white));
		return view;
	}
}
