/*
 * Copy-on-write list of media sources that also keeps collection listeners, so it can be iterated
 * while it is being changed. Adding or removing sources notifies nobody by itself. Callers call
 * notifyChanged after a change, and it passes the whole list to each listener in order.
 */
package dk.jalvador.medi.sources.entities;

import dk.jalvador.medi.entities.CollectionChangedListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaSourceList extends CopyOnWriteArrayList<MediaSource> {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Transient, so listeners are not serialized; the list is created when first needed.
	 */
	private transient List<CollectionChangedListener<MediaSource>> sourcesChangedListeners;
	
	public MediaSourceList() {
		super();
	}
	
	public MediaSourceList(List<MediaSource> sources) {
		super();
		
		// A null argument leaves the list empty.
		if (sources != null)
			addAll(sources);
	}
	
	public void addListener(CollectionChangedListener<MediaSource> listener) {
		if (sourcesChangedListeners == null)
			sourcesChangedListeners = new ArrayList<CollectionChangedListener<MediaSource>>();
		
		sourcesChangedListeners.add(listener);
	}
	
	public void removeListener(CollectionChangedListener<MediaSource> listener) {
		if (sourcesChangedListeners != null)
			sourcesChangedListeners.remove(listener);
	}
	
	public void notifyChanged() {
		if (sourcesChangedListeners == null)
			sourcesChangedListeners = new ArrayList<CollectionChangedListener<MediaSource>>();
		
		for (CollectionChangedListener<MediaSource> listener : sourcesChangedListeners) {
			listener.onCollectionChanged(this);
		}
	}
}
