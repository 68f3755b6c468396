/*
 * Shows how many fingerprints, clocking entries and GPS positions are waiting in local storage,
 * and uploads them to the server in batches. Each of the three upload paths reads one batch from
 * its DAO, sends it through the Retrofit service, and on a confirmed response either marks the
 * rows synced (fingerprints) or deletes them (clocking and GPS) before calling itself again. A
 * path stops when its DAO returns no more rows, or goes to the shared error handler on any
 * failure. The "sync all" mode sets a shared flag, and each drained path then asks
 * checkSyncAllChain which module still has pending rows, so fingerprints, clocking and GPS run one
 * after another. onCreate must set up the DAOs and the API client before any button can start an
 * upload.
 */
package UI;

import DAO.ClockingHistoryDAO;
import DAO.DevicePositionDAO;
import DAO.EmployeeFingerPrintDAO;

import NetCommunication.NetRequests;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import garteNix.ApiServiceClient;
import garteNix.SyncResponse;

import com.google.gson.Gson;
import com.elmelio.fap10_20.R;

import entity.ClockingHistory;
import entity.DevicePosition;
import entity.EmployeeFingerPrint;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Screen that drives the manual synchronisation of local data with the server and keeps its three
 * counters and buttons in step with the database.
 */
public class SyncActivity extends AppCompatActivity {
    private TextView tvEmpreintesCount, tvPointagesCount, tvGpsCount;
    private Button btnSyncEmpreintes, btnSyncPointages, btnSyncGps, btnSyncAll;
    private ProgressBar progressEmpreintes, progressPointages, progressGps, progressAll;

    /**
     * Filled by updateCounts only to size the counters; the upload paths read their own batches
     * straight from the DAOs.
     */
    List<ClockingHistory> clockingHistoryToSync = new ArrayList<>();
    List<DevicePosition> devicePositionToSync = new ArrayList<>();

    List<EmployeeFingerPrint> employeeFingerPrints = new ArrayList<>();
    ClockingHistoryDAO clockingHistoryDAO = null;
    DevicePositionDAO devicePositionDAO = null;

    EmployeeFingerPrintDAO employeeFingerPrintDAO = null;

    /**
     * Host part of the server address, read from the "signature" preference; it stays empty when
     * that preference was never set.
     */
    String IpAdress = null;

    /**
     * Pending totals shown on screen; they are refreshed only by updateCounts, so they can lag
     * behind the database while an upload is running.
     */
    private int empreintesCount = 0;

    private int pointagesCount = 0;

    private int gpsCount = 0;

