/*
 * Shows a picker of media sources to copy or move one media file to. The constructor hands the
 * list view every configured source except the file's own and registers itself for clicks. A click
 * queues the transfer with SourceSyncHelper and closes the dialog. The deleteAfter flag picks the
 * title and is passed on with the job.
 */
package dk.jalvador.medi.sources.gui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import dk.jalvador.medi.R;
import dk.jalvador.medi.entities.MediaFile;
import dk.jalvador.medi.gui.views.MediaSourceListView;
import dk.jalvador.medi.preferences.external.ExternalConfiguration;
import dk.jalvador.medi.sources.entities.MediaSource;
import dk.jalvador.medi.sources.utils.SourceSyncHelper;

import java.util.ArrayList;
import java.util.List;

public class MediaFileSyncDialog implements AdapterView.OnItemClickListener {

    private SherlockFragmentActivity activity;
    private MediaFile file;
    private Dialog dialog;
    /**
     * True for a move: the title asks where to move, and the queued job is built with this flag.
     */
    private boolean deleteAfter;
    private List<MediaSource> sources;

    public MediaFileSyncDialog(SherlockFragmentActivity activity, MediaFile file, boolean deleteAfter) {
        this.activity = activity;
        this.file = file;
        this.deleteAfter = deleteAfter;

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(deleteAfter ? "Move to..?" : "Copy to..?");
        builder.setCancelable(true);
        final View view = activity.getLayoutInflater().inflate(R.layout.file_synchronization_dialog, null);
        builder.setView(view);

        final MediaSourceListView list = (MediaSourceListView) view.findViewById(R.id.sources);
        if (list != null) {
            final List<MediaSource> allSources = ExternalConfiguration.sourceIO().get();
            sources = new ArrayList<MediaSource>();
            // Compared with equals, so the file's own source is never offered as a target.
            for (MediaSource source : allSources)
                if (!source.equals(file.getSource()))
                    sources.add(source);
            // The view shows the same filtered list that onItemClick indexes, so a click position
            // maps straight to an entry of sources.
            list.setItems(sources);
            // Clicks are hooked up only when the list view exists, so onItemClick never runs while
            // sources is still null.
            list.setOnItemClickListener(this);
        }

        builder.setNegativeButton("Cancel", null);

        dialog = builder.create();
    }

    public void show() {
        dialog.show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final MediaSource source = sources.get(position);
        if (source != null) {
            SourceSyncHelper.synchronize(activity, file, source, deleteAfter);
            // The job is already queued, so closing the dialog does not stop the transfer.
            dialog.cancel();
        }
    }
}
