/*
 * Plain JUnit tests, run without Robolectric, of the rules the screens depend on. They cover
 * reading and comparing episode numbers, parsing episode and movie file names, and walking an
 * episode list forward from a watched point. They also cover finding a show by name, splitting
 * paths, and locating tags and content with HtmlParser. Each test calls the methods directly and
 * checks their results, mostly through string forms.
 */
package dk.jalvador.medi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import dk.jalvador.medi.entities.Episode;
import dk.jalvador.medi.entities.EpisodeFileInfo;
import dk.jalvador.medi.entities.EpisodeInfo;
import dk.jalvador.medi.entities.EpisodeList;
import dk.jalvador.medi.entities.MovieFileInfo;
import dk.jalvador.medi.entities.Serie;
import dk.jalvador.medi.entities.SerieTrack;
import dk.jalvador.medi.preferences.external.ConfigData;
import dk.jalvador.medi.utils.HtmlParser;
import dk.jalvador.medi.utils.PathHelper;

import org.junit.Test;

import java.util.Arrays;

/** The naming, numbering and parsing rules the screens rest on. */
public class ParsingRulesTest {

    @Test
    public void episodeNumbersParseInAllThreeForms() {
        assertEquals("Season 1 - Episode 2", Episode.fromString("S01E02").toString());
        assertEquals("Season 3 - Episode 5-6", Episode.fromString("s03e05e06").toString());
        assertEquals("Season 3 - Episode 5", Episode.fromString("3x05").toString());
        // In a bare number the last two digits are the episode and the rest is the season: "352"
        // gives season 3, episode 52, and "0512" gives season 5, episode 12.
        assertEquals("Season 3 - Episode 52", Episode.fromString("352").toString());
        assertEquals("Season 5 - Episode 12", Episode.fromString("0512").toString());
        // A second two-digit group after the episode makes a range, so "1x0203" covers episodes 2
        // to 3.
        assertEquals("Season 1 - Episode 2-3", Episode.fromString("1x0203").toString());
        assertNull(Episode.fromString("abc"));
        assertTrue(Episode.isEpisodeNumber("S01E02"));
        // isEpisodeNumber rejects a bare two-digit number such as "12".
        assertFalse(Episode.isEpisodeNumber("12"));
        assertEquals("S01E05-06", Episode.fromString("s01e05e06").toShortString());
    }

    @Test
    public void episodesCompareBySeasonThenNumberAndRangesNeverEqual() {
        Episode e = new Episode(2, 5);
        assertEquals(0, e.compareTo(2, 5));
        assertEquals(-1, e.compareTo(2, 6));
        assertEquals(1, e.compareTo(2, 4));
        // Season decides first, so (2,5) comes before (3,1) even though 5 is greater than 1.
        assertEquals(-1, e.compareTo(3, 1));
        assertEquals(1, e.compareTo(1, 9));
        Episode range = new Episode(2, 5, 6);
        // The range 5-6 counts as after 5 and before 6, so it compares equal to neither end.
        assertEquals(1, range.compareTo(2, 5));
        assertEquals(-1, range.compareTo(2, 6));
        assertTrue(range.contains(new Episode(2, 6)));
        assertFalse(range.contains(new Episode(2, 7)));
        // contains holds both ways when the single episode falls inside the range.
        assertTrue(new Episode(2, 6).contains(range));
        // The same range is equal, in lists and sets too.
        assertEquals(new Episode(2, 5, 6), range);
        assertFalse(range.equals(new Episode(2, 5, 7)));
        assertTrue(new java.util.HashSet<Episode>(Arrays.asList(new Episode(2, 5))).contains(new Episode(2, 5)));
    }

    @Test
    public void fileNamesGiveShowEpisodeOrMovie() {
        EpisodeFileInfo episode = EpisodeFileInfo.fromFile("Show.Name.S01E02.720p.HDTV.grp.mkv");
        assertEquals("Show Name", episode.getTitle());
        assertEquals("Season 1 - Episode 2", episode.getEpisode().toString());
        assertEquals("grp", episode.getGroup());
        assertEquals("Season 1 - Episode 2-3", EpisodeFileInfo.fromFile("Show_Name-S01E02E03.grp.avi").getEpisode().toString());
        assertNull(EpisodeFileInfo.fromFile("Movie.Title.2010.1080p.grp.mkv"));
        // A name with no title before the number gives null, as does a movie name with no episode
        // number.
        assertNull(EpisodeFileInfo.fromFile("S01E02.mkv"));
        // A year ends the title; the episode number after it still counts.
        episode = EpisodeFileInfo.fromFile("Show.Name.2010.S01E02.grp.mkv");
        assertEquals("Show Name - Season 1 - Episode 2", episode.toString());

        MovieFileInfo movie = MovieFileInfo.fromFile("Movie.Title.2010.1080p.grp.mkv");
        // For a movie the year stays in the title, and the format and group are read from the
        // parts after it.
        assertEquals("Movie Title 2010", movie.getTitle());
        assertEquals("1080p", movie.getFormat());
        assertEquals("grp", movie.getGroup());
        // A title plus an extension is enough for a movie; a name without an extension gives null.
        assertEquals("Movie", MovieFileInfo.fromFile("Movie.avi").getTitle());
        assertNull(MovieFileInfo.fromFile("Movie"));
    }

