/*
 * Shows one media source: its title, its type and the media files found in its folders, and hides
 * the content when no source is set. setSource moves the listener registration to the new source,
 * resets the cached folders and files, redraws, and starts FoldersRefreshTask. That task loads the
 * folder list off the UI thread. If any folders exist it chains MediaFilesRefreshTask, and
 * refreshView then redraws from the fields folders and files. A change reported by the source
 * reruns the same redraw-and-reload chain on the UI thread. The Paths button lets the user pick
 * which loaded folders the source uses, then passes the change on to the source, the stored source
 * list and the media scanner.
 */
package dk.jalvador.medi.gui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import dk.jalvador.medi.R;
import dk.jalvador.medi.entities.EntityChangedListener;
import dk.jalvador.medi.entities.MediaFile;
import dk.jalvador.medi.gui.adapters.MediaFileAdapter;
import dk.jalvador.medi.gui.views.MediaFileListView;
import dk.jalvador.medi.preferences.external.ExternalConfiguration;
import dk.jalvador.medi.sources.entities.LocalMediaSource;
import dk.jalvador.medi.sources.entities.MediaSource;
import dk.jalvador.medi.sources.gui.dialogs.EditMediaSourceDialog;
import dk.jalvador.medi.utils.MediaPlayerHelper;
import dk.jalvador.medi.utils.MediaScanner;
import dk.jalvador.medi.utils.ViewHelper;

import java.util.ArrayList;
import java.util.List;

