/*
 * Abstract base for places where media lives. It holds a lazily generated id, the list of
 * configured paths and the indexing flag, and declares the file operations each storage type
 * implements. Setting paths or the indexing flag raises hasChanges, which callers read and reset
 * through setHasChanges. Listeners added with addListener run only when notifyChanged is called
 * explicitly. The change flag and listener list are transient.
 */
package dk.jalvador.medi.sources.entities;

import dk.jalvador.medi.entities.EntityChangedListener;
import dk.jalvador.medi.entities.MediaFile;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public abstract class MediaSource {
	// general data
	private String id;
	private List<String> paths;
	
	protected boolean shouldIndexFiles;
	
	// change tracking
	private transient boolean hasChanges;
	private transient List<EntityChangedListener<MediaSource>> changeListeners;
	
	public String getId() {
		// The id is created on first read and kept afterwards, so every later call returns the
		// same value.
		if (id == null) {
			id = UUID.randomUUID().toString();
		}
		return id;
	}
	
	public boolean shouldIndexFiles() {
		return shouldIndexFiles;
	}
	
	public void setShouldIndexFiles(boolean shouldIndexFiles) {
		this.shouldIndexFiles = shouldIndexFiles;
		hasChanges = true;
	}
	
	// Abstract interface for all media sources
	public abstract AbstractCollection<String> getFolders();
	public abstract List<MediaFile> getMediaFiles();
	public abstract long length(String subPath);
	public abstract void delete(String subPath, boolean deleteSimilar);
	/**
	 * Overload that passes true for deleteSimilar, so files matching the same name without
	 * extension are removed too.
	 */
	public void delete(String subPath) {
		delete(subPath, true);
	}
	public abstract InputStream getInputStream(String subPath);
	public abstract OutputStream getOutputStream(String subPath);
	
	public List<String> getPaths() {
		// Because the list is created on demand, getPaths never returns null; editing the returned
		// list changes this source directly without setting hasChanges.
		if (paths == null)
			paths = new ArrayList<String>();
		
		return paths;
	}
	public void setPaths(List<String> paths) {
		this.paths = paths;
		hasChanges = true;
	}	
	
	public String getType() {
		return "Unknown";
	}
	
	public String getTitle() {
		// Paths are joined with commas and no spaces, so [/a, /b] gives "/a,/b". An empty list
		// gives an empty string, while a list never set or read gives "No folders".
		if (paths != null) {
			StringBuilder builder = new StringBuilder();
			
			boolean first = true;
			for (String path : paths) {
				if (first) {
					first = false;
				} else {
					builder.append(',');
				}
				
				builder.append(path);
			}
			
			return builder.toString();
		} else {
			return "No folders";
		}
	}
	
	// change tracking
	public boolean hasChanges() {
		return hasChanges;
	}
	
	public void setHasChanges(boolean changes) {
		hasChanges = changes;
	}
	
	public void addListener(EntityChangedListener<MediaSource> listener) {
		if (changeListeners == null)
			changeListeners = new ArrayList<EntityChangedListener<MediaSource>>();
		
		changeListeners.add(listener);
	}
	
	public void removeListener(EntityChangedListener<MediaSource> listener) {
		if (changeListeners == null)
			changeListeners = new ArrayList<EntityChangedListener<MediaSource>>();
		
		changeListeners.remove(listener);
	}
	
	/**
	 * Listeners run synchronously in the order they were added, on the calling thread;
	 * notifyChanged leaves hasChanges as it is.
	 */
	public void notifyChanged() {
		if (changeListeners == null)
			changeListeners = new ArrayList<EntityChangedListener<MediaSource>>();
		
		for (EntityChangedListener<MediaSource> listener : changeListeners) {
			listener.onEntityChanged(this);
		}
	}
}
