/*
 * Holds the list of series and finds one by a name typed loosely, trying an exact match, then a
 * unique substring match, then the best similarity score. The series list is copy-on-write, so it
 * can be iterated while other code adds or removes entries. Listeners are told only when
 * notifySeriesChanged is called; add and remove do not notify on their own. The listener list is
 * transient, so Gson leaves it out when the object is written or read.
 */
package dk.jalvador.medi.preferences.external;

import dk.jalvador.medi.entities.CollectionChangedListener;
import dk.jalvador.medi.entities.Serie;
import dk.jalvador.medi.utils.StringMatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

public class ConfigData
{
	private transient List<CollectionChangedListener<Serie>> seriesChangedListeners;
	private CopyOnWriteArrayList<Serie> series = new CopyOnWriteArrayList<Serie>();
	
	/**
	 * The list is recreated when it is null, for example after JSON that held a null series field.
	 */
	public List<Serie> getSeries()
	{
		if(series == null)
			series = new CopyOnWriteArrayList<Serie>();
		return series;
	}

	public void setSeries(List<Serie> series)
	{
		// The caller's list is copied, so later changes to it are not seen here.
		this.series = new CopyOnWriteArrayList<Serie>(series);
	}
	
	public void add(Serie serie)
	{
		if(series == null)
			series = new CopyOnWriteArrayList<Serie>();
		series.add(serie);
	}

	public void remove(Serie serie)
	{
		if(series == null)
			series = new CopyOnWriteArrayList<Serie>();
		series.remove(serie);
	}
	
	/**
	 * For the query "los" against "Lost" and "Lost Girl", neither name matches exactly and both
	 * contain "los". The substring step is therefore ambiguous, and the result comes from
	 * similarity scoring.
	 */
	public Serie getSerieByName(String name)
	{
		for(Serie serie : series)
		{
			if(serie.getName().equalsIgnoreCase(name))
				return serie;
		}
		Serie serieToReturn = null;
		// Pattern.quote makes characters such as "." or "(" in the name match literally.
		Pattern pattern = Pattern.compile(Pattern.quote(name), Pattern.CASE_INSENSITIVE);
		for(Serie serie : series)
		{
			if(pattern.matcher(serie.getName()).find())
			{
				if(serieToReturn != null)
				{
					// Multiple match - bail out and resort to similarity matching instead
					serieToReturn = null;
					break;
				}
				serieToReturn = serie;
			}
		}
		if(serieToReturn != null)
			return serieToReturn;
		double serieScore = 0;
		for(Serie serie : series)
		{
			double score = StringMatcher.compare(serie.getName(), name);
			// The strict comparison keeps the first of any tied scores. A series scoring 0 is
			// never picked.
			if(score > serieScore)
			{
				serieScore = score;
				serieToReturn = serie;
			}
		}
		
		// A best score below 0.75 counts as no match and returns null.
		if(serieToReturn == null || serieScore < 0.75)
			return null;
		else
			return serieToReturn;
	}
	
	public void addSeriesListener(CollectionChangedListener<Serie> listener)
	{
		if(this.seriesChangedListeners == null)
			this.seriesChangedListeners = new ArrayList<CollectionChangedListener<Serie>>();
		this.seriesChangedListeners.add(listener);
	}
	
	public void removeSeriesListener(CollectionChangedListener<Serie> listener)
	{
		if(this.seriesChangedListeners != null)
			this.seriesChangedListeners.remove(listener);
	}
	
	public void notifySeriesChanged()
	{
		if(this.seriesChangedListeners == null)
			this.seriesChangedListeners = new ArrayList<CollectionChangedListener<Serie>>();
		// Each listener receives the live series list, not a copy.
		for(CollectionChangedListener<Serie> l : this.seriesChangedListeners)
			l.onCollectionChanged(series);
	}
}
