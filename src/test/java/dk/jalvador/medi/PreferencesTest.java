/*
 * Drives the settings screen under Robolectric and checks that each choice lands where the
 * Preferences accessors read it. List preferences are set through click then choose, check boxes
 * through a single click, and the rate, feedback and contact buttons are checked through the
 * intents they start. A second test adds a MediaFoldersPreference to the screen by hand and checks
 * both its joined value and the array Preferences splits from it. A third checks that
 * EditNameDialog passes on only a non-empty name. Each settings test calls Preferences.init before
 * building the activity.
 */
package dk.jalvador.medi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.ListView;

import dk.jalvador.medi.gui.dialogs.EditNameDialog;
import dk.jalvador.medi.preferences.MediaFoldersPreference;
import dk.jalvador.medi.preferences.PreferenceActivity;
import dk.jalvador.medi.preferences.Preferences;
import dk.jalvador.medi.subtitles.HearingImpairedOptions;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PreferencesTest extends MediTestCase {

    /**
     * Finds every row of the settings list whose Preference key equals key and clicks it. The loop
     * does not stop at the first hit, so duplicate keys would each be clicked. Rows that are not
     * Preference objects are skipped, and a key with no row clicks nothing, which only the later
     * assertions will notice.
     */
    private static void click(PreferenceActivity activity, String key) {
        ListView list = activity.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey()))
                list.performItemClick(null, i, i);
        }
    }

    /**
     * Clicks every row of the latest dialog's list whose text equals entry. contentEquals compares
     * characters, so a String entry matches any CharSequence row. A missing entry clicks nothing
     * and leaves the choice unchanged.
     */
    private static void check(String entry) {
        ListView list = latestDialog().getListView();
        for (int i = 0; i < list.getCount(); i++)
            if (entry.contentEquals((CharSequence) list.getItemAtPosition(i)))
                list.performItemClick(null, i, i);
    }

    private static void choose(String entry) {
        AlertDialog dialog = latestDialog();
        check(entry);
        // The click posts the dismiss, which Robolectric does not run; dismiss as it would.
        dialog.dismiss();
        // Idling the main looper runs whatever the dismissal queued, so the choice is stored
        // before the next preference is clicked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void preferencesAreStoredWhereTheAppReadsThem() throws Exception {
        Preferences.init(context());
        // setup() takes the activity through create, start and resume, so its preference list is
        // filled before the first click.
        PreferenceActivity activity = Robolectric.buildActivity(PreferenceActivity.class).setup().get();

        click(activity, "primary_subtitle_language");
        choose("Danish");
        click(activity, "secondary_subtitle_language");
        choose("English");
        click(activity, "hearing_impaired_options");
        choose("Prefer hearing impaired subtitles");
        // Each check box starts unchecked here, as the assertTrue calls below show, so one click
        // turns it on.
        click(activity, "delete_media_files_after_watching");
        click(activity, "refresh_only_on_free_network");

        // The primary preference stores a language code, while getSubtitleLanguages returns
        // display names with the primary first and the secondary second.
        assertEquals("dan", Preferences.getPrimarySubtitleLanguage());
        assertEquals("[Danish, English]", Preferences.getSubtitleLanguages().toString());
        assertEquals(HearingImpairedOptions.Prefer, Preferences.getHearingImpairedOptions());
        assertTrue(Preferences.shouldDeleteMediaAfterWatching());
        assertTrue(Preferences.refreshOnlyOnFreeNetwork());

        // Rating opens the store page for the app's own package and also sets the has-rated flag.
        click(activity, "btn_rate");
        assertEquals("market://details?id=dk.jalvador.medi", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(Preferences.hasRated());
        click(activity, "btn_feedback");
        // Feedback starts a chooser whose EXTRA_INTENT is the mail intent carrying the subject.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Medi feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        click(activity, "btn_contact");
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());

        // The Done button is found by its text and must finish the activity.
        clickText(activity, "Done");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mediaFoldersPreferenceStoresCheckedFoldersThatPreferencesSplits() throws Exception {
        // The device folder is created under /mnt because the media folders dialog must list TV
        // and Movies for the check calls below to click anything. The finally block removes the
        // children before the parent, since a non-empty directory cannot be deleted.
        File device = Files.createTempDirectory(Paths.get("/mnt"), "medi").toFile();
        File tv = new File(device, "TV");
        File movies = new File(device, "Movies");
        tv.mkdirs();
        movies.mkdirs();
        try {
            Preferences.init(context());
            PreferenceActivity activity = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
            MediaFoldersPreference folders = new MediaFoldersPreference(activity);
            // The preference is added by hand under the key that Preferences reads the folders
            // from.
            folders.setKey("media_folders");
            activity.getPreferenceScreen().addPreference(folders);
            // Lets the list pick up the added row before it is clicked.
            settle();

            click(activity, "media_folders");
            check(tv.getPath());
            check(movies.getPath());
            clickDialogButton(latestDialog(), DialogInterface.BUTTON_POSITIVE);

            // TV was checked before Movies, yet Movies comes first in the stored value, so the
            // order does not follow the clicks. Entries are joined with ';' and getMediaFolders
            // splits them back in the same order.
            assertEquals(movies.getPath() + ";" + tv.getPath(), folders.getValue());
            assertEquals(Arrays.asList(movies.getPath(), tv.getPath()), Arrays.asList(Preferences.getMediaFolders()));
        } finally {
            tv.delete();
            movies.delete();
            device.delete();
        }
    }

    @Test
    public void editNameDialogHandsOnlyANonEmptyName() throws Exception {
        MainActivity activity = startMain();
        List<String> names = new ArrayList<String>();
        // names::add records each name the dialog hands on, so the list ends up holding only the
        // accepted names.
        new EditNameDialog(activity, "Old name", names::add).show();
        AlertDialog dialog = latestDialog();
        assertEquals("Old name", ((EditText) dialog.findViewById(R.id.name)).getText().toString());
        ((EditText) dialog.findViewById(R.id.name)).setText("New name");
        clickDialogButton(dialog, DialogInterface.BUTTON_POSITIVE);

        // An empty starting name with OK pressed must add nothing, so the list still holds just
        // the one entry.
        new EditNameDialog(activity, "", names::add).show();
        clickDialogButton(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("[New name]", names.toString());
    }
}
