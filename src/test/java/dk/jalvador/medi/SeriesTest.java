/*
 * Covers the shows list and the show screen. On the list side it checks sorting and counts on a
 * phone, a result arriving while the main activity is rebuilt from saved state, the window
 * progress after a recreation, the detail pane on large screens, and deleting a show. On the show
 * screen it checks setting watch progress through the number picker dialog or a long press on an
 * aired episode. Shows are added with addSerie and files come from local sources before the main
 * activity starts. Each change is checked both on screen and after reloading the general
 * configuration, which proves it was saved.
 */
package dk.jalvador.medi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import dk.jalvador.medi.entities.Serie;
import dk.jalvador.medi.entities.SerieTrack;
import dk.jalvador.medi.gui.fragments.SeriesListFragment;
import dk.jalvador.medi.gui.views.EpisodeListView;
import dk.jalvador.medi.gui.views.NumberPicker;
import dk.jalvador.medi.preferences.external.ExternalConfiguration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.List;

public class SeriesTest extends MediTestCase {

    /**
     * Navigation entry 1 opens the shows list, which is then found by its fragment tag.
     */
    private SeriesListFragment openList(MainActivity activity) throws Exception {
        navigate(activity, 1);
        return (SeriesListFragment) activity.getSupportFragmentManager().findFragmentByTag("serieslist");
    }

    @Test
    public void listShowsSortedShowsWithCountsAndOpensShowOnPhone() throws Exception {
        File media = temp.newFolder("media");
        touch(media, "b.show.s01e02.hdtv.grp.mkv");
        addLocalSource(media);
        addSerie("b show", 1, 1, "1x01", -20, "1x02", -10, "1x03", -5, "1x04", 5);
        Serie other = addSerie("A Show", 0, 0, "1x01", 3);

        ActivityController<MainActivity> controller = startMainController();
        MainActivity activity = controller.get();
        SeriesListFragment list = openList(activity);
        List<String> texts = texts(list.getListView());
        // A Show is listed first. Only b show has a file in the local source, and its row reports
        // 1 ready and 1 available, while A Show reports 0 of each.
        assertEquals("[A Show, Episodes:, 0 ready, 0 available, b show, Episodes:, 1 ready, 1 available]", texts.toString());

        // On a phone, clicking a row starts SerieActivity for a result with the show's id rather
        // than showing a pane.
        list.getListView().performItemClick(list.getListView().getChildAt(0), 0, 0);
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SerieActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(other.getId(), started.intent.getStringExtra("id"));

        // Android may recreate the list's activity while the show is open; the show's result
        // reaches the restored screen before it resumes.
        Bundle saved = new Bundle();
        // Saves state, then tears the activity down fully, the way the system does when it
        // reclaims it.
        controller.pause().saveInstanceState(saved).stop().destroy();
        ActivityController<MainActivity> restored = Robolectric.buildActivity(MainActivity.class)
                .create(saved).start().restoreInstanceState(saved).postCreate(saved);
        // onActivityResult is protected in Activity, so it is reached through reflection. It
        // delivers RESULT_OK with no data for the request code of the first start.
        ReflectionHelpers.callInstanceMethod(Activity.class, restored.get(), "onActivityResult",
                ClassParameter.from(int.class, started.requestCode), ClassParameter.from(int.class, Activity.RESULT_OK),
                ClassParameter.from(Intent.class, null));
        restored.resume().visible();
        settle();
        // The old fragment went with the destroyed activity, so the list is looked up again in the
        // restored one.
        list = (SeriesListFragment) restored.get().getSupportFragmentManager().findFragmentByTag("serieslist");
        list.getListView().performItemClick(list.getListView().getChildAt(0), 0, 0);
        // The restored list must still answer clicks by opening the same show.
        assertEquals(other.getId(), shadowOf(restored.get()).getNextStartedActivity().getStringExtra("id"));
    }

    @Test
    public void aShowAddedAfterTheWindowWasRecreatedRefreshesThere() throws Exception {
        // The first main activity is destroyed before the second starts, so the series change must
        // reach the newer window, not the one that is gone.
        startMainController().pause().stop().destroy();
        MainActivity activity = startMain();
        ProgressBar progress = (ProgressBar) activity.getWindow().getDecorView()
                .findViewById(activity.getResources().getIdentifier("progress_horizontal", "id", "android"));
        assertEquals(0, progress.getProgress());

        addSerie("A Show", 0, 0, "1x01", 3);
        ExternalConfiguration.generalIO().get().notifySeriesChanged();
        settle();
        // 10000 is the platform's Window.PROGRESS_END, so after the change the window progress
        // reads complete.
        assertEquals(10000, progress.getProgress());
    }

