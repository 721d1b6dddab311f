/*
 * Queues copy and move jobs between media sources and runs them one at a time on one background
 * task, showing progress in an ongoing notification. Jobs sit in a static list; every change this
 * class makes to it happens while holding that list's lock. Both add and start launch a new
 * SourceSyncTask only when none exists or the last has finished. The task takes the oldest job and
 * copies the file to the first destination that opens, then drops the job and notifies listeners.
 * It exits once the list is empty.
 */
package dk.jalvador.medi.sources.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.RemoteViews;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import dk.jalvador.medi.R;
import dk.jalvador.medi.entities.MediaFile;
import dk.jalvador.medi.sources.SourceSyncActivity;
import dk.jalvador.medi.sources.entities.MediaSource;
import dk.jalvador.medi.sources.entities.SourceSyncJob;
import dk.jalvador.medi.utils.MediaScanner;
import dk.jalvador.medi.utils.PathHelper;
import dk.jalvador.medi.utils.StreamHelper;
import dk.jalvador.medi.utils.StreamReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SourceSyncHelper {

    public static void synchronize(SherlockFragmentActivity activity, MediaFile file, MediaSource to, boolean deleteAfter) {
        add(activity, new SourceSyncJob(file, to, deleteAfter));
    }

    private static List<SourceSyncJob> jobs = new ArrayList<SourceSyncJob>();
    /**
     * Replaced only after it reports finished, so a new task is not started beside one still
     * draining the queue.
     */
    private static SourceSyncTask currentTask;
    private static List<SyncJobsChangedListener> jobsChangedListeners = new ArrayList<SyncJobsChangedListener>();

    public static void add(SherlockFragmentActivity activity, SourceSyncJob job) {
        synchronized (jobs) {
            jobs.add(job);
            // isFinished is set under this same lock as the task exits. So a job added here is
            // either seen by the running task's next check or gets a new task.
            if (currentTask == null || currentTask.isFinished()) {
                currentTask = new SourceSyncTask(activity);
                currentTask.execute();
            }
        }
        // Called after the lock is released, so listener code runs without holding it.
        notifyJobsChanged();
    }

    public static Collection<SourceSyncJob> getJobs() {
        // Returns the live list, not a copy, so it changes as jobs are queued and finished.
        return jobs;
    }

    /**
     * Starts a task for jobs already queued, without adding one. Unlike add, it makes this check
     * without taking the lock.
     */
    public static void start(SherlockFragmentActivity activity) {
        if (currentTask == null || currentTask.isFinished()) {
            currentTask = new SourceSyncTask(activity);
            currentTask.execute();
        }
    }

    /**
     * One drain of the queue: post the notification, copy jobs in the background, then remove the
     * notification. An AsyncTask runs only once, so add and start create a fresh one each time.
     */
    static class SourceSyncTask extends AsyncTask<Void, Integer, Void> {

        /**
         * Bytes copied of the running job. totalBytesTransfered sums finished jobs, and totalBytes
         * is the measured size of every job seen, less any queued job cancelled.
         */
        long currentBytesTransfered;
        long totalBytesTransfered;
        long totalBytes;
        SourceSyncJob job;
        /**
         * Each job is measured once, when the task first sees it, and the size is reused for
         * percentages and by cancel.
         */
        final Map<SourceSyncJob, Long> jobSizes = new HashMap<SourceSyncJob, Long>();

        private SherlockFragmentActivity activity;
        private Notification notification;
        private NotificationManager notificationManager;
        private StreamReader reader;
        private boolean isFinished;

        public SourceSyncTask(SherlockFragmentActivity activity) {
            this.activity = activity;
            this.reader = new StreamReader();
        }

        /**
         * The running job is stopped through the reader and left for doInBackground to remove once
         * the copy returns. A queued job is removed here, and its size is taken off totalBytes so
         * the overall percentage rescales. Listeners are told only when a measured size was
         * subtracted.
         */
        public void cancel(SourceSyncJob job) {
            boolean changed = false;
            synchronized (jobs) {
                if (this.job == job) {
                    reader.cancel();
                } else {
                    jobs.remove(job);
                    final Long jobSize = jobSizes.get(job);
                    if (jobSize != null && jobSize > 0) {
                        totalBytes -= jobSize;
                        changed = true;
                    }
                }
            }
            if (changed)
                notifyJobsChanged();
        }

        private void setProgress(int jobProgress, int totalProgress) {
            // The bar shows overall progress out of 100, and each update reposts the notification
            // under the id that onPostExecute cancels.
            notification.contentView.setProgressBar(R.id.status_progress, 100, totalProgress, false);
            notificationManager.notify(42, notification);

            if (job != null)
                job.notifyProgressChanged(jobProgress);
        }

        @Override
        protected void onPreExecute() {
            int icon = R.drawable.icon;
            String tickerText = "Synchronizing";
            final Intent notificationIntent = new Intent(activity, SourceSyncActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent contentIntent = PendingIntent.getActivity(activity, 0, notificationIntent, 42);
            notification = new Notification(icon, tickerText, System.currentTimeMillis());
            // Ongoing, so the user can't clear it while jobs run; onPostExecute removes it.
            notification.flags |= Notification.FLAG_ONGOING_EVENT;

            final RemoteViews contentView = new RemoteViews(activity.getApplicationContext().getPackageName(),
                    R.layout.download_progress);
            notification.contentView = contentView;
            notification.contentIntent = contentIntent;

            contentView.setImageViewResource(R.id.status_icon, R.drawable.icon);
            contentView.setTextViewText(R.id.status_text, "Synchronizing");

            notificationManager = (NotificationManager) activity.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

            setProgress(0, 0);
        }

        @Override
        protected Void doInBackground(Void... params) {

            final StreamReader.StreamingListener streamListener = new StreamReader.StreamingListener() {
                @Override
                public void onStreamProgressChanged(int progress) {
                    // Treated as a byte count of the running job. Example: 50 bytes of a 200-byte
                    // job, with 400 of 1000 total bytes already done, publishes 25 and
                    // (400+50)*100/1000 = 45.
                    currentBytesTransfered = progress;
                    // Both guards keep the divisions off zero; a job with no positive measured
                    // size publishes nothing.
                    if (totalBytes > 0) {
                        final Long jobSize = jobSizes.get(job);
                        if (jobSize != null && jobSize > 0)
                            publishProgress((int)(currentBytesTransfered * 100 / jobSize),
                                    (int)((totalBytesTransfered + currentBytesTransfered) * 100 / totalBytes));
                    }
                }
            };

            while (true) {
                final List<SourceSyncJob> tempJobs;
                synchronized (jobs) {
                    if (jobs.size() <= 0) {
                        // Marked under the lock so add() never queues a job on a task that is exiting
                        isFinished = true;
                        return null;
                    }
                    // Working from a snapshot lets sizes be measured and the copy run without the
                    // lock, so add and cancel are not blocked meanwhile.
                    tempJobs = new ArrayList<SourceSyncJob>(jobs);
                }
                for (SourceSyncJob toCheck : tempJobs) {
                    if (!jobSizes.containsKey(toCheck)) {
                        final MediaSource aSource = toCheck.getFile().getSource();
                        // Jobs first seen mid-run raise totalBytes, so the overall percentage can
                        // drop when new jobs arrive.
                        final long size = aSource.length(toCheck.getFile().getPath());
                        jobSizes.put(toCheck, size);
                        totalBytes += size;
                    }
                }
                // The oldest queued job is the one copied.
                job = tempJobs.get(0);
                if (job != null) {
                    final MediaSource from = job.getFile().getSource();
                    final InputStream input = from.getInputStream(job.getFile().getPath());
                    if (input != null) {

                        final String fileName = PathHelper.getNameFromPath(job.getFile().getPath());

                        // Destination paths are tried in order. A finished or cancelled copy
                        // reaches the break, so later paths are not tried.
                        for (String aPath : job.getTo().getPaths()) {
                            if (!aPath.endsWith("/"))
                                aPath += "/";
                            final OutputStream output = job.getTo().getOutputStream(aPath + fileName);
                            if (output != null) {
                                try {
                                    reader.readAll(input, output, StreamReader.LargeBuffer, streamListener);

                                    // The source file is deleted only after readAll returns
                                    // normally. Cancelling or an IOException skips the delete.
                                    // A network share refuses to delete a file that is open.
                                    // Only the moved file goes: its subtitles were not copied.
                                    StreamHelper.close(input);
                                    if (job.deleteAfter())
                                        from.delete(job.getFile().getPath(), false);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    continue;
                                } catch (StreamReader.StreamCancelException e) {
                                    // Cancelled: stop copying this job
                                } finally {
                                    StreamHelper.close(output);
                                    StreamHelper.close(input);
                                }
                                break;
                            }
                        }
                        // Also closed when no destination could be opened.
                        StreamHelper.close(input);
                    }
                    // The job leaves the queue whatever the outcome, including a cancel or no
                    // destination opening, so it is not retried.
                    synchronized (jobs) {
                        jobs.remove(job);
                    }
                    notifyJobsChanged();
                    if (job.deleteAfter())
                        job.getFile().getSource().notifyChanged();
                    job.getTo().notifyChanged();
                    // Carried into the finished total, so the next job's overall percentage starts
                    // from here.
                    totalBytesTransfered += currentBytesTransfered;
                    currentBytesTransfered = 0;
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // values holds the job percentage, then the overall percentage, in the order passed to
            // publishProgress.
            if (values != null && values.length > 1)
                setProgress(values[0], values[1]);
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread once the queue is empty; the same notification id posted by
            // setProgress is cancelled.
            notificationManager.cancel(42);
            MediaScanner.notifyFilesChangedAsync(activity);
        }

        public boolean isFinished() {
            return isFinished;
        }

    }

    public static void cancel(SourceSyncJob job) {
        // With no task, nothing happens and the job stays queued.
        if (currentTask != null)
            currentTask.cancel(job);
    }

    public static void addJobsChangedListener(SyncJobsChangedListener listener) {
        jobsChangedListeners.add(listener);
    }

    /**
     * Listeners run on the calling thread; when a job completes, that is the background thread.
     */
    private static void notifyJobsChanged() {
        if (jobsChangedListeners != null)
            for (SyncJobsChangedListener listener : jobsChangedListeners)
                listener.onSyncJobsChanged();
    }

    public interface SyncJobsChangedListener {
        void onSyncJobsChanged();
    }

    public interface SyncFinishedListener {
        void onSyncFinished();
    }

}
