/*
 * Checks EmployeeFingerPrintDAO under Robolectric. Each row holds its template as Base64 text,
 * image fields, a SYNC or NOTSYNC observation and a finger description. The tests read rows back
 * whole, then cover the NOTSYNC list, count and paging and the calls that turn rows to SYNC. They
 * also cover update and delete by local id, a bulk insert with progress callbacks, and clearTable.
 * The observation is the sync state that every not-sync query filters on.
 */
package DAO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import entity.EmployeeFingerPrint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Data layer, fingerprints: EmployeeFingerPrintDAO on the app's SQLite base. */
@RunWith(RobolectricTestRunner.class)
public class FingerprintsTest {

    /**
     * Four known bytes, so a decoded template can be compared byte for byte.
     */
    private static final byte[] TEMPLATE = {1, 2, 3, 4};
    private final EmployeeFingerPrintDAO dao = new EmployeeFingerPrintDAO(RuntimeEnvironment.getApplication());

    private static EmployeeFingerPrint finger(String employeeID, String observation) {
        // Arguments run local id, employee id, template, image path, image data, observation, a
        // null field, then the finger description.
        return new EmployeeFingerPrint(0, employeeID, Base64.encodeToString(TEMPLATE, Base64.DEFAULT),
                "img.png", "data", observation, null, "Right_Thumb");
    }

    /**
     * Used only for rows inserted as NOTSYNC. getFingerPrintAsBytes must decode the stored text
     * back to TEMPLATE, and a date must be present even though finger() sets none.
     */
    private static void assertRow(long id, String employeeID, EmployeeFingerPrint f) {
        assertEquals(id, f.getFingerPrintID());
        assertEquals(employeeID, f.getEmployeeID());
        assertArrayEquals(TEMPLATE, f.getFingerPrintAsBytes());
        assertEquals("NOTSYNC", f.getObservation());
        assertEquals("Right_Thumb", f.getDescription());
        assertEquals("img.png", f.getImgFingerPrint());
        assertEquals("data", f.getImgFingerData());
        assertNotNull(f.getDateE());
    }

    @Test
    public void addedFingerprintIsListedAndCounted() throws Exception {
        long id = dao.AddEmployeeFingerPrint(finger("E1", "NOTSYNC"));
        assertRow(id, "E1", dao.getAllEmployeeFingerPrint().get(0));
        assertEquals(1, dao.getFingerCount());
    }

    @Test
    public void findReturnsTheRowWithThatId() throws Exception {
        dao.AddEmployeeFingerPrint(finger("E1", "NOTSYNC"));
        long id = dao.AddEmployeeFingerPrint(finger("E2", "NOTSYNC"));
        assertRow(id, "E2", dao.FindEmployeeFingerPrint((int) id));
        // FindEmployeeFingerPrint returns an object, not null, for an unknown id; it is that
        // object's employee id that is null.
        assertNull(dao.FindEmployeeFingerPrint(99).getEmployeeID());
    }

    @Test
    public void onlyNotSyncRowsAreListedCountedAndPaged() throws Exception {
        dao.AddEmployeeFingerPrint(finger("A", "NOTSYNC"));
        dao.AddEmployeeFingerPrint(finger("B", "SYNC"));
        dao.AddEmployeeFingerPrint(finger("C", "NOTSYNC"));
        dao.AddEmployeeFingerPrint(finger("D", "NOTSYNC"));
        // B was added as SYNC, so it is left out of the list, the count and every page.
        assertEquals(3, dao.getEmployeeFingerPrintNotSync().size());
        assertEquals(3, dao.getCountNotSync());
        // Paging counts only NOTSYNC rows: offset 0 gives A and C, offset 2 gives D, and offset 3
        // runs past the three rows.
        List<EmployeeFingerPrint> page = dao.getEmployeeFingerPrintNotSync(2, 0);
        assertEquals("A", page.get(0).getEmployeeID());
        assertEquals("C", page.get(1).getEmployeeID());
        assertArrayEquals(TEMPLATE, page.get(0).getFingerPrintAsBytes());
        assertEquals("D", dao.getEmployeeFingerPrintNotSync(2, 2).get(0).getEmployeeID());
        assertEquals(0, dao.getEmployeeFingerPrintNotSync(2, 3).size());
    }

