/*
 * Exercises subtitle fetching end to end: the Get subs item for one video, the Auto download subs
 * button for every video, the ranking of results and the OpenSubtitles file hash. The @Before
 * method creates three empty videos, writes the listing and subtitle files WebStandIn answers
 * from, routes web traffic through it and registers the media folder as a local source; @After
 * stops it. Success is read only from the .srt file written beside each video, polled with waitFor
 * because downloads finish off the test thread.
 */
package dk.jalvador.medi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.preference.PreferenceManager;

import dk.jalvador.medi.entities.MediaFile;
import dk.jalvador.medi.gui.views.MediaFileListView;
import dk.jalvador.medi.sources.entities.LocalMediaSource;
import dk.jalvador.medi.subtitles.HearingImpairedOptions;
import dk.jalvador.medi.subtitles.SubtitleLanguage;
import dk.jalvador.medi.subtitles.SubtitleResult;
import dk.jalvador.medi.subtitles.SubtitleResultComparer;
import dk.jalvador.medi.subtitles.opensubtitles.OpenSubtitlesAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.WebStandIn;

/** Get subs and Auto download subs through the stand-ins of OpenSubtitles and Podnapisi. */
public class SubtitlesTest extends MediTestCase {

    WebStandIn web;
    File media;
    /**
     * hashed can be found on OpenSubtitles by its hash and size; podnapisiOnly and
     * hearingImpairedOnly are listed only under Podnapisi, by show, season and episode.
     */
    File hashed;
    File podnapisiOnly;
    File hearingImpairedOnly;

    @Before
    public void startStandIn() throws Exception {
        media = temp.newFolder("media");
        hashed = touch(media, "Show.Name.S01E01.HDTV.grp.mkv");
        podnapisiOnly = touch(media, "Other.Show.S01E02.HDTV.grp.mkv");
        hearingImpairedOnly = touch(media, "Other.Show.S01E03.HDTV.grp.mkv");
        File data = temp.newFolder("web");
        // Both OpenSubtitles rows carry the hash and byte length of hashed; only the eng row
        // matches the primary language set at the end of this method.
        WebTest.write(new File(data, "opensubtitles.txt"),
                "2001|" + OpenSubtitlesAPI.computeHash(hashed) + "|" + hashed.length() + "|eng|0|srt|os.srt",
                "2002|" + OpenSubtitlesAPI.computeHash(hashed) + "|" + hashed.length() + "|ger|0|sub|os.sub");
        // For season 1 episode 2 there are both hi.srt and plain.srt, and for episode 3 only
        // hi.srt, so the hearing impaired option alone decides what those two videos get.
        WebTest.write(new File(data, "podnapisi.txt"),
                "1001|Other Show|1|2|2|1|hi.srt", "1002|Other Show|1|2|2|0|plain.srt", "1003|Other Show|1|3|2|1|hi.srt");
        WebTest.write(new File(data, "subtitles/os.srt"), "from opensubtitles");
        WebTest.write(new File(data, "subtitles/hi.srt"), "[hearing impaired]");
        WebTest.write(new File(data, "subtitles/plain.srt"), "plain");
        web = new WebStandIn(data, 0);
        web.useAsProxy();
        addLocalSource(media);
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("primary_subtitle_language", "eng").commit();
    }

    @After
    public void stopStandIn() throws Exception {
        web.stop();
    }

    private static String subtitleOf(File video) throws Exception {
        // The subtitle is expected at the video's path with .mkv replaced by .srt. A missing file
        // has length 0, so null means nothing has been saved yet; an empty file counts as none
        // too.
        File srt = new File(video.getPath().replaceFirst("\\.mkv$", ".srt"));
        return srt.length() > 0 ? new String(Files.readAllBytes(srt.toPath()), "UTF-8").trim() : null;
    }

