/*
 * Shows one serie full screen. On first creation it finds the serie whose id came in the intent
 * among the series in the general configuration and passes it to a SerieFragment in the content
 * area. A restored activity skips this because its fragment comes back on its own.
 */
package dk.jalvador.medi;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Window;

import dk.jalvador.medi.entities.Serie;
import dk.jalvador.medi.gui.fragments.SerieFragment;
import dk.jalvador.medi.preferences.Preferences;
import dk.jalvador.medi.preferences.external.ExternalConfiguration;

/**
 * Shows the serie whose id is in the "id" extra (phones; large screens use a pane).
 */
public class SerieActivity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_PROGRESS);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		Preferences.init(this);
		super.onCreate(savedInstanceState);
		setSupportProgressBarVisibility(false);
		setSupportProgressBarIndeterminateVisibility(false);

		if (savedInstanceState == null) {
			SerieFragment fragment = new SerieFragment();
			String id = getIntent().getStringExtra("id");
			for (Serie serie : ExternalConfiguration.generalIO().get().getSeries()) {
				// A missing extra or an unknown id leaves the fragment without a serie. If ids
				// repeat, the last match is the one set.
				if (serie.getId().equals(id))
					fragment.setSerie(serie);
			}
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
		}
	}
}
