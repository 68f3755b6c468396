/*
 * Exercises the Save button of EnrolFingerPrintActivity and the search and clone steps of
 * CloneFingerprintsActivity against WithServer's server, which records uploaded fingerprints as
 * JSON objects. await, also from WithServer, polls a condition. Save stores the row as SYNC with
 * the server's image path when the upload succeeds, and as NOTSYNC under a local name when it does
 * not. The clone tests upload rows as Sync would and empty the local table. Each then searches by
 * device or by employee id and clones, checking toasts, the result count, the summary and the
 * inserted rows.
 */
package UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.widget.AutoCompleteTextView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.elmelio.fap10_20.R;
import com.google.android.material.button.MaterialButtonToggleGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import DAO.EmployeeDAO;
import DAO.EmployeeFingerPrintDAO;
import NetCommunication.NetRequests;
import entity.Employee;
import entity.EmployeeFingerPrint;
import garteNix.ApiServiceClient;

/** Enrol (save) and Clone against the API server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EnrolCloneTest extends WithServer {

    /**
     * One application context serves every DAO and preference read in the test.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final EmployeeFingerPrintDAO fingerprints = new EmployeeFingerPrintDAO(app);

    @Before
    public void employeesAndDeviceName() {
        // Index 1 in save()'s employee spinner picks the second employee added, E2.
        new EmployeeDAO(app).AddEmployee(new Employee(0, "E1", "Ada", "B", "Lovelace"));
        new EmployeeDAO(app).AddEmployee(new Employee(0, "E2", "Alan", "M", "Turing"));
        // The device name set here is what the server records as enrolled_on and what the local
        // row keeps when the upload fails.
        Settings.Global.putString(app.getContentResolver(), Settings.Global.DEVICE_NAME, "TAB-1");
    }

    /** Picks E2 and "Index Right"; the last capture's template is what Save sends. */
    private void save() throws InterruptedException {
        EnrolFingerPrintActivity enrol = Robolectric.buildActivity(EnrolFingerPrintActivity.class).setup().get();
        ((Spinner) enrol.findViewById(R.id.employeeIDSp)).setSelection(1);
        ((Spinner) enrol.findViewById(R.id.fingerNameSp)).setSelection(1);
        // tempStringBase64 is set directly, so Save has a template without any scanner capture.
        enrol.tempStringBase64 = Base64.encodeToString(new byte[]{1, 2, 3}, Base64.DEFAULT);
        enrol.findViewById(R.id.btn_save).performClick();
        // Save uploads and inserts in the background, so the test waits for the single row.
        await(() -> fingerprints.getFingerCount() == 1);
    }

    @Test
    public void saveWithTheServerUpStoresSyncWithItsImagePath() throws Exception {
        save();
        EmployeeFingerPrint row = fingerprints.FindEmployeeFingerPrint(1);
        assertEquals("SYNC", row.getObservation());
        // The local row must hold the same imgFingerPrint value that the server recorded.
        assertEquals(server.fingerprints.get(0).get("imgFingerPrint").getAsString(), row.getImgFingerPrint());
        assertEquals("E2", row.getEmployeeID());
        assertEquals("Index Right", row.getDescription());
        assertEquals("TAB-1", server.fingerprints.get(0).get("enrolled_on").getAsString());
    }

    @Test
    public void saveWithNoServerStoresNotSyncUnderItsLocalName() throws Exception {
        // With the server stopped, the upload fails and the row is kept as NOTSYNC.
        server.stop();
        save();
        EmployeeFingerPrint row = fingerprints.getEmployeeFingerPrintNotSync(10, 0).get(0);
        // The local image name is the employee id, an underscore and the finger description with
        // its space removed: E2 and Index Right give E2_IndexRight.
        assertEquals("E2_IndexRight", fingerprints.FindEmployeeFingerPrint(1).getImgFingerPrint());
        assertEquals("TAB-1", row.getEnrolled_on());
        assertEquals("AQID", row.getFingerPrint());
    }

    /** The stand-in holds what TAB-1 enrolled offline and Sync sent up (E1 twice, E2); this base is empty. */
    private void heldByServer() throws Exception {
        // E1 twice and E2 once, all from TAB-1, so a device search finds 3 rows and an E1 search
        // finds 2.
        for (String employee : new String[]{"E1", "E1", "E2"}) {
            fingerprints.AddEmployeeFingerPrint(new EmployeeFingerPrint(0, employee, "AQID", null,
                    "iVBO", "NOTSYNC", "TAB-1", "Thumb Right"));
        }
        // The rows are read back from the table, so what is uploaded is what was stored.
        heldByServer(fingerprints.getEmployeeFingerPrintNotSync(10, 0));
    }

    /** Sends these rows up as Sync does, then empties this base. */
    private void heldByServer(List<EmployeeFingerPrint> sent) throws Exception {
        // The address comes from the signature preference, which the app's screens also read.
        String address = PreferenceManager.getDefaultSharedPreferences(app).getString("signature", "");
        // execute() blocks until the batch upload returns, so the server holds the rows before the
        // table is emptied.
        NetRequests.getClient("https://" + address + "/").create(ApiServiceClient.class)
                .uploadFingerprintsBatch("enrol_batch", sent).execute();
        // Once the table is empty, the server is the only source, so every row counted after
        // cloning came from it.
        fingerprints.clearTable();
    }

    /**
     * mode picks the toggle button, field the text box to fill and value its text. The click
     * starts the search, and its result arrives later.
     */
    private CloneFingerprintsActivity search(int mode, int field, String value) {
        CloneFingerprintsActivity clone = Robolectric.buildActivity(CloneFingerprintsActivity.class).setup().get();
        ((MaterialButtonToggleGroup) clone.findViewById(R.id.toggle_clone_mode)).check(mode);
        ((AutoCompleteTextView) clone.findViewById(field)).setText(value);
        clone.findViewById(R.id.btn_search).performClick();
        return clone;
    }

    private void cloneAll(CloneFingerprintsActivity clone, int count) throws Exception {
        TextView summary = clone.findViewById(R.id.tv_summary);
        // The results card and the summary only appear after background work, so both are awaited.
        await(() -> clone.findViewById(R.id.card_results).isShown());
        // The found count is shown in French with the number first.
        assertEquals(count + " empreinte(s) récupérée(s)", ((TextView) clone.findViewById(R.id.tv_result_count)).getText().toString());
        clone.findViewById(R.id.btn_clone).performClick();
        await(() -> summary.isShown());
        assertEquals("Succès ! " + count + " empreintes ont été ajoutées à la base locale.", summary.getText().toString());
        assertEquals(count, fingerprints.getFingerCount());
        // Ids restart at one after clearTable, so id count is the last cloned row, and it must be
        // stored as SYNC.
        assertEquals("SYNC", fingerprints.FindEmployeeFingerPrint(count).getObservation());
    }

    @Test
    public void cloneByDeviceInsertsWhatTheServerHoldsForIt() throws Exception {
        heldByServer();
        cloneAll(search(R.id.btn_mode_equipment, R.id.et_equipment_name, "TAB-1"), 3);
    }

    @Test
    public void cloneByMatriculeInsertsThatEmployeesFingerprints() throws Exception {
        heldByServer();
        cloneAll(search(R.id.btn_mode_matricule, R.id.et_matricule, "E1"), 2);
        // Row 2 is the second cloned row, and it must belong to E1 as well.
        assertEquals("E1", fingerprints.FindEmployeeFingerPrint(2).getEmployeeID());
    }

    @Test
    public void cloneSearchWithNothingToFindSaysSo() throws Exception {
        // An empty device name is refused at once with a toast, so no await is needed here.
        search(R.id.btn_mode_equipment, R.id.et_equipment_name, "");
        assertEquals("Veuillez faire une sélection", ShadowToast.getTextOfLatestToast());
        search(R.id.btn_mode_matricule, R.id.et_matricule, "E9");
        // The server holds nothing for E9, so only a toast reports the empty search.
        await(() -> "Aucune empreinte trouvée.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, fingerprints.getFingerCount());
    }

    @Test
    public void aCloneThatCannotBeStoredIsNotReportedAsDone() throws Exception {
        fingerprints.AddEmployeeFingerPrint(new EmployeeFingerPrint(0, "E1", "AQID", null, "iVBO", "NOTSYNC", "TAB-1", "Thumb Right"));
        EmployeeFingerPrint bad = new EmployeeFingerPrint(0, "E2", "AQID", null, "iVBO", "NOTSYNC", "TAB-1", "Thumb Right");
        // The second uploaded row carries a one-character fingerprint text.
        bad.setFingerPrint("A");
        heldByServer(Arrays.asList(fingerprints.getEmployeeFingerPrintNotSync(10, 0).get(0), bad));
        CloneFingerprintsActivity clone = search(R.id.btn_mode_equipment, R.id.et_equipment_name, "TAB-1");
        await(() -> clone.findViewById(R.id.card_results).isShown());
        clone.findViewById(R.id.btn_clone).performClick();
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Erreur lors du clonage"));
        // On failure no summary is shown; only the error toast reports it.
        assertFalse(clone.findViewById(R.id.tv_summary).isShown());
        // Zero rows means the valid first row was not kept either, so a clone stores all rows or
        // none.
        assertEquals(0, fingerprints.getFingerCount());
    }

    @Test
    public void withNoServerAddressEachScreenSaysSoAndSaveKeepsTheRow() throws Exception {
        // An empty signature is the case every screen treats as no configured address.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("signature", "").commit();
        search(R.id.btn_mode_equipment, R.id.et_equipment_name, "TAB-1");
        assertEquals("Adresse du serveur non configurée", ShadowToast.getTextOfLatestToast());
        SyncActivity sync = Robolectric.buildActivity(SyncActivity.class).setup().get();
        // Sync cannot start without an address, so its button is disabled.
        assertFalse(sync.findViewById(R.id.btn_sync_all).isEnabled());
        save();
        // Save still keeps the row locally, unsynced.
        assertEquals("NOTSYNC", fingerprints.FindEmployeeFingerPrint(1).getObservation());
    }

    @Test
    public void saveWithNoEmployeeStoredSaysSo() {
        // Local ids 1 and 2 are E1 and E2 from the @Before step; deleting both leaves Save with no
        // employee to pick.
        new EmployeeDAO(app).DeleteEmployee(1);
        new EmployeeDAO(app).DeleteEmployee(2);
        EnrolFingerPrintActivity enrol = Robolectric.buildActivity(EnrolFingerPrintActivity.class).setup().get();
        enrol.findViewById(R.id.btn_save).performClick();
        // Save fails before any upload, so one idle of the main looper is enough for the status to
        // show.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[Save] Failed\n no employee selected", ((TextView) enrol.findViewById(R.id.status_enrol)).getText().toString());
    }
}
