package dk.jalvador.medi.gui.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import dk.jalvador.medi.utils.TvRageClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Autocomplete adapter over show names returned by a TvRage search. Its own list replaces the
 * superclass storage.
 */
public class SiteSerieAdapter extends ArrayAdapter<String> {
    private Map<String, String> itemsMap;
    private List<String> items = new ArrayList<String>();
    private SiteSerieFilter mFilter;
    private final Object mLock = new Object();

    // Initialize the adapter
    public SiteSerieAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);     
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new SiteSerieFilter();
        }
        return mFilter;
    }

    /**
     * A position at or past the end returns null instead of throwing.
     */
    @Override
    public String getItem(int position) {
        return (items.size() <= position ? null : items.get(position));
    }

    @Override
    public int getPosition(String item) {
        return items.indexOf(item);
    }
    
    /**
     * Finds an entry by its trimmed value, ignoring case. It returns the first match in map order,
     * or null when nothing has been searched yet or nothing matches.
     */
    public Map.Entry<String, String> getEntry(String key) {
    	if (itemsMap == null || key == null) return null;
    	key = key.trim();
    	for(Map.Entry<String, String> entry : itemsMap.entrySet()) {
    		String next = entry.getValue();
    		if (next != null && key.equalsIgnoreCase(next.trim())) {
    			return entry;
    		}
    	}
    	return null;
    }
    
    /**
     * Clears only the name list. The map is kept, so getEntry still resolves earlier results.
     */
    @Override
	public void clear() {
    	if (items != null) {
    		items.clear();
    	}
    }
    
    // The filter class provides constraint to what is returned from performFiltering method
    private class SiteSerieFilter extends Filter {

        // Invoked in a worker thread to filter the data according to the
        // constraint
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // The search runs on the filter's worker thread; its map is handed to publishResults,
            // which swaps the lists on the UI thread. An empty constraint returns no results
            // without searching.
            FilterResults results = new FilterResults();
            if (constraint != null && constraint.length() != 0) {
                Map<String, String> found = TvRageClient.search(constraint.toString());
                results.values = found;
                results.count = found.size();
            } else {
                synchronized (mLock) {
                    results.values = new ArrayList<String>();
                    results.count = 0;
                }
            }
            return results;
        }

        // Invoked in the UI thread to publish the filtering results in the user
        // interface
        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            if (results.values instanceof Map) {
                itemsMap = (Map<String, String>) results.values;
                items = new ArrayList<String>(itemsMap.values());
            }
            // A result of 0 invalidates the dropdown instead of refreshing it.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }
}
