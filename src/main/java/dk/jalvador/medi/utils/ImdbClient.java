/*
 * Looks up IMDb title ids by series name. It fetches the IMDb title search page and scans its
 * /title/ links for one whose text equals the name. The ids can be filled in synchronously or
 * through AsyncTasks whose work runs on a worker thread and sets the id on each Serie passed in.
 * getEpisodeList only ensures the id is set and returns null.
 */
package dk.jalvador.medi.utils;

import android.net.Uri;
import android.os.AsyncTask;

import dk.jalvador.medi.entities.Serie;

public class ImdbClient {

	public void getImdbIdAsync(Serie serie) {
		new ImdbIdFetchTask().execute(serie);
	}
	
	public static String getImdbId(String name) {
		String result = null;
		String searchHtml = WebClient.getAsString("http://www.imdb.com/find?s=tt&q=" + Uri.encode(name));
		HtmlParser parser = new HtmlParser(searchHtml);
		int i = 0;
		// Finds the next <a> tag whose attributes contain href="/title/. i is advanced past each
		// tag so the loop moves forward.
		while ((i = parser.getTagIndex("a", "href=\"/title/", i)) >= 0) {
			String href = parser.getTagAttribute("a", "href", i);
			if (href != null) {
				String contentText = parser.getContent("a", i);
				if (contentText != null && 
						contentText.replace("&quot;", "").replace("&#x22;", "").replace("\"", "").equalsIgnoreCase(name)) {
					// Keeps only the number. For example, /title/tt123/ becomes 123. Every "tt"
					// and "/" is removed, not only the prefix.
					result = href.replace("/title/", "").replace("/", "").replace("tt", "");
					break;
				}
			}
			// Continue searching after the current link
			i++;
		}
		
		return result;
	}
	
	public void getEpisodeListAsync(Serie serie) {
		new ImdbEpisodeListFetchTask().execute(serie);
	}
	
	public static Object getEpisodeList(Serie serie) {
		String imdbID = serie.getImdbId();
		// An id that is already stored is kept. A lookup result is stored only when it is
		// non-empty.
		if (imdbID == null || imdbID.length() <= 0) {
			imdbID = getImdbId(serie.getName());
			if (imdbID != null && imdbID.length() > 0) 
				serie.setImdbId(imdbID);
		}
		
		return null;
	}
	
	private class ImdbIdFetchTask extends AsyncTask<Serie, Void, Void> {
		 
		@Override
		protected Void doInBackground(Serie... series) {
			for (Serie serie : series) {
				String imdbID = getImdbId(serie.getName());
				if (imdbID != null && imdbID.length() > 0)
					serie.setImdbId(imdbID);
			}
			return null;
		}
		
		protected void onPostExecute(Void result) {
			
		}
	}
	
	private class ImdbEpisodeListFetchTask extends AsyncTask<Serie, Void, Void> {
		 
		@Override
		protected Void doInBackground(Serie... series) {
			for (Serie serie : series) {
				getEpisodeList(serie);
			}
			return null;
		}
		
		protected void onPostExecute(Void result) {
			
		}
	}
}