    @Test
    @Config(qualifiers = "large")
    public void clickOnLargeScreenShowsTheDetailPane() throws Exception {
        addSerie("A Show", 1, 1, "1x01", -20, "1x02", 5);
        MainActivity activity = startMain();
        SeriesListFragment list = openList(activity);
        // On a large screen the click fills serieContainer in place and starts no activity.
        list.getListView().performItemClick(list.getListView().getChildAt(0), 0, 0);
        settle();
        assertTrue(texts(activity.findViewById(R.id.serieContainer)).contains("A Show"));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void longPressDeleteAsksAndRemovesTheShow() throws Exception {
        addSerie("A Show", 0, 0);
        addSerie("B Show", 0, 0);
        MainActivity activity = startMain();
        ListView listView = openList(activity).getListView();
        // The long-press listener is invoked directly on row 0, A Show, which opens the action
        // menu.
        listView.getOnItemLongClickListener().onItemLongClick(listView, listView.getChildAt(0), 0, 0);
        settle();
        clickText(activity, "Delete");
        AlertDialog dialog = latestDialog();
        // The confirmation names the show in single quotes.
        assertTrue(texts(dialog.getWindow().getDecorView()).toString().contains("'A Show'"));
        clickDialogButton(dialog, DialogInterface.BUTTON_POSITIVE);
        settle();

        assertEquals("[B Show]", ExternalConfiguration.generalIO().get().getSeries().toString());
        assertTrue(texts(listView).toString().startsWith("[B Show"));
        // Reloading rereads the stored configuration, so the second check proves the delete was
        // saved.
        ExternalConfiguration.generalIO().reload();
        assertEquals("[B Show]", ExternalConfiguration.generalIO().get().getSeries().toString());
    }

    /**
     * Builds the show screen for serie by id, then waits until the name appears, since content
     * fills in after setup.
     */
    private SerieActivity openSerie(Serie serie) throws Exception {
        Preferences_init();
        SerieActivity activity = Robolectric.buildActivity(SerieActivity.class,
                new Intent(context(), SerieActivity.class).putExtra("id", serie.getId())).setup().get();
        settle();
        waitFor(() -> texts(activity.findViewById(R.id.container)).contains(serie.getName()));
        return activity;
    }

    private static void Preferences_init() {
        dk.jalvador.medi.preferences.Preferences.init(context());
    }

    @Test
    public void detailShowsProgressFilesAndEpisodesAndSetsProgress() throws Exception {
        File media = temp.newFolder("media");
        touch(media, "Show.Name.S01E02.720p.HDTV.grp.mkv");
        addLocalSource(media);
        Serie serie = addSerie("Show Name", 1, 1, "1x01", -30, "1x02", -20, "1x03", -10, "1x04", 9);
        startMain();
        SerieActivity activity = openSerie(serie);
        waitFor(() -> texts(activity.findViewById(R.id.container)).contains("Episode 1x04"));
        String shown = texts(activity.findViewById(R.id.container)).toString();
        assertTrue(shown, shown.contains("Last watched: Season 1 - Episode 1"));
        assertTrue(shown, shown.contains("Next aired episode: S01E04 on "));
        assertTrue(shown, shown.contains("Show Name - Season 1 - Episode 2"));
        assertTrue(shown, shown.contains("Episode 1x03"));

        // Play hands the first ready file to a player.
        activity.findViewById(R.id.btn_play).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertTrue(play.getDataString().endsWith("Show.Name.S01E02.720p.HDTV.grp.mkv"));
        // Play also leaves a dialog open; it is dismissed so the progress dialog opened next is
        // the latest one.
        latestDialog().dismiss();

        // Progress: season stays 1, episode 1 + 2 = 3.
        activity.findViewById(R.id.btn_progress).performClick();
        settle();
        AlertDialog dialog = latestDialog();
        NumberPicker episode = (NumberPicker) dialog.findViewById(R.id.picker_episode);
        // Each press of + on the episode picker adds one.
        clickText(episode, "+");
        clickText(episode, "+");
        clickDialogButton(dialog, DialogInterface.BUTTON_POSITIVE);
        settle();
        assertEquals("Season 1 - Episode 3", serie.getTracks().get(0).toString());

        // A season of 0 means not set.
        activity.findViewById(R.id.btn_progress).performClick();
        dialog = latestDialog();
        ((NumberPicker) dialog.findViewById(R.id.picker_season)).setValue(0);
        clickDialogButton(dialog, DialogInterface.BUTTON_POSITIVE);
        settle();
        assertEquals("None watched", serie.getTracks().get(0).toString());

        ExternalConfiguration.generalIO().reload();
        SerieTrack saved = ExternalConfiguration.generalIO().get().getSeries().get(0).getTracks().get(0);
        // Only the season is cleared: after reloading, the season is null while the episode keeps
        // its value of 3.
        assertEquals(null, saved.getSeason());
        assertEquals(Integer.valueOf(3), saved.getEpisode());
    }

    @Test
    public void longPressOnAiredEpisodeSetsLastWatched() throws Exception {
        Serie serie = addSerie("Show Name", 0, 0, "1x01", -30, "1x02", -20, "1x03", 9);
        startMain();
        SerieActivity activity = openSerie(serie);
        // The aired list holds two episodes; row 1 is 1x02, as the result below shows.
        EpisodeListView aired = (EpisodeListView) activity.findViewById(R.id.episodes_available);
        waitFor(() -> aired.getItems().size() == 2);
        aired.getOnItemLongClickListener().onItemLongClick(aired, aired.getChildAt(1), 1, 1);
        settle();
        clickText(activity, "Set last watched");
        settle();
        assertEquals("Season 1 - Episode 2", serie.getTracks().get(0).toString());
        waitFor(() -> texts(activity.findViewById(R.id.container)).contains("Last watched: Season 1 - Episode 2"));
        ExternalConfiguration.generalIO().reload();
        // After reloading, the stored track still reads Episode 2, so the long-press choice was
        // saved.
        assertEquals("Season 1 - Episode 2", ExternalConfiguration.generalIO().get().getSeries().get(0).getTracks().get(0).toString());
    }
}
