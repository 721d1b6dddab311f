/*
 * Lists the series held by EpisodeRefresher and hands clicks on them to a
 * SerieItemClickedListener. onCreate builds the adapter over the items list, copies in the current
 * series and subscribes to changes; onDestroy unsubscribes, and onStart attaches the adapter and
 * click handlers. Clicks and long presses both record the chosen series and position. A long press
 * also opens an action mode whose Edit and Delete items act on that series, and setSelection
 * scrolls to a position after a short delay.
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
import dk.jalvador.medi.entities.Serie;
import dk.jalvador.medi.entities.SerieListItem;
import dk.jalvador.medi.gui.adapters.SerieListItemAdapter;
import dk.jalvador.medi.utils.EpisodeRefresher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SeriesListFragment extends SherlockListFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, EpisodeRefresher.EpisodeListChangedListener
{
	public interface SerieItemClickedListener
	{
		public void onSerieItemClicked(SerieListItem item);
	}
	
	
	/**
	 * May be null; clicks are still recorded but not forwarded.
	 */
	private SerieItemClickedListener clickedListener;
	
	public void setClickedListener(SerieItemClickedListener listener)
	{
		this.clickedListener = listener;
	}
	
	
	public SeriesListFragment()
	{
		super();
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// mListAdapter is created in onCreate, which runs before onStart.
		this.setListAdapter(mListAdapter);
			
		this.getListView().setOnItemClickListener(this);
		this.getListView().setOnItemLongClickListener(this);
	}
	
	
	
	ArrayAdapter<SerieListItem> mListAdapter;
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        mListAdapter = new SerieListItemAdapter(getActivity(), R.layout.serie_item, items);
        
        // Loads the series already known before subscribing, so the list is filled without waiting
        // for the next change.
        onEpisodeListChanged(EpisodeRefresher.getItems());
        
        EpisodeRefresher.addListener(this);
    }    
    
    @Override
    public void onDestroy()
    {
    	EpisodeRefresher.removeListener(this);
    	
    	super.onDestroy();
    }
	
	/**
	 * The adapter is built over this same list, so onEpisodeListChanged clears and refills it in
	 * place rather than assigning a new list.
	 */
	List<SerieListItem> items = new ArrayList<SerieListItem>();
	
	/**
	 * Returns the live list that the adapter shows, not a copy.
	 */
	public List<SerieListItem> getShownItems()
	{
		return items;
	}
	
	@Override
	public void onEpisodeListChanged(Collection<SerieListItem> newItems)
	{
		items.clear();
		
		for (SerieListItem item : newItems)
		{
			items.add(item);
		}
		
		mListAdapter.notifyDataSetChanged();
	}


	/**
	 * Shared with SerieActionMode, which acts on whichever series was clicked or long-pressed
	 * last.
	 */
	private Serie selectedItem;
	private int selectedItemPosition;
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		SerieListItem item = items.get(position);
		
		if (item != null)
		{
			this.selectedItem = item.getSerie();
			this.selectedItemPosition = position;
			
			if (this.clickedListener != null)
			{
				this.clickedListener.onSerieItemClicked(item);
			}
		}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		SerieListItem item = items.get(position);
		
		if (item == null)
			return false;
		
		this.selectedItem = item.getSerie();
		this.selectedItemPosition = position;
		
		getSherlockActivity().startActionMode(new SerieActionMode());
		
		return true;
	}
	
    private final class SerieActionMode implements ActionMode.Callback
    {
		private MenuItem btnEdit;
		private MenuItem btnDelete;
		
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{	
			btnEdit = menu.add("Edit");
			btnEdit.setIcon(R.drawable.pencil);
			btnEdit.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			
			btnDelete = menu.add("Delete");
			btnDelete.setIcon(R.drawable.delete);
			btnDelete.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{
			// Returning false means the menu built in onCreateActionMode is left unchanged.
			return false;
		}

		@Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item)
        {
			// With no selected series the mode just closes; otherwise the chosen action runs and
			// the mode closes afterwards.
			if (selectedItem == null)
			{
				mode.finish();
			}
			else
			{
				if (item == btnEdit)
				{
					selectedItem.editNameAskUser(getActivity());
				}
				else if (item == btnDelete)
				{
					selectedItem.deleteAskUser(getActivity());
				}
				
				mode.finish();
			}
			
			return true;
        }

		@Override
		public void onDestroyActionMode(ActionMode mode)
		{
		}
    }

	/**
	 * Returns the last clicked position rather than the list's own selection; SeriesFragment reads
	 * it before opening SerieActivity and passes it back to setSelection.
	 */
	@Override
	public int getSelectedItemPosition()
	{
		return this.selectedItemPosition;
	}
	
	@Override
	public void setSelection(final int position)
	{
		// Without a view nothing is selected; otherwise the selection is applied 100 ms later.
		View v = this.getView();

		if (v != null)
		{
			// Delay the selection so the list has been laid out first
			v.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					SeriesListFragment.super.setSelection(position);
				}
			}, 100);
		}		
	}
}
