/*
 * Builds the sources screen. It places a SourcesListFragment and, when the layout has a
 * sourceContainer, a SourceFragment beside it, then routes list clicks between them. A click shows
 * the source in the embedded SourceFragment if there is one. Otherwise it saves the list position,
 * opens MediaSourceActivity for the source's id, and restores that list position when the activity
 * returns. The options menu adds a new local or network source to the shared source list from
 * ExternalConfiguration and opens it at once.
 */
package dk.jalvador.medi.gui.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import dk.jalvador.medi.MediaSourceActivity;
import dk.jalvador.medi.R;
import dk.jalvador.medi.preferences.external.ExternalConfiguration;
import dk.jalvador.medi.sources.entities.LocalMediaSource;
import dk.jalvador.medi.sources.entities.MediaSource;
import dk.jalvador.medi.sources.entities.MediaSourceList;
import dk.jalvador.medi.sources.entities.SambaMediaSource;

/**
 * Serves as the list's click listener; the listener is set both on first creation and after a
 * restore.
 */
public class SourcesFragment extends SherlockFragment implements SourcesListFragment.MediaSourceItemClickedListener {
    private SourcesListFragment sourcesListFragment;
    private SourceFragment sourceFragment;

    /**
     * Request code for MediaSourceActivity, matched in onActivityResult.
     */
    private static final int VIEW_SOURCE = 0;

    private MenuItem btnNewSource;
    /**
     * The list position saved before MediaSourceActivity opens, so the list can return to it
     * afterwards.
     */
    private int selectedSourcePosition;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu is called and the Add source item appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        btnNewSource = menu.add("Add source");
        btnNewSource.setIcon(R.drawable.add);
        btnNewSource.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The item is matched by identity with the one created in onCreateOptionsMenu.
        if (item == btnNewSource) {
            String[] items = new String[] {"Local storage", "Network folder (Windows, Samba, etc.)", "FTP (coming soon)", "HTTP (coming soon)"};

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Select the type of the media source");
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    MediaSource source;
                    // The index follows the items array: 0 is local storage and 1 is a network
                    // folder; 2 and 3 only show a toast and add nothing.
                    switch (which) {
                        case 0: source = new LocalMediaSource(); break;
                        case 1: source = new SambaMediaSource(); break;
                        default:
                            Toast.makeText(getActivity(), "The selected type is not yet supported.", Toast.LENGTH_SHORT).show();
                            source = null;
                    }

                    if (source != null) {
                        // The source is added and the list's listeners are notified before it is
                        // opened, so it is already in the shared list when shown.
                        MediaSourceList sources = ExternalConfiguration.sourceIO().get();
                        sources.add(source);
                        sources.notifyChanged();

                        // Open new source
                        onMediaSourceItemClicked(source);
                    }
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater li = (LayoutInflater)getSherlockActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = li.inflate(R.layout.sources, null);

        // On first creation both child fragments are built and placed. After a restore the
        // fragment manager brings them back itself, so here they are only looked up.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getSherlockActivity().getSupportFragmentManager().beginTransaction();
            if (sourcesListFragment == null) {
                sourcesListFragment = new SourcesListFragment();
                sourcesListFragment.setClickedListener(this);
            }
            ft.replace(R.id.sourcesListContainer, sourcesListFragment, "sources");

            // Only the two-pane layout has sourceContainer; without it sourceFragment stays null,
            // and onMediaSourceItemClicked opens an activity instead.
            View sourceContainer = v.findViewById(R.id.sourceContainer);
            if (sourceContainer != null) {
                if (sourceFragment == null)
                    sourceFragment = new SourceFragment();
                ft.replace(R.id.sourceContainer, sourceFragment, "source");
            }

            // The panes are part of this screen, not a step that back undoes.
            ft.disallowAddToBackStack();
            ft.commit();
        } else {
            // Pick up the restored fragments, so clicks reach this screen again.
            FragmentManager mgr = getSherlockActivity().getSupportFragmentManager();
            sourcesListFragment = (SourcesListFragment) mgr.findFragmentByTag("sources");
            sourceFragment = (SourceFragment) mgr.findFragmentByTag("source");
            if (sourcesListFragment != null)
                sourcesListFragment.setClickedListener(this);
        }

        return v;
    }

    @Override
    public void onMediaSourceItemClicked(MediaSource item) {
        if (sourceFragment != null)
            sourceFragment.setSource(item);
        else {
            // Single-pane case: clicking row 3 stores 3, starts MediaSourceActivity with the
            // source's id in the extra "id", and onActivityResult later reselects row 3.
            if (sourcesListFragment != null)
                selectedSourcePosition = sourcesListFragment.getSelectedItemPosition();

            Intent intent = new Intent(getSherlockActivity(), MediaSourceActivity.class);
            intent.putExtra("id", item.getId());
            startActivityForResult(intent, VIEW_SOURCE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The position is restored for any result code; only the request code is checked.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case VIEW_SOURCE:
                if (sourcesListFragment != null)
                    sourcesListFragment.setSelection(selectedSourcePosition);
                break;
        }
    }
}
