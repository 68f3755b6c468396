/*
 * Drives EnrolFingerPrintActivity through its capture and save buttons under Robolectric with
 * native graphics. ShadowFingerprintScanner and ShadowISOANSI take the place of the scanner and
 * template code. The device model is set before the activity is built, because it decides between
 * the INIT dialog and FingerSDK start-up, and waitFor pumps the main looper until a background
 * result appears. Capture fails while FingerSDK's private isInit flag is false. It succeeds once
 * that flag is forced true and a frame is placed on the scanner, and the saved row must then match
 * the shown bitmap and the template ShadowISOANSI computes.
 */
package UI;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Looper;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.brivetec.finger.Frames;
import com.brivetec.finger.ShadowFingerprintScanner;
import com.elmelio.fap10_20.R;
import com.ixtavex.fingerprint.ShadowISOANSI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import BLL.BusinessProcess;
import DAO.EmployeeDAO;
import DAO.EmployeeFingerPrintDAO;
import entity.Employee;
import entity.EmployeeFingerPrint;

/** Enrol capture: the capture button through FingerSDK to the sensor, image and algorithm stand-ins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EnrolCaptureTest {

    /**
     * The scanner shadow's state is static, so each test starts with no finger on the sensor.
     */
    @Before
    public void liftFinger() {
        ShadowFingerprintScanner.liftFinger();
    }

    /**
     * Polls value until done accepts it or ten seconds pass, idling the main looper at the start
     * of each round so posted UI work runs. On timeout it returns the last value, and the caller's
     * assertion reports the failure.
     */
    private static <T> T waitFor(Supplier<T> value, Predicate<T> done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = value.get();
            if (done.test(v) || System.currentTimeMillis() > end) return v;
            Thread.sleep(20);
        }
    }

    private static String capture(EnrolFingerPrintActivity activity) throws InterruptedException {
        TextView status = activity.findViewById(R.id.status_enrol);
        // Clearing the status first lets waitFor tell the new result from an earlier one.
        status.setText("");
        activity.findViewById(R.id.btn_enrol).performClick();
        return waitFor(() -> status.getText().toString(), s -> !s.isEmpty());
    }

    private static Object fingerSDK(EnrolFingerPrintActivity activity) {
        // fingerSDK is a private field of the activity, so it is read by reflection.
        return ReflectionHelpers.getField(activity, "fingerSDK");
    }

    @Test
    public void anUnsupportedModelGetsTheInitDialogWithTryAgain() {
        // With the default model, setup shows the INIT dialog with the model name as its message.
        Robolectric.buildActivity(EnrolFingerPrintActivity.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("INIT", shadowOf(dialog).getTitle());
        assertEquals(Build.MODEL, shadowOf(dialog).getMessage());
        assertEquals("Try Again", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
    }

    @Test
    public void onTheTabletTheLicenceIsRefusedSoCaptureFails() throws Exception {
        // FP08 gets past the model check; the model has to be set before the activity is built.
        ShadowBuild.setModel("FP08");
        EnrolFingerPrintActivity activity = Robolectric.buildActivity(EnrolFingerPrintActivity.class).setup().get();
        // The licence check finishes in the background, so the test waits for the License failed
        // entry under the FingerSDK log tag.
        waitFor(() -> ShadowLog.getLogsForTag("FingerSDK"),
                logs -> logs.stream().anyMatch(log -> log.msg.equals("License failed")));
        assertFalse((Boolean) ReflectionHelpers.getField(fingerSDK(activity), "isInit"));
        // A refused licence is only logged; no dialog is shown.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        ShadowFingerprintScanner.placeFinger(Frames.finger(true), Frames.WIDTH, Frames.HEIGHT);
        assertEquals("[Capture] Failed", capture(activity));
    }

    @Test
    public void behindTheLicenceAFrameIsCapturedShownAndSaved() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new EmployeeDAO(app).AddEmployee(new Employee(0, "E7", "Ada", null, "Lovelace"));
        // no API server at this address: the row is kept NOTSYNC
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("signature", "127.0.0.1:1").commit();
        ShadowBuild.setModel("FP08");
        EnrolFingerPrintActivity activity = Robolectric.buildActivity(EnrolFingerPrintActivity.class).setup().get();
        // Forcing isInit to true bypasses the refused licence, so capture reaches the scanner
        // shadow.
        ReflectionHelpers.setField(fingerSDK(activity), "isInit", true);

        assertEquals("[Capture] Failed", capture(activity)); // no finger on the sensor

        byte[] frame = Frames.finger(true);
        ShadowFingerprintScanner.placeFinger(frame, Frames.WIDTH, Frames.HEIGHT);
        assertEquals("[Capture] Success", capture(activity));
        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.iv_finger)).getDrawable()).getBitmap();
        assertEquals(Frames.WIDTH, shown.getWidth());
        // Pixel (7, 5) must carry the value of frame byte 5 * WIDTH + 7, read row by row. The &
        // 0xff turns both the signed byte and the colour's lowest channel into 0..255.
        assertEquals(frame[5 * Frames.WIDTH + 7] & 0xff, shown.getPixel(7, 5) & 0xff);

        activity.findViewById(R.id.btn_save).performClick();
        EmployeeFingerPrintDAO dao = new EmployeeFingerPrintDAO(app);
        // Save writes the row in the background, so the table is polled until a row appears.
        List<EmployeeFingerPrint> rows = waitFor(dao::getAllEmployeeFingerPrint, list -> !list.isEmpty());
        EmployeeFingerPrint row = rows.get(0);
        byte[] template = ShadowISOANSI.template(frame, Frames.WIDTH, Frames.HEIGHT);
        // The decoded stored template is cut or zero-padded to the computed template's length
        // before the two are compared.
        assertArrayEquals(template, Arrays.copyOf(Base64.decode(row.getFingerPrint(), Base64.DEFAULT), template.length));
        assertEquals(BusinessProcess.bitmapToBase64(shown), row.getImgFingerData());
        assertEquals("NOTSYNC", row.getObservation());
        // The image name must start with the employee id and an underscore; the rest is not
        // checked.
        assertTrue(row.getImgFingerPrint(), row.getImgFingerPrint().startsWith("E7_"));
    }
}
