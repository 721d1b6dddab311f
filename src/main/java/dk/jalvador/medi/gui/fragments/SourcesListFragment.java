/*
 * Lists every source in the shared source list from ExternalConfiguration and keeps the list
 * current by registering as its collection listener from onCreate until onDestroy. The adapter
 * wraps this fragment's own items list, which onCollectionChanged refills in place. A click
 * records the item and its position and passes the item to the registered click listener. A long
 * press records them too and opens an action mode whose Delete entry removes that source from the
 * shared list. The recorded position is what getSelectedItemPosition returns and what setSelection
 * restores later.
 */
package dk.jalvador.medi.gui.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import dk.jalvador.medi.R;
import dk.jalvador.medi.entities.CollectionChangedListener;
import dk.jalvador.medi.gui.views.MediaSourceListView;
import dk.jalvador.medi.preferences.external.ExternalConfiguration;
import dk.jalvador.medi.sources.entities.MediaSource;
import dk.jalvador.medi.sources.entities.MediaSourceList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
* Shows a list of all the media sources in a single fragment.
* Consumers can register a listener and react on source clicks.
*/
public class SourcesListFragment extends SherlockListFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, CollectionChangedListener<MediaSource> {
    /**
     * The adapter over items; it must exist before onCollectionChanged first runs, because that
     * method notifies it.
     */
    ArrayAdapter<MediaSource> mListAdapter;
    /**
     * Never replaced, only cleared and refilled, because the adapter works on this same list
     * instance.
     */
    List<MediaSource> items = new ArrayList<MediaSource>();

    private MediaSourceItemClickedListener clickedListener;
    private MediaSource selectedItem;
    /**
     * Position of the last click or long press; 0 until one happens.
     */
    private int selectedItemPosition;

    public void setClickedListener(MediaSourceItemClickedListener listener) {
        this.clickedListener = listener;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The adapter and click listeners are attached here because the list view exists only
        // after the view is created, which is later than onCreate.
        setListAdapter(mListAdapter);
        getListView().setOnItemClickListener(this);
        getListView().setOnItemLongClickListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mListAdapter = new MediaSourceListView.MediaSourceAdapter(getActivity(), R.layout.serie_item, items);

        // Fills the list from the current sources before listening for changes, so the first
        // display is not empty.
        onCollectionChanged(ExternalConfiguration.sourceIO().get());

        ExternalConfiguration.sourceIO().get().addListener(this);
    }

    @Override
    public void onDestroy() {
        ExternalConfiguration.sourceIO().get().removeListener(this);
        super.onDestroy();
    }

    public List<MediaSource> getShownItems() {
        return items;
    }

    public void onCollectionChanged(Collection<MediaSource> newItems) {
        // Copies the new collection into the existing list in its iteration order; an empty
        // collection leaves the list empty.
        items.clear();
        for (MediaSource item : newItems)
            items.add(item);
        mListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item and position are stored before the listener is called, so the listener can read
        // getSelectedItemPosition during the callback.
        selectedItem = items.get(position);
        selectedItemPosition = position;
        if (selectedItem != null && clickedListener != null)
            clickedListener.onMediaSourceItemClicked(selectedItem);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        selectedItem = items.get(position);
        selectedItemPosition = position;
        if (selectedItem == null)
            return false;
        getSherlockActivity().startActionMode(new SourceActionMode());
        return true;
    }

    public interface MediaSourceItemClickedListener {
        void onMediaSourceItemClicked(MediaSource item);
    }

    @Override
    public int getSelectedItemPosition() {
        return selectedItemPosition;
    }

    @Override
    public void setSelection(final int position) {
        // Applies the selection after a short delay
        View v = getView();
        // With no view the position is dropped; otherwise the base class's setSelection runs on
        // the UI thread 100 ms later.
        if (v != null)
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    SourcesListFragment.super.setSelection(position);
                }
            }, 100);
    }

    /**
     * Contextual menu for the long-pressed source; it acts on selectedItem as it is when the entry
     * is tapped.
     */
    private final class SourceActionMode implements ActionMode.Callback {
        private MenuItem btnDelete;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            btnDelete = menu.add("Delete");
            btnDelete.setIcon(R.drawable.delete);
            btnDelete.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False, because the menu built in onCreateActionMode never changes afterwards.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Every path finishes the mode; only the Delete entry changes data, by removing the
            // source from the shared list and notifying that list's listeners.
            if (selectedItem == null)
                mode.finish();
            else {
                if (item == btnDelete) {
                    MediaSourceList sources = ExternalConfiguration.sourceIO().get();
                    sources.remove(selectedItem);
                    sources.notifyChanged();
                }
                mode.finish();
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {

        }
    }
}
