/*
 * Exercises Samba media sources against a live server, which the class starts once and stops after
 * all tests. The shared folder is emptied before each test, so only the files a test creates are
 * seen. Tests create files through shared, which also opens them to writes by others. The tests
 * then check folder listing, adding and editing a network source through its dialogs, stored
 * credentials after a reload, copy and move jobs in both directions, subtitle fetching and
 * deletion on the share, and the breadth-first tree iterator. The helpers source and open build a
 * source and its screen.
 */
package dk.jalvador.medi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import dk.jalvador.medi.gui.views.MediaFileListView;
import dk.jalvador.medi.gui.views.MediaSourceListView;
import dk.jalvador.medi.preferences.external.ExternalConfiguration;
import dk.jalvador.medi.sources.entities.LocalMediaSource;
import dk.jalvador.medi.sources.entities.MediaSource;
import dk.jalvador.medi.sources.entities.SambaMediaSource;
import dk.jalvador.medi.sources.utils.SmbFileTreeBreadthFirstIterator;
import dk.jalvador.medi.sources.utils.SourceSyncHelper;

import jcifs.smb.SmbFile;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.WebStandIn;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.util.Arrays;

/** Samba sources against a real smbd on 127.0.0.1 (stubs/samba). */
public class SambaTest extends MediTestCase {

    /**
     * One server and scratch folder serve every test in the class; because they are shared,
     * emptyShare resets the contents before each test.
     */
    static SambaServer samba = new SambaServer(new File("target/samba-test"));

    @BeforeClass
    public static void startSamba() throws Exception {
        samba.start();
    }

    @AfterClass
    public static void stopSamba() throws Exception {
        samba.stop();
    }

    /** A file in the share that the guest and medi may change. */
    static File shared(String path) throws Exception {
        // touch creates the file. The loop then walks from it up through its parent folders,
        // stopping at the share root, and makes each writable by everyone (ownerOnly false), so
        // either server account can change or delete them.
        File file = touch(samba.share(), path);
        for (File f = file; !f.equals(samba.share()); f = f.getParentFile())
            f.setWritable(true, false);
        return file;
    }

    @Before
    public void emptyShare() throws Exception {
        clean(samba.share());
    }

    private static void clean(File folder) {
        File[] files = folder.listFiles();
        // listFiles returns null when the folder is missing or unreadable, and that case is
        // treated as empty. Contents are removed depth-first, so each folder is empty when
        // deleted, and the share root itself is kept.
        for (File file : files == null ? new File[0] : files) {
            if (file.isDirectory())
                clean(file);
            file.delete();
        }
    }

    static SambaMediaSource source(String user, String password, String... paths) {
        SambaMediaSource source = new SambaMediaSource();
        source.setHost("127.0.0.1");
        source.setUsername(user);
        source.setPassword(password);
        // With no paths given, the source gets an empty path list.
        source.setPaths(Arrays.asList(paths));
        return source;
    }

    @Test
    public void foldersAreListedTwoLevelsDeepWithoutAdminShares() throws Exception {
        shared("tv/season1/Show.Name.S01E02.grp.mkv");
        shared("movies/Movie.Title.2010.grp.avi");
        // tv/season1 exists but is not listed, so listing stops two levels down. The same result
        // is expected for a login with empty credentials and for the named account.
        assertEquals("[/share/, /share/movies/, /share/tv/]", source("", "").getFolders().toString());
        assertEquals("[/share/, /share/movies/, /share/tv/]", source(SambaServer.user, SambaServer.password).getFolders().toString());
    }

    private static MediaSourceActivity open(MediaSource source) throws Exception {
        MediaSourceActivity activity = Robolectric.buildActivity(MediaSourceActivity.class,
                new Intent(context(), MediaSourceActivity.class).putExtra("id", source.getId())).setup().get();
        settle();
        return activity;
    }

