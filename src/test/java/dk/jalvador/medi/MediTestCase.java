package dk.jalvador.medi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;

import dk.jalvador.medi.entities.Episode;
import dk.jalvador.medi.entities.EpisodeInfo;
import dk.jalvador.medi.entities.EpisodeList;
import dk.jalvador.medi.entities.Serie;
import dk.jalvador.medi.preferences.Preferences;
import dk.jalvador.medi.preferences.external.ExternalConfiguration;
import dk.jalvador.medi.preferences.external.GeneralDataIO;
import dk.jalvador.medi.preferences.external.SourceDataIO;
import dk.jalvador.medi.sources.entities.LocalMediaSource;
import dk.jalvador.medi.sources.utils.SourceSyncHelper;
import dk.jalvador.medi.utils.EpisodeRefresher;
import dk.jalvador.medi.utils.MediaScanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubs.WebStandIn;

/** Resets the app's static state before each test, and waits for its background tasks. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class MediTestCase {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * One day in milliseconds, used to turn addSerie's day offsets into air dates. The L keeps the
     * product a long.
     */
    static final long DAY = 24L * 60 * 60 * 1000;

    /** No test reaches outside this machine: web requests go to a stand-in with no data. */
    WebStandIn offline;

    @Before
    public void resetAppState() throws Exception {
        offline = new WebStandIn(temp.newFolder("no-web"), 0);
        offline.useAsProxy();
        set(Preferences.class, "defaultStore", null);
        set(Preferences.class, "episodeStore", null);
        // Every static holder the app fills is emptied here, so loaded data, running flags and
        // registered listeners from one test are not seen by the next.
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

    @After
    public void stopOffline() throws Exception {
        offline.stop();
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts MainActivity as a user who has run this version before. */
    public static MainActivity startMain() throws Exception {
        return startMainController().get();
    }

    public static ActivityController<MainActivity> startMainController() throws Exception {
        // commit writes synchronously, so the activity reads these values when it is created.
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putBoolean("is_first_startup", false).putInt("current_version", 26).commit();
        // setup takes the activity through create, start and resume until it is visible; settle
        // then waits for the scan and refresh this starts.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return controller;
    }

    public static Fragment navigate(MainActivity activity, int screen) throws Exception {
        // screen is the action bar's navigation index. The shown fragment is then read from the
        // content container after the switch settles.
        activity.getSupportActionBar().setSelectedNavigationItem(screen);
        settle();
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** A file with some bytes in it. */
    public static File touch(File folder, String name) throws Exception {
        File file = new File(folder, name);
        // mkdirs creates the folder when it does not exist yet, as for FilesTest's movies
        // subfolder. The content is never empty; for example, "a.mkv" holds "content of a.mkv".
        file.getParentFile().mkdirs();
        java.nio.file.Files.write(file.toPath(), ("content of " + name).getBytes());
        return file;
    }

    /**
     * Stores one local source that lists every given folder path and saves it, so the next media
     * scan reads those folders.
     */
    public static LocalMediaSource addLocalSource(File... folders) {
        Preferences.init(context());
        LocalMediaSource source = new LocalMediaSource();
        List<String> paths = new ArrayList<String>();
        for (File folder : folders)
            paths.add(folder.getPath());
        source.setPaths(paths);
        ExternalConfiguration.sourceIO().get().add(source);
        ExternalConfiguration.sourceIO().save();
        return source;
    }

    /**
     * A show watched up to season/episode, with episodes given as "SxE" at an air date so many
     * days from now; its list counts as fresh, so nothing is fetched.
     */
    public static Serie addSerie(String name, int season, int episode, Object... numbersAndDays) {
        Preferences.init(context());
        Serie serie = new Serie(name);
        // 0 stands for unset, so addSerie(name, 0, 0) leaves both season and episode null.
        serie.getTracks().get(0).setSeason(season == 0 ? null : season);
        serie.getTracks().get(0).setEpisode(episode == 0 ? null : episode);
        EpisodeList episodes = new EpisodeList();
        // The arguments come in pairs: a number string, then an Integer day offset; for example,
        // "1x04", 9 airs nine days from now. Other types throw ClassCastException, and an odd
        // count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < numbersAndDays.length; i += 2) {
            EpisodeInfo info = new EpisodeInfo(Episode.fromString((String) numbersAndDays[i]));
            info.setTitle("Episode " + numbersAndDays[i]);
            info.setAirdate(new Date(System.currentTimeMillis() + (Integer) numbersAndDays[i + 1] * DAY));
            episodes.add(info);
        }
        serie.setEpisodeListRefreshDate(new Date());
        // The episode list is stored for the show before the show itself is added and saved.
        ExternalConfiguration.episodeIO().setEpisodes(serie, episodes);
        ExternalConfiguration.generalIO().get().add(serie);
        ExternalConfiguration.generalIO().save();
        return serie;
    }

    /**
     * Writes a static field by name, private ones included; get is its reading twin. Both throw
     * NoSuchFieldException when the class itself does not declare the name.
     */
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
        // The budget is 20 seconds. Each pass first runs the main looper's due tasks, then checks
        // the condition, and the assertion fails once the time is up.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            // The short sleep gives background threads time to move on.
            Thread.sleep(10);
        }
    }

    /** Waits until the media scan and the episode refresh are done. */
    public static void settle() throws Exception {
        // Both flags are read by reflection. Once both are false, five short sleeps with idles let
        // callbacks posted by the finished tasks run.
        waitFor(() -> !(Boolean) get(MediaScanner.class, "refreshing") && !(Boolean) get(EpisodeRefresher.class, "refreshing"));
        for (int i = 0; i < 5; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static AlertDialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when the latest dialog is not an AlertDialog or is no longer showing, so
        // later calls on it fail instead of acting on a stale dialog.
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    public static void clickDialogButton(AlertDialog dialog, int which) {
        Button button = dialog.getButton(which);
        button.performClick();
        // Idling after the click runs the button's handler and whatever it posts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the visible view that shows or describes the text, such as an action-bar item. */
    public static void clickText(android.app.Activity activity, String text) {
        clickText(activity.getWindow().getDecorView(), text);
    }

    public static void clickText(View root, String text) {
        ArrayList<View> found = new ArrayList<View>();
        // Matching on the content description as well finds action-bar items shown only as icons.
        // findViewsWithText matches text contained in a view, ignoring case, and the first match
        // found is clicked.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertTrue("no view shows " + text, !found.isEmpty());
        found.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Gathers the non-empty texts of visible TextViews depth-first, in child order. Screens are
     * then compared as a list of strings.
     */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<String>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // An invisible view hides its whole subtree, so nothing beneath it is collected.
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