    private static void getSubs(MainActivity activity, MediaFileListView list, File video) throws Exception {
        // Walks the list until a row's name equals the video's file name; a video that is not
        // listed runs past the end and throws, which fails the test. The long click then passes
        // row as both position and id, which opens the menu holding Get subs.
        int row = 0;
        while (!list.getItems().get(row).getName().equals(video.getName()))
            row++;
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, row);
        settle();
        clickText(activity, "Get subs");
    }

    @Test
    public void getSubsSavesTheBestSubtitleBesideTheVideo() throws Exception {
        // With hearing impaired option 1, episode 2 must get plain.srt and episode 3 nothing at
        // all, so hearing impaired results are rejected even when they are the only ones.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("hearing_impaired_options", "1").commit();
        MainActivity activity = startMain();
        navigate(activity, 3);
        MediaFileListView list = (MediaFileListView) activity.findViewById(R.id.media_files);

        getSubs(activity, list, hashed);
        waitFor(() -> subtitleOf(hashed) != null);
        assertEquals("from opensubtitles", subtitleOf(hashed));

        // Podnapisi by title and episode: the zip is unpacked beside the video.
        getSubs(activity, list, podnapisiOnly);
        waitFor(() -> subtitleOf(podnapisiOnly) != null);
        assertEquals("plain", subtitleOf(podnapisiOnly));
        settle();
        // After the settle, the row shows the show, season and episode parsed from the file name
        // and marks that it now has subtitles.
        assertTrue(texts(list).toString().contains("Other Show - Season 1 - Episode 2, Subtitles"));

        // Hearing impaired ones are not wanted, and they are all there is.
        getSubs(activity, list, hearingImpairedOnly);
        settle();
        // No waitFor is used here; the test only checks that no file exists once settle returns.
        assertEquals(null, subtitleOf(hearingImpairedOnly));
    }

    @Test
    public void autoDownloadShowsItsTipOnceAndFetchesForEveryFile() throws Exception {
        // With option 3, episode 2 must get hi.srt over plain.srt, as asserted below.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("hearing_impaired_options", "3").commit();
        MainActivity activity = startMain();
        navigate(activity, 3);
        clickText(activity, "Auto download subs");
        // The first press shows a tip, and downloading starts only after it is accepted.
        assertTrue(texts(latestDialog().getWindow().getDecorView()).toString().contains("Tip: This button"));
        clickDialogButton(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> subtitleOf(podnapisiOnly) != null && subtitleOf(hearingImpairedOnly) != null);
        settle();
        assertEquals("[hearing impaired]", subtitleOf(podnapisiOnly));
        assertEquals(null, subtitleOf(hashed));

        // Counts requests so far so the second press can be measured: with the tip already seen,
        // no dialog appears, a toast confirms the start, and exactly three more requests must
        // arrive.
        int requests = web.requests.size();
        clickText(activity, "Auto download subs");
        assertEquals(null, latestDialog());
        assertEquals("Downloading all subtitles...", ShadowToast.getTextOfLatestToast());
        // Log in, search OpenSubtitles, search Podnapisi: then the fetch is done.
        waitFor(() -> web.requests.size() == requests + 3);
        settle();
    }

    /**
     * A SubtitleResult whose match fields are set directly, so the comparator can be tested
     * without any network; download always reports failure, and toString gives the name used in
     * the expected order strings.
     */
    static class Result extends SubtitleResult {
        final String name;

        Result(String name, SubtitleLanguage language, boolean hearingImpaired, boolean perfect) {
            super(null);
            this.name = name;
            setLanguage(language);
            setHearingImpaired(hearingImpaired);
            setPerfectMatch(perfect);
        }

        public boolean download() {
            return false;
        }

        public String toString() {
            return name;
        }
    }

    @Test
    public void resultsRankByPerfectMatchThenLanguageThenHearingImpairedOption() {
        // With Danish then English and Allow, a perfect match ranks first; language order comes
        // next, and within a language a result that is not hearing impaired comes before one that
        // is. German is not in the list, so it sorts last. Prefer only swaps the two Danish
        // entries.
        List<SubtitleResult> results = new ArrayList<SubtitleResult>(Arrays.asList(
                new Result("german", SubtitleLanguage.German, false, false),
                new Result("danish hi", SubtitleLanguage.Danish, true, false),
                new Result("english", SubtitleLanguage.English, false, false),
                new Result("danish", SubtitleLanguage.Danish, false, false),
                new Result("english perfect", SubtitleLanguage.English, false, true)));
        List<SubtitleLanguage> languages = Arrays.asList(SubtitleLanguage.Danish, SubtitleLanguage.English);
        Collections.sort(results, new SubtitleResultComparer(languages, HearingImpairedOptions.Allow));
        assertEquals("[english perfect, danish, danish hi, english, german]", results.toString());
        Collections.sort(results, new SubtitleResultComparer(languages, HearingImpairedOptions.Prefer));
        assertEquals("[english perfect, danish hi, danish, english, german]", results.toString());
    }

    @Test
    public void openSubtitlesHashAddsSizeAndTheWordsOfBothEnds() throws Exception {
        File small = temp.newFile("small.bin");
        Files.write(small.toPath(), new byte[] {1, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0});
        // Both 64 KiB windows cover the whole file: 16 + 3 + 3.
        assertEquals("0000000000000016", OpenSubtitlesAPI.computeHash(small));

        // 200000 bytes is more than both 65536-byte windows. The head window sees byte 1 at offset
        // 0, and the tail window sees 5 at offset 199992, the first byte of the last 8-byte word.
        // The hash is therefore 200000 + 1 + 5 = 200006, printed as 16 hex digits.
        File large = temp.newFile("large.bin");
        try (RandomAccessFile file = new RandomAccessFile(large, "rw")) {
            file.setLength(200000);
            file.write(1);
            file.seek(199992);
            file.write(5);
        }
        assertEquals(String.format("%016x", 200000 + 1 + 5), OpenSubtitlesAPI.computeHash(large));
    }
}
