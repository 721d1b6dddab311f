/*
 * Wraps one SharedPreferences with typed getters and setters, and every setter commits
 * synchronously right away. Booleans and integers may be absent, which the setters express by
 * removing the key. Text files share the key space with the settings, so a file named like a
 * setting key overwrites it.
 */
package dk.jalvador.medi.utils;

import android.content.SharedPreferences;

import java.util.Collection;

/**
 * Typed access to a SharedPreferences. Named text "files" are kept in the same preferences, under
 * their own name.
 */
public class PreferenceStore {

	private SharedPreferences preferences;

	public PreferenceStore(SharedPreferences preferences) {
		this.preferences = preferences;
	}

	public String getString(String key) {
		return preferences.getString(key, null);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return preferences.getBoolean(key, defaultValue);
	}

	/**
	 * The default value is stored as an absent key, so a later default applies again.
	 */
	public void setBoolean(String key, boolean value, boolean defaultValue) {
		// With default false, setting false removes the key and setting true stores true.
		// getBoolean with that default then reads false again.
		setNullableBoolean(key, value == defaultValue ? null : value);
	}

	public Boolean getNullableBoolean(String key) {
		// contains tells unset from false; the stored value is read only when present.
		return preferences.contains(key) ? preferences.getBoolean(key, false) : null;
	}

	public void setNullableBoolean(String key, Boolean value) {
		if (value == null)
			preferences.edit().remove(key).commit();
		else
			preferences.edit().putBoolean(key, value).commit();
	}

	/**
	 * Null when unset or not a number. List preferences store their values as strings, which are
	 * read too.
	 */
	public Integer getInteger(String key) {
		// getAll is used instead of getInt, which throws for a string value. A stored "12" gives
		// 12 and "abc" gives null.
		Object value = preferences.getAll().get(key);
		if (value instanceof Integer)
			return (Integer) value;
		if (value instanceof String) {
			try {
				return Integer.valueOf((String) value);
			} catch (NumberFormatException e) {
			}
		}
		return null;
	}

	public void setInteger(String key, Integer value) {
		if (value == null)
			preferences.edit().remove(key).commit();
		else
			preferences.edit().putInt(key, value).commit();
	}

	public String getFile(String name) {
		return preferences.getString(name, null);
	}

	public void setFile(String name, String text) {
		preferences.edit().putString(name, text).commit();
	}

	/**
	 * One editor for all names, so the removals land in a single commit. Names not present are
	 * ignored.
	 */
	public void deleteAllFiles(Collection<String> names) {
		SharedPreferences.Editor editor = preferences.edit();
		for (String name : names)
			editor.remove(name);
		editor.commit();
	}
}
