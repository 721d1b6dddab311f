/*
 * Settings screen that loads the preference XML, wires its rate, feedback and contact entries to
 * FeedbackHelper, and adds a "Done" action-bar item that closes the screen.
 */
package dk.jalvador.medi.preferences;

import android.os.Bundle;
import android.preference.Preference;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import dk.jalvador.medi.R;
import dk.jalvador.medi.utils.FeedbackHelper;

public class PreferenceActivity extends SherlockPreferenceActivity
{

	private MenuItem btnOk;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The theme is set before super.onCreate so that it applies when the content is created.
		setTheme(R.style.Theme_Sherlock_Light);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		
		// findPreference returns null when the key is missing, so these keys must match the ones
		// in the preferences XML.
		Preference btnRate = findPreference("btn_rate");
		btnRate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				FeedbackHelper.rate(PreferenceActivity.this);
				return true;
			}
		});

		Preference btnFeedback = findPreference("btn_feedback");
		btnFeedback.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				FeedbackHelper.sendFeedback(PreferenceActivity.this);
				return true;
			}
		});

		Preference btnContact = findPreference("btn_contact");
		btnContact.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				FeedbackHelper.contact(PreferenceActivity.this);
				return true;
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The item is kept in a field so that onOptionsItemSelected can recognise it by identity.
		btnOk = menu.add("Done");
		btnOk.setIcon(R.drawable.checkmark);
		btnOk.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item == btnOk)
		{
			finish();
		}
		// It returns false for every item, the Done item included, after finish has been called.
		return false;
	}
}
