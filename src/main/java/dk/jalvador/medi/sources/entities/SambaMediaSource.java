package dk.jalvador.medi.sources.entities;

import dk.jalvador.medi.entities.MediaFile;
import dk.jalvador.medi.sources.utils.SmbFileTreeBreadthFirstIterator;
import dk.jalvador.medi.subtitles.SubtitleFetcher;
import dk.jalvador.medi.utils.MediaScanner;
import dk.jalvador.medi.utils.PathHelper;
import dk.jalvador.medi.utils.StringHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

public class SambaMediaSource extends NetworkMediaSource {
	private String domain;

	public String getDomain() {
		return domain;
	}
	public void setDomain(String domain) {
		this.domain = domain;
	}
	
	@Override
	public void delete(String subPath, boolean deleteSimilar) {
		String baseUrl = getBaseUrl();
		NtlmPasswordAuthentication auth = getAuth();
		
		try {
			SmbFile file = new SmbFile(baseUrl + subPath, auth);
			
			if (file.exists())
				file.delete();
			
			if (deleteSimilar) {
				String pathNoExt = PathHelper.getNameWithoutExtension(subPath);
				if (pathNoExt != null) {
					String folderPath = PathHelper.getParentFolder(file.getPath());
					if (folderPath != null) {
						// The trailing slash is needed because jcifs expects directory URLs to end
						// in a slash before it lists them.
						SmbFile folderFile = new SmbFile(folderPath + "/", auth);
						if (folderFile != null && folderFile.exists()) {
							SmbFile[] files = folderFile.listFiles();
							for (SmbFile siblingFile : files) {
								// Sibling URLs are stripped back to sub-paths so they compare in
								// the same form as subPath.
								String path = StringHelper.stripPrefix(siblingFile.getPath(), baseUrl);
								if (pathNoExt.equals(PathHelper.getNameWithoutExtension(path))) {
									siblingFile.delete();
								}
							}
						}
					}
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (SmbException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public long length(String subPath) {
		SmbFile file = getFile(subPath);
		
		if (file != null) {
			try {
				return file.length();
			} catch (SmbException e) {
				e.printStackTrace();
			}
		}
		
		return 0;
	}
	
	@Override
	public AbstractCollection<String> getFolders() {
		// A TreeSet keeps the folder paths sorted and drops duplicates.
		TreeSet<String> folders = new TreeSet<String>();
			
		List<String> foldersIgnored = new ArrayList<String>();
		// Matching is a substring test on the full child URL, so any folder whose URL contains one
		// of these segments is left out together with everything below it.
		foldersIgnored.add("/ADMIN$/");
		foldersIgnored.add("/IPC$/");
		
		String baseUrl = getBaseUrl();
		
		try {
			NtlmPasswordAuthentication auth = getAuth();
			SmbFile sambaFile = new SmbFile(baseUrl, auth);
			// Depth 2 covers the children of the base URL and their children, and goes no deeper.
			addSubfolders(sambaFile, folders, foldersIgnored, baseUrl, 2);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
			
		return folders;
	}

	/**
	 * Each call lists its folder once. An error on one child skips only that child, while an error
	 * listing the folder ends this level. Depth reaching 0 stops the recursion.
	 */
	private static void addSubfolders(SmbFile folder, AbstractCollection<String> folders, List<String> foldersIgnored, String baseUrl, int depth) {
		if (depth > 0) {
			try {
				SmbFile[] files = folder.listFiles();
				
				if (files == null) // access denied?
					return;
				
				for (SmbFile childFolder : files) {
					try {
						if (childFolder.isDirectory()) {
							
							boolean ignore = false;
							for (String path : foldersIgnored) {
								if (childFolder.getPath().contains(path)) {
									ignore = true;
									break;
								}
							}
							
							if (!ignore) {
								String childFolderPath = childFolder.getPath().replaceFirst(baseUrl, "");
								folders.add(childFolderPath);
								addSubfolders(childFolder, folders, foldersIgnored, baseUrl, depth - 1);
							}
						}
					} catch (SmbException e) {
						e.printStackTrace();
					}
				}
			} catch (SmbException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public List<MediaFile> getMediaFiles() {
		NtlmPasswordAuthentication auth = getAuth();
		List<MediaFile> mediaFiles = new ArrayList<MediaFile>();
		
		if (getPaths() != null) {
			try {
				String baseUrl = getBaseUrl();
				for (String folder : getPaths()) {
					SmbFile sambaFile = new SmbFile(baseUrl + folder, auth);
					// The iterator also serves folder listings: getFileList supplies the names in
					// the file's parent folder for the subtitle check.
					SmbFileTreeBreadthFirstIterator sambaFiles = new SmbFileTreeBreadthFirstIterator(sambaFile);
					while(sambaFiles.hasNext()) {
						SmbFile file = sambaFiles.next();
						if (file != null) {
							String url = StringHelper.stripPrefix(file.getPath(), baseUrl);
							if (MediaScanner.isMediaExtension(PathHelper.getExtension(url))) {
								String folderPath = file.getParent();
								boolean hasSubtitles = SubtitleFetcher.hasSubtitles(sambaFiles.getFileList(folderPath), PathHelper.getNameFromPath(url));
								MediaFile mediaFile = new MediaFile(this, url, hasSubtitles);
								mediaFiles.add(mediaFile);
							}
						} else {
							// A null from the iterator ends the walk of this path early, and the
							// loop moves on to the next configured folder.
							break;
						}
					}
				}
			} catch (MalformedURLException e) {
				// A malformed URL stops the loop over all remaining paths, but files already found
				// are still returned.
				e.printStackTrace();
			}
		}
		
		return mediaFiles;
	}
	
	@Override
	public String getType() {
		return "Network folder";
	}
	
	@Override
	public InputStream getInputStream(String subPath) {
		try {
			SmbFile sambaFile = getFile(subPath);
			if (sambaFile != null)
				return sambaFile.getInputStream();
		} catch (MalformedURLException e) {
		} catch (IOException e) {
		}
		
		return null;
	}

	@Override
	public OutputStream getOutputStream(String subPath) {
		try {
			SmbFile sambaFile = getFile(subPath);
			if (sambaFile != null)
				return sambaFile.getOutputStream();
		} catch (MalformedURLException e) {
		} catch (IOException e) {
		}
		
		return null;
	}
	
	private SmbFile getFile(String subPath) {
		NtlmPasswordAuthentication auth = getAuth();
		SmbFile sambaFile = null;
		try {
			sambaFile = new SmbFile(getBaseUrl() + subPath, auth);
		} catch (MalformedURLException e) {
		}
		return sambaFile;
	}
	
	private NtlmPasswordAuthentication getAuth() {
		// Blank values are turned into null first, so a source with no domain, user name or
		// password gets a null authentication object.
		String domain = StringHelper.nullIfEmpty(getDomain());
		String username = StringHelper.nullIfEmpty(getUsername());
		String password = StringHelper.nullIfEmpty(getPassword());
		
		return domain == null && username == null && password == null
				? null
				: new NtlmPasswordAuthentication(domain, username, password);
	}

	private String getBaseUrl() {
		String baseUrl = getHost();
		// A host that already contains a scheme is used unchanged.
		if (baseUrl != null && !baseUrl.contains("://"))
			baseUrl = "smb://" + baseUrl;
		
		return baseUrl;
	}
}