/**
* A fragment that shows a single source.
* If the source is null, the content of the view is hidden.
*/
public class SourceFragment extends SherlockFragment implements EntityChangedListener<MediaSource>, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Kept from onCreateView so that item clicks can look up the clicked MediaFile by position; it
     * stays null if the layout has no media_files view.
     */
    private MediaFileListView mediaListView;

    /**
     * The source on show, or null; while it is set this fragment is registered as its listener,
     * and it is unregistered on a switch or in onDestroy.
     */
    private MediaSource source;
    /**
     * Folder names last loaded by FoldersRefreshTask; they are the choices in the Paths dialog,
     * and an empty list stops the chain before any files are loaded.
     */
    private List<String> folders = new ArrayList<String>();
    /**
     * Media files last loaded by MediaFilesRefreshTask and passed to the list view by refreshView;
     * the list is replaced, never changed in place.
     */
    private List<MediaFile> files = new ArrayList<MediaFile>();
    private Button btnEdit;
    private Button btnPaths;

    /**
     * Sets the source to be shown
     * The view will be cleared if the source is null.
     * After the source is set, the folders and the files contained in the source will be immediately loaded from the source into the renewed view.
     */
    public void setSource(MediaSource source) {
        // Unregister from the previous source first, so its later changes no longer trigger
        // reloads here.
        if (this.source != null)
            this.source.removeListener(this);
        this.source = source;
        if (source != null)
            source.addListener(this);
        // Fresh empty lists, so the old source's files are not drawn while the new source's files
        // load.
        this.folders = new ArrayList<String>();
        this.files = new ArrayList<MediaFile>();

        // getView is null before onCreateView; in that case onCreateView calls refreshView itself
        // later, with the new source.
        View v = getView();
        if (v != null)
            refreshView(v);

        // Loading starts even without a view; the tasks skip the redraw when getView is null.
        if (source != null)
            new FoldersRefreshTask().execute();
    }

    /**
     * Refreshes the view with data from the currently set source.
     */
    private void refreshView(View v) {
        // A null source hides the whole container rather than clearing each field, so the old
        // title remains but cannot be seen.
        if (source == null) {
            View container = v.findViewById(R.id.container);
            if (container != null)
                container.setVisibility(View.INVISIBLE);
        }

        else {
            View container = v.findViewById(R.id.container);
            if (container != null)
                container.setVisibility(View.VISIBLE);
            // The Edit button is hidden for a LocalMediaSource and shown for every other source
            // type; btnEdit is null until onCreateView runs.
            if (btnEdit != null)
                btnEdit.setVisibility(source instanceof LocalMediaSource ? View.GONE : View.VISIBLE);

            TextView titleView = (TextView) v.findViewById(R.id.title);
            if (titleView != null)
                titleView.setText(source.getTitle());

            TextView typeView = (TextView) v.findViewById(R.id.type);
            if (typeView != null)
                typeView.setText(source.getType());

            MediaFileListView mediaFileListView = (MediaFileListView) v.findViewById(R.id.media_files);
            if (mediaFileListView != null) {
                mediaFileListView.setItems(files);
                ViewHelper.setListViewHeightBasedOnChildren(mediaFileListView, true);
            }
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        if (source != null)
            source.removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mediaListView != null) {
            // The position indexes the list view's own items, which refreshView set from files.
            MediaFile file = mediaListView.getItems().get(position);
            if (file != null) {
                MediaPlayerHelper.play(getSherlockActivity(), file);
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (mediaListView != null) {
            MediaFile file = mediaListView.getItems().get(position);
            if (file != null) {
                // Opens the contextual action mode for this file; returning true consumes the long
                // press, so no item click follows it.
                getSherlockActivity().startActionMode(new MediaFileAdapter.MediaFileActionMode(file, getSherlockActivity(), true));
                return true;
            }
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater li = (LayoutInflater)getSherlockActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = li.inflate(R.layout.source, null);

        mediaListView = (MediaFileListView) v.findViewById(R.id.media_files);
        if (mediaListView != null) {
            mediaListView.setOnItemClickListener(this);
            mediaListView.setOnItemLongClickListener(this);
        }

        btnEdit = (Button)v.findViewById(R.id.btn_edit);
        if (btnEdit != null)
            btnEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Edits whichever source is current when the button is clicked, not the one
                    // set when the view was created.
                    new EditMediaSourceDialog(getActivity(), source).show();
                }
            });

        btnPaths = (Button)v.findViewById(R.id.btn_paths);
        if (btnPaths != null)
            btnPaths.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A snapshot of the loaded folders; the dialog's indexes refer to this array,
                    // so a later reload of folders cannot shift them.
                    final CharSequence[] tempFolders = folders.toArray(new CharSequence[]{});
                    // Each folder already among the source's paths starts ticked. For example,
                    // folders [A, B, C] with paths [B] give selected [false, true, false]. With no
                    // source, or null paths, every folder starts unticked.
                    final boolean[] selected = new boolean[tempFolders.length];
                    if (source != null) {
                        List<String> paths = source.getPaths();
                        if (paths != null) {
                            for (int i=0; i<tempFolders.length; i++) {
                                CharSequence folder = tempFolders[i];
                                selected[i] = paths.contains(folder);
                            }
                        }
                    }

                    AlertDialog dialog = new AlertDialog.Builder(getActivity())
                            .setMultiChoiceItems(tempFolders, selected, new DialogInterface.OnMultiChoiceClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                    // Ticks are recorded in the same array, so OK reads their
                                    // final state.
                                    selected[which] = isChecked;
                                }
                            })
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The paths are rebuilt from the ticked entries in folder
                                    // order: ticking A and C gives [A, C]. Any old path that is
                                    // not among the loaded folders is dropped.
                                    List<String> newFolders = new ArrayList<String>();
                                    for (int i=0; i<tempFolders.length; i++) {
                                        if (selected[i]) newFolders.add((String)tempFolders[i]);
                                    }
                                    // The change is passed on in three steps: first the source's
                                    // listeners, then the shared source list from
                                    // ExternalConfiguration, then an asynchronous media file
                                    // rescan.
                                    source.setPaths(newFolders);
                                    source.notifyChanged();
                                    ExternalConfiguration.sourceIO().get().notifyChanged();
                                    MediaScanner.notifyFilesChangedAsync(getSherlockActivity());
                                }
                            })
                            .setNegativeButton("Cancel", null)
                            .create();
                    dialog.show();
                }
            });

        // Draws the current source at once, which covers a source that was set before the view
        // existed.
        refreshView(v);

        return v;
    }

    /**
     * Called by the source when it changes. The call may come from any thread, so the work runs on
     * the UI thread. Events for other sources are ignored, and nothing runs once there is no
     * activity.
     */
    public void onEntityChanged(MediaSource entity) {
        if (entity == source) {
            Activity activity = getActivity();
            if (activity != null)
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        View v = getView();
                        if (v != null)
                            refreshView(v);
                        // Redraws with the cached data first; the reload chain redraws again when
                        // it finishes.
                        new FoldersRefreshTask().execute();
                    }
                });
        }
    }

    /**
     * First stage of the reload: it fetches the folder list with the progress indicator showing,
     * then decides whether the file stage is needed.
     */
    private class FoldersRefreshTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            SherlockFragmentActivity activity = getSherlockActivity();
            if (activity != null)
                activity.setSupportProgressBarIndeterminateVisibility(true);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // This runs on a worker thread. folders is swapped for a fresh copy in one assignment,
            // and onPostExecute reads it afterwards. The source is read once: setSource may clear
            // it meanwhile.
            MediaSource source = SourceFragment.this.source;
            if (source != null)
                folders = new ArrayList<String>(source.getFolders());
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            SherlockFragmentActivity activity = getSherlockActivity();
            if (activity != null)
                activity.setSupportProgressBarIndeterminateVisibility(false);

            // If there are folders, the file task runs next and does the redraw itself. If there
            // are none, files is emptied and the view redrawn here, so the files of the previous
            // paths disappear.
            if (folders.size() > 0)
                new MediaFilesRefreshTask().execute();
            else {
                files = new ArrayList<MediaFile>();
                View v = getView();
                if (v != null)
                    refreshView(v);
            }
        }
    }

    /**
     * Second stage: loads the source's media files off the UI thread, then redraws and hides the
     * progress indicator.
     */
    private class MediaFilesRefreshTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            SherlockFragmentActivity activity = getSherlockActivity();
            if (activity != null)
                activity.setSupportProgressBarIndeterminateVisibility(true);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The source is read once, because setSource may change it while this runs; a null
            // source leaves files as it was.
            MediaSource source = SourceFragment.this.source;
            if (source != null)
                files = source.getMediaFiles();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            View v = getView();
            if (v != null)
                refreshView(v);
            SherlockFragmentActivity activity = getSherlockActivity();
            if (activity != null)
                activity.setSupportProgressBarIndeterminateVisibility(false);
        }
    }
}
