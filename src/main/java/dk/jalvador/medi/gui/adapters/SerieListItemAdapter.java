/*
 * Renders each SerieListItem as a row with the show's name and two counts, files ready and
 * episodes available, each drawn in the positive colour when above zero and in the negative colour
 * otherwise. The counts come from lists that SerieListItem.init fills, so a row shows 0 for both
 * until it has run.
 */
package dk.jalvador.medi.gui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import dk.jalvador.medi.R;
import dk.jalvador.medi.entities.EpisodeInfo;
import dk.jalvador.medi.entities.MediaFile;
import dk.jalvador.medi.entities.Serie;
import dk.jalvador.medi.entities.SerieListItem;

import java.util.List;

public class SerieListItemAdapter extends ArrayAdapter<SerieListItem> {

  private List<SerieListItem> items;

  public SerieListItemAdapter(Context context, int textViewResourceId, List<SerieListItem> objects) {
      super(context, textViewResourceId, objects);
      this.items = objects;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
      View v = convertView;
      if (v == null) {
          LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          v = vi.inflate(R.layout.serie_item, null);
      }
      // A null item, or one without a Serie, skips every text update, leaving the row as inflated
      // or recycled.
      SerieListItem o = items.get(position);
      if (o != null) {
	      Serie serie = o.getSerie();
	      if (serie != null) {
		        TextView textView = (TextView) v.findViewById(R.id.title);
		        if (textView != null) {
		              textView.setText(serie.getName());
		        }

		        textView = (TextView) v.findViewById(R.id.header_available);
		        if (textView != null) {
		        	textView.setText("Episodes:");
		        }

		        // The colours are looked up once per row and shared by both counts.
		        int positive = getContext().getResources().getColor(R.color.positive);
		        int negative  = getContext().getResources().getColor(R.color.negative);
		        
		        textView = (TextView) v.findViewById(R.id.ready);
		        if (textView != null) {
		        	// A null list counts as 0, and 0 shows in the negative colour.
		        	List<MediaFile> readyFiles = o.getEpisodesReady();
		        	int itemCount = readyFiles != null ? readyFiles.size() : 0;
		        	
		        	textView.setText(itemCount + " ready");

			        textView.setTextColor((itemCount > 0) 
			        	? positive
			        	: negative);
		        }
		        
		        // Same rule as the ready count, applied to the aired list: 3 aired episodes give
		        // "3 available" in the positive colour.
		        textView = (TextView) v.findViewById(R.id.available);
		        if (textView != null) {
		        	List<EpisodeInfo> airedEpisodes = o.getEpisodesAired();
		        	int itemCount = airedEpisodes != null ? airedEpisodes.size() : 0; 
		        	textView.setText(itemCount + " available");
		        	textView.setTextColor((itemCount > 0) 
		        		? positive
		        		: negative);
		        }	        
	      }
      }
      return v;
  }
}