    @Test
    public void syncedRowsLeaveTheNotSyncCount() throws Exception {
        long a = dao.AddEmployeeFingerPrint(finger("A", "NOTSYNC"));
        long b = dao.AddEmployeeFingerPrint(finger("B", "NOTSYNC"));
        dao.AddEmployeeFingerPrint(finger("C", "NOTSYNC"));
        // Ids go in as strings, and 99 matches nothing. a turns SYNC here and b through
        // markAsSynced, leaving only C unsynced.
        dao.updateStatusToSynced(Arrays.asList(String.valueOf(a), "99"));
        assertEquals(1, dao.markAsSynced(b));
        assertEquals(1, dao.getCountNotSync());
        assertEquals("SYNC", dao.FindEmployeeFingerPrint((int) a).getObservation());
    }

    @Test
    public void updateAndDeleteMatchTheLocalId() throws Exception {
        EmployeeFingerPrint f = finger("E1", "SYNC");
        // f keeps its SYNC observation but takes the id of a row stored as NOTSYNC, so the update
        // must overwrite the observation and the image path.
        f.setFingerPrintID(dao.AddEmployeeFingerPrint(finger("E1", "NOTSYNC")).intValue());
        f.setImgFingerPrint("server/path.png");
        dao.UpdateEmployeeFingerPrint(f);
        EmployeeFingerPrint stored = dao.FindEmployeeFingerPrint(f.getFingerPrintID());
        assertEquals("SYNC", stored.getObservation());
        assertEquals("server/path.png", stored.getImgFingerPrint());
        // After the update, image data reads back as an empty string rather than f's data value.
        assertEquals("", stored.getImgFingerData());
        assertEquals(1, dao.DeleteEmployeeFingerPrint(f.getFingerPrintID()));
        assertEquals(0, dao.getFingerCount());
    }

    @Test
    public void bulkInsertStoresRowsAsSyncAndReportsProgress() {
        List<String> progress = new ArrayList<>();
        // The rows are built with a null observation, yet no NOTSYNC row is counted afterwards, so
        // the bulk insert stores them as SYNC. The callback receives (current, total) and reports
        // 0/2 and then 2/2, with nothing in between.
        dao.insertFingerprintsBulk(Arrays.asList(finger("A", null), finger("B", null)),
                (current, total) -> progress.add(current + "/" + total));
        assertEquals(Arrays.asList("0/2", "2/2"), progress);
        assertEquals(2, dao.getFingerCount());
        assertEquals(0, dao.getCountNotSync());
    }

    @Test
    public void clearTableEmptiesItAndRestartsIdsAtOne() throws Exception {
        dao.AddEmployeeFingerPrint(finger("A", "NOTSYNC"));
        dao.AddEmployeeFingerPrint(finger("B", "NOTSYNC"));
        dao.clearTable();
        assertEquals(0, dao.getFingerCount());
        // Id 1 after two earlier inserts shows clearTable restarts the ids too.
        assertEquals(1L, (long) dao.AddEmployeeFingerPrint(finger("C", "NOTSYNC")));
    }

    @Test
    public void unknownIdsAndEmptyIdListsChangeNoRow() throws Exception {
        dao.AddEmployeeFingerPrint(finger("A", "NOTSYNC"));
        // Id 99 matches no row. A null list and an empty list are both accepted and change
        // nothing, so the one NOTSYNC row is still counted.
        assertEquals(0, dao.markAsSynced(99));
        assertEquals(0, dao.DeleteEmployeeFingerPrint(99));
        dao.updateStatusToSynced(null);
        dao.updateStatusToSynced(Collections.emptyList());
        assertEquals(1, dao.getCountNotSync());
    }
}
