/*
 * A list preference that offers every SubtitleLanguage, stored by its id and shown by its name.
 * Before the dialog opens, it rewrites a stored value that is not a current id.
 */
package dk.jalvador.medi.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;

import dk.jalvador.medi.subtitles.SubtitleLanguage;

import java.util.TreeMap;

public class SubtitleLanguagePreference extends ExtendedListPreference {

	public SubtitleLanguagePreference(Context context) {
		this(context, null);
	}

	public SubtitleLanguagePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		TreeMap<String, String> map = new TreeMap<String, String>();

		SubtitleLanguage[] entries = SubtitleLanguage.values();
		for (SubtitleLanguage entry : entries) {
			map.put(entry.getId(), entry.getName());
		}

		// Migrate values stored as old numeric Podnapisi ids to the current language ids
		String value = getValue();
		// A numeric value with no matching language is left unchanged; a value that is not a
		// number is cleared.
		if (value != null && value.length() > 0 && !map.containsKey(value)) {
			try {
				int id = Integer.parseInt(value);
				for (SubtitleLanguage language : entries) {
					Integer podnapisi = language.getPodnapisiId();
					if (podnapisi != null && podnapisi == id) {
						setValue(language.getId());
						break;
					}
				}
			} catch (NumberFormatException e) {
				setValue(null);
			}
		}
		// Entries are set after the migration and before the super call, which builds the dialog
		// from them.
		setEntries(map);
		super.onPrepareDialogBuilder(builder);
	}
}
