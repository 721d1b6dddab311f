/*
 * Lists the media files found by MediaScanner. A tap plays a file, a long press opens an action
 * mode for it, and an action bar item downloads subtitles for all files. The scanner subscription
 * lasts from onCreate to onDestroy, while the list view is recreated in each onCreateView, so
 * updates go to the most recently created list.
 */
package dk.jalvador.medi.gui.fragments;

import android.app.Service;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import dk.jalvador.medi.R;
import dk.jalvador.medi.entities.CollectionChangedListener;
import dk.jalvador.medi.entities.MediaFile;
import dk.jalvador.medi.gui.adapters.MediaFileAdapter;
import dk.jalvador.medi.gui.views.MediaFileListView;
import dk.jalvador.medi.subtitles.SubtitleFetcher;
import dk.jalvador.medi.utils.MediaPlayerHelper;
import dk.jalvador.medi.utils.MediaScanner;

import java.util.Collection;
import java.util.List;

public class FilesFragment extends SherlockFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, CollectionChangedListener<MediaFile>
{
  private MediaFileListView fileList;
  private MenuItem btnDownloadAllSubs;
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);    
    setHasOptionsMenu(true);
    
    // Registered for the fragment's whole life rather than per view; onCollectionChanged checks
    // fileList for null, which covers updates arriving before the first view.
    MediaScanner.addListener(this);
  }
  
  
  @Override
  public void onDestroy()
  {
    MediaScanner.removeListener(this);
        
    super.onDestroy();
  }
  
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    LayoutInflater layoutInflater = (LayoutInflater) getSherlockActivity().getSystemService(Service.LAYOUT_INFLATER_SERVICE);
    View v = layoutInflater.inflate(R.layout.media_files, null);
    
    fileList = (MediaFileListView)v.findViewById(R.id.media_files);

    if (fileList != null)
    {
      fileList.setOnItemClickListener(this);
      fileList.setOnItemLongClickListener(this);
      // The list starts from the scanner's current media, and later scans replace it through
      // onCollectionChanged.
      fileList.setItems(MediaScanner.getMedia());
    }

    return v;
  }
  
  
  
  public List<MediaFile> getShownMediaFiles()
  {
    // Null before the first view has been built.
    return fileList != null ? fileList.getItems() : null;
  }
  
  
  
  
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    if (fileList != null)
    {
      // The file is looked up by position in the list view's own items, and a null entry does
      // nothing.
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
        // Returns true only when an action mode was started, so the long press is consumed just in
        // that case.
        getSherlockActivity().startActionMode(new MediaFileAdapter.MediaFileActionMode(mf, getSherlockActivity()));
        handled = true;
      }
    }
    
    return handled;
  }
  
  
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    btnDownloadAllSubs = menu.add("Auto download subs");
    btnDownloadAllSubs.setIcon(R.drawable.chat_exclamation);
    btnDownloadAllSubs.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    
    super.onCreateOptionsMenu(menu, inflater);
  }
  
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) 
  {
    if (item == btnDownloadAllSubs)
      SubtitleFetcher.getAllSubtitles(getSherlockActivity());
    
    // False is returned for every item, including the subtitle download, so the selection is never
    // marked as consumed.
    return false;
  }


  @Override
  public void onCollectionChanged(Collection<MediaFile> collection)
  {
    if (fileList != null)
      fileList.setItems(collection);
  }
  
}
