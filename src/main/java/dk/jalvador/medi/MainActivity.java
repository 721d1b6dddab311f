/*
 * Hosts the app's main screens in one activity. A list spinner in the action bar picks one of five
 * screens, and onNavigationItemSelected swaps the matching fragment into the content area.
 * Preferences are initialised before the superclass onCreate, so anything it creates or restores
 * already finds them ready. StartupHelper is told when the activity is created and resumed. Both
 * external configuration stores are saved on pause, and their load or save failures arrive through
 * the ConfigEventListener callbacks, which show a toast on the UI thread.
 */
package dk.jalvador.medi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;

import dk.jalvador.medi.gui.fragments.CalendarFragment;
import dk.jalvador.medi.gui.fragments.FilesFragment;
import dk.jalvador.medi.gui.fragments.HomeFragment;
import dk.jalvador.medi.gui.fragments.SeriesFragment;
import dk.jalvador.medi.gui.fragments.SourcesFragment;
import dk.jalvador.medi.preferences.PreferenceActivity;
import dk.jalvador.medi.preferences.Preferences;
import dk.jalvador.medi.preferences.external.ExternalConfiguration;
import dk.jalvador.medi.utils.StartupHelper;

/**
 * The launcher: action-bar navigation over the five screens. StartupHelper relies on their order
 * (4 is Sources).
 */
public class MainActivity extends SherlockFragmentActivity implements ActionBar.OnNavigationListener, ExternalConfiguration.ConfigEventListener {

	/**
	 * Array positions are the indices that onNavigationItemSelected switches on, so reordering
	 * entries changes which fragment each label opens.
	 */
	private static final String[] screens = { "Home", "TV-shows", "Calendar", "Files", "Sources" };

	/**
	 * Kept so onOptionsItemSelected can recognise the item by identity, since it is added with a
	 * title only and no id.
	 */
	private MenuItem btnPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The fragments and helpers show both kinds of progress in the action bar.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		// Window features must be requested before any content is added, so both requests come
		// before super.onCreate.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		Preferences.init(this);
		super.onCreate(savedInstanceState);
		// Both progress bars start hidden and stay so until something later switches them on.
		setSupportProgressBarVisibility(false);
		setSupportProgressBarIndeterminateVisibility(false);

		ActionBar bar = getSupportActionBar();
		bar.setDisplayShowTitleEnabled(false);
		// The spinner's selection drives onNavigationItemSelected, which places the fragment, so
		// onCreate adds none itself.
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(bar.getThemedContext(), R.layout.sherlock_spinner_item, screens);
		adapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
		bar.setListNavigationCallbacks(adapter, this);

		StartupHelper.notifyAppCreated(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		StartupHelper.notifyAppResumed(this);
	}

	@Override
	protected void onPause() {
		// Each store is asked separately on every pause, so edits made on any screen are written
		// before the activity goes to the background.
		ExternalConfiguration.generalIO().saveIfNeeded();
		ExternalConfiguration.sourceIO().saveIfNeeded();
		super.onPause();
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		Fragment fragment;
		switch (itemPosition) {
		case 0: fragment = new HomeFragment(); break;
		case 1: fragment = new SeriesFragment(); break;
		case 2: fragment = new CalendarFragment(); break;
		case 3: fragment = new FilesFragment(); break;
		// Any position other than 0 to 3 falls through to Sources, so position 4 and any
		// out-of-range value both open it.
		default: fragment = new SourcesFragment();
		}
		// A screen restored with the activity stays, with its own restored state.
		Fragment shown = getSupportFragmentManager().findFragmentById(android.R.id.content);
		// Classes are compared, not instances: choosing the screen already shown leaves it and its
		// state alone, while a different class replaces it.
		if (shown == null || shown.getClass() != fragment.getClass())
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		btnPreferences = menu.add("Preferences");
		btnPreferences.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item == btnPreferences) {
			startActivity(new Intent(this, PreferenceActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// Loads and saves may run on a background thread.
	@Override
	public void onConfigurationLoadFailed() {
		// Both failure callbacks go through showMessage, which moves the toast onto the UI thread.
		showMessage("Medi could not load its data. Changes will not be saved until the data can be read again.");
	}

	@Override
	public void onConfigurationSaveFailed() {
		showMessage("Medi could not save its data.");
	}

	private void showMessage(final String message) {
		// runOnUiThread runs the Runnable at once on the UI thread and posts it from any other
		// thread, so a Toast is always made on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
			}
		});
	}
}
