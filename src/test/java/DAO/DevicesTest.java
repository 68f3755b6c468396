/*
 * Checks DeviceDAO under Robolectric: added devices come back in insertion order, and clearTable
 * both empties the table and lets the next insert take id 1 again.
 */
package DAO;

import static org.junit.Assert.assertEquals;

import entity.Device;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Data layer, devices: DeviceDAO on the app's SQLite base. */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

    private final DeviceDAO dao = new DeviceDAO(RuntimeEnvironment.getApplication());

    @Test
    public void addedDevicesAreListed() {
        // AddDevice returns the new row id, 1 on an empty table.
        assertEquals(1L, (long) dao.AddDevice("TAB-1", "hall", 41));
        dao.AddDevice("TAB-2", "gate", 42);
        List<Device> devices = dao.getAllDevice();
        assertEquals(2, devices.size());
        assertEquals("TAB-1", devices.get(0).getName());
        assertEquals("TAB-2", devices.get(1).getName());
    }

    @Test
    public void clearTableEmptiesItAndRestartsIdsAtOne() {
        dao.AddDevice("TAB-1", "hall", 41);
        dao.AddDevice("TAB-2", "gate", 42);
        dao.clearTable();
        assertEquals(0, dao.getAllDevice().size());
        // Id 1 after two earlier inserts shows the ids restarted.
        assertEquals(1L, (long) dao.AddDevice("TAB-3", "yard", 43));
    }
}
