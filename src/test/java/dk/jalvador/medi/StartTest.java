/*
 * Drives MainActivity's startup paths under Robolectric: the first-start prompt, the changelog and
 * media-folder migration after an upgrade, back navigation, the options menu and the warning shown
 * when stored data cannot be read. Each test builds a fresh activity through start or startMain,
 * then settles pending work before it reads dialogs, preferences or started intents. Preferences
 * written before a start decide which dialog appears, so they must be committed before the
 * activity is built.
 */
package dk.jalvador.medi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;

import dk.jalvador.medi.gui.fragments.SourcesFragment;
import dk.jalvador.medi.preferences.PreferenceActivity;
import dk.jalvador.medi.preferences.Preferences;
import dk.jalvador.medi.preferences.external.ExternalConfiguration;
import dk.jalvador.medi.sources.entities.MediaSource;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class StartTest extends MediTestCase {

    /**
     * setup runs the activity through create, start, resume and visible; settle then lets the
     * startup dialog and any queued tasks run, so callers can read latestDialog at once.
     */
    private static MainActivity start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    /**
     * Joins the text of every view in the newest dialog's window into one string, so assertions
     * can search for a phrase without knowing the dialog's layout.
     */
    private static String dialogText() {
        return texts(latestDialog().getWindow().getDecorView()).toString();
    }

    @Test
    public void firstStartOffersToOpenTheSources() throws Exception {
        MainActivity activity = start();
        assertTrue(dialogText().contains("first time you're running Medi"));
        // Accepting the prompt must open the sources screen, which sits at navigation index 4, and
        // clear the first-startup flag.
        clickDialogButton(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        settle();

        assertEquals(4, activity.getSupportActionBar().getSelectedNavigationIndex());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof SourcesFragment);
        assertFalse(Preferences.isFirstStartup());
    }

    @Test
    public void laterAsksAgainAndDontRemindMeDoesNot() throws Exception {
        start();
        // The neutral button leaves the first-startup flag set, so the next start asks again; the
        // negative button clears it, and the third start shows no dialog at all.
        clickDialogButton(latestDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(Preferences.isFirstStartup());

        start();
        assertTrue(dialogText().contains("first time you're running Medi"));
        clickDialogButton(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(Preferences.isFirstStartup());
        start();
        assertNull(latestDialog());
    }

    @Test
    public void upgradeMigratesMediaFoldersAndShowsTheChangesSinceThen() throws Exception {
        // Sets up an installed old version: first start already done, stored version 20 and the
        // old semicolon-separated media_folders value. Startup should turn that value into one
        // local storage source that keeps both paths in their order.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean("is_first_startup", false)
                .putInt("current_version", 20).putString("media_folders", "/media/tv;/media/movies").commit();
        MainActivity activity = start();

        MediaSource source = ExternalConfiguration.sourceIO().get().get(0);
        assertEquals("Local storage", source.getType());
        assertEquals("[/media/tv, /media/movies]", source.getPaths().toString());
        String log = dialogText();
        assertTrue(log, log.contains("Welcome to version 1.4.3 of Medi!"));
        // Newer changes are listed first, and the list stops at the stored version, so the 1.3.6
        // notes must be absent.
        assertTrue(log, log.indexOf("Changes in 1.4.3:") < log.indexOf("Changes in 1.3.7:"));
        assertFalse(log, log.contains("Changes in 1.3.6:"));

        clickDialogButton(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        // The negative button starts an intent that wraps an ACTION_SEND intent in EXTRA_INTENT.
        Intent feedback = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, ((Intent) feedback.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        // Lowering the stored version again makes the next start show the changelog; its neutral
        // button opens the market page and records that the user has rated.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putInt("current_version", 25).commit();
        activity = start();
        clickDialogButton(latestDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals("market://details?id=dk.jalvador.medi", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(Preferences.hasRated());
    }

    @Test
    public void backOnTheShowAndSourceScreensLeavesTheApp() throws Exception {
        // Screen 1 is the shows list and screen 4 the sources screen; each gets its own activity,
        // so a finished activity from the first pass cannot affect the second.
        for (int screen : new int[] {1, 4}) {
            MainActivity activity = startMain();
            navigate(activity, screen);
            activity.onBackPressed();
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void preferencesItemOpensThePreferences() throws Exception {
        MainActivity activity = startMain();
        // The options menu as the window builds it (its overflow is a popup).
        android.view.Menu menu = new android.widget.PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
        // Lets the activity fill the menu as the window would, then picks the item by its title.
        activity.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, menu);
        android.view.MenuItem item = null;
        for (int i = 0; i < menu.size(); i++)
            if ("Preferences".contentEquals(menu.getItem(i).getTitle()))
                item = menu.getItem(i);
        activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, item);
        assertEquals(PreferenceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unreadableDataIsToldAndNotOverwritten() throws Exception {
        // External storage must be mounted for the data file under .medi to be used once
        // useExternalStorage is on; the file is filled with text that is not valid JSON.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File data = new File(Environment.getExternalStorageDirectory(), ".medi/medi.data");
        data.getParentFile().mkdirs();
        Files.write(data.toPath(), "{ not json".getBytes());
        Preferences.init(context());
        Preferences.setUseExternalStorage(true);

        startMain();
        // After the warning toast, adding a show and announcing the change must not save over the
        // unreadable file, so its bytes are checked unchanged.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("could not load its data"));
        ExternalConfiguration.generalIO().get().add(new dk.jalvador.medi.entities.Serie("A Show"));
        ExternalConfiguration.generalIO().get().notifySeriesChanged();
        assertEquals("{ not json", new String(Files.readAllBytes(data.toPath())));
    }
}
