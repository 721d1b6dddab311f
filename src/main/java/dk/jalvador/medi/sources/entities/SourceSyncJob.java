/*
 * Describes one transfer of a media file to a target source, with a flag for deleting the original
 * afterwards. Listeners registered on the job receive progress values. Progress is pushed from
 * outside through notifyProgressChanged; the job itself stores no progress.
 */
package dk.jalvador.medi.sources.entities;

import dk.jalvador.medi.entities.MediaFile;

import java.util.ArrayList;
import java.util.List;

public class SourceSyncJob {
	private MediaFile file;
	private MediaSource to;
	private boolean deleteAfter;
	
	private transient List<SourceSyncJobProgressChangedListener> progressListeners = new ArrayList<SourceSyncJobProgressChangedListener>();
	
	public SourceSyncJob(MediaFile file, MediaSource to, boolean deleteAfter) {
		this.file = file;
		this.to = to;
		this.deleteAfter = deleteAfter;
	}
	public MediaFile getFile() {
		return file;
	}
	public MediaSource getTo() {
		return to;
	}
	public boolean deleteAfter() {
		return deleteAfter;
	}
	public void addOnProgressChangeListener(SourceSyncJobProgressChangedListener progressListener) {
		// Listeners are never removed here and are called synchronously in the order they were
		// added.
		progressListeners.add(progressListener);
	}
	public void notifyProgressChanged(int progress) {
		if (progressListeners != null) {
			for (SourceSyncJobProgressChangedListener listener : progressListeners) {
				listener.onSourceSyncJobProgressChanged(this, progress);
			}
		}
	}
	
	public interface SourceSyncJobProgressChangedListener {
		public void onSourceSyncJobProgressChanged(SourceSyncJob job, int progress);
	}
}