    private static EpisodeList list(String... numbers) {
        EpisodeList list = new EpisodeList();
        for (String number : numbers)
            list.add(new EpisodeInfo(Episode.fromString(number)));
        return list;
    }

    @Test
    public void nextEpisodeWalkCrossesSeasonsAndStopsAtGaps() {
        EpisodeList list = list("1x01", "1x02", "1x03", "2x01", "2x02", "3x02");
        assertEquals("[Season 1 - Episode 2, Season 1 - Episode 3, Season 2 - Episode 1, Season 2 - Episode 2]",
                list.getEpisodesAfter(new SerieTrack(1, 1)).toString());
        // An empty track yields the list's first episode; a track holding only season 2 yields
        // that season's first episode.
        assertEquals("Season 1 - Episode 1", list.getNextEpisode(new SerieTrack()).toString());
        SerieTrack seasonStart = new SerieTrack();
        seasonStart.setSeason(2);
        assertEquals("Season 2 - Episode 1", list.getNextEpisode(seasonStart).toString());
        // When nothing follows the last reachable episode, the result is null, not an empty list.
        assertNull(list.getEpisodesAfter(new SerieTrack(2, 2)));
        // The range 1x02-03 covers 1x03, so the next episode is 2x01.
        assertEquals("Season 2 - Episode 1", list.getNextEpisode(new EpisodeInfo(new Episode(1, 2, 3))).toString());
    }

    private static Serie serie(String name) {
        return new Serie(name);
    }

    @Test
    public void showsAreFoundByExactNameSingleSubstringOrCloseSpelling() {
        ConfigData data = new ConfigData();
        data.setSeries(Arrays.asList(serie("The Office"), serie("The Office UK"), serie("Lost")));
        // Name lookup ignores case.
        assertEquals("The Office UK", data.getSerieByName("the office uk").getName());
        assertEquals("Lost", data.getSerieByName("los").getName());
        // Two substring matches: the closest spelling wins.
        assertEquals("The Office", data.getSerieByName("office").getName());
        assertEquals("The Office", data.getSerieByName("The Ofice").getName());
        // A small misspelling still finds the show, while "Offce" is too far off and gives null.
        assertNull(data.getSerieByName("Offce"));
        assertNull(data.getSerieByName("Something Else"));
    }

    @Test
    public void pathsSplitIntoFolderNameAndExtension() {
        assertEquals("a.b", PathHelper.getNameWithoutExtension("a.b.mkv"));
        assertEquals("mkv", PathHelper.getExtension("a.b.mkv"));
        // A name that is only a dot and an extension still has that extension; a trailing dot or
        // no dot at all gives null.
        assertEquals("nfo", PathHelper.getExtension(".nfo"));
        assertNull(PathHelper.getExtension("name."));
        assertNull(PathHelper.getExtension("name"));
        assertEquals("y.mkv", PathHelper.getNameFromPath("/x/y.mkv"));
        // A name with no slash has no folder part, so null.
        assertNull(PathHelper.getNameFromPath("y.mkv"));
        assertEquals("/x", PathHelper.getParentFolder("/x/y.mkv"));
        assertTrue(PathHelper.hasExtension("A.SRT", new String[] {"srt"}));
        // split breaks on dots, underscores, spaces and hyphens.
        assertEquals("[a, b, c, d, e]", Arrays.toString(PathHelper.split("a.b_c d-e")));
    }

    @Test
    public void htmlParserFindsTagsWithinBoundsAndReadsContent() {
        String html = "<div id='a'><a href=\"/one\">One</a></div><div id='b'><img src=\"x\"/><a class=\"k\" href=\"/two\">Two</a></div>";
        HtmlParser parser = new HtmlParser(html);
        // getTagIndex returns the character position where the matching tag starts, searching from
        // the given offset; the first div is at 0.
        int a = parser.getTagIndex("div", "id='a'", 0);
        int b = parser.getTagIndex("div", "id='b'", 0);
        assertTrue(a == 0 && b > a);
        // Attribute text after a tag's '>' belongs to a later tag.
        assertEquals(b, parser.getTagIndex("div", "id='b'", 1));
        // The bounded form searches only between a and b, and no a tag with class k lies there. A
        // null end searches to the end of the text.
        assertEquals(-1, parser.getTagIndex("a", "class", "k", a, b));
        int two = parser.getTagIndex("a", "class", "k", b, null);
        assertEquals("/two", parser.getTagAttribute("a", "href", two));
        assertEquals("Two", parser.getContent("a", two));
        // A self-closing img has no content, so getContent gives null.
        assertNull(parser.getContent("img", parser.getTagIndex("img", b, null)));
        assertEquals(two, parser.getLastTagIndex("a", 0, null));
        assertEquals(2, parser.getTagIndices("a", 0).size());
        // With the second div as the end bound, only the first a tag counts.
        assertEquals(1, parser.getTagIndices("a", 0, b).size());
    }
}
