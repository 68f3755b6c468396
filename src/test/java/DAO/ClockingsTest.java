/*
 * Runs ClockingDAO against the app's SQLite base under Robolectric. Each test inserts one fixed
 * clocking through a helper. The tests then check that every field is read back, and that update
 * and delete find rows by the local id. An id that matches no row changes 0 rows and leaves the
 * stored row as it was.
 */
package DAO;

import static org.junit.Assert.assertEquals;

import entity.Clocking;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Data layer, clockings: ClockingDAO on the app's SQLite base. */
@RunWith(RobolectricTestRunner.class)
public class ClockingsTest {

    /**
     * JUnit creates a new instance per test, so each test builds its own DAO.
     */
    private final ClockingDAO dao = new ClockingDAO(RuntimeEnvironment.getApplication());

    private long add() {
        // The row is built with id 7, but the checks rely on the id that AddClocking returns.
        return dao.AddClocking(new Clocking(7, "E1", "2024-01-01 08:00:00", "IN", "DEV1", "2.35", "48.85", null));
    }

    @Test
    public void addedClockingIsListedFieldByField() {
        long id = add();
        Clocking c = dao.getAllClocking().get(0);
        // The listed row's id must equal the id returned on insert.
        assertEquals(id, c.getClockingID());
        assertEquals("E1", c.getEmployeeID());
        assertEquals("2024-01-01 08:00:00", c.getClockingDate());
        assertEquals("IN", c.getClockingStatus());
        assertEquals("DEV1", c.getDeviseID());
        assertEquals("2.35", c.getLongitude());
        assertEquals("48.85", c.getLatitude());
    }

    @Test
    public void updateAndDeleteMatchTheLocalId() {
        add();
        Clocking c = dao.getAllClocking().get(0);
        c.setClockingStatus("OUT");
        // Update finds the row by getClockingID and reports 1 row changed; the read-back then
        // shows "OUT".
        assertEquals(1, dao.UpdateClocking(c));
        assertEquals("OUT", dao.getAllClocking().get(0).getClockingStatus());
        assertEquals(1, dao.DeleteClocking(c.getClockingID()));
        assertEquals(0, dao.getAllClocking().size());
    }

    @Test
    public void unknownIdChangesNoRow() {
        add();
        // A clocking with id 99 matches nothing, so the update reports 0 rows; the
        // DeleteClocking(99) call on the next line does the same.
        assertEquals(0, dao.UpdateClocking(new Clocking(99, "E1", "d", "OUT", "D", "1", "1", null)));
        assertEquals(0, dao.DeleteClocking(99));
        // The stored row still has its original "IN" status.
        assertEquals("IN", dao.getAllClocking().get(0).getClockingStatus());
    }
}
