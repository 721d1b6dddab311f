/*
 * Holds one tracked TV show: its name, external ids, watch tracks and the time its episode list
 * was last refreshed, plus a dirty flag that the setters raise and a list of listeners told about
 * edits. The id and a first track are created on demand by their getters. The two ask-user methods
 * open dialogs whose callbacks change or remove the show, then notify the show's listeners and the
 * shared store reached through ExternalConfiguration.
 */
package dk.jalvador.medi.entities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import dk.jalvador.medi.gui.dialogs.SerieFinderDialog;
import dk.jalvador.medi.preferences.external.ExternalConfiguration;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class Serie implements Comparable<Serie> {
	
	private String id;
	private String name;
	private String tvRageId;
	private String imdbId;
	private List<SerieTrack> tracks;
	private Date episodeListRefreshDate;
	/**
	 * Marked transient, like hasChanges, so serializers that honour the modifier leave listeners
	 * and the dirty flag out of saved data.
	 */
	private transient List<EntityChangedListener<Serie>> changeListeners;
	private transient boolean hasChanges;
	
	public Serie(String name) {
		this.name = name;
	}	
	public String getName() {
		return name;
	}
	
	/**
	 * Never returns an empty list: a null or empty list gets one blank SerieTrack, so callers can
	 * always read get(0); adding it does not raise hasChanges.
	 */
	public List<SerieTrack> getTracks() {
		if (tracks == null) {
			tracks = new ArrayList<SerieTrack>();
		}
		if (tracks.size() <= 0) {
			tracks.add(new SerieTrack());
		}
		return tracks;
	}

	public void setTracks(List<SerieTrack> tracks) {
		this.tracks = tracks;
		this.hasChanges = true;
	}

	/**
	 * Orders by name ignoring case, so "lost" and "Lost" compare as 0; a null argument returns -1,
	 * placing it after this show.
	 */
	public int compareTo(Serie aSerie) {
		if (aSerie == null) {
			return -1;
		}
		return String.CASE_INSENSITIVE_ORDER.compare(this.getName(), aSerie.getName());
	}
	
	/**
	 * Creates a random UUID on first call and keeps it, so later calls return the same id; this
	 * does not raise hasChanges.
	 */
	public String getId() {
		if (id == null) {
			id = UUID.randomUUID().toString();
		}
		return id;
	}
	
	public void setId(String value) {
		this.id = value;
		this.hasChanges = true;
	}
	
	public String getImdbId() {
		return imdbId;
	}
	public void setImdbId(String value) {
		this.imdbId = value;
		this.hasChanges = true;
	}
	
	public String getTvRageId() {
		return tvRageId;
	}
	public void setTvRageId(String value) {
		this.tvRageId = value;
		this.hasChanges = true;
	}
	
	public Date getEpisodeListRefreshDate() {
		return episodeListRefreshDate;
	}
	public void setEpisodeListRefreshDate(Date value) {
		this.episodeListRefreshDate = value;
		this.hasChanges = true;
	}
	
	public boolean hasChanges() {
		return hasChanges;
	}
	
	/**
	 * The only way to clear the dirty flag that the setters and a confirmed rename raise.
	 */
	public void setHasChanges(boolean value) {
		hasChanges = value;
	}

	@Override
	public String toString() {
		return getName();
	}	
	
	public void addListener(EntityChangedListener<Serie> listener)
	{
		if (this.changeListeners == null) {
			changeListeners = new ArrayList<EntityChangedListener<Serie>>();
		}
		changeListeners.add(listener);
	}
	public void removeListener(EntityChangedListener<Serie> listener)
	{
		if (this.changeListeners == null) {
			changeListeners = new ArrayList<EntityChangedListener<Serie>>();
		}
		changeListeners.remove(listener);
	}
	public void notifyChanged()
	{
		if (this.changeListeners == null) {
			changeListeners = new ArrayList<EntityChangedListener<Serie>>();
		}
		for (EntityChangedListener<Serie> listener : this.changeListeners) {
			listener.onEntityChanged(this);
		}
	}
	
	public void editNameAskUser(Activity parent) {
		final Serie serie = this;
		SerieFinderDialog finderDialog = new SerieFinderDialog(parent, name,
				new SerieFinderDialog.SerieSelectedListener() {
					public void onSerieSelected(String id, String name) {
						// An empty or null pick leaves the show untouched. Otherwise the fields
						// are set and the stored episodes emptied before any listener runs, so
						// listeners and the store see the new name and id.
						if (name != null && name.length() > 0) {
							serie.name = name;
							serie.tvRageId = id;
							serie.episodeListRefreshDate = null;
							serie.hasChanges = true;
							ExternalConfiguration.episodeIO().getEpisodes(serie).clear();
							serie.notifyChanged();
							ExternalConfiguration.generalIO().get().notifySeriesChanged();
						}	
					}
				});
		finderDialog.show();
	}
	
	public void deleteAskUser(Context parent) {
		final Serie serie = this;
		AlertDialog.Builder builder = new AlertDialog.Builder(parent);
		builder.setMessage("Are you sure you want to delete the TV-show: '" + serie.name + "'?")
			   .setCancelable(true)
			   .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				   // Runs only on "Yes"; "No" or cancelling closes the dialog without touching the
				   // store.
				   public void onClick(DialogInterface dialog, int id) {
					   ExternalConfiguration.generalIO().get().remove(serie);
					   ExternalConfiguration.generalIO().get().notifySeriesChanged();
				   }
			   })
			   .setNegativeButton("No", null);
		AlertDialog alert = builder.create();
		alert.show();
	}
}
