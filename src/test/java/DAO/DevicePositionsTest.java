/*
 * Checks DevicePositionDAO on the app's database under Robolectric: positions added through add
 * are read back whole, paged by size and offset in insertion order, counted as not yet synced, and
 * removed one at a time or by a list of ids. Every test expects an empty table at its start, with
 * ids beginning at one.
 */
package DAO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import entity.DevicePosition;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Data layer, device positions: DevicePositionDAO on the app's SQLite base. */
@RunWith(RobolectricTestRunner.class)
public class DevicePositionsTest {

    private final DevicePositionDAO dao = new DevicePositionDAO(RuntimeEnvironment.getApplication());

    private long add(String name) {
        // Returns the new row id, which the delete test passes back. Longitude comes before
        // latitude in the argument order, and no test reads the fourth argument.
        return dao.AddDevicePosition(name, "2.35", "48.85", "ignored");
    }

    @Test
    public void addedPositionIsListedWithTheLocalTimeAndCounted() {
        add("TAB-1");
        DevicePosition p = dao.getAllDevicePosition().get(0);
        assertEquals(1L, (long) p.getDevicePositionID());
        assertEquals("TAB-1", p.getDeviceName());
        // The date is not passed in, so only its yyyy-MM-dd HH:mm:ss shape can be asserted.
        assertTrue(p.getDevicePositionDate().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("2.35", p.getDevicePositionLongitude());
        assertEquals("48.85", p.getDevicePositionLatitude());
        assertEquals(1, dao.getCountNotSync());
    }

    @Test
    public void pagesComeInTableOrder() {
        add("A");
        add("B");
        add("C");
        // The arguments are page size, then offset. With three rows, (2, 0) yields A and B, (2, 2)
        // yields only C, and (2, 3) runs past the end to an empty list.
        List<DevicePosition> page = dao.getDevicePositionNotSync(2, 0);
        assertEquals("A", page.get(0).getDeviceName());
        assertEquals("B", page.get(1).getDeviceName());
        assertEquals("C", dao.getDevicePositionNotSync(2, 2).get(0).getDeviceName());
        assertEquals(0, dao.getDevicePositionNotSync(2, 3).size());
    }

    @Test
    public void deletesRemoveTheirRows() {
        long a = add("A");
        long b = add("B");
        add("C");
        assertEquals(1, dao.deleteDevicePosition(a));
        // Id 99 matches no row and must not make the call fail; after a and b are gone only C
        // remains.
        dao.deleteSyncedPositions(Arrays.asList(String.valueOf(b), "99"));
        assertEquals(1, dao.getCountNotSync());
        assertEquals("C", dao.getAllDevicePosition().get(0).getDeviceName());
    }

    @Test
    public void unknownIdsAndEmptyIdListsChangeNoRow() {
        add("A");
        assertEquals(0, dao.deleteDevicePosition(99));
        dao.deleteSyncedPositions(null);
        dao.deleteSyncedPositions(Collections.emptyList());
        assertEquals(1, dao.getCountNotSync());
    }
}
