/*
 * Turns the episode lists held by EpisodeRefresher into events on a month calendar, with Previous
 * and Next month items in the action bar. A background AsyncTask converts the items into events.
 * It shows progress in the activity's progress bar and hands the events to the calendar view when
 * it finishes. A load starts in onAttach and again whenever the view is rebuilt. The fragment
 * listens for refresher changes only between onCreateView and onDestroyView.
 */
package dk.jalvador.medi.gui.fragments;

import android.app.Activity;
import android.app.Service;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import dk.jalvador.medi.R;
import dk.jalvador.medi.entities.CalendarEvent;
import dk.jalvador.medi.entities.EpisodeInfo;
import dk.jalvador.medi.entities.Serie;
import dk.jalvador.medi.entities.SerieListItem;
import dk.jalvador.medi.gui.views.CalendarView;
import dk.jalvador.medi.utils.EpisodeRefresher;
import dk.jalvador.medi.utils.StringHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CalendarFragment extends SherlockFragment implements EpisodeRefresher.EpisodeListChangedListener
{
  private CalendarView calendarView;
  private MenuItem btnPrev;
  private MenuItem btnNext;
  
  /**
   * True until the first view is built, since the load started in onAttach already covers that
   * first view.
   */
  private boolean firstRun = true;
  
  
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState)
  {
    LayoutInflater layoutInflater = (LayoutInflater) getSherlockActivity().getSystemService(Service.LAYOUT_INFLATER_SERVICE);
    View v = layoutInflater.inflate(R.layout.calendar_fragment, null);
    
    calendarView = (CalendarView) v.findViewById(R.id.calendar);
    
    
    // On the first run the events are loaded from onAttach
    if (firstRun)
    {
      firstRun = false;
    }
    else
    {
      // A rebuilt view holds a new, empty calendar, so the events are loaded again from the
      // refresher's current items.
      onEpisodeListChanged(EpisodeRefresher.getItems());
    }
    
    EpisodeRefresher.addListener(this);

    return v;
  }
  
  
  @Override
  public void onDestroyView()
  {
    // Added with each view, so removed with it.
    EpisodeRefresher.removeListener(this);
    super.onDestroyView();
  }
  
  
  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);
    
    // Starts loading before the view exists; onPostExecute only touches the calendar when
    // calendarView is set.
    onEpisodeListChanged(EpisodeRefresher.getItems());    
  }

  
  
  public void onEpisodeListChanged(Collection<SerieListItem> newItems)
  {
    // A null collection starts no task. Otherwise each call starts its own task over the items
    // copied into an array.
    if (newItems != null)
      new EpisodeListFetchTask().execute(newItems.toArray(new SerieListItem[0]));
  }
  
  
  
  
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    btnPrev = menu.add("Previous");
    btnPrev.setIcon(R.drawable.arrow_left);
    btnPrev.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    
    btnNext = menu.add("Next");
    btnNext.setIcon(R.drawable.arrow_right);
    btnNext.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    
    super.onCreateOptionsMenu(menu, inflater);
  }
  
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) 
  {
    if (item == btnPrev)
    {
      if (calendarView != null)
      {
        calendarView.prevMonth();
        calendarView.refresh();
      }
    }
    else
      if (item == btnNext)
      {
        if (calendarView != null)
        {
          calendarView.nextMonth();
          calendarView.refresh();
        }   
      }
    
    // Returning false leaves the selection unconsumed, even for the two month buttons.
    return false;
  }




  private class EpisodeListFetchTask extends AsyncTask<SerieListItem, Integer, Collection<CalendarEvent>>
  {    
    private SherlockFragmentActivity activity;
    
    
    @Override
    protected void onPreExecute()
    {
      // Captured on the UI thread before the work starts; it is null if the fragment is not
      // attached, and every use checks for that.
      activity = getSherlockActivity();
      if (activity != null)
        activity.setSupportProgressBarVisibility(true);
    }
    
    
    private void setProgress(int p)
    {
      if (activity != null)
        activity.setSupportProgress(p * 100);
    }
    
    
    
    @Override
    protected Collection<CalendarEvent> doInBackground(SerieListItem... serieListItems)
    {
      List<CalendarEvent> events = new ArrayList<CalendarEvent>();    
    
      if (serieListItems != null)
      {
        int count = serieListItems.length;
        for (int i = 0; i < count; i++)
        {
          SerieListItem li = serieListItems[i];
          if (li != null)
          {
            Serie serie = li.getSerie();
            Collection<EpisodeInfo> episodes = li.getAllEpisodes();
            if (episodes != null)
            {
              for (EpisodeInfo ei : episodes)
              {
                // The title uses the show name shortened to 15 with StringHelper, while the
                // description keeps the full name.
                String title = StringHelper.shorten(serie.getName(), 15) + " " + ei.getEpisode().getShortEpisodeString();
                String description = serie.getName() + " " + ei.getEpisode().toShortString();
                CalendarEvent evt = new CalendarEvent(title, description, ei.getAirdate());
                events.add(evt);
              }
            }
            
            // Progress is published after each non-null item as i*100/count; with 4 items that
            // gives 0, 25, 50 and 75, and onPostExecute then hides the bar.
            publishProgress(i*100/count);
          }
        }
      }
      
      return events;
    }
    
    
    @Override
    protected void onProgressUpdate(Integer... progress)
    {
      if (progress != null && progress.length > 0)
        setProgress(progress[0]);
      
      super.onProgressUpdate(progress);
    }
    
    
    @Override
    protected void onPostExecute(Collection<CalendarEvent> events)
    {
      if (calendarView != null)
      {
        // Runs on the UI thread, so the view can be updated directly; refresh() redraws the
        // calendar with the new events.
        calendarView.setEvents(events);
        calendarView.refresh();
      }

      if (activity != null)
        activity.setSupportProgressBarVisibility(false);
    }
    
  }

}
