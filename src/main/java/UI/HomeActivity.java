/*
 * Menu screen whose four buttons each start one activity: enrolment, settings, sync or fingerprint
 * cloning. The toolbar navigation relaunches the app from its launcher entry and closes this
 * screen. Sticky immersive mode is set again each time the window regains focus.
 */
package UI;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.elmelio.fap10_20.R;

public class HomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        Button btnEnrol = findViewById(R.id.btn_enrol);
        Button btnSettings = findViewById(R.id.btn_settings);
        Button btnSync = findViewById(R.id.btn_sync);
        Button btn_clone = findViewById(R.id.btn_clone);

        setupToolbar();
        // Each button starts its activity on top of this one, so Back returns here.
        btnEnrol.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent vers = new Intent(HomeActivity.this, EnrolFingerPrintActivity.class);
                startActivity(vers);

            }
        });

        btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent vers = new Intent(HomeActivity.this, SettingsActivity.class);
                startActivity(vers);

            }
        });

        btnSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent vers = new Intent(HomeActivity.this, SyncActivity.class);
                startActivity(vers);

            }
        });

        btn_clone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent vers = new Intent(HomeActivity.this, CloneFingerprintsActivity.class);
                startActivity(vers);

            }
        });
}

    private void setupToolbar() {

        Toolbar toolbar = findViewById(R.id.toolbar);

        toolbar.setNavigationOnClickListener(v -> restartApp());

    }

    /**
     * Starts the package's launch activity with CLEAR_TOP and NEW_TASK, then finishes this screen.
     * If the package has no launch intent, nothing happens.
     */
    private void restartApp() {

        Intent intent = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(getBaseContext().getPackageName());

        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }


    }

    /**
     * The bars can reappear while dialogs or other windows hold focus, so the flags are applied
     * again once focus comes back.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            hideSystemUI();
        }
    }

    /**
     * Enables sticky immersive mode.
     */
    private void hideSystemUI() {
        // Set the IMMERSIVE_STICKY flag.
        // Set the content to appear under the system bars so that the content
        // doesn't resize when the system bars. Hide the status bars and other OS-level
        // chrome (immersive mode).

        getWindow().getDecorView().setSystemUiVisibility(

                // Do not let system steal touches for showing the navigation bar

                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);


    }
}
