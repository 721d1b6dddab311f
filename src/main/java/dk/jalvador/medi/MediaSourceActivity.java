/*
 * Shows one media source full screen. On first creation it looks up the id from the intent among
 * the sources held by ExternalConfiguration and hands the match to a SourceFragment in the content
 * area. After a restore, the fragment manager brings the earlier fragment back and no lookup runs.
 */
package dk.jalvador.medi;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Window;

import dk.jalvador.medi.gui.fragments.SourceFragment;
import dk.jalvador.medi.preferences.Preferences;
import dk.jalvador.medi.preferences.external.ExternalConfiguration;
import dk.jalvador.medi.sources.entities.MediaSource;

/**
 * Shows the media source whose id is in the "id" extra (phones; large screens use a pane).
 */
public class MediaSourceActivity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Features are requested before super.onCreate, because they cannot be added once content
		// exists.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		Preferences.init(this);
		super.onCreate(savedInstanceState);
		setSupportProgressBarVisibility(false);
		setSupportProgressBarIndeterminateVisibility(false);

		if (savedInstanceState == null) {
			SourceFragment fragment = new SourceFragment();
			String id = getIntent().getStringExtra("id");
			for (MediaSource source : ExternalConfiguration.sourceIO().get()) {
				// With no match or no extra, the fragment is added with no source set. The loop
				// does not stop at a match, so if ids repeat the last match wins.
				if (source.getId().equals(id))
					fragment.setSource(source);
			}
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
		}
	}
}
