/*
 * Login form that checks the typed name and password against fixed values and opens HomeActivity
 * on a match. Empty fields and wrong values each show a long toast. Sticky immersive mode is set
 * again whenever the window regains focus.
 */
package UI;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.elmelio.fap10_20.R;

public class LoginActivity extends AppCompatActivity {

    EditText EduserName = null;
    EditText Edpass = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Button btn = findViewById(R.id.btn_login);
        EduserName = findViewById(R.id.UserName);
        Edpass = findViewById(R.id.Pwd);

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Writes the typed user name to the log at error level on every click.
                Log.e("EduserName", EduserName.getText().toString());
                // Both fields must be non-empty before they are compared. An empty field gives the
                // "must be completed" toast even if the other one is correct.
                if (!EduserName.getText().toString().isEmpty() && !Edpass.getText().toString().isEmpty()) {
                    if(EduserName.getText().toString().equals("admin") && Edpass.getText().toString().equals("<ADMIN_PASSWORD>"))
                    {
                        // This screen is not finished after a match, so Back from HomeActivity
                        // returns to the login form.
                        Intent vers = new Intent(LoginActivity.this, HomeActivity.class);
                        startActivity(vers);
                    }
                    else
                    {
                        Toast.makeText(LoginActivity.this, "Login or Password Incorrect", Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(LoginActivity.this, "The input must be completed", Toast.LENGTH_LONG).show();
                }

            }
        });

    }

    /**
     * The immersive flags are applied again whenever focus returns, for example after a toast or
     * the keyboard.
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
