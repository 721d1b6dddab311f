/*
 * Tests rules that depend on the app's state. It covers which episode files count as ready and
 * which aired episodes count as available, how the previous app version is reported, how the
 * subtitle language preferences combine, and how many cells a month gets in the calendar's two
 * layouts. State is planted directly before each call, either by putting a file list into
 * MediaScanner's mediaFiles field through set or by writing the default shared preferences.
 */
package dk.jalvador.medi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.preference.PreferenceManager;

import dk.jalvador.medi.entities.EpisodeList;
import dk.jalvador.medi.entities.MediaFile;
import dk.jalvador.medi.entities.Serie;
import dk.jalvador.medi.gui.views.CalendarView;
import dk.jalvador.medi.preferences.Preferences;
import dk.jalvador.medi.preferences.external.ExternalConfiguration;
import dk.jalvador.medi.sources.entities.LocalMediaSource;
import dk.jalvador.medi.utils.EpisodeHelper;
import dk.jalvador.medi.utils.MediaScanner;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Rules that need the app's state: ready and available episodes, versions, languages, months. */
public class AppRulesTest extends MediTestCase {

    /**
     * Turns the files into one bracketed, comma-separated name string, so each assertion compares
     * a single value.
     */
    private static String names(List<MediaFile> files) {
        List<String> names = new ArrayList<String>();
        for (MediaFile file : files)
            names.add(file.getName());
        return names.toString();
    }

    @Test
    public void readyEpisodesRunUntilTheFirstMissingFileAndAvailableOnesUntilTheFirstUnaired() throws Exception {
        LocalMediaSource source = new LocalMediaSource();
        List<MediaFile> files = new ArrayList<MediaFile>();
        // The lowercase e03e04 name still counts, so matching ignores case. The Other file never
        // matches this serie.
        for (String name : new String[] {"Show.S01E02.grp.mkv", "show.s01e03e04.grp.mkv", "Show.S01E04.sample.mkv",
                "Show.S01E06.grp.mkv", "Other.S01E02.grp.mkv"})
            files.add(new MediaFile(source, new File("/m/" + name), false));
        set(MediaScanner.class, "mediaFiles", files);
        // Only 1x07 carries a positive number, and it is the episode left out of every available
        // list below.
        Serie serie = addSerie("Show", 1, 1, "1x01", -9, "1x02", -8, "1x03", -7, "1x04", -6, "1x05", -5, "1x06", -4, "1x07", 3);
        EpisodeList episodes = ExternalConfiguration.episodeIO().getEpisodes(serie);

        List<MediaFile> ready = EpisodeHelper.getReadyEpisodes(serie, serie.getTracks().get(0), episodes);
        assertEquals("[Show.S01E02.grp.mkv, show.s01e03e04.grp.mkv]", names(ready));
        // The ready files end at episode 4, so availability starts at 5 and stops before 7.
        assertEquals("[Season 1 - Episode 5, Season 1 - Episode 6]",
                EpisodeHelper.getAvailableEpisodes(ready, episodes, serie.getTracks().get(0)).toString());

        // Nothing ready: from the next unwatched episode, if it has aired.
        assertEquals("[Season 1 - Episode 6]", EpisodeHelper.getAvailableEpisodes(null, episodes,
                new dk.jalvador.medi.entities.SerieTrack(1, 5)).toString());
        // From a track at episode 6 the next one is 7, so nothing is available.
        assertEquals("[]", EpisodeHelper.getAvailableEpisodes(null, episodes,
                new dk.jalvador.medi.entities.SerieTrack(1, 6)).toString());
    }

    @Test
    public void previousVersionIsReportedOnceAndMediaFoldersMeanAnOldInstall() throws Exception {
        Preferences.init(context());
        // The stored 12 is reported once; the next call gives 26, so the first call changed what
        // is stored.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putInt("current_version", 12).commit();
        assertEquals(Integer.valueOf(12), Preferences.getPreviousVersion(context()));
        assertEquals(Integer.valueOf(26), Preferences.getPreviousVersion(context()));

        PreferenceManager.getDefaultSharedPreferences(context()).edit().clear().commit();
        // Cleared preferences give 26 again, while media_folders alone gives 10, which the test
        // name treats as an old install.
        assertEquals(Integer.valueOf(26), Preferences.getPreviousVersion(context()));
        PreferenceManager.getDefaultSharedPreferences(context()).edit().clear().putString("media_folders", "/a").commit();
        assertEquals(Integer.valueOf(10), Preferences.getPreviousVersion(context()));
    }

    @Test
    public void subtitleLanguagesArePrimaryThenSecondaryWithoutNoneOrRepeats() throws Exception {
        Preferences.init(context());
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putString("primary_subtitle_language", "").putString("secondary_subtitle_language", "ENG").commit();
        // The empty primary entry adds nothing, and the uppercase ENG still resolves to English.
        assertEquals("[English]", Preferences.getSubtitleLanguages().toString());
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putString("primary_subtitle_language", "dan").putString("secondary_subtitle_language", "dan").commit();
        // The same language in both slots is listed once.
        assertEquals("[Danish]", Preferences.getSubtitleLanguages().toString());
    }

    @Test
    public void monthLayoutPadsTheFirstWeekInTheGridAndSeparatesWeeksInTheList() throws Exception {
        CalendarView grid = new CalendarView(context(), Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.orientation, "horizontal").build());
        // The two views differ only in the orientation attribute, and both are counted through
        // their grid_calendar adapter.
        CalendarView list = new CalendarView(context(), Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.orientation, "vertical").build());
        // 1 March 2027 is a Monday; 1 May 2027 a Saturday.
        grid.setMonth(Calendar.MARCH, 2027);
        grid.refresh();
        assertEquals(31, count(grid));
        grid.setMonth(Calendar.MAY, 2027);
        grid.refresh();
        // The month that starts on a Saturday gets five blank cells before day 1, so grid weeks
        // begin on Monday.
        assertEquals(5 + 31, count(grid));
        // Mondays 8, 15, 22 and 29 March each get a blank cell before them.
        list.setMonth(Calendar.MARCH, 2027);
        list.refresh();
        // In the list, each week after the first adds one blank before its Monday: four such
        // Mondays give 31 + 4.
        assertEquals(31 + 4, count(list));
    }

    private static int count(CalendarView view) {
        // Counts every cell of the grid_calendar adapter, blanks as well as days.
        return ((android.widget.GridView) view.findViewById(R.id.grid_calendar)).getAdapter().getCount();
    }
}
