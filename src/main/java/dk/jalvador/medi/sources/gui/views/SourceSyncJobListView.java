/*
 * Shows sync jobs in a list. Each row has the file name, whether it moves or copies and to which
 * target, a progress bar and a cancel button. setItems copies the jobs it is given; on the main
 * thread it subscribes the view to any job it has not seen and then swaps the list contents.
 * Progress callbacks store each job's latest value in a map and refresh the adapter, also on the
 * main thread, so items and progress are only touched there. Binding a row reads the map, and
 * cancel is handed to SourceSyncHelper.
 */
package dk.jalvador.medi.sources.gui.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import dk.jalvador.medi.R;
import dk.jalvador.medi.sources.entities.SourceSyncJob;
import dk.jalvador.medi.sources.utils.SourceSyncHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sync jobs with their progress and a cancel button. setItems and progress reports may come from
 * any thread; the list is changed on the main thread.
 */
public class SourceSyncJobListView extends ListView implements SourceSyncJob.SourceSyncJobProgressChangedListener {

    private ArrayAdapter<SourceSyncJob> adapter;
    private List<SourceSyncJob> items = new ArrayList<SourceSyncJob>();
    /**
     * Latest value per job. It also records which jobs this view already listens to, so a job seen
     * again is not subscribed twice. Entries stay after a job leaves the list, so a job listed
     * again keeps its last value.
     */
    private final Map<SourceSyncJob, Integer> progress = new HashMap<SourceSyncJob, Integer>();
    /**
     * Bound to the main looper, so runnables posted from worker threads run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public SourceSyncJobListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        adapter = new SourceSyncJobAdapter(context, items);
        setAdapter(adapter);
    }

    public List<SourceSyncJob> getItems() {
        return items;
    }

    public void setItems(Collection<SourceSyncJob> jobs) {
        final List<SourceSyncJob> copy;
        // Locking the caller's collection during the copy only guards against concurrent change if
        // the code that changes it synchronises on the same object.
        synchronized (jobs) {
            copy = new ArrayList<SourceSyncJob>(jobs);
        }
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (SourceSyncJob job : copy) {
                    // A new job starts at 0 and gets this view as its listener. Known jobs keep
                    // their progress.
                    if (!progress.containsKey(job)) {
                        progress.put(job, 0);
                        job.addOnProgressChangeListener(SourceSyncJobListView.this);
                    }
                }
                items.clear();
                items.addAll(copy);
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onSourceSyncJobProgressChanged(final SourceSyncJob job, final int value) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                progress.put(job, value);
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void runOnMainThread(Runnable runnable) {
        // On the main thread the work runs at once, in order with the caller. From elsewhere it is
        // queued and runs later.
        if (Looper.myLooper() == Looper.getMainLooper())
            runnable.run();
        else
            handler.post(runnable);
    }

    private class SourceSyncJobAdapter extends ArrayAdapter<SourceSyncJob> {

        public SourceSyncJobAdapter(Context context, List<SourceSyncJob> items) {
            super(context, R.layout.source_sync_job_item, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.source_sync_job_item, null);
            }
            final SourceSyncJob job = getItem(position);
            ((TextView) v.findViewById(R.id.file)).setText(job.getFile().getName());
            ((TextView) v.findViewById(R.id.target)).setText((job.deleteAfter() ? "Move to " : "Copy to ") + job.getTo().getTitle());
            ((ProgressBar) v.findViewById(R.id.progress)).setProgress(progress.containsKey(job) ? progress.get(job) : 0);
            ((Button) v.findViewById(R.id.btn_cancel)).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // This view removes nothing itself; the list changes only with the next
                    // setItems.
                    SourceSyncHelper.cancel(job);
                }
            });
            return v;
        }
    }
}
