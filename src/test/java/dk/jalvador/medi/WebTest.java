/*
 * Tests show lookup, episode lists, IMDb ids and the metered-network rule for refreshes, against
 * files served through WebStandIn. Before each test, the TVRage files for Show Name and Show Name
 * Returns and an IMDb title list are written under data; air dates are relative to today, so the
 * available-episode counts stay the same on any day. WebStandIn then acts as proxy and records
 * each request, and it is stopped after the test. Tests count recorded requests by path to tell a
 * fresh fetch from use of the cached episode file.
 */
package dk.jalvador.medi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import dk.jalvador.medi.entities.Serie;
import dk.jalvador.medi.gui.fragments.SeriesListFragment;
import dk.jalvador.medi.gui.views.MediaFileListView;
import dk.jalvador.medi.gui.views.SiteSerieListView;
import dk.jalvador.medi.preferences.Preferences;
import dk.jalvador.medi.preferences.external.EpisodeDataIO;
import dk.jalvador.medi.preferences.external.ExternalConfiguration;
import dk.jalvador.medi.subtitles.opensubtitles.OpenSubtitlesAPI;
import dk.jalvador.medi.utils.EpisodeRefresher;
import dk.jalvador.medi.utils.ImdbClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import stubs.WebStandIn;

/** Show search, episode data, subtitles and IMDb through the web stand-in. */
public class WebTest extends MediTestCase {

    WebStandIn web;
    File data;

    /**
     * Air dates are taken relative to now, in the dd/MMM/yyyy form with English month names that
     * the episode rows use. So 1x01 and 1x02 have always aired, and 1x03 is always ten days ahead.
     */
    static String airdate(int days) {
        return new SimpleDateFormat("dd/MMM/yyyy", Locale.ENGLISH).format(new Date(System.currentTimeMillis() + days * DAY));
    }

