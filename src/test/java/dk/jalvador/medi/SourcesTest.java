/*
 * Drives media sources through the app. It covers adding a local source and choosing its paths,
 * the source pane on large screens including after recreation, deleting by long press, and copy,
 * move and cancel jobs between local sources as seen in SourceSyncActivity's job list. Folders
 * under temporary directories serve as sources. Jobs run in the background, so each test waits on
 * the job queue or on the files themselves. GatedSource stalls a transfer after its first read so
 * a job can be cancelled mid-copy.
 */
package dk.jalvador.medi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.ProgressBar;

import dk.jalvador.medi.entities.MediaFile;

import dk.jalvador.medi.gui.fragments.SourcesListFragment;
import dk.jalvador.medi.gui.views.MediaFileListView;
import dk.jalvador.medi.gui.views.MediaSourceListView;
import dk.jalvador.medi.preferences.external.ExternalConfiguration;
import dk.jalvador.medi.sources.SourceSyncActivity;
import dk.jalvador.medi.sources.entities.LocalMediaSource;
import dk.jalvador.medi.sources.entities.MediaSource;
import dk.jalvador.medi.sources.gui.views.SourceSyncJobListView;
import dk.jalvador.medi.sources.utils.SourceSyncHelper;
import dk.jalvador.medi.utils.MediaScanner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.nio.file.Files;
import java.nio.file.Paths;

public class SourcesTest extends MediTestCase {

