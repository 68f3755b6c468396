/*
 * Shows a toolbar screen whose body is a preference fragment built from the root_preferences XML.
 * The fragment is added only on first creation, and the toolbar's navigation icon acts as Back.
 */
package UI;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

import com.elmelio.fap10_20.R;
import com.elmelio.fap10_20.databinding.SettingsActivityBinding;

/**
 * Edits the app's settings: the server address (preference "signature") that Enrol, Sync and Clone
 * read from the default SharedPreferences.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SettingsActivityBinding binding = SettingsActivityBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // On recreation the fragment manager restores the existing fragment itself, so replacing
        // only when there is no saved state keeps a single SettingsFragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.settings, new SettingsFragment())
                    .commit();
        }
        binding.toolbar.setNavigationOnClickListener(v -> onBackPressed());
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // rootKey is passed through so that a nested preference screen can be shown as the
            // root.
            setPreferencesFromResource(R.xml.root_preferences, rootKey);
        }
    }
}
