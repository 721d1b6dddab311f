/*
 * Callback that receives a single entity after it has changed.
 */
package dk.jalvador.medi.entities;

public interface EntityChangedListener<T> {
	void onEntityChanged(final T entity);
}
