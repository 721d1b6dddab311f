/*
 * A multi-select preference whose choices are the folders found on the device's storage mount
 * points, stored joined by ";". Each time the dialog opens it scans /sdcard and /emmc one level
 * deep, then /Removable and /mnt two levels deep. It skips folders whose path contains an ignored
 * substring.
 */
package dk.jalvador.medi.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@SuppressWarnings("deprecation")
public class MediaFoldersPreference extends ListPreferenceMultiSelect
{

	private static final String mSeparator = ";";

	public MediaFoldersPreference(Context context) {
		this(context, null);
	}

	public MediaFoldersPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// If the inherited separator still holds this marker literal, it is replaced with ";" so
		// that stored values split the same way as in parseStoredValue.
		if (separator == "OV=I=XseparatorX=I=VO") {
			separator = mSeparator;
		}
	}


	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
	{
		TreeMap<String, String> folders = new TreeMap<String, String>();
		

		// Ignored entries are substrings: any path containing "/." (hidden folders) or "LOST.DIR"
		// is dropped, along with everything below it.
		List<String> ignore = new ArrayList<String>();
		ignore.add("/.");
		ignore.add("LOST.DIR");

		File path = new File("/sdcard/");
		if (path.exists())
		{
			addSubfolders("/sdcard/", folders, ignore);
			// Once /sdcard has been scanned, "/sdcard" is ignored, so a mirror such as /mnt/sdcard
			// is not listed a second time under /mnt.
			ignore.add("/sdcard");
		}

		path = new File("/emmc/");
		if (path.exists())
		{
			addSubfolders("/emmc/", folders, ignore);
			ignore.add("/emmc");
		}

		// Depth 2 lists each child and its children, for example /mnt/usb and /mnt/usb/Movies.
		addSubfolders("/Removable/", folders, ignore, 2);
		addSubfolders("/mnt/", folders, ignore, 2);
		
		setEntries(folders);

		super.onPrepareDialogBuilder(builder);
	}
	
	private static void addSubfolders(String path, Map<String, String> folders, List<String> ignore)
	{
		addSubfolders(path, folders, ignore, 1);
	}

	/**
	 * depth counts the levels still to list; each kept folder goes in with its path as both key
	 * and label, and the search recurses with depth-1. listFiles returns null for folders that
	 * can't be read, and those are skipped.
	 */
	private static void addSubfolders(String path, Map<String, String> folders, List<String> ignore, int depth)
	{
		if (depth > 0)
		{
			File file = new File(path);
			if (file.exists())
			{
				File[] files = file.listFiles();
				if (files != null)
				{
					for (File subfolder : files)
					{
						if (subfolder.isDirectory())
						{
							boolean contains = false;
							for (String string : ignore)
							{
								if (subfolder.getPath().contains(string))
								{
									contains = true;
									break;
								}
							}
							if (!contains)
							{
								folders.put(subfolder.getPath(), subfolder.getPath());
								addSubfolders(subfolder.getPath(), folders, ignore, depth - 1);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Splits a stored value using the same ";" separator that this preference writes.
	 */
	public static String[] parseStoredValue(String value)
	{
		return parseStoredValue(value, mSeparator);
	}
}
