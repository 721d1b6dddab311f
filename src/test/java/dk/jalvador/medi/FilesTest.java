/*
 * Drives the files screen, screen 3, over a local folder of touched media files. The first test
 * checks the listed titles and subtitle state. It then long-presses an episode and confirms
 * Delete, expecting the video and its .srt gone while another file with the same start stays. The
 * second test plays files and answers the watched dialog, showing that a show's progress only
 * moves forward and that an unknown title becomes a new show. The third makes the player lookup
 * fail and expects the install prompt.
 */
package dk.jalvador.medi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import dk.jalvador.medi.entities.Serie;
import dk.jalvador.medi.gui.views.MediaFileListView;
import dk.jalvador.medi.preferences.external.ExternalConfiguration;

import org.junit.Test;

import java.io.File;

public class FilesTest extends MediTestCase {

    /**
     * Navigation settles before returning, so the media scan has filled the list by the time it is
     * used.
     */
    private MediaFileListView openFiles(MainActivity activity) throws Exception {
        navigate(activity, 3);
        return (MediaFileListView) activity.findViewById(R.id.media_files);
    }

    /**
     * Matches the file's full name and returns its position in getItems(), or -1 if no item has
     * that name.
     */
    private static int indexOf(MediaFileListView list, String name) {
        for (int i = 0; i < list.getItems().size(); i++)
            if (list.getItems().get(i).getName().equals(name))
                return i;
        return -1;
    }

    @Test
    public void filesShowSubtitleStateAndLongPressDeleteRemovesFileAndSubtitles() throws Exception {
        File media = temp.newFolder("media");
        File episode = touch(media, "Show.Name.S01E02.HDTV.grp.mkv");
        File subtitle = touch(media, "Show.Name.S01E02.HDTV.grp.srt");
        File notes = touch(media, "Show.Name.S01E02.HDTV.grp.notes.txt");
        touch(new File(media, "movies"), "Movie.Title.2010.grp.avi");
        addLocalSource(media);

        MainActivity activity = startMain();
        MediaFileListView list = openFiles(activity);
        // Each row shows a readable title and its subtitle state. The movie inside the movies
        // subfolder is listed as well, while the .srt and .notes.txt files get no row of their
        // own.
        assertEquals("[Movie Title 2010, No subtitles, Show Name - Season 1 - Episode 2, Subtitles]", texts(list).toString());

        int row = indexOf(list, episode.getName());
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, row);
        // settle lets the long-press menu appear before Delete is looked up in the activity
        // window.
        settle();
        clickText(activity, "Delete");
        clickDialogButton(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        settle();
        assertFalse(episode.exists());
        assertFalse(subtitle.exists());
        // The .srt goes with the video, while the .notes.txt file stays even though its name
        // starts the same way.
        assertTrue(notes.exists());
        // The row disappears only after background work, so this waits instead of asserting at
        // once.
        waitFor(() -> list.getItems().size() == 1);
    }

    @Test
    public void playingSendsThePlayerIntentAndMarkAsWatchedMovesProgressForward() throws Exception {
        File media = temp.newFolder("media");
        touch(media, "Show.Name.S01E02.HDTV.grp.mkv");
        touch(media, "Show.Name.S01E01.HDTV.grp.mkv");
        File unknown = touch(media, "New.Show.S02E03.HDTV.grp.mkv");
        addLocalSource(media);
        // The show is watched up to S01E01 and has no airings.
        Serie serie = addSerie("Show Name", 1, 1);

        MainActivity activity = startMain();
        MediaFileListView list = openFiles(activity);

        // Later episode: the progress moves on; the file stays.
        int row = indexOf(list, "Show.Name.S01E02.HDTV.grp.mkv");
        list.performItemClick(list.getChildAt(row), row, row);
        // Robolectric records the started activity instead of launching it; the intent asks for a
        // viewer of any video type.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("video/*", intent.getType());
        AlertDialog dialog = latestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("Did you finish watching the media file?"));
        clickDialogButton(dialog, DialogInterface.BUTTON_POSITIVE);
        // The track moved from episode 1 to 2 because the played file lies after the stored
        // progress.
        assertEquals("Season 1 - Episode 2", serie.getTracks().get(0).toString());

        // Earlier episode: the progress stays.
        row = indexOf(list, "Show.Name.S01E01.HDTV.grp.mkv");
        list.performItemClick(list.getChildAt(row), row, row);
        clickDialogButton(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        // S01E01 is not after the stored S01E02, so the progress is unchanged.
        assertEquals("Season 1 - Episode 2", serie.getTracks().get(0).toString());

        // Unknown title: a new show; the ticked box deletes the file.
        row = indexOf(list, unknown.getName());
        list.performItemClick(list.getChildAt(row), row, row);
        dialog = latestDialog();
        // Ticking the dialog's first list item chooses to delete the file; the positive button
        // then confirms.
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(0), 0, 0);
        clickDialogButton(dialog, DialogInterface.BUTTON_POSITIVE);
        settle();
        assertFalse(unknown.exists());
        Serie added = ExternalConfiguration.generalIO().get().getSerieByName("New Show");
        // The new show's progress comes from the file name, S02E03.
        assertEquals("Season 2 - Episode 3", added.getTracks().get(0).toString());
        ExternalConfiguration.generalIO().reload();
        // Both shows must be present after the data is reloaded.
        assertEquals("[New Show, Show Name]", sortedNames());
    }

    /**
     * Sorts a copy with Serie's natural ordering, so the stored list keeps its order and the
     * result does not depend on insertion order.
     */
    private static String sortedNames() {
        java.util.List<Serie> series = new java.util.ArrayList<Serie>(ExternalConfiguration.generalIO().get().getSeries());
        java.util.Collections.sort(series);
        return series.toString();
    }

    @Test
    public void withoutAPlayerTheUserIsToldToInstallOne() throws Exception {
        File media = temp.newFolder("media");
        touch(media, "Movie.Title.2010.grp.avi");
        addLocalSource(media);
        MainActivity activity = startMain();
        MediaFileListView list = openFiles(activity);
        // With checkActivities on, starting an activity that nothing handles throws, as on a
        // device without a video player.
        shadowOf(activity.getApplication()).checkActivities(true);
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(texts(latestDialog().getWindow().getDecorView()).contains("External video player needed"));
    }
}
