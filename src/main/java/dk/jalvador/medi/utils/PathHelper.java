/*
 * Splits file names into tokens and pulls folder, name and extension parts out of paths. Only '/'
 * counts as a folder separator, and the last '.' marks the extension. The File and MediaFile
 * overloads pass the name or path on to the String versions. Extension lookups feed the
 * case-insensitive list check used by hasExtension.
 */
package dk.jalvador.medi.utils;

import dk.jalvador.medi.entities.MediaFile;

import java.io.File;
import java.util.regex.Pattern;

public class PathHelper {
	/**
	 * Splits on dot, underscore, whitespace or hyphen, so "Show.Name_S01-E02" becomes Show, Name,
	 * S01 and E02.
	 */
	private static final Pattern fileSplitPattern = Pattern.compile("[\\._\\s\\-]");
	
	public static String[] split(String input) {
		return fileSplitPattern.split(input);
	}
	
	public static String getParentFolder(File file) {
		return getParentFolder(file.getPath());
	}
	
	public static String getParentFolder(String path) {
		// A path with no '/' gives null, and "/file" gives an empty folder string.
		int index = path.lastIndexOf('/');
    	return (index >= 0) ? path.substring(0, index) : null;
	}
	
    public static String getNameFromPath(String path) {
    	String result = null;
    	if (path != null && path.length() > 0) {
    		// A name without any '/' yields null, not the name itself.
    		int index = path.lastIndexOf('/');
    		if (index >= 0) {
    			result = path.substring(index + 1);
    		}
    	}
    	return result;
    }
	
	public static String getNameWithoutExtension(MediaFile mediaFile) {
		return getNameWithoutExtension(mediaFile.getName());
	}
	
	public static String getNameWithoutExtension(File file) {
		return getNameWithoutExtension(file.getName());
	}
	
	public static String getNameWithoutExtension(String name) {
		return getAtExtension(name, true);
	}
	
	public static String getExtension(MediaFile file) {
		return getExtension(file.getName());
	}
	
	public static String getExtension(File file) {
		return getExtension(file.getName());
	}	
	
	public static String getExtension(String name) {
		return getAtExtension(name, false);
	}
	
	/**
	 * Returns null for null or empty names, names without a '.', and names ending in '.'. For
	 * example, "archive.tar.gz" gives "archive.tar" as the name or "gz" as the extension.
	 */
	private static String getAtExtension(String name, boolean nameWithoutExtension) {
		String ret = null;
		if (name != null && name.length() > 0) {
			int extensionIndex = name.lastIndexOf('.');
			if (extensionIndex >= 0 && extensionIndex != name.length() - 1) {
				ret = (nameWithoutExtension) ? name.substring(0, extensionIndex) : name
						.substring(extensionIndex + 1);
			}
		}
		return ret;
	}
	
	public static boolean hasExtension(String name, String[] extensions) {
		if (name != null && extensions != null) {
		return isExtensionIn(getExtension(name), extensions);
		}
		return false;
	}
	
	public static boolean isExtensionIn(String extension, String[] extensions) {
		boolean ret = false;
		if (extension != null && extensions != null) {
			for (String curExtension : extensions) {
				// Case is ignored here, unlike in MediaScanner.isMediaExtension.
				if (extension.equalsIgnoreCase(curExtension)) {
					ret = true;
					break;
				}
			}
		}
		return ret;
	}
}