    /**
     * Builds the source screen through resume for the given intent and settles before handing it
     * back.
     */
    private static MediaSourceActivity openSource(Intent intent) throws Exception {
        MediaSourceActivity activity = Robolectric.buildActivity(MediaSourceActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    @Test
    public void addLocalSourceChoosePathsAndItsFilesAppearEverywhere() throws Exception {
        // A folder under /mnt, so the paths dialog lists it and its Movies subfolder. The finally
        // block deletes the file, the folder and the device folder in that order, since a
        // non-empty folder cannot be deleted.
        File device = Files.createTempDirectory(Paths.get("/mnt"), "medi").toFile();
        try {
            File movies = new File(device, "Movies");
            touch(movies, "Movie.Title.2010.grp.avi");
            MainActivity activity = startMain();
            navigate(activity, 4);

            // FTP and HTTP are not supported yet.
            clickText(activity, "Add source");
            // Row 2 of the type dialog is one of the unsupported types: it only shows a toast and
            // adds nothing.
            latestDialog().getListView().performItemClick(null, 2, 2);
            assertEquals("The selected type is not yet supported.", ShadowToast.getTextOfLatestToast());
            assertTrue(ExternalConfiguration.sourceIO().get().isEmpty());

            clickText(activity, "Add source");
            // Row 0 adds a local source and opens its screen, whose intent carries the new
            // source's id.
            latestDialog().getListView().performItemClick(null, 0, 0);
            settle();
            MediaSource source = ExternalConfiguration.sourceIO().get().get(0);
            assertTrue(source instanceof LocalMediaSource);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(source.getId(), intent.getStringExtra("id"));

            MediaSourceActivity sourceActivity = openSource(intent);
            assertTrue(texts(sourceActivity.findViewById(R.id.container)).contains("Local storage"));
            sourceActivity.findViewById(R.id.btn_paths).performClick();
            AlertDialog dialog = latestDialog();
            ListView folders = dialog.getListView();
            int row = -1;
            for (int i = 0; i < folders.getCount(); i++)
                if (folders.getItemAtPosition(i).toString().equals(movies.getPath()))
                    row = i;
            assertTrue("device folders: " + folders.getCount(), row >= 0);
            // The device folder sits in the row just above Movies, so a parent is listed before
            // its children.
            assertTrue(folders.getItemAtPosition(row - 1).toString().equals(device.getPath()));
            folders.performItemClick(folders.getChildAt(row), row, row);
            clickDialogButton(dialog, DialogInterface.BUTTON_POSITIVE);
            settle();

            // Only Movies was checked, and the new path is what the file list, the scanner and the
            // main screens pick up.
            assertEquals("[" + movies.getPath() + "]", source.getPaths().toString());
            MediaFileListView files = (MediaFileListView) sourceActivity.findViewById(R.id.media_files);
            waitFor(() -> files.getItems().size() == 1);
            assertEquals(1, MediaScanner.getMedia().size());
            // Navigation entries 0 and 3 both list the movie found by the scan.
            assertTrue(texts(navigate(activity, 0).getView()).contains("Movie Title 2010"));
            assertTrue(texts(navigate(activity, 3).getView()).contains("Movie Title 2010"));

            // The choice survives a restart.
            ExternalConfiguration.sourceIO().reload();
            assertEquals("[" + movies.getPath() + "]", ExternalConfiguration.sourceIO().get().get(0).getPaths().toString());
        } finally {
            for (File f : new File[] {new File(device, "Movies/Movie.Title.2010.grp.avi"), new File(device, "Movies"), device})
                f.delete();
        }
    }

    @Test
    @Config(qualifiers = "large")
    public void clickOnLargeScreenShowsTheSourcePane() throws Exception {
        File a = temp.newFolder("a");
        addLocalSource(a);
        ActivityController<MainActivity> controller = startMainController();
        navigate(controller.get(), 4);
        clickFirstSourceAndSeeItsPane(controller.get(), a);
        // Recreated as on rotation: the restored panes still answer.
        controller.recreate();
        clickFirstSourceAndSeeItsPane(controller.get(), a);
    }

    /**
     * Clicks the first source and expects its pane to show the folder path, the type label and the
     * Paths button text, with no activity started.
     */
    private static void clickFirstSourceAndSeeItsPane(MainActivity activity, File folder) throws Exception {
        ListView view = ((SourcesListFragment) activity.getSupportFragmentManager().findFragmentByTag("sources")).getListView();
        view.performItemClick(view.getChildAt(0), 0, 0);
        settle();
        assertEquals("[" + folder.getPath() + ", Local storage, Paths]", texts(activity.findViewById(R.id.sourceContainer)).toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void longPressDeleteRemovesTheSource() throws Exception {
        addLocalSource(temp.newFolder("a"));
        addLocalSource(temp.newFolder("b"));
        MainActivity activity = startMain();
        navigate(activity, 4);
        SourcesListFragment list = (SourcesListFragment) activity.getSupportFragmentManager().findFragmentByTag("sources");
        ListView view = list.getListView();
        // Row 0 is the source for folder a, so after the delete the only stored source is b, as
        // the reload confirms.
        view.getOnItemLongClickListener().onItemLongClick(view, view.getChildAt(0), 0, 0);
        settle();
        clickText(activity, "Delete");
        settle();
        assertEquals(1, view.getCount());
        ExternalConfiguration.sourceIO().reload();
        assertTrue(ExternalConfiguration.sourceIO().get().get(0).getTitle().endsWith("/b"));
    }

    @Test
    @Config(qualifiers = "w640dp") // wide enough for all four action items
    public void copyAndMoveBetweenLocalSourcesShowTheirJobsUntilDone() throws Exception {
        File a = temp.newFolder("a");
        File b = temp.newFolder("b");
        File episode = touch(a, "Show.Name.S01E02.HDTV.grp.mkv");
        File subtitle = touch(a, "Show.Name.S01E02.HDTV.grp.srt");
        LocalMediaSource from = addLocalSource(a);
        addLocalSource(b);
        startMain();
        MediaSourceActivity sourceActivity = openSource(new Intent(context(), MediaSourceActivity.class).putExtra("id", from.getId()));
        MediaFileListView files = (MediaFileListView) sourceActivity.findViewById(R.id.media_files);
        waitFor(() -> files.getItems().size() == 1);

        // Copy.
        files.getOnItemLongClickListener().onItemLongClick(files, files.getChildAt(0), 0, 0);
        settle();
        clickText(sourceActivity, "Copy");
        MediaSourceListView targets = (MediaSourceListView) latestDialog().findViewById(R.id.sources);
        // Only one target is offered: the source being copied from is left out, leaving b.
        assertEquals(1, targets.getCount());
        targets.performItemClick(targets.getChildAt(0), 0, 0);
        // The wait needs both an empty queue and the file in b; a copy leaves the original in a.
        waitFor(() -> SourceSyncHelper.getJobs().isEmpty() && new File(b, episode.getName()).exists());
        assertTrue(episode.exists());

        // Move, watched in SourceSyncActivity (its dialog shows again after leaving and coming
        // back): the queue is held until the list is checked.
        ActivityController<SourceSyncActivity> sync = Robolectric.buildActivity(SourceSyncActivity.class).setup();
        SourceSyncActivity syncActivity = sync.get();
        AlertDialog syncDialog = latestDialog();
        // The sync screen's dialog must still show after pausing and resuming.
        sync.pause().resume();
        assertTrue(syncDialog.isShowing());
        SourceSyncJobListView list = (SourceSyncJobListView) syncDialog.findViewById(R.id.jobs);
        // Removing the earlier copy from b means the file seen there at the end comes from the
        // move.
        new File(b, episode.getName()).delete();
        files.getOnItemLongClickListener().onItemLongClick(files, files.getChildAt(0), 0, 0);
        settle();
        clickText(sourceActivity, "Move");
        targets = (MediaSourceListView) latestDialog().findViewById(R.id.sources);
        synchronized (SourceSyncHelper.getJobs()) {
            targets.performItemClick(targets.getChildAt(0), 0, 0);
            assertEquals(1, list.getItems().size());
            // Each job row shows the file name, the action with its target path, and a Cancel
            // button.
            assertEquals("[" + episode.getName() + ", Move to " + b.getPath() + ", Cancel]",
                    texts(list.getAdapter().getView(0, null, list)).toString());
            NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
            // A notification under id 42 is expected while the job is queued.
            assertNotNull(shadowOf(manager).getNotification(42));
        }
        // The sync screen finishes once the queue empties, and the move removes the file from a.
        waitFor(() -> syncActivity.isFinishing() && !episode.exists());
        assertTrue(new File(b, episode.getName()).exists());
        // The subtitle was not copied, so it stays.
        assertTrue(subtitle.exists());
    }

    /** A local source whose reads stop after the first chunk until the gate opens. */
    static class GatedSource extends LocalMediaSource {
        /**
         * The first read passes. The second waits on the gate for up to 20 seconds, then reads on
         * once the gate opens or the wait ends.
         */
        final CountDownLatch gate = new CountDownLatch(1);

        @Override
        public InputStream getInputStream(String subPath) {
            return new FilterInputStream(super.getInputStream(subPath)) {
                int reads;

                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    try {
                        // reads++ == 1 is true only on the second call, so only that read can
                        // block.
                        if (reads++ == 1)
                            gate.await(20, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // An interrupted wait is reported as an IOException, the checked type read
                        // may throw.
                        throw new IOException(e);
                    }
                    return super.read(b, off, len);
                }
            };
        }
    }

    @Test
    public void cancelDropsAQueuedJobAndACancelledMoveKeepsItsFile() throws Exception {
        File a = temp.newFolder("a");
        File b = temp.newFolder("b");
        File big = new File(a, "Big.Movie.2010.grp.avi");
        // 3 MiB of zeros, large enough to need several reads, so the gate can hold the job after
        // its first.
        Files.write(big.toPath(), new byte[3 * 1024 * 1024]);
        File small = touch(a, "Small.Movie.2010.grp.avi");
        GatedSource from = new GatedSource();
        LocalMediaSource to = addLocalSource(b);
        MainActivity activity = startMain();
        SourceSyncActivity syncActivity = Robolectric.buildActivity(SourceSyncActivity.class).setup().get();
        SourceSyncJobListView list = (SourceSyncJobListView) latestDialog().findViewById(R.id.jobs);
        try {
            // Big is queued with true and small with false, and the job list shows both rows at
            // once in queue order.
            SourceSyncHelper.synchronize(activity, new MediaFile(from, big, false), to, true);
            SourceSyncHelper.synchronize(activity, new MediaFile(from, small, false), to, false);
            assertEquals(2, list.getItems().size());
            // Cancelling row 1, the queued small job, drops it from the queue at once, so it never
            // reaches b.
            list.getAdapter().getView(1, null, list).findViewById(R.id.btn_cancel).performClick();
            assertEquals(1, SourceSyncHelper.getJobs().size());

            // Progress above zero means the big job has read its first chunk and is held at the
            // gate, so the cancel lands mid-transfer.
            waitFor(() -> ((ProgressBar) list.getAdapter().getView(0, null, list).findViewById(R.id.progress)).getProgress() > 0);
            list.getAdapter().getView(0, null, list).findViewById(R.id.btn_cancel).performClick();
        } finally {
            // Opening the gate lets the stalled read return whether the test passed or failed,
            // instead of waiting out the 20 seconds.
            from.gate.countDown();
        }
        waitFor(() -> syncActivity.isFinishing());
        // The cancelled big job leaves its source file in a.
        assertTrue(big.exists());
        assertFalse(new File(b, small.getName()).exists());
    }
}
