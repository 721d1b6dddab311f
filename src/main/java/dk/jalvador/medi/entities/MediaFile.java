/*
 * Represents one file from a media source, with its name and path plus lazily derived details: its
 * extension, whether it is a sample, and its parsed media info. getMediaInfo tries the episode
 * parser, then the movie parser, and caches the first result. deleteAskUser and synchronize tie
 * the file to Android dialogs that act on its source.
 */
package dk.jalvador.medi.entities;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import dk.jalvador.medi.sources.entities.MediaSource;
import dk.jalvador.medi.sources.gui.dialogs.MediaFileSyncDialog;
import dk.jalvador.medi.utils.MediaScanner;
import dk.jalvador.medi.utils.PathHelper;

import java.io.File;

public class MediaFile implements Comparable<MediaFile> {

	private MediaSource source;
	private MediaInfo mediaInfo;
	private String name;
	private String path;
	/**
	 * Null until isSample has run once, after which the answer is cached.
	 */
	private Boolean isSample;
	private boolean hasSubtitles;
	private String extension;
	
	private MediaFile(MediaSource source)
	{
		this.source = source;
	}
	
	public MediaFile(MediaSource source, String path, boolean hasSubtitles)
	{
		this(source);
		
		if (path == null)
			throw new IllegalArgumentException("path cannot be null");
		
		this.path = path;
		this.hasSubtitles = hasSubtitles;
		
		// The name comes from PathHelper, and a path it cannot name is rejected.
		this.name = PathHelper.getNameFromPath(path);
		
		if (this.name == null)
			throw new IllegalArgumentException("could not determine file name from path");
	}
	
	public MediaFile(MediaSource source, File file, boolean hasSubtitles)
	{
		this(source);
		
		if (file != null) {	    		
			this.name = file.getName();
			this.path = file.getPath();
			this.hasSubtitles = hasSubtitles;
		} else
			throw new IllegalArgumentException("file cannot be null");
	}
	
	public String getName()
	{
		return this.name;
	}
	
	public String getPath()
	{
		return this.path;
	}
	
	public String getExtension()
	{
		if (this.extension == null)
			this.extension = PathHelper.getExtension(this.name);
		return this.extension;
	}
	
	public boolean hasSubtitles()
	{
		return this.hasSubtitles;
	}
	
	public boolean isSample()
	{
		if (this.isSample == null)
		{
			String[] nameSplits = PathHelper.split(this.name);

			this.isSample = false;

			if (nameSplits != null) {

				// True when any piece of the name equals sample, ignoring case.
				for (String split : nameSplits) {

					if (split.equalsIgnoreCase("sample")) {

						this.isSample = true;
						break;
					}
				}
			}
		}
		
		return this.isSample;
	}
	
	public MediaSource getSource()
	{
		return this.source;
	}
	
	public MediaInfo getMediaInfo()
	{
		if (this.mediaInfo != null)
			return this.mediaInfo;

		// EpisodeFileInfo goes first because the movie parser accepts any name that splits into
		// two or more pieces.
		this.mediaInfo = EpisodeFileInfo.from(this);

		if (this.mediaInfo == null)
			this.mediaInfo = MovieFileInfo.from(this);

		if (this.mediaInfo == null)
			this.mediaInfo = new MovieFileInfo(this.getName(), null, this.getExtension());

		return this.mediaInfo;
	}
		
	@Override
	public int compareTo(MediaFile another)
	{
		// Compares case-insensitively by name, and a null other sorts first.
		return (another == null ? 1 : String.CASE_INSENSITIVE_ORDER.compare(this.getName(), another.getName()));
	}
	
	public void deleteAskUser(final SherlockFragmentActivity activity)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage("Are you sure you want to delete the file?")
		       .setCancelable(true)
		       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   // Deletes through the source first, then sends the source's change notice
		        	   // and the media scan notice.
		        	   getSource().delete(getPath());
		        	   getSource().notifyChanged();
		        	   MediaScanner.notifyFilesChangedAsync(activity);
		           }
		       })
		       .setNegativeButton("No", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });
		AlertDialog alert = builder.create();
		alert.show();		
	}
	
	public void synchronize(final SherlockFragmentActivity activity, boolean deleteAfter)
	{
		new MediaFileSyncDialog(activity, this, deleteAfter).show();
	}
	
	@Override
	public String toString()
	{
		// Prints as the full path, not the name.
		return getPath();
	}
}
