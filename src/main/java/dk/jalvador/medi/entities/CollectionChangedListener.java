/*
 * Callback that receives a collection after it has changed.
 */
package dk.jalvador.medi.entities;

import java.util.Collection;

public interface CollectionChangedListener<T> {
	void onCollectionChanged(final Collection<T> collection);
}
