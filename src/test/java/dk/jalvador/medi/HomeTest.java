/*
 * Checks the home screen right after start. Only the movie and the next unwatched episode of each
 * show are listed as files; Show Name's S01E03 and the sample copy are left out. The event list
 * holds the next five airings across both shows, ordered by date.
 */
package dk.jalvador.medi;

import static org.junit.Assert.assertEquals;

import dk.jalvador.medi.entities.CalendarEvent;
import dk.jalvador.medi.entities.MediaFile;
import dk.jalvador.medi.gui.views.CalendarListView;
import dk.jalvador.medi.gui.views.MediaFileListView;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class HomeTest extends MediTestCase {

    @Test
    public void homeShowsFirstReadyEpisodesMoviesAndFiveUpcomingAirings() throws Exception {
        File media = temp.newFolder("media");
        touch(media, "Show.Name.S01E02.720p.HDTV.grp.mkv");
        touch(media, "Show.Name.S01E03.720p.HDTV.grp.mkv");
        touch(media, "Show.Name.S01E02.sample.mkv");
        touch(media, "Movie.Title.2010.1080p.grp.mkv");
        touch(media, "Other.Show.S02E01.HDTV.grp.avi");
        addLocalSource(media);
        addSerie("Show Name", 1, 1, "1x01", -30, "1x02", -20, "1x03", -10, "1x04", 9, "1x05", 16, "1x06", 23, "1x07", 30);
        addSerie("Other Show", 1, 9, "1x09", -400, "2x01", -3, "2x02", 5, "2x03", 12, "2x04", 40);

        MainActivity activity = startMain();
        List<String> files = new ArrayList<String>();
        for (MediaFile file : ((MediaFileListView) activity.findViewById(R.id.media_files)).getItems())
            files.add(file.getName());
        // Other Show is at 1x09, so its S02E01 file is the next one; Show Name is at 1x01, so
        // S01E02 is.
        assertEquals("[Movie.Title.2010.1080p.grp.mkv, Other.Show.S02E01.HDTV.grp.avi, Show.Name.S01E02.720p.HDTV.grp.mkv]", files.toString());

        List<String> events = new ArrayList<String>();
        for (CalendarEvent event : ((CalendarListView) activity.findViewById(R.id.events)).getItems())
            events.add(event.getShortTitle());
        // Airings from both shows merge by day offset: 5, 9, 12, 16 and 23. Past airings and the
        // ones 30 and 40 days ahead are not shown.
        assertEquals("[Other Show S02E02, Show Name S01E04, Other Show S02E03, Show Name S01E05, Show Name S01E06]", events.toString());
    }
}
