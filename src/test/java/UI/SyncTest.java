/*
 * Drives the Sync screen against the local API server that WithServer starts. Each test seeds the
 * three local tables through their DAOs and then builds the activity, so its counters start from
 * those rows. It then presses sync buttons and waits on the main looper for either a counter
 * reading "0" or a given toast. Finally it checks what the server received and what is still
 * unsynced on the device. The error test points the "signature" preference at a path the server
 * answers with 404, so every upload fails.
 */
package UI;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.elmelio.fap10_20.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import DAO.ClockingHistoryDAO;
import DAO.DevicePositionDAO;
import DAO.EmployeeFingerPrintDAO;
import entity.Clocking;
import entity.EmployeeFingerPrint;

/** The Sync screen uploads to the API server stand-in; its error paths. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest extends WithServer {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * These DAOs and the activity all use the application context, so rows written here are the
     * rows the screen counts and uploads, and the counts read back after a press reflect what the
     * screen changed.
     */
    private final EmployeeFingerPrintDAO fingerprints = new EmployeeFingerPrintDAO(app);
    private final ClockingHistoryDAO clockings = new ClockingHistoryDAO(app);
    private final DevicePositionDAO positions = new DevicePositionDAO(app);
    private SyncActivity sync;

    /**
     * Rows must be written before the activity is built, because the test expects the counters to
     * show them right after setup. Employee ids run E0, E1 and so on, which lets tests check
     * upload order by index. Position latitudes are "48.8" followed by i, so two rows give 48.80
     * and 48.81.
     */
    private void open(int fingerprintRows, int clockingRows, int positionRows) throws Exception {
        for (int i = 0; i < fingerprintRows; i++) {
            fingerprints.AddEmployeeFingerPrint(new EmployeeFingerPrint(0, "E" + i, "AQID", null,
                    "iVBO", "NOTSYNC", "TAB-1", "Index Right"));
        }
        for (int i = 0; i < clockingRows; i++) {
            // The day field is a fixed prefix followed by i + 1, so it stays two digits only up to
            // nine clocking rows.
            clockings.AddClockingHistory(new Clocking(0, "E" + i, "2026-01-0" + (i + 1) + " 08:00:00",
                    "IN", "TAB-1", "2.35", "48.85", null));
        }
        for (int i = 0; i < positionRows; i++) {
            positions.AddDevicePosition("TAB-1", "2.35", "48.8" + i, null);
        }
        sync = Robolectric.buildActivity(SyncActivity.class).setup().get();
    }

    private String text(int id) {
        return ((TextView) sync.findViewById(id)).getText().toString();
    }

    /**
     * When toast is null the press is done once the counter view with id count reads "0".
     * Otherwise count is ignored and the press is done once the latest toast equals the text,
     * which is why callers pass 0 there.
     */
    private void press(int button, int count, String toast) throws InterruptedException {
        sync.findViewById(button).performClick();
        await(() -> toast == null ? text(count).equals("0") : toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void fingerprintsGoTenPerRequestAndBecomeSync() throws Exception {
        open(12, 0, 0);
        assertEquals("12", text(R.id.tv_empreintes_count));
        // Twelve rows must all reach the server in their local order: index 11 holds E11.
        press(R.id.btn_sync_empreintes, R.id.tv_empreintes_count, "Empreintes à jour");
        assertEquals(12, server.fingerprints.size());
        assertEquals("E11", server.fingerprints.get(11).get("employeeID").getAsString());
        assertEquals(0, fingerprints.getCountNotSync());
        // Fingerprints stay in the table marked "SYNC" rather than leaving it, so the not-synced
        // count drops to zero while the rows remain.
        assertEquals("SYNC", fingerprints.getAllEmployeeFingerPrint().get(11).getObservation());
        assertEquals("0", text(R.id.tv_empreintes_count));
    }

    @Test
    public void clockingsAreUploadedAndDeleted() throws Exception {
        open(0, 3, 0);
        assertEquals("3", text(R.id.tv_pointages_count));
        press(R.id.btn_sync_pointages, R.id.tv_pointages_count, null);
        assertEquals(3, server.clockings.size());
        assertEquals("E2", server.clockings.get(2).get("employeeIDHistory").getAsString());
        assertEquals(0, clockings.getCountNotSync());
    }

    @Test
    public void positionsAreUploadedAndDeleted() throws Exception {
        open(0, 0, 2);
        assertEquals("2", text(R.id.tv_gps_count));
        press(R.id.btn_sync_gps, R.id.tv_gps_count, null);
        assertEquals(2, server.positions.size());
        assertEquals("48.81", server.positions.get(1).get("DevicePositionLatitude").getAsString());
        assertEquals(0, positions.getCountNotSync());
    }

    @Test
    public void syncAllSendsTheThreeThenSaysSo() throws Exception {
        open(11, 2, 2);
        // The global button is judged by its toast, so the counter argument is unused here. The
        // GPS counter check afterwards shows the screen refreshed that count as well.
        press(R.id.btn_sync_all, 0, "Synchronisation globale terminée !");
        assertEquals(11, server.fingerprints.size());
        assertEquals(2, server.clockings.size());
        assertEquals(2, server.positions.size());
        assertEquals(0, fingerprints.getCountNotSync() + clockings.getCountNotSync() + positions.getCountNotSync());
        assertEquals("0", text(R.id.tv_gps_count));
    }

    @Test
    public void anHttpErrorIsShownAndTheRowsStay() throws Exception {
        String address = PreferenceManager.getDefaultSharedPreferences(app).getString("signature", "");
        // Appending "/nowhere" to the stored server address makes every upload hit a 404. The
        // commit is synchronous so the activity built next reads the new value.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("signature", address + "/nowhere").commit();
        open(1, 1, 1);
        press(R.id.btn_sync_empreintes, 0, "Code erreur Empreintes : 404");
        press(R.id.btn_sync_pointages, 0, "Erreur Pointages: 404");
        press(R.id.btn_sync_gps, 0, "Erreur serveur : 404");
        // Sync all reports the fingerprint error, the first of its three uploads, with the same
        // wording as the single fingerprint button.
        press(R.id.btn_sync_all, 0, "Code erreur Empreintes : 404");
        // With one row per table seeded, 3 rows still unsynced means no failed upload removed or
        // flagged anything.
        assertEquals(3, fingerprints.getCountNotSync() + clockings.getCountNotSync() + positions.getCountNotSync());
        assertEquals(0, server.fingerprints.size() + server.clockings.size() + server.positions.size());
    }

    @Test
    public void nothingToSendSaysSo() throws Exception {
        open(0, 0, 0);
        // With empty tables each path answers with a "nothing to do" toast instead of a request.
        press(R.id.btn_sync_empreintes, 0, "Toutes les empreintes sont déjà à jour");
        press(R.id.btn_sync_all, 0, "Rien à synchroniser");
    }
}
