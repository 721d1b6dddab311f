/*
 * Turns a list preference into a multi-choice dialog. onPrepareDialogBuilder splits the stored
 * string with parseStoredValue and ticks every entry whose value appears in it. The checked array
 * then follows the user's taps. On a positive close, the ticked values are joined in entry order
 * and stored, provided the change listeners accept them.
 */
package dk.jalvador.medi.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A list preference whose dialog checks any number of entries. The checked values are stored
 * joined by the separator.
 */
public class ListPreferenceMultiSelect extends ExtendedListPreference {

	/**
	 * Protected so subclasses can swap it. Whoever reads the stored string must split it with the
	 * same separator through parseStoredValue.
	 */
	protected String separator = "OV=I=XseparatorX=I=VO";
	/**
	 * One flag per entry value, indexed like getEntryValues. It is rebuilt each time the dialog is
	 * prepared and is null before that.
	 */
	private boolean[] checked;

	public ListPreferenceMultiSelect(Context context) {
		this(context, null);
	}

	public ListPreferenceMultiSelect(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		CharSequence[] entryValues = getEntryValues();
		String[] stored = parseStoredValue(getValue(), separator);
		// A missing or empty stored value ticks nothing. Stored values no longer among the entries
		// are ignored and disappear at the next positive close.
		List<String> storedValues = stored == null ? Arrays.<String>asList() : Arrays.asList(stored);

		checked = new boolean[entryValues.length];
		for (int i = 0; i < entryValues.length; i++)
			checked[i] = storedValues.contains(entryValues[i].toString());

		builder.setMultiChoiceItems(getEntries(), checked, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				checked[which] = isChecked;
			}
		});
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult && checked != null) {
			CharSequence[] entryValues = getEntryValues();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < entryValues.length; i++) {
				if (checked[i]) {
					// The separator goes only between values: ticking a and c gives a, the
					// separator, then c. Ticking nothing stores the empty string.
					if (sb.length() > 0)
						sb.append(separator);
					sb.append(entryValues[i]);
				}
			}
			String value = sb.toString();
			// If a listener rejects the new value, the stored one is left as it was.
			if (callChangeListener(value))
				setValue(value);
		}
	}

	/**
	 * Null for a null or empty value.
	 */
	public static String[] parseStoredValue(String value, String separator) {
		if (value == null || value.length() == 0)
			return null;
		// split takes a regular expression, so Pattern.quote makes the separator match literally.
		return value.split(Pattern.quote(separator));
	}
}
