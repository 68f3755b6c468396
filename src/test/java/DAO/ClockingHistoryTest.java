/*
 * Runs ClockingHistoryDAO against the app's SQLite base under Robolectric. Every row is written
 * through one helper, so rows differ only by date. The assertions expect each test to start with
 * an empty table, since the first id is 1. The tests cover how rows are listed, counted, paged by
 * date, updated, deleted one at a time or by id list, and truncated.
 */
package DAO;

import static org.junit.Assert.assertEquals;

import entity.Clocking;
import entity.ClockingHistory;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Data layer, clocking history: ClockingHistoryDAO on the app's SQLite base. */
@RunWith(RobolectricTestRunner.class)
public class ClockingHistoryTest {

    /**
     * JUnit builds a new instance for each test, so every test gets its own DAO on the application
     * context.
     */
    private final ClockingHistoryDAO dao = new ClockingHistoryDAO(RuntimeEnvironment.getApplication());

    /**
     * Returns the id that AddClockingHistory gives the row; the observation is set after
     * construction, so every row reads "late".
     */
    private long add(String date) {
        Clocking c = new Clocking(0, "E1", date, "IN", "DEV1", "2.35", "48.85", null);
        c.setObservation("late");
        return dao.AddClockingHistory(c);
    }

    @Test
    public void addedRowIsListedFieldByFieldAndCounted() {
        add("2024-01-01 08:00:00");
        ClockingHistory h = dao.getAllClockingHistory().get(0);
        // The first insert into an empty table gets id 1.
        assertEquals(1, h.getClockingIDHistory());
        assertEquals("E1", h.getEmployeeIDHistory());
        assertEquals("2024-01-01 08:00:00", h.getClockingDateHistory());
        assertEquals("IN", h.getClockingStatusHistory());
        assertEquals("late", h.getObservationHistory());
        assertEquals("DEV1", h.getDeviseIDHistory());
        assertEquals("2.35", h.getLongitudeHistory());
        assertEquals("48.85", h.getLatitudeHistory());
        // The one added row counts as not yet synced.
        assertEquals(1, dao.getCountNotSync());
    }

    @Test
    public void pagesComeOldestDateFirst() {
        add("2024-01-03 08:00:00");
        add("2024-01-01 08:00:00");
        add("2024-01-02 08:00:00");
        // The arguments act as a limit and an offset. Rows were inserted on 03, 01, 02, so the
        // oldest-first result shows ordering by date, not by insertion; offset 2 leaves one row
        // and offset 3 leaves none.
        List<ClockingHistory> page = dao.getClockingHistoryNotSync(2, 0);
        assertEquals("2024-01-01 08:00:00", page.get(0).getClockingDateHistory());
        assertEquals("2024-01-02 08:00:00", page.get(1).getClockingDateHistory());
        assertEquals("2024-01-03 08:00:00", dao.getClockingHistoryNotSync(2, 2).get(0).getClockingDateHistory());
        assertEquals(0, dao.getClockingHistoryNotSync(2, 3).size());
    }

    @Test
    public void updateKeepsTheObservation() {
        add("2024-01-01 08:00:00");
        ClockingHistory h = dao.getAllClockingHistory().get(0);
        h.setClockingStatusHistory("OUT");
        h.setObservationHistory("changed");
        // 1 is the number of rows changed.
        assertEquals(1, dao.UpdateClockingHistory(h));
        h = dao.getAllClockingHistory().get(0);
        assertEquals("OUT", h.getClockingStatusHistory());
        // The observation is still "late" although the object carried "changed", so the update
        // does not write that column.
        assertEquals("late", h.getObservationHistory());
    }

    @Test
    public void deletesRemoveTheirRows() {
        long a = add("2024-01-01 08:00:00");
        long b = add("2024-01-02 08:00:00");
        long c = add("2024-01-03 08:00:00");
        // There are two delete methods, one taking an int id and one taking a long; each returns
        // the number of rows removed.
        assertEquals(1, dao.DeleteClockingHistory((int) a));
        assertEquals(1, dao.deleteClockingHistory(b));
        add("2024-01-04 08:00:00");
        // Ids are passed as strings; "99" matches no row and is passed over. After a, b and c are
        // gone, only the 01-04 row is left.
        dao.deleteSyncedHistory(Arrays.asList(String.valueOf(c), "99"));
        assertEquals(1, dao.getCountNotSync());
        assertEquals("2024-01-04 08:00:00", dao.getAllClockingHistory().get(0).getClockingDateHistory());
    }

    @Test
    public void truncateEmptiesTheTableAndRestartsIdsAtOne() {
        add("2024-01-01 08:00:00");
        add("2024-01-02 08:00:00");
        dao.truncateHistory();
        assertEquals(0, dao.getCountNotSync());
        // After truncation the id sequence restarts, so the next insert gets 1 rather than 5.
        assertEquals(1L, add("2024-01-03 08:00:00"));
    }

    @Test
    public void unknownIdsAndEmptyIdListsChangeNoRow() {
        add("2024-01-01 08:00:00");
        ClockingHistory h = dao.getAllClockingHistory().get(0);
        h.setClockingIDHistory(99);
        assertEquals(0, dao.UpdateClockingHistory(h));
        assertEquals(0, dao.DeleteClockingHistory(99));
        assertEquals(0, dao.deleteClockingHistory(99L));
        // A null or empty id list must neither throw nor delete anything.
        dao.deleteSyncedHistory(null);
        dao.deleteSyncedHistory(Collections.emptyList());
        assertEquals(1, dao.getCountNotSync());
    }
}
