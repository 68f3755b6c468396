/*
 * Fetches employee fingerprint records from a server, either by device name or by employee ID, and
 * copies them into the local database. onCreate creates the DAOs, binds the views, fills the two
 * autocomplete fields from local devices and employees, wires the listeners and reads the server
 * host from the default shared preferences. A search enqueues a Retrofit call whose callback
 * stores the records in fetchedList and fills the results card. The clone button then passes that
 * same list to a bulk insert on a worker thread, which reports progress back to the UI thread. A
 * search must succeed before cloning has anything to insert.
 */
package UI;

import DAO.DeviceDAO;
import DAO.EmployeeDAO;
import DAO.EmployeeFingerPrintDAO;

import NetCommunication.NetRequests;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import garteNix.ApiServiceClient;
import garteNix.FingerprintResponse;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.elmelio.fap10_20.R;

import entity.Device;
import entity.Employee;
import entity.EmployeeFingerPrint;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CloneFingerprintsActivity extends AppCompatActivity {

    // UI Components
    private MaterialToolbar toolbar;
    private MaterialButtonToggleGroup toggleGroup;
    private LinearLayout containerEquipment, containerMatricule;
    private AutoCompleteTextView autoEquipment, autoMatricule;
    private Button btnSearch;
    private MaterialCardView cardResults, cardProgress, cardSummary;
    private LinearProgressIndicator progressBar;
    private TextView tvProgressStatus, tvProgressPercent, tvResultTitle, tvResultCount, tvTotalSize;
    private EmployeeFingerPrintDAO dao;
    private DeviceDAO deviceDAO;
    private EmployeeDAO employeeDAO;
    private TextView tvProgressDetails;
    public String IpAdress = null;

    /**
     * Starts empty, so pressing clone before any search only shows the empty-list toast; each
     * successful response replaces it entirely rather than appending, and the worker thread and
     * its progress updates read it.
     */
    private List<EmployeeFingerPrint> fetchedList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clone_fingerprints);
        dao = new EmployeeFingerPrintDAO(this);
        employeeDAO = new EmployeeDAO(this);
        deviceDAO = new DeviceDAO(this);
        initViews();
        // Must come after initViews, because toolbar stays null until findViewById has run.
        setSupportActionBar(toolbar);

        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        setupSearchLists();
        setupListeners();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        IpAdress = prefs.getString("signature", "");
    }

    private void initViews() {
        toggleGroup = findViewById(R.id.toggle_clone_mode);
        containerEquipment = findViewById(R.id.container_equipment);
        containerMatricule = findViewById(R.id.container_matricule);
        autoEquipment = findViewById(R.id.et_equipment_name);
        autoMatricule = findViewById(R.id.et_matricule);

        cardResults = findViewById(R.id.card_results);
        cardProgress = findViewById(R.id.card_progress);
        cardSummary = findViewById(R.id.card_summary);

        progressBar = findViewById(R.id.progress_bar);
        tvProgressStatus = findViewById(R.id.tv_progress_status);
        tvProgressPercent = findViewById(R.id.tv_progress_percent);

        toolbar = findViewById(R.id.toolbar);

        // IDs pour le résultat
        tvResultTitle = findViewById(R.id.tv_result_title);
        tvResultCount = findViewById(R.id.tv_result_count);
        tvTotalSize = findViewById(R.id.tv_total_size);
        tvProgressDetails = findViewById(R.id.tv_progress_details);

        btnSearch = findViewById(R.id.btn_search);
    }

    /**
     * The suggestions are taken once, when the activity is created, from every locally stored
     * device name and employee ID, so records added later appear only after the activity is
     * recreated; duplicate names appear twice.
     */
    private void setupSearchLists() {
        List<String> listTablettes = new ArrayList<>();
        List<String> listMatricules = new ArrayList<>();
        List<Device> listTablettesObjets = deviceDAO.getAllDevice();
        List<Employee> listEmployee = employeeDAO.getAllEmployee();

        for (Employee employee : listEmployee) {
            listMatricules.add(employee.getEmployeeID());
        }
        for (Device device : listTablettesObjets) {
            listTablettes.add(device.getName());
        }

        ArrayAdapter<String> adapterEquip = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, listTablettes);
        ArrayAdapter<String> adapterMatricule = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, listMatricules);

        autoEquipment.setAdapter(adapterEquip);
        autoMatricule.setAdapter(adapterMatricule);

        // Opens the full suggestion list on any touch, even with no text typed; returning false
        // lets the field still handle the touch itself, for focus and cursor.
        autoEquipment.setOnTouchListener((v, event) -> {
            autoEquipment.showDropDown();
            return false;
        });

        autoMatricule.setOnTouchListener((v, event) -> {
            autoMatricule.showDropDown();
            return false;
        });
    }

    private void setupListeners() {
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        // Only the checked event acts, so the unchecked event of the previous button changes
        // nothing; any checked button other than the equipment one counts as employee-ID mode.
        toggleGroup.addOnButtonCheckedListener((group, checkedId, isChecked) -> {
            if (isChecked) {
                if (checkedId == R.id.btn_mode_equipment) {
                    containerEquipment.setVisibility(View.VISIBLE);
                    containerMatricule.setVisibility(View.GONE);
                } else {
                    containerEquipment.setVisibility(View.GONE);
                    containerMatricule.setVisibility(View.VISIBLE);
                }
            }
        });

        btnSearch.setOnClickListener(v -> fetchDataFromServer());
        findViewById(R.id.btn_clone).setOnClickListener(v -> startCloningProcess());
    }

    /**
     * The mode is read from the toggle group at click time to pick both the input field and the
     * endpoint, so the query text and the call always match.
     */
    private void fetchDataFromServer() {
        String queryParam;

        if (toggleGroup.getCheckedButtonId() == R.id.btn_mode_equipment) {
            queryParam = autoEquipment.getText().toString().trim();
        } else {
            queryParam = autoMatricule.getText().toString().trim();
        }

        // After trim, input made only of spaces counts as empty and no request is sent.
        if (queryParam.isEmpty()) {
            Toast.makeText(this, "Veuillez faire une sélection", Toast.LENGTH_SHORT).show();
            return;
        }

        if (IpAdress == null || IpAdress.isEmpty()) {
            Toast.makeText(this, "Adresse du serveur non configurée", Toast.LENGTH_SHORT).show();
            return;
        }

        // Affichage d'un dialog simple de chargement
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Recherche sur le serveur...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        String url = "https://" + IpAdress + "/";
        ApiServiceClient apiService = NetRequests.getClient(url).create(ApiServiceClient.class);
        Call<FingerprintResponse> call;

        if (toggleGroup.getCheckedButtonId() == R.id.btn_mode_equipment) {
            call = apiService.getByDevice(queryParam);
        } else {
            call = apiService.getByMatricule(queryParam);
        }

        call.enqueue(new Callback<FingerprintResponse>() {

            @Override
            public void onResponse(Call<FingerprintResponse> call, Response<FingerprintResponse> response) {
                // Both callbacks dismiss the non-cancelable dialog first, so it closes whatever
                // the outcome; Retrofit delivers these callbacks on the Android main thread, so
                // views can be touched directly here.
                progressDialog.dismiss();

                if (response.isSuccessful() && response.body() != null) {
                    FingerprintResponse apiResponse = response.body();

                    // Accès sécurisé aux données via la classe Data -> Content
                    if (apiResponse.getData() != null && apiResponse.getData().getContent() != null) {

                        fetchedList = apiResponse.getData().getContent();

                        // fetchedList now holds the empty list, so a later clone press stops at
                        // the empty-list check.
                        if (fetchedList.isEmpty()) {
                            Toast.makeText(CloneFingerprintsActivity.this, "Aucune empreinte trouvée.", Toast.LENGTH_LONG).show();
                            cardResults.setVisibility(View.GONE);
                        } else {
                            // Succès : On affiche le résultat et on active le bouton clone
                            cardResults.setVisibility(View.VISIBLE);
                            findViewById(R.id.btn_clone).setEnabled(true);

                            tvResultTitle.setText("Empreintes prêtes à être clonées");
                            tvResultCount.setText(fetchedList.size() + " empreinte(s) récupérée(s)");

                            // Calcul sur la chaine Base64 (Taille du texte en Mo)
                            double sizeMB = 0;
                            for (EmployeeFingerPrint fp : fetchedList) {
                                if (fp.getFingerPrint() != null) {
                                    sizeMB += fp.getFingerPrint().length();
                                }
                            }
                            sizeMB = sizeMB / (1024.0 * 1024.0);
                            tvTotalSize.setText(String.format("%.2f MB", sizeMB));
                        }
                    }
                } else {
                    Toast.makeText(CloneFingerprintsActivity.this, "Erreur serveur : " + response.code(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<FingerprintResponse> call, Throwable t) {
                progressDialog.dismiss();
                Toast.makeText(CloneFingerprintsActivity.this, "Erreur réseau : " + t.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void startCloningProcess() {
        if (fetchedList == null || fetchedList.isEmpty()) {
            Toast.makeText(this, "La liste est vide, recherchez d'abord.", Toast.LENGTH_SHORT).show();
            return;
        }

        // UI Preparation
        cardResults.setVisibility(View.GONE);
        cardProgress.setVisibility(View.VISIBLE);
        btnSearch.setEnabled(false);

        // Lancer le thread
        new Thread(() -> {

            // On passe fetchedList directement
            try {
                // The insert blocks on this worker thread and calls the listener with the current
                // and total counts; each update is posted with runOnUiThread because views may
                // only change on the main thread.
                dao.insertFingerprintsBulk(fetchedList, (current, total) -> {

                    // Mise à jour de l'UI sur le thread principal
                    runOnUiThread(() -> {
                        // Calcul du pourcentage
                        int percent = (int) ((float) current / total * 100);

                        // Mise à jour graphique
                        progressBar.setProgress(percent);
                        // The percent above is cast to int, so it truncates: 3 of 8 gives 37.5,
                        // shown as 37%.
                        tvProgressStatus.setText("Enregistrement : " + current + " / " + total);
                        tvProgressPercent.setText(percent + "%");
                        Log.e("InsertClone",fetchedList.get(0).getEnrolled_on());

                        // Calcul de l'index : si on est à 1, le premier est 0. Si on est à 0, on reste à 0.
                        tvProgressDetails.setText("Matricule actuel: " + fetchedList.get(current > 0 ? current - 1 : 0).getEmployeeID());
                    });
                });
            } catch (Exception e) {
                // The batch was rolled back: nothing was added, so the results stay for a new try.
                runOnUiThread(() -> {
                    // The results card comes back with its clone button and search is enabled
                    // again, so the same list can be submitted again or a new search run.
                    cardProgress.setVisibility(View.GONE);
                    cardResults.setVisibility(View.VISIBLE);
                    btnSearch.setEnabled(true);
                    Toast.makeText(this, "Erreur lors du clonage : " + e.getMessage(), Toast.LENGTH_LONG).show();
                });
                // Ends the thread here so the success summary below is not shown after a failure.
                return;
            }

            // Une fois la boucle terminée
            runOnUiThread(() -> {
                // Reached only when the insert returned without throwing.
                cardProgress.setVisibility(View.GONE);
                cardSummary.setVisibility(View.VISIBLE);
                btnSearch.setEnabled(true);

                // Mise à jour du résumé final
                TextView tvSum = findViewById(R.id.tv_summary);
                tvSum.setText(String.format("Succès ! %d empreintes ont été ajoutées à la base locale.", fetchedList.size()));
            });

        }).start();
    }
}
