/*
 * Media source backed by the device file system, with indexing on by default. Each configured path
 * is walked recursively, and every file with a media extension becomes a MediaFile. The file is
 * flagged when SubtitleFetcher finds a matching subtitle among the names in its folder. Sub-paths
 * are used as plain file paths for length, delete and stream access.
 */
package dk.jalvador.medi.sources.entities;

import dk.jalvador.medi.entities.MediaFile;
import dk.jalvador.medi.subtitles.SubtitleFetcher;
import dk.jalvador.medi.utils.FileHelper;
import dk.jalvador.medi.utils.MediaScanner;
import dk.jalvador.medi.utils.PathHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.List;

public class LocalMediaSource extends MediaSource {

	public LocalMediaSource() {
		shouldIndexFiles = true;
	}
	
	public AbstractCollection<String> getFolders() {
		return FileHelper.getFolders();
	}
	
	@Override
	public List<MediaFile> getMediaFiles() {
		List<MediaFile> result = new ArrayList<MediaFile>();
		
		for (String folderPath : getPaths()) {
			File folder = new File(folderPath);
			addMediaToList(folder, result);
		}
		
		return result;
	}
	
	/**
	 * Depth-first walk: a null or missing folder, or one whose listing returns null, adds nothing.
	 * Each folder is listed once, and that listing serves both passes below.
	 */
	private void addMediaToList(File folder, List<MediaFile> itemList) {
		if (folder != null && folder.exists()) {
			File[] fileList = folder.listFiles();
			
			if (fileList != null) {
				// Names of the non-directory entries are gathered before any media file is
				// handled, so the subtitle check for each file sees all its siblings, not just
				// those already visited.
				List<String> files = new ArrayList<String>();
				
				for (File file : fileList) {
					if (!file.isDirectory())
						files.add(file.getName());
				}
				
				for (File file : fileList) {
					if (file != null) {
						if (file.isDirectory()) {
							addMediaToList(file, itemList);
						} else {
							if (MediaScanner.isMediaExtension(PathHelper.getExtension(file))) {
								// is available subtitle?
								boolean hasSubtitles = SubtitleFetcher.hasSubtitles(files, file.getName());
								itemList.add(new MediaFile(this, file, hasSubtitles));
							}
						}
					}
				}
			}
		}
	}
	
	@Override
	public long length(String subPath) {
		File file = new File(subPath);
		
		if (file.exists())
			return file.length();
		
		return 0;
	}

	@Override
	public void delete(String subPath, boolean deleteSimilar) {
		File file = new File(subPath);
		
		if (file.exists())
			file.delete();
		
		// Every file in the parent folder whose path without extension is pathNoExt is deleted as well.
		if (deleteSimilar) {
			// Matching is exact string equality between the getNameWithoutExtension results of
			// subPath and each sibling path, so only siblings that yield the same value are
			// removed.
			String pathNoExt = PathHelper.getNameWithoutExtension(subPath);
			if (pathNoExt != null) {
				String folderPath = PathHelper.getParentFolder(file);
				if (folderPath != null) {
					File folderFile = new File(folderPath);
					if (folderFile != null && folderFile.exists()) {
						File[] files = folderFile.listFiles();
						for (File siblingFile : files) {
							String path = siblingFile.getPath();
							if (pathNoExt.equals(PathHelper.getNameWithoutExtension(path))) {
								siblingFile.delete();
							}
						}
					}
				}
			}
		}
	}

	@Override
	public String getType() {
		return "Local storage";
	}

	@Override
	public InputStream getInputStream(String subPath) {
		InputStream input = null;
		
		try {
			input = new FileInputStream(subPath);
		} catch (FileNotFoundException e) {
		}
		
		return input;
	}
	
	@Override
	public OutputStream getOutputStream(String subPath) {
		OutputStream output = null;
		
		try {
			output = new FileOutputStream(subPath);
		} catch (FileNotFoundException e) {
		}
		
		return output;
	}
}
