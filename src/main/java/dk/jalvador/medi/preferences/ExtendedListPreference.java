/*
 * A ListPreference with a helper that fills both the visible labels and the stored values from one
 * sorted map.
 */
package dk.jalvador.medi.preferences;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

import java.util.TreeMap;

public class ExtendedListPreference extends ListPreference {

	public ExtendedListPreference(Context context) {
		super(context);
	}

	public ExtendedListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	protected void setEntries(TreeMap<String, String> map) {
		// Both arrays come from the same TreeMap, so index i of the labels matches index i of the
		// stored keys.
		setEntries(map.values().toArray(new String[0]));
		setEntryValues(map.keySet().toArray(new String[0]));
	}

}
