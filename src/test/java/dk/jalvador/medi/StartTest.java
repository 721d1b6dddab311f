package dk.jalvador.medi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import dk.jalvador.medi.gui.fragments.SourcesFragment;
import dk.jalvador.medi.preferences.Preferences;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends MediTestCase {

    @Test
    public void firstStartOffersToOpenTheSources() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();

        AlertDialog dialog = latestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).toString().contains("first time you're running Medi"));
        clickDialogButton(dialog, DialogInterface.BUTTON_POSITIVE);
        settle();

        assertEquals(4, activity.getSupportActionBar().getSelectedNavigationIndex());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof SourcesFragment);
        assertTrue(!Preferences.isFirstStartup());
    }
}