    /**
     * Creates any missing parent folders, joins the lines with newlines, ends with one, and writes
     * UTF-8; SubtitlesTest uses it too.
     */
    static void write(File file, String... lines) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), (String.join("\n", lines) + "\n").getBytes("UTF-8"));
    }

    @Before
    public void startStandIn() throws Exception {
        data = temp.newFolder("web");
        write(new File(data, "tvrage/Show_Name.txt"), "Show Name", "1x01|" + airdate(-30) + "|Pilot|7.5",
                "1x02|" + airdate(-20) + "|Second|8.1", "1x03|" + airdate(10) + "|Third|");
        write(new File(data, "tvrage/Show_Name_Returns.txt"), "Show Name Returns (2012)", "1x01|" + airdate(-3) + "|Back|");
        write(new File(data, "imdb.txt"), "tt0386676|The Office", "tt0290978|The Office Christmas Special", "tt0411008|&quot;Lost&quot;");
        web = new WebStandIn(data, 0);
        web.useAsProxy();
    }

    @After
    public void stopStandIn() throws Exception {
        web.stop();
    }

    private int requestsFor(String part) {
        int count = 0;
        // Locks the shared list because requests are recorded on other threads while the test
        // counts them.
        synchronized (web.requests) {
            for (String request : web.requests)
                if (request.contains(part))
                    count++;
        }
        return count;
    }

    @Test
    public void addShowThroughTheFinderFetchesAndCachesItsEpisodes() throws Exception {
        MainActivity activity = startMain();
        navigate(activity, 1);
        clickText(activity, "Add TV-show");
        AlertDialog dialog = latestDialog();
        // Typing "show na" should list both Show Name files; OK stays disabled until a match is
        // picked.
        SiteSerieListView matches = (SiteSerieListView) dialog.findViewById(R.id.series);
        ((EditText) dialog.findViewById(R.id.title)).setText("show na");
        waitFor(() -> matches.getCount() == 2);
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        matches.performItemClick(matches.getAdapter().getView(0, null, matches), 0, 0);
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        clickDialogButton(dialog, DialogInterface.BUTTON_POSITIVE);
        settle();

        // Picking the first match stores its display name and its TVRage id, the lowercased
        // underscore form of its file name.
        Serie serie = ExternalConfiguration.generalIO().get().getSeries().get(0);
        assertEquals("Show Name", serie.getName());
        assertEquals("show_name", serie.getTvRageId());
        SeriesListFragment list = (SeriesListFragment) activity.getSupportFragmentManager().findFragmentByTag("serieslist");
        // Only 1x01 and 1x02 have aired, so the row shows 2 available; the fetched list is also
        // kept in the episode store.
        waitFor(() -> texts(list.getListView()).contains("2 available"));
        assertTrue(Preferences.getEpisodeStore().getFile(EpisodeDataIO.getEpisodeFile(serie)).contains("Second"));
        assertEquals(1, requestsFor("/show_name/episode_list/all"));

        // Within five days the cached list is used.
        EpisodeRefresher.refresh(activity);
        settle();
        assertEquals(1, requestsFor("/show_name/episode_list/all"));
        // Reloading from storage shows the id was saved, not only held in memory.
        ExternalConfiguration.generalIO().reload();
        assertEquals("show_name", ExternalConfiguration.generalIO().get().getSeries().get(0).getTvRageId());
    }

    @Test
    public void finderWithNothingPickedAddsNothing() throws Exception {
        MainActivity activity = startMain();
        navigate(activity, 1);
        clickText(activity, "Add TV-show");
        // With no match picked, OK must add no show.
        clickDialogButton(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        settle();
        assertTrue(ExternalConfiguration.generalIO().get().getSeries().isEmpty());
    }

    @Test
    public void imdbIdIsTheExactTitleMatch() {
        // Only an exact title counts: "Office" matches nothing, "The Office" is not confused with
        // the Christmas Special, and the quoted Lost entry still matches "Lost".
        assertEquals("0386676", ImdbClient.getImdbId("The Office"));
        assertNull(ImdbClient.getImdbId("Office"));
        assertEquals("0411008", ImdbClient.getImdbId("Lost"));
    }

    @Test
    public void editRenamesTheShowThroughTheFinder() throws Exception {
        // The Edit finder opens with the current name filled in and searches for it right away.
        addSerie("Show Nam", 0, 0);
        MainActivity activity = startMain();
        navigate(activity, 1);
        ListView list = ((SeriesListFragment) activity.getSupportFragmentManager().findFragmentByTag("serieslist")).getListView();
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        settle();
        clickText(activity, "Edit");
        AlertDialog dialog = latestDialog();
        assertEquals("Show Nam", ((EditText) dialog.findViewById(R.id.title)).getText().toString());
        SiteSerieListView matches = (SiteSerieListView) dialog.findViewById(R.id.series);
        waitFor(() -> matches.getCount() == 2);
        matches.performItemClick(matches.getAdapter().getView(0, null, matches), 0, 0);
        clickDialogButton(dialog, DialogInterface.BUTTON_POSITIVE);
        settle();

        Serie serie = ExternalConfiguration.generalIO().get().getSeries().get(0);
        assertEquals("Show Name", serie.getName());
        assertEquals("show_name", serie.getTvRageId());
        waitFor(() -> texts(list).contains("2 available"));
    }

    @Test
    public void onAMeteredNetworkOnlyMissingEpisodeListsAreFetched() throws Exception {
        // cached has an episode and was refreshed six days ago, past the five-day limit; missing
        // has no refresh date. On a mobile connection with refresh_only_on_free_network set,
        // startup must fetch only the missing list.
        Serie cached = addSerie("Show Name", 0, 0, "1x01", -30);
        cached.setTvRageId("show_name");
        cached.setEpisodeListRefreshDate(new Date(System.currentTimeMillis() - 6 * DAY));
        Serie missing = addSerie("Show Name Returns", 0, 0);
        missing.setEpisodeListRefreshDate(null);
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean("refresh_only_on_free_network", true).commit();
        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager) context().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_MOBILE, 0, true,
                android.net.NetworkInfo.State.CONNECTED));

        MainActivity activity = startMain();
        assertEquals(0, requestsFor("/show_name/episode_list/all"));
        assertEquals(1, requestsFor("/show_name_returns/episode_list/all"));

        // Once on Wi-Fi, a manual refresh also fetches the stale list of cached.
        shadowOf(connectivity).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED));
        EpisodeRefresher.refresh(activity);
        settle();
        assertEquals(1, requestsFor("/show_name/episode_list/all"));
    }

    @Test
    public void tvRageEpisodeTableEndsAtARowWithoutNumberAndYearSuffixedTitlesMatch() throws Exception {
        // The second row has no episode number, so parsing stops there and 1x02 after it is never
        // read.
        write(new File(data, "tvrage/Specials.txt"), "Specials", "1x01|24/Mar/2005|Pilot|7.6",
                "|01/Apr/2005|Special|", "1x02|29/Mar/2005|Second|");
        Serie serie = new Serie("Specials");
        assertEquals("[Season 1 - Episode 1]", dk.jalvador.medi.utils.TvRageClient.getEpisodes(serie).toString());
        assertEquals("specials", serie.getTvRageId());
        dk.jalvador.medi.entities.EpisodeInfo pilot = dk.jalvador.medi.utils.TvRageClient.getEpisodes(serie).get(0);
        assertEquals("Pilot", pilot.getTitle());
        assertEquals(Double.valueOf(7.6), pilot.getRating());
        // "Show Name Returns" matches the file whose title carries a (2012) suffix, while "Show"
        // matches nothing.
        assertEquals("show_name_returns", dk.jalvador.medi.utils.TvRageClient.getId("Show Name Returns"));
        assertNull(dk.jalvador.medi.utils.TvRageClient.getId("Show"));
    }
}
