/*
 * Walks the app's first screens under Robolectric by clicking their views and reading the intents
 * they start. Login must start HomeActivity only for the admin credentials and must otherwise show
 * a toast. Each Home button must open its own screen, and the toolbar's navigation button must
 * restart at LoginActivity in a cleared task. Settings must store the typed server address as the
 * signature preference.
 */
package UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import org.robolectric.RuntimeEnvironment;

import com.elmelio.fap10_20.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Log in, Home menu, Settings, through the screens as the app opens them. */
@RunWith(RobolectricTestRunner.class)
public class LoginHomeSettingsTest {

    /**
     * Fills both fields and clicks login, then returns the next started intent, or null when login
     * started nothing.
     */
    private static Intent login(String user, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.UserName)).setText(user);
        ((EditText) activity.findViewById(R.id.Pwd)).setText(password);
        activity.findViewById(R.id.btn_login).performClick();
        // getNextStartedActivity removes the intent it returns from the shadow's queue, so each
        // call sees only the newest start.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void loginOpensHomeOnlyForTheAdminCredentials() {
        Intent next = login("admin", "<ADMIN_PASSWORD>");
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());

        // A wrong password starts nothing and shows the incorrect-credentials toast.
        assertEquals(null, login("admin", "wrong"));
        assertEquals("Login or Password Incorrect", ShadowToast.getTextOfLatestToast());

        // An empty password also starts nothing, but shows a different toast.
        assertEquals(null, login("admin", ""));
        assertEquals("The input must be completed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void homeButtonsOpenTheirScreensAndNavigationRestartsAtTheLauncher() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // buttons and screens pair up by index.
        int[] buttons = {R.id.btn_enrol, R.id.btn_settings, R.id.btn_sync, R.id.btn_clone};
        Class<?>[] screens = {EnrolFingerPrintActivity.class, SettingsActivity.class,
                SyncActivity.class, CloneFingerprintsActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(),
                    shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }

        Toolbar toolbar = home.findViewById(R.id.toolbar);
        // the navigation button is the toolbar's last child, its ImageButton
        toolbar.getChildAt(toolbar.getChildCount() - 1).performClick();
        Intent restart = shadowOf(home).getNextStartedActivity();
        assertNotNull(restart);
        assertEquals(LoginActivity.class.getName(), restart.getComponent().getClassName());
        // Only the two flags are masked out and compared, so other flags on the intent do not
        // matter, but both of these must be set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK,
                restart.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Test
    public void serverAddressTypedInSettingsIsTheSignaturePreference() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Idling lets the settings fragment attach before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentById(R.id.settings);
        // The key is signature, the preference that the other screens read as the server address.
        Preference signature = fragment.findPreference("signature");
        signature.performClick();
        // Clicking the preference opens its edit dialog through the main looper, so the looper is
        // idled before the dialog is fetched.
        shadowOf(Looper.getMainLooper()).idle();

        androidx.appcompat.app.AlertDialog dialog =
                (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText("127.0.0.1:8443");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The positive button must write the typed text to the default shared preferences under
        // the key signature.
        assertEquals("127.0.0.1:8443", PreferenceManager.getDefaultSharedPreferences(
                RuntimeEnvironment.getApplication()).getString("signature", null));
    }
}
