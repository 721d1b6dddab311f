/*
 * A list preference whose choices are every HearingImpairedOptions constant, stored under its
 * numeric id as a string and shown by its name.
 */
package dk.jalvador.medi.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;

import dk.jalvador.medi.subtitles.HearingImpairedOptions;

import java.util.TreeMap;

public class HearingImpairedPreference extends ExtendedListPreference {

	public HearingImpairedPreference(Context context) {
		this(context, null);
	}

	public HearingImpairedPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		// The choices are rebuilt each time the dialog opens; the string keys sort as text, so an
		// id "10" would come before "2".
		TreeMap<String, String> map = new TreeMap<String, String>();

		HearingImpairedOptions[] entries = HearingImpairedOptions.values();
		for (HearingImpairedOptions entry : entries) {
			map.put(String.valueOf(entry.getId()), entry.getName());
		}

		// The entries must be set before the super call, because ListPreference builds the dialog
		// list from them.
		setEntries(map);
		super.onPrepareDialogBuilder(builder);
	}
}
