/*
 * Collects candidate media folder paths from the storage roots /sdcard/, /emmc/, /Removable/ and
 * /mnt/, in a sorted set with no duplicates. A path is skipped, together with its subtree, when it
 * contains any of the ignore fragments. /sdcard and /emmc are added to the ignore list only after
 * their own scan, so their mount aliases under /mnt/ are not listed a second time.
 */
package dk.jalvador.medi.utils;

import java.io.File;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class FileHelper {

	public static AbstractCollection<String> getFolders() {
		AbstractCollection<String> folders = new TreeSet<String>();
		List<String> foldersIgnored = new ArrayList<String>();
		foldersIgnored.add("/.");   // Ignore hidden folder
		foldersIgnored.add("LOST.DIR");  // Ignore deleted files folder
		if (new File("/sdcard/").exists()) {
			// Note: only scan inside /sdcard/ - not /sdcard itself
			addSubfolders("/sdcard/", folders, foldersIgnored);
			// Added after the scan because every child path such as /sdcard/Movies contains
			// "/sdcard" and would otherwise be ignored.
			foldersIgnored.add("/sdcard");
		}
		if (new File("/emmc/").exists()) {
			// Note: only scan inside /emmc/ - not /emmc itself
			addSubfolders("/emmc/", folders, foldersIgnored);
			foldersIgnored.add("/emmc");
		}
		// Depth 2 lists the children and grandchildren, for example /mnt/usb and /mnt/usb/Movies.
		addSubfolders("/Removable/", folders, foldersIgnored, 2);
		addSubfolders("/mnt/", folders, foldersIgnored, 2);
		return folders;
	}

	private static void addSubfolders(String path, AbstractCollection<String> folders, List<String> foldersIgnored) {
		addSubfolders(path, folders, foldersIgnored, 1);
	}

	private static void addSubfolders(String path, AbstractCollection<String> folders, List<String> foldersIgnored, int depth) {
		// depth 1 adds only the direct subfolders of path. Each recursion level decreases it until
		// it reaches 0.
		if (depth <= 0)
			return;

		File f = new File(path);
		if (f.exists()) {
			File[] directories = f.listFiles();
			if (directories != null) {
				for (File directory : directories)
					if (directory.isDirectory()) {
						boolean ignored = false;
						for (String folderIgn : foldersIgnored)
							if (directory.getPath().contains(folderIgn) ) {
								ignored = true;
								break;
							}
						if (!ignored) {
							folders.add(directory.getPath());
							addSubfolders(directory.getPath(), folders, foldersIgnored, depth - 1);
						}
					}
			}
		}
	}
}