    /**
     * Created only when a server address exists; with an empty address it stays null and every
     * sync button is disabled.
     */
    ApiServiceClient apiService = null;
    /**
     * True while the chained "sync all" run is in progress; handleError and the end of the chain
     * set it back to false.
     */
    private boolean isSyncAllActive = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync);

        initializeViews();
        setupToolbar();

        // The counters are filled before this check, so the screen still shows pending totals even
        // when no server is configured.
        IpAdress = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("signature", "");

        clockingHistoryDAO = new ClockingHistoryDAO(getApplicationContext());

        devicePositionDAO = new DevicePositionDAO(getApplicationContext());

        employeeFingerPrintDAO = new EmployeeFingerPrintDAO(getApplicationContext());

        updateCounts();

        setupClickListeners();

        if (IpAdress.isEmpty()) {
            Toast.makeText(this, "Adresse du serveur non configurée", Toast.LENGTH_SHORT).show();
            setButtonsEnabled(false);
            return;
        }

        String BASE_URL = "https://" + IpAdress + "/";

        // The client is built on HTTPS with a trailing slash, so the endpoint paths declared in
        // ApiServiceClient are resolved against the host root.
        apiService = NetRequests.getClient(BASE_URL).create(ApiServiceClient.class);
    }

    private void initializeViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        tvEmpreintesCount = findViewById(R.id.tv_empreintes_count);
        tvPointagesCount = findViewById(R.id.tv_pointages_count);
        tvGpsCount = findViewById(R.id.tv_gps_count);

        btnSyncEmpreintes = findViewById(R.id.btn_sync_empreintes);
        btnSyncPointages = findViewById(R.id.btn_sync_pointages);
        btnSyncGps = findViewById(R.id.btn_sync_gps);
        btnSyncAll = findViewById(R.id.btn_sync_all);

        progressEmpreintes = findViewById(R.id.progress_empreintes);
        progressPointages = findViewById(R.id.progress_pointages);
        progressGps = findViewById(R.id.progress_gps);
        progressAll = findViewById(R.id.progress_all);
    }

    private void setupToolbar() {
        // The toolbar set as action bar in initializeViews is looked up again here so its back
        // arrow behaves like the system back action.
        Toolbar toolbar = findViewById(R.id.toolbar);
        // On gère le clic sur la flèche de retour ici
        toolbar.setNavigationOnClickListener(v -> {
            onBackPressed();
        });
    }

    /**
     * Reloads the three pending lists and turns a null or empty result into 0, so the labels
     * always show a number. Example: 3 fingerprints, 0 clocking rows and 12 positions give the
     * labels 3, 0 and 12.
     */
    private void updateCounts() {
        clockingHistoryToSync = clockingHistoryDAO.getAllClockingHistory();
        devicePositionToSync = devicePositionDAO.getAllDevicePosition();
        employeeFingerPrints = employeeFingerPrintDAO.getEmployeeFingerPrintNotSync();

        this.pointagesCount = (clockingHistoryToSync != null && !clockingHistoryToSync.isEmpty()) ? clockingHistoryToSync.size() : 0;
        this.gpsCount = (devicePositionToSync != null && !devicePositionToSync.isEmpty()) ? devicePositionToSync.size() : 0;
        this.empreintesCount = (employeeFingerPrints != null && !employeeFingerPrints.isEmpty()) ? employeeFingerPrints.size() : 0;


        tvEmpreintesCount.setText(String.valueOf(empreintesCount));
        tvPointagesCount.setText(String.valueOf(pointagesCount));
        tvGpsCount.setText(String.valueOf(gpsCount));
    }

    private void setupClickListeners() {
        btnSyncEmpreintes.setOnClickListener(v -> {
            // The check uses the count from the last updateCounts call, not a fresh database
            // query.
            if (empreintesCount > 0) {
                startSyncProcess();
            } else {
                Toast.makeText(this, "Toutes les empreintes sont déjà à jour", Toast.LENGTH_SHORT).show();
            }
        });

        btnSyncPointages.setOnClickListener(v -> syncPointages());
        btnSyncGps.setOnClickListener(v -> syncGps());
        btnSyncAll.setOnClickListener(v -> syncAll());
    }

    private void startSyncProcess() {
        progressEmpreintes.setVisibility(View.VISIBLE);
        btnSyncEmpreintes.setEnabled(false);
        // The argument is ignored by processNextBatch, which always reads from the start of the
        // unsynced set.
        processNextBatch(0); // On commence au premier lot
    }

    /**
     * Sends unsynced fingerprints 10 at a time. Reading always starts at position 0, because each
     * confirmed batch is marked synced and drops out of the next query. Example: 25 pending rows
     * give batches of 10, 10 and 5, then an empty query ends the loop.
     */
    private void processNextBatch(int offset) {
        int batchSize = 10;

        // On récupère toujours le premier lot non synchronisé
        List<EmployeeFingerPrint> batch = employeeFingerPrintDAO.getEmployeeFingerPrintNotSync(batchSize, 0);
        // The stop branch is run on the UI thread because it changes views, refreshes the counters
        // and may continue the "sync all" chain.
        Log.e("Taille Batch", "" + batch.size());
        // CONDITION D'ARRÊT : S'il n'y a plus rien en base, on s'arrête
        if (batch == null || batch.isEmpty()) {
            runOnUiThread(() -> {
                progressEmpreintes.setVisibility(View.GONE);
                btnSyncEmpreintes.setEnabled(true);
                updateCounts();

                if (isSyncAllActive) {
                    checkSyncAllChain();
                } else {
                    Toast.makeText(this, "Empreintes à jour", Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }

        progressEmpreintes.setVisibility(View.VISIBLE);
        btnSyncEmpreintes.setEnabled(false);

        // The fingerprint list goes to the service as an object, while the clocking and GPS paths
        // send a Gson JSON string.
        apiService.uploadFingerprintsBatch("enrol_batch", batch).enqueue(new Callback<SyncResponse>() {
            @Override
            public void onResponse(Call<SyncResponse> call, Response<SyncResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    // Only the state "SUCCESS_BATCH" counts as accepted; any other state stops the
                    // loop through handleError.
                    if ("SUCCESS_BATCH".equals(response.body().getData().getEtat())) {
                        List<String> ids = response.body().getData().getSyncedIds();
                        if (ids != null && !ids.isEmpty()) {
                            // 1. Marquer comme synchronisé
                            employeeFingerPrintDAO.updateStatusToSynced(ids);
                            // Only the ids returned by the server are marked, so rows it did not
                            // confirm stay unsynced and are offered again in the next batch.
                            Log.i("SYNC_EMPREINTE", ids.size() + " empreintes confirmées.");

                            // 2. On appelle le lot suivant
                            // Comme on a marqué les précédentes à '1',
                            // le DAO renverra normalement la suite au prochain appel.
                            startSyncProcess();
                        } else {
                            handleError("Le serveur n'a validé aucune empreinte.");
                        }
                    } else {
                        // Log explicite de l'état renvoyé par le serveur
                        handleError("Erreur d'état serveur pour les empreintes : " + response.body().getData().getEtat());
                        Log.e("SYNC_EMPREINTE", "Réponse serveur : " + response.body().toString());
                    }
                } else {
                    // --- LECTURE DE L'ERREUR BRUTE ---
                    String errorBody = "Vide";
                    // Reading the raw error body is only for the log; if it cannot be read, the
                    // text "Vide" is logged instead.
                    try {
                        if (response.errorBody() != null) {
                            errorBody = response.errorBody().string();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    Log.e("SYNC_EMPREINTE", "Erreur HTTP : " + response.code() + " - " + errorBody);
                    handleError("Code erreur Empreintes : " + response.code());
                }
            }

            @Override
            public void onFailure(Call<SyncResponse> call, Throwable t) {
                Log.e("SYNC_EMPREINTE", "Échec réseau Empreintes : " + t.getMessage(), t);
                handleError("Échec réseau Empreintes : " + t.getMessage());
            }
        });
    }

    /**
     * Common end of every failed upload: it cancels the "sync all" chain, hides all four progress
     * bars, re-enables every button and shows the message as a long toast.
     */
    private void handleError(String message) {
        runOnUiThread(() -> {
            isSyncAllActive = false;
            setButtonsEnabled(true);
            progressEmpreintes.setVisibility(View.GONE);
            progressPointages.setVisibility(View.GONE);
            progressGps.setVisibility(View.GONE);
            progressAll.setVisibility(View.GONE);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        });
    }


    /**
     * Clocking entries go in batches of 100. Confirmed rows are deleted, so the next call at
     * position 0 reads the rows that follow. Example: 250 pending rows give batches of 100, 100
     * and 50, then an empty query.
     */
    private void syncPointages() {
        int batchSize = 100;
        List<ClockingHistory> batch = clockingHistoryDAO.getClockingHistoryNotSync(batchSize, 0);

        if (batch == null || batch.isEmpty()) {
            runOnUiThread(() -> {
                progressPointages.setVisibility(View.GONE);
                btnSyncPointages.setEnabled(true);
                updateCounts();
                // In single-module mode the loop ends here quietly with no toast; only the chained
                // run continues.
                if (isSyncAllActive) checkSyncAllChain();
            });
            return;
        }

        btnSyncPointages.setEnabled(false);
        progressPointages.setVisibility(View.VISIBLE);

        // The batch is turned into one JSON string with Gson before it is sent.
        String jsonPayload = new Gson().toJson(batch);
        apiService.uploadClockingBatch("saveHistory_batch", jsonPayload).enqueue(new Callback<SyncResponse>() {
            @Override
            public void onResponse(Call<SyncResponse> call, Response<SyncResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    List<String> ids = response.body().getData().getSyncedIds();
                    if (ids != null && !ids.isEmpty()) {
                        // Only the ids the server returned are deleted, so unconfirmed rows remain
                        // and are offered again.
                        clockingHistoryDAO.deleteSyncedHistory(ids); // Suppression après succès
                        Log.i("SYNC_POINTAGE", ids.size() + " pointages confirmés.");
                        syncPointages(); // Lancer le lot suivant
                    } else {
                        handleError("Le serveur n'a validé aucun pointage.");
                    }
                } else {
                    handleError("Erreur Pointages: " + response.code());
                }
            }

            @Override
            public void onFailure(Call<SyncResponse> call, Throwable t) {
                handleError("Réseau Pointages: " + t.getMessage());
            }
        });
    }

    /**
     * GPS positions use the same pattern as clocking: batches of 100, confirmed rows deleted, then
     * a new call until the query comes back empty.
     */
    private void syncGps() {
        int batchSize = 100;
        List<DevicePosition> batch = devicePositionDAO.getDevicePositionNotSync(batchSize, 0);

        if (batch == null || batch.isEmpty()) {
            runOnUiThread(() -> {
                progressGps.setVisibility(View.GONE);
                btnSyncGps.setEnabled(true);
                updateCounts();
                // Called even when no "sync all" run is active; checkSyncAllChain returns at once
                // in that case.
                checkSyncAllChain();
            });
            return;
        }

        btnSyncGps.setEnabled(false);
        progressGps.setVisibility(View.VISIBLE);

        String jsonPayload = new Gson().toJson(batch);
        apiService.uploadGpsBatch("savePosition_batch", jsonPayload).enqueue(new Callback<SyncResponse>() {
            @Override
            public void onResponse(Call<SyncResponse> call, Response<SyncResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    List<String> ids = response.body().getData().getSyncedIds();
                    if (ids != null && !ids.isEmpty()) {
                        devicePositionDAO.deleteSyncedPositions(ids); // Suppression après succès
                        syncGps(); // Lancer le lot suivant
                    } else {
                        handleError("Le serveur n'a validé aucune ligne.");
                    }
                } else {
                    handleError("Erreur serveur : " + response.code());
                }
            }

            @Override
            public void onFailure(Call<SyncResponse> call, Throwable t) {
                handleError("Échec réseau : " + t.getMessage());
            }
        });
    }

    private void syncAll() {
        // Uses the cached counters from the last updateCounts; a zero total starts nothing.
        if (empreintesCount + pointagesCount + gpsCount == 0) {
            Toast.makeText(this, "Rien à synchroniser", Toast.LENGTH_SHORT).show();
            return;
        }

        // The flag must be set before the first upload so that the drained fingerprint path hands
        // control to checkSyncAllChain instead of showing its own toast.
        isSyncAllActive = true;
        setButtonsEnabled(false);
        progressAll.setVisibility(View.VISIBLE);

        // On lance la première étape. Le callback onResponse se chargera de lancer la suivante.
        startSyncProcess();
    }

    private void checkSyncAllChain() {
        // Each step asks the DAOs for fresh counts, so a module that ended with rows still pending
        // is started again before the next module runs. Once fingerprints, clocking and GPS all
        // report zero, the chain closes and the buttons come back.
        if (!isSyncAllActive) return;

        // On vérifie quel module a encore des données
        if (employeeFingerPrintDAO.getCountNotSync() > 0) {
            startSyncProcess(); // Relance le premier
        } else if (clockingHistoryDAO.getCountNotSync() > 0) {
            syncPointages();
        } else if (devicePositionDAO.getCountNotSync() > 0) {
            syncGps();
        } else {
            isSyncAllActive = false;
            runOnUiThread(() -> {
                progressAll.setVisibility(View.GONE);
                setButtonsEnabled(true);
                Toast.makeText(this, "Synchronisation globale terminée !", Toast.LENGTH_LONG).show();
            });
        }
    }

    /**
     * Toggles all four sync buttons together; the progress bars are handled by the callers.
     */
    private void setButtonsEnabled(boolean enabled) {
        btnSyncEmpreintes.setEnabled(enabled);
        btnSyncPointages.setEnabled(enabled);
        btnSyncGps.setEnabled(enabled);
        btnSyncAll.setEnabled(enabled);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The system bars are hidden again each time the window regains focus, since a dialog or toast
     * can bring them back.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            hideSystemUI();
        }
    }

    private void hideSystemUI() {
        // The sticky immersive flag lets a swipe show the bars for a moment, and they then hide
        // again on their own; the layout flags keep the content laid out as if the bars were
        // absent.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // Enlève les boutons Précédent/Home/...
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );
    }
}
