/*
 * Lets the user set the season and episode of a show's progress track with two number pickers that
 * start from the track's current values. On Ok, the picked values are written into the given track
 * object in place. The show and the external configuration are then notified so that others can
 * react to the change.
 */
package dk.jalvador.medi.gui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import dk.jalvador.medi.R;
import dk.jalvador.medi.entities.Serie;
import dk.jalvador.medi.entities.SerieTrack;
import dk.jalvador.medi.gui.views.NumberPicker;
import dk.jalvador.medi.preferences.external.ExternalConfiguration;

public class EditSerieTrackDialog
{
  private Dialog dialog;
  
  public EditSerieTrackDialog(Activity activity, final Serie serie, final SerieTrack track)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    
    builder.setTitle("Set TV-show progress");
    builder.setCancelable(true);
    
    LayoutInflater inflater = activity.getLayoutInflater();
    View vDialog = inflater.inflate(R.layout.serie_track_dialog, null);
    builder.setView(vDialog);
    
    final NumberPicker seasonPicker = (NumberPicker) vDialog.findViewById(R.id.picker_season);
    final NumberPicker episodePicker = (NumberPicker) vDialog.findViewById(R.id.picker_episode);
    
    // A null season or episode leaves that picker at whatever value the layout gives it.
    if (track.getSeason() != null)
      seasonPicker.setValue(track.getSeason());
    
    if (track.getEpisode() != null)
      episodePicker.setValue(track.getEpisode());
    
    builder.setNegativeButton("Cancel", null);
    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int id)
      {
        if (seasonPicker != null && episodePicker != null)
        {
          Integer s = seasonPicker.value;
          Integer e = episodePicker.value;
  
          // A value of 0 means "not set"
          if (s != null && s == 0)
            s = null;
          if (e != null && e == 0)
            e = null;
          
          // Because zero is stored as null, picking 0 clears a field; for example season 2 and
          // episode 0 stores season 2 with no episode.
          track.setSeason(s);
          track.setEpisode(e);
          
          // The track is updated before either notification, so anything reacting to them already
          // sees the new season and episode.
          serie.notifyChanged();
          
          ExternalConfiguration.generalIO().get().notifySeriesChanged();
        }
      }
    });
 
    
    dialog = builder.create();    
  }
  
  
  public void show()
  {
    dialog.show();
  }
  
}
