/*
 * Fills a home screen with two lists. One holds the first ready episode of each tracked show plus
 * every movie file. The other holds up to MAX_UPCOMMING upcoming episodes across all shows.
 * refresh() rebuilds both lists from the last items stored from EpisodeRefresher and a media
 * collection from MediaScanner. It runs when the view is created and whenever either source
 * reports a change. The fragment stays registered with both sources from onCreate to onDestroy.
 */
package dk.jalvador.medi.gui.fragments;

import android.app.Service;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.actionbarsherlock.app.SherlockFragment;

import dk.jalvador.medi.R;
import dk.jalvador.medi.entities.CalendarEvent;
import dk.jalvador.medi.entities.CollectionChangedListener;
import dk.jalvador.medi.entities.EpisodeInfo;
import dk.jalvador.medi.entities.MediaFile;
import dk.jalvador.medi.entities.MediaInfo;
import dk.jalvador.medi.entities.MovieFileInfo;
import dk.jalvador.medi.entities.SerieListItem;
import dk.jalvador.medi.gui.adapters.MediaFileAdapter;
import dk.jalvador.medi.gui.views.CalendarListView;
import dk.jalvador.medi.gui.views.MediaFileListView;
import dk.jalvador.medi.utils.EpisodeRefresher;
import dk.jalvador.medi.utils.MediaPlayerHelper;
import dk.jalvador.medi.utils.MediaScanner;
import dk.jalvador.medi.utils.StringHelper;
import dk.jalvador.medi.utils.ViewHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class HomeFragment extends SherlockFragment implements EpisodeRefresher.EpisodeListChangedListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, CollectionChangedListener<MediaFile>
{
  /**
   * Caps both the number of unaired episodes read per show and the number of events kept overall.
   */
  private static final int MAX_UPCOMMING = 5;
  
  private MediaFileListView fileList;
  private CalendarListView eventListView;
  
  /**
   * Stays null until onEpisodeListChanged receives a non-null collection while the file list
   * exists.
   */
  private Collection<SerieListItem> serieListItems;
  
  
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    EpisodeRefresher.addListener(this);
    MediaScanner.addListener(this);
  }


  @Override
  public void onDestroy()
  {
    EpisodeRefresher.removeListener(this);
    MediaScanner.removeListener(this);
    
    super.onDestroy();
  }




  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    LayoutInflater layoutInflater = (LayoutInflater) getSherlockActivity().getSystemService(Service.LAYOUT_INFLATER_SERVICE);
    View v = layoutInflater.inflate(R.layout.home, null);

    fileList = (MediaFileListView)v.findViewById(R.id.media_files);
    if (fileList != null)
    {
      fileList.setEmptyView(v.findViewById(R.id.empty_media_files));
      
      fileList.setOnItemClickListener(this);
      fileList.setOnItemLongClickListener(this);
    }
    
    eventListView = (CalendarListView)v.findViewById(R.id.events);
    if (eventListView != null)
    {
      eventListView.setEmptyView(v.findViewById(R.id.empty_events));
    }
    
    // Uses the refresher's current items right away, which also fills the file list from
    // MediaScanner.
    onEpisodeListChanged(EpisodeRefresher.getItems());

    return v;
  }




  @Override
  public void onEpisodeListChanged(Collection<SerieListItem> items)
  {
    // Items are stored only when a view exists. Otherwise the update is dropped, and the next
    // onCreateView fetches the items again.
    if (fileList != null && items != null)
    {
      serieListItems = items;
      
      refresh(MediaScanner.getMedia());
    }
  }
  
  
  
  private void refresh(Collection<MediaFile> files)
  {
    List<MediaFile> filesToShow = new ArrayList<MediaFile>();
    List<CalendarEvent> events = new ArrayList<CalendarEvent>();
    
    
    if (serieListItems != null)
    {
      for (SerieListItem li : serieListItems)
      {
        String shortSerieName = null;
        
        List<MediaFile> ready = li.getEpisodesReady();
        // Only the first ready episode of each show is added.
        if (ready != null && ready.size() > 0)
          filesToShow.add(ready.get(0));
        
        List<EpisodeInfo> unAired = li.getEpisodesUnAired();
        if (unAired != null && unAired.size() > 0)
        {
          int idx = -1;
          boolean changed = false;
          // Reads at most MAX_UPCOMMING unaired episodes per show and stops at the first one
          // without an airdate, so later dated episodes of that show are skipped.
          for (int i = 0; i < MAX_UPCOMMING && i < unAired.size(); i++)
          {
            EpisodeInfo ei = unAired.get(i);
            if (ei.getAirdate() != null)
            {
              // Picks where to insert: 0 into an empty list, the end while fewer than
              // MAX_UPCOMMING are held, else before the first event airing later. Example: events
              // on days 1, 2, 4, 5 and 6 and an episode on day 3 give idx 2. If no event airs
              // later, idx stays -1 and the episode is dropped.
              if (events.size() == 0)
              {
                //If there are no events, insert this event
                idx = 0;
              }
              else
                if (events.size() < MAX_UPCOMMING)
                {
                  //If the max number of events is not reached, this event is appended to list
                  idx = events.size(); 
                }
                else
                {
                  //See if this event comes before another event in the list
                  idx = -1;
                  for (int c = 0; c < events.size(); c++)
                  {
                    CalendarEvent evt = events.get(c);
                    if (ei.getAirdate().before(evt.getDate()))
                    {
                      idx = c;
                      break;
                    }
                  }
                }
              
              if (idx >= 0)
              {
                // Computed once per show, and only when one of its episodes is actually added.
                if (shortSerieName == null)
                  shortSerieName = StringHelper.shorten(li.getSerie().getName(), 15);

                CalendarEvent evt = new CalendarEvent(shortSerieName + " " + ei.getEpisode().toShortString(), ei.getAirdate());
                events.add(idx, evt);
                changed = true;
              }
            }
            else
              break;
          }
          
          if (changed)
          {
            // Sorting comes before trimming, so the entries cut beyond MAX_UPCOMMING are the last
            // ones in CalendarEvent's natural order.
            Collections.sort(events);
            
            if (events.size() > MAX_UPCOMMING)
            {
              for (int i = events.size() - 1; i >= MAX_UPCOMMING; i--)
              {
                events.remove(i);
              }
            }
          }
        }
      }
    }
    
    
    // Movie files follow the ready episodes in the list. The collection is iterated directly, so
    // it must not be null.
    for (MediaFile mf : files)
    {
      MediaInfo mi = mf.getMediaInfo();
      if (mi instanceof MovieFileInfo)
        filesToShow.add(mf);
    }

    
    if (fileList != null)
    {
      fileList.setItems(filesToShow);      
      // Called after setItems so that the height is based on the new rows.
      ViewHelper.setListViewHeightBasedOnChildren(fileList, true);
    }
    
    if (eventListView != null)
    {
      eventListView.setItems(events);
      ViewHelper.setListViewHeightBasedOnChildren(eventListView, true);
    }
  }
  
  




  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    if (fileList != null)
    {
      // Only fileList has this listener, so the position indexes its items.
      MediaFile mf = fileList.getItems().get(position);
      if (mf != null)
        MediaPlayerHelper.play(getSherlockActivity(), mf);
    }
  }


  @Override
  public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
  {
    boolean handled = false;
    
    if (fileList != null)
    {
      MediaFile mf = fileList.getItems().get(position);
      if (mf != null)
      {
        getSherlockActivity().startActionMode(new MediaFileAdapter.MediaFileActionMode(mf, getSherlockActivity()));
        handled = true;
      }
    }
    
    return handled;
  }




  @Override
  public void onCollectionChanged(Collection<MediaFile> collection)
  {
    // Rebuilds from the stored serieListItems, so the episode data stays the same while the movie
    // files are replaced.
    refresh(collection);
  }

}
