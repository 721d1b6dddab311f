package dk.jalvador.medi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import dk.jalvador.medi.preferences.Preferences;
import dk.jalvador.medi.preferences.external.ExternalConfiguration;
import dk.jalvador.medi.preferences.external.GeneralDataIO;
import dk.jalvador.medi.preferences.external.SourceDataIO;
import dk.jalvador.medi.sources.utils.SourceSyncHelper;
import dk.jalvador.medi.utils.EpisodeRefresher;
import dk.jalvador.medi.utils.MediaScanner;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** Resets the app's static state before each test, and waits for its background tasks. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class MediTestCase {

    @Before
    public void resetAppState() throws Exception {
        set(Preferences.class, "defaultStore", null);
        set(Preferences.class, "episodeStore", null);
        for (String field : new String[] {"loadFailedListener", "general", "sources", "episodes"})
            set(ExternalConfiguration.class, field, null);
        set(ExternalConfiguration.class, "loadFailed", false);
        set(GeneralDataIO.class, "data", null);
        set(SourceDataIO.class, "data", null);
        set(EpisodeRefresher.class, "refreshing", false);
        set(EpisodeRefresher.class, "items", new ArrayList<Object>());
        set(EpisodeRefresher.class, "listenerAttached", false);
        ((Collection<?>) get(EpisodeRefresher.class, "listeners")).clear();
        set(MediaScanner.class, "refreshing", false);
        set(MediaScanner.class, "mediaFiles", new ArrayList<Object>());
        ((Collection<?>) get(MediaScanner.class, "filesChangedListeners")).clear();
        ((Collection<?>) get(SourceSyncHelper.class, "jobs")).clear();
        ((Collection<?>) get(SourceSyncHelper.class, "jobsChangedListeners")).clear();
        set(SourceSyncHelper.class, "currentTask", null);
        ((Map<?, ?>) get(Class.forName("dk.jalvador.medi.utils.ChangeLogHelper"), "map")).clear();
    }

    static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static Object get(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /** Runs the main looper until the condition holds, while background tasks go on. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Waits until the media scan and the episode refresh are done. */
    public static void settle() throws Exception {
        waitFor(() -> !(Boolean) get(MediaScanner.class, "refreshing") && !(Boolean) get(EpisodeRefresher.class, "refreshing"));
        for (int i = 0; i < 5; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static AlertDialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    public static void clickDialogButton(AlertDialog dialog, int which) {
        Button button = dialog.getButton(which);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the visible view that shows the text, such as an action-bar item. */
    public static void clickText(android.app.Activity activity, String text) {
        ArrayList<View> found = new ArrayList<View>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        assertTrue("no view shows " + text, !found.isEmpty());
        found.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<String>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof android.widget.TextView) {
            CharSequence text = ((android.widget.TextView) view).getText();
            if (text != null && text.length() > 0)
                texts.add(text.toString());
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                collect(group.getChildAt(i), texts);
        }
    }
}
