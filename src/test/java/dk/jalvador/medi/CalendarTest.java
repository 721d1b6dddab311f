/*
 * Checks the calendar screen end to end. A show is stored with one episode aired long ago and one
 * airing today, and the main activity is switched to screen 2. The test waits until the grid has a
 * cell naming today's episode, then checks the header month and that cell's day number. It checks
 * that tapping the cell lists the episode and that tapping a neighbour reports an empty day.
 * Finally it checks that Next and Previous cross the year's edge and that leaving the screen
 * removes the fragment from EpisodeRefresher's listeners.
 */
package dk.jalvador.medi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import dk.jalvador.medi.gui.fragments.CalendarFragment;
import dk.jalvador.medi.gui.views.CalendarView;
import dk.jalvador.medi.utils.DateHelper;
import dk.jalvador.medi.utils.EpisodeRefresher;

import org.junit.Test;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CalendarTest extends MediTestCase {

    /**
     * Returns the first adapter position whose cell view has exactly this text among its visible
     * texts, or -1 if none does. Each view is built without a recycled view, so every call
     * inflates the cell anew.
     */
    private static int cellOf(GridView grid, String text) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (texts(grid.getAdapter().getView(i, null, grid)).contains(text))
                return i;
        }
        return -1;
    }

    @Test
    public void monthGridShowsAiringsAndDaysListTheirEpisodes() throws Exception {
        addSerie("Show Name", 1, 1, "1x01", -400, "1x02", 0);
        MainActivity activity = startMain();
        navigate(activity, 2);
        CalendarView calendar = (CalendarView) activity.findViewById(R.id.calendar);
        GridView grid = (GridView) calendar.findViewById(R.id.grid_calendar);
        // Cells fill in only after the episode data arrives, so the lookups below rely on this
        // wait. The 1x02 airing has an offset of 0 days, so it lands on today's cell.
        waitFor(() -> cellOf(grid, "Show Name E02") >= 0);

        TextView header = (TextView) calendar.findViewById(R.id.header);
        assertEquals(DateHelper.toLongMonthYearString(new Date()), header.getText().toString());
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        int cell = cellOf(grid, "Show Name E02");
        // The first visible text of a day cell ends with ", " and its day of month; for example, a
        // cell for the 14th ends with ", 14".
        assertTrue(texts(grid.getAdapter().getView(cell, null, grid)).get(0).endsWith(", " + today));

        grid.performItemClick(null, cell, cell);
        assertTrue(texts(latestDialog().getWindow().getDecorView()).contains("Show Name S01E02"));
        latestDialog().dismiss();
        // A neighbouring cell serves as a day with nothing on it. When today's cell is the grid's
        // last, the cell before it is taken so the position stays in range.
        int otherDay = cell == grid.getAdapter().getCount() - 1 ? cell - 1 : cell + 1;
        grid.performItemClick(null, otherDay, otherDay);
        assertTrue(texts(latestDialog().getWindow().getDecorView()).contains("Nothing on this day"));
        latestDialog().dismiss();

        // Next and Previous cross the year's edge.
        calendar.setMonth(Calendar.DECEMBER, 2026);
        clickText(activity, "Next");
        assertEquals("January 2027", header.getText().toString());
        // The adapter count is the leading blank cells plus the days of the month. Four blanks
        // before a Friday means the grid's week begins on Monday.
        assertEquals(4 + 31, grid.getAdapter().getCount()); // 1 January 2027 is a Friday: four blank cells
        clickText(activity, "Previous");
        // Two steps back from January land on November, crossing back into the earlier year.
        clickText(activity, "Previous");
        assertEquals("November 2026", header.getText().toString());

        // Once left, the calendar no longer listens for episode changes.
        navigate(activity, 0);
        // The static listeners list is read by reflection; no entry may still be the calendar
        // fragment.
        for (Object listener : (List<?>) get(EpisodeRefresher.class, "listeners"))
            assertFalse(listener instanceof CalendarFragment);
    }
}