    private static void setText(AlertDialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    @Test
    public void addEditAndChoosePathsOfANetworkFolder() throws Exception {
        shared("tv/Show.Name.S01E01.grp.mkv");
        shared("tv/Show.Name.S01E01.grp.srt");
        shared("tv/season1/Show.Name.S01E02.grp.mkv");
        MainActivity main = startMain();
        navigate(main, 4);
        clickText(main, "Add source");
        // Row 1 of the add-source dialog is the network folder type, as the check below confirms.
        latestDialog().getListView().performItemClick(null, 1, 1);
        settle();
        SambaMediaSource source = (SambaMediaSource) ExternalConfiguration.sourceIO().get().get(0);
        MediaSourceActivity activity = open(source);
        assertTrue(texts(activity.findViewById(R.id.container)).contains("Network folder"));

        activity.findViewById(R.id.btn_edit).performClick();
        AlertDialog edit = latestDialog();
        setText(edit, R.id.host, "127.0.0.1");
        setText(edit, R.id.username, SambaServer.user);
        setText(edit, R.id.password, SambaServer.password);
        clickDialogButton(edit, DialogInterface.BUTTON_POSITIVE);
        settle();

        activity.findViewById(R.id.btn_paths).performClick();
        AlertDialog paths = latestDialog();
        ListView folders = paths.getListView();
        // Only tv exists in the freshly emptied share, so the list holds /share/ and /share/tv/,
        // and row 1 is the latter.
        assertEquals(2, folders.getCount());
        assertEquals("/share/tv/", folders.getItemAtPosition(1));
        folders.performItemClick(folders.getChildAt(1), 1, 1);
        clickDialogButton(paths, DialogInterface.BUTTON_POSITIVE);
        settle();
        MediaFileListView files = (MediaFileListView) activity.findViewById(R.id.media_files);
        waitFor(() -> files.getItems().size() == 2);
        // The episode in tv/season1 is listed too, so a chosen path includes its subfolders. The
        // .srt with the same base name as episode 1 marks that episode as having subtitles.
        assertEquals("[Show Name - Season 1 - Episode 1, Subtitles, Show Name - Season 1 - Episode 2, No subtitles]",
                texts(files).toString());

        // After a restart: the host, the user and the password, which is stored encrypted.
        String stored = dk.jalvador.medi.preferences.Preferences.getDefaultStore().getFile("sources.data");
        assertTrue(stored.contains("127.0.0.1"));
        assertFalse(stored.contains(SambaServer.password));
        set(dk.jalvador.medi.preferences.external.SourceDataIO.class, "data", null);
        SambaMediaSource reloaded = (SambaMediaSource) ExternalConfiguration.sourceIO().get().get(0);
        // The title joins the host and the chosen path with a space.
        assertEquals("127.0.0.1 /share/tv/", reloaded.getTitle());
        assertEquals(SambaServer.password, reloaded.getPassword());
        assertEquals(2, reloaded.getMediaFiles().size());
    }

    @Test
    @Config(qualifiers = "w640dp") // wide enough for all four action items
    public void copyToTheShareAndMoveBack() throws Exception {
        File a = temp.newFolder("a");
        // 3 MiB plus 17 is 3,145,745 bytes, an odd number, so it is not a multiple of any
        // power-of-two buffer size and the last chunk of the copy is partial. The seeded Random
        // gives the same content on every run.
        byte[] content = new byte[3 * 1024 * 1024 + 17];
        new java.util.Random(1).nextBytes(content);
        File local = new File(a, "Movie.Title.2010.grp.avi");
        Files.write(local.toPath(), content);
        LocalMediaSource from = addLocalSource(a);
        SambaMediaSource share = source(SambaServer.user, SambaServer.password, "/share/");
        ExternalConfiguration.sourceIO().get().add(share);
        startMain();

        MediaSourceActivity activity = open(from);
        // Target 0 is the share, the only other source.
        sync(activity, "Copy", 0);
        // Jobs run in the background, so the wait needs both an empty queue and the full length on
        // the share before the bytes are compared.
        waitFor(() -> SourceSyncHelper.getJobs().isEmpty() && new File(samba.share(), local.getName()).length() == content.length);
        assertTrue(Arrays.equals(content, Files.readAllBytes(new File(samba.share(), local.getName()).toPath())));
        assertTrue(local.exists());

        // Deleting the local file first means local.exists() below can only turn true through the
        // move.
        local.delete();
        activity = open(share);
        sync(activity, "Move", 0);
        // A move must create the local file and also remove it from the share.
        waitFor(() -> SourceSyncHelper.getJobs().isEmpty() && local.exists() && !new File(samba.share(), local.getName()).exists());
        assertTrue(Arrays.equals(content, Files.readAllBytes(local.toPath())));
    }

    /**
     * Waits for exactly one file, long-presses it, and picks action from the menu by its text. It
     * then clicks row target of the source chooser.
     */
    private static void sync(MediaSourceActivity activity, String action, int target) throws Exception {
        MediaFileListView files = (MediaFileListView) activity.findViewById(R.id.media_files);
        waitFor(() -> files.getItems().size() == 1);
        files.getOnItemLongClickListener().onItemLongClick(files, files.getChildAt(0), 0, 0);
        settle();
        clickText(activity, action);
        MediaSourceListView targets = (MediaSourceListView) latestDialog().findViewById(R.id.sources);
        targets.performItemClick(targets.getChildAt(target), target, target);
    }

    @Test
    @Config(qualifiers = "w640dp")
    public void deleteGetSubsAndPlayOnTheShare() throws Exception {
        File data = temp.newFolder("web");
        WebTest.write(new File(data, "podnapisi.txt"), "1001|Show Name|1|1|2|0|plain.srt");
        WebTest.write(new File(data, "subtitles/plain.srt"), "plain");
        WebStandIn web = new WebStandIn(data, 0);
        web.useAsProxy();
        try {
            File episode = shared("tv/Show.Name.S01E01.grp.mkv");
            File other = shared("tv/Other.Show.S01E01.grp.mkv");
            File otherSubtitle = shared("tv/Other.Show.S01E01.grp.srt");
            File otherNotes = shared("tv/Other.Show.S01E01.grp.notes.txt");
            // A source with empty credentials, limited to /share/tv/.
            SambaMediaSource share = source("", "", "/share/tv/");
            ExternalConfiguration.sourceIO().get().add(share);
            // commit writes synchronously, so the language is stored before startMain runs.
            android.preference.PreferenceManager.getDefaultSharedPreferences(context()).edit()
                    .putString("primary_subtitle_language", "eng").commit();
            startMain();
            MediaSourceActivity activity = open(share);
            MediaFileListView files = (MediaFileListView) activity.findViewById(R.id.media_files);
            // Only the two .mkv files are listed; the subtitle and the notes file do not get rows
            // of their own.
            waitFor(() -> files.getItems().size() == 2);

            // Row 1 is the Show Name episode, as the subtitle check below shows. Clicking it on
            // this source shows a toast instead of playing.
            files.performItemClick(files.getChildAt(1), 1, 1);
            assertEquals("Files cannot be played from this media source", ShadowToast.getTextOfLatestToast());

            files.getOnItemLongClickListener().onItemLongClick(files, files.getChildAt(1), 1, 1);
            settle();
            clickText(activity, "Get subs");
            // The fetched subtitle is written next to the episode, under its base name with .srt.
            File subtitle = new File(episode.getParentFile(), "Show.Name.S01E01.grp.srt");
            waitFor(() -> subtitle.exists() && subtitle.length() > 0);
            settle();
            waitFor(() -> texts(files).toString().contains("Episode 1, Subtitles"));

            // Row 0 is Other Show. Deleting it removes the video and its matching .srt but leaves
            // the .notes.txt file.
            files.getOnItemLongClickListener().onItemLongClick(files, files.getChildAt(0), 0, 0);
            settle();
            clickText(activity, "Delete");
            clickDialogButton(latestDialog(), DialogInterface.BUTTON_POSITIVE);
            settle();
            assertFalse(other.exists());
            assertFalse(otherSubtitle.exists());
            assertTrue(otherNotes.exists());
            waitFor(() -> files.getItems().size() == 1);
        } finally {
            web.stop();
        }
    }

    @Test
    public void treeIteratorYieldsFilesBreadthFirstAndRecordsEachFolder() throws Exception {
        shared("root.mkv");
        shared("a/a1.mkv");
        shared("a/deep/d1.mkv");
        shared("b/b1.mkv");
        // A folder the guest may not list is skipped; the walk goes on.
        File locked = shared("locked/l1.mkv").getParentFile();
        Files.setPosixFilePermissions(locked.toPath(), java.nio.file.attribute.PosixFilePermissions.fromString("rwx------"));
        // Paths below are made relative to the share root for comparison.
        SmbFileTreeBreadthFirstIterator files = new SmbFileTreeBreadthFirstIterator(new SmbFile("smb://127.0.0.1/share/"));
        List<String> order = new ArrayList<String>();
        while (files.hasNext())
            order.add(files.next().getPath().replace("smb://127.0.0.1/share/", ""));
        // Once the iterator is exhausted, next returns null rather than throwing.
        assertEquals(null, files.next());
        // Rows 1 and 2 are a/a1.mkv and b/b1.mkv in either order, so they are sorted before
        // comparing. The deeper file comes only after both, at row 3, and nothing from the locked
        // folder appears.
        List<String> sorted = new ArrayList<String>(order.subList(1, 3));
        java.util.Collections.sort(sorted);
        assertEquals("root.mkv", order.get(0));
        assertEquals("[a/a1.mkv, b/b1.mkv]", sorted.toString());
        assertEquals("a/deep/d1.mkv", order.get(3));
        // getFileList names the entries of one folder and marks subfolders with a trailing slash;
        // the names are sorted because listing order is not fixed.
        List<String> names = new ArrayList<String>(files.getFileList("smb://127.0.0.1/share/a"));
        java.util.Collections.sort(names);
        assertEquals("[a1.mkv, deep/]", names.toString());
    }
}
