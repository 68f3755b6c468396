/*
 * Enrols one finger of a stored employee: the scanner SDK captures a template and image, the save
 * button posts them to the server, and the server reply decides how the record is stored locally.
 * The SDK is started in onResume and released in onPause, and an init failure offers a retry
 * dialog that launches it again. A capture fills tempString, tempStringBase64, templateBrut and
 * capturedBitmap. Save then copies these into currentFingerPrint and posts the record on a worker
 * thread. The server callbacks later store currentFingerPrint through EmployeeFingerPrintDAO,
 * marked "SYNC" or "NOTSYNC".
 */
package UI;

import BLL.BusinessProcess;

import DAO.EmployeeDAO;
import DAO.EmployeeFingerPrintDAO;

import NetCommunication.NetRequests;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import garteNix.ServerResponseReceivedInterface;

import com.elmelio.fap10_20.R;
import com.elmelio.fap10_20.activity.OnDeviceCheckClickListener;
import com.elmelio.fap10_20.activity.ProgressDialogUtils;
import com.brivetec.finger.FingerSDK;
import com.brivetec.finger.OnCaptureBytesListener;
import com.brivetec.finger.OnSdkInitListener;

import entity.Employee;
import entity.EmployeeFingerPrint;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class EnrolFingerPrintActivity extends AppCompatActivity implements ServerResponseReceivedInterface {

    Button btn_capture, btn_save;
    Button btn_verify;
    AppCompatSpinner spinnerType;


    AppCompatImageView ivFinger;
    AppCompatTextView tvTitlelog;
    AppCompatTextView tvLog;
    private Toolbar mToolbar;
    public TextView tvStatusEnrolment;
    /**
     * Created in onCreate, launched on each resume and released on each pause, so captures only
     * work while the screen is in the foreground.
     */
    private FingerSDK fingerSDK;
    /**
     * Template from the last good capture as an ISO-8859-1 string; that charset maps each byte to
     * one char, so getBytes("ISO8859-1") gives back the exact bytes.
     */
    public String tempString = "";
    /**
     * Base64 of the last captured template; this is the value sent to the server and saved in the
     * record.
     */
    String tempStringBase64 = "";
    private boolean deviceModelNameCheck = true;
    /**
     * In-memory templates searched by hostVerify, keyed by user label; every good capture
     * overwrites the same fixed key, so it holds at most one entry.
     */
    HashMap<String, String> templatesByUser = new HashMap<>();
    List<FingerSDK.TEMPLEATES> templeatesList = FingerSDK.TEMPLEATES.getTempleatesList();
    /**
     * Ten labels for the finger spinner; the selected label becomes the record's description.
     */
    String[] fingerName={"Thumb Right","Index Right", "Middle Right", "Ring Right", "Little Right", "Thumb left", "Index left", "Middle left", "Ring left", "Little left"};
    List<String> employeeIDList= new ArrayList<String>();
    AppCompatEditText etUserId;
    EmployeeDAO employeeDAO = new EmployeeDAO(this);

    private EditText etEmployeeName;
    private Spinner fingerNameSp, employeeIDSp;
    public List<Employee> listEmployee = new ArrayList<>();
    private Bitmap capturedBitmap = null;
    public String IpAdress = null ;

    /**
     * The record of the last save; the server callbacks store whatever this holds when they run,
     * so a second save before the reply replaces it.
     */
    private EmployeeFingerPrint currentFingerPrint = new EmployeeFingerPrint();

    /**
     * One reusable toast, reused by setText so repeated saves update it rather than stacking new
     * toasts.
     */
    Toast readyToast ;

    byte[] templateBrut;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enrol_finger_print);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        // Built in code and never placed in the layout; only its adapter is used, and item 0 of
        // templeatesList supplies the template type for every capture and compare.
        spinnerType = new AppCompatSpinner(getApplicationContext());

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // This later policy replaces the permitAll one. Disk and network use on the main thread is
        // only logged (penaltyLog), not blocked.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                .detectDiskReads()
                .detectDiskWrites()
                .detectNetwork()   // or .detectAll() for all detectable problems
                .penaltyLog()
                .build());

        initView();
        setupToolbar();

        IpAdress = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getString("signature", "");

         readyToast = Toast.makeText(this,"",Toast.LENGTH_SHORT);

        // The init callback may arrive off the main thread, so the dialog is built inside
        // runOnUiThread.
        fingerSDK = new FingerSDK(this, new OnSdkInitListener() {
            @Override
            public void initResult(int resultCode, String message) {
                EnrolFingerPrintActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Zero means the SDK started; any other code shows a non-cancelable dialog
                        // whose button calls launch again.
                        if (resultCode != 0) {
                            android.app.AlertDialog retryDialog = new android.app.AlertDialog.Builder(EnrolFingerPrintActivity.this)
                                    .setCancelable(false).setTitle("INIT").setMessage(message)
                                    .setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            fingerSDK.launch();
                                        }
                                    }).create();
                            retryDialog.show();
                        }
                    }
                });

            }
        });

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Re-applied each time focus returns, for example after a dialog or toast, so the bars
        // hide again.
        if (hasFocus) {
            hideSystemUI();
        }
    }


    private void setupToolbar() {

        Toolbar toolbar = findViewById(R.id.toolbar);

        toolbar.setNavigationOnClickListener(v -> onBackPressed());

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


    @Override
    public void onResume() {
        super.onResume();
        fingerSDK.launch();
    }

    @Override
    public void onPause() {
        super.onPause();
        fingerSDK.release();
    }

    /**
     * Shows the progress dialog, asks the SDK for one capture of the type in spinnerType item 0,
     * and closes the dialog in the callback whatever the outcome.
     */
    private void hostCapture() {

        showDialog();
        fingerSDK.captureBytes((FingerSDK.TEMPLEATES) spinnerType.getItemAtPosition(0), new OnCaptureBytesListener() {
            @Override
            public void capture(int status, byte[] bytes, Bitmap bitmap, byte[] temp) {

                closeDialog();

                // Status 0 is a good capture. On any other status only the image, if one came
                // back, is shown with a failure message, and the stored template is kept.
                if (status == 0) {

                    updateFingerBitmap(bitmap);

                    try {
                        tempString = new String(temp, "ISO8859-1");
                        // Base64.DEFAULT inserts line breaks into long output, and the text is
                        // stored and posted with those breaks.
                        tempStringBase64 = Base64.encodeToString(temp, Base64.DEFAULT);

                        templateBrut=temp;

                        showLogText("[Capture] Success");
                        capturedBitmap = bitmap;
                        // Lets hostVerify compare later captures against this one.
                        templatesByUser.put("Marcel", tempString);
                    } catch (UnsupportedEncodingException e) {
                        showLogText("[Capture] Failed");
                    }

                } else {
                    showLogText("[Capture] Failed");
                    if (bitmap != null) {
                        updateFingerBitmap(bitmap);
                    }
                }

            }
        });

    }

    /**
     * Captures a finger and compares it against each entry of templatesByUser; the first score
     * above 80 reports that key and stops.
     */
    private void hostVerify() {

        showDialog();
        fingerSDK.captureBytes((FingerSDK.TEMPLEATES) spinnerType.getItemAtPosition(0), new OnCaptureBytesListener() {
            @Override
            public void capture(int status, byte[] bytes, Bitmap bitmap, byte[] temp) {

                closeDialog();

                if (status == 0) {

                    updateFingerBitmap(bitmap);

                    try {

                        String tempString = new String(temp, "ISO8859-1");

                        for (String userId : templatesByUser.keySet()) {
                            // A score must exceed 80: 81 counts as a match and 80 does not. The
                            // stored string is turned back into bytes with the same charset used
                            // when it was captured.
                            if (fingerSDK.compareTemplateBytes((FingerSDK.TEMPLEATES) spinnerType.getItemAtPosition(0), tempString.getBytes("ISO8859-1"), templatesByUser.get(userId).getBytes("ISO8859-1")) > 80) {
                                showLogText("[verify]\nSuccess\n you are " + userId);
                                return;
                            }
                            // Each non-matching entry overwrites the status text before the next
                            // comparison, so only the text set last stays on screen.
                            showLogText("Unkonow User");
                        }
                        // This text does not contain "Success", so showLogText shows it in the
                        // error colour.
                        showLogText("[verify]\nFailed\n no fingerprint matched");

                    } catch (UnsupportedEncodingException e) {
                    }

                } else {
                    showLogText("[capture] Failed");
                    if (bitmap != null) {
                        updateFingerBitmap(bitmap);
                    }
                }

            }
        });

    }

    /**
     * A null bitmap is ignored; otherwise the image view is updated on the main thread, since SDK
     * callbacks may run elsewhere.
     */
    private void updateFingerBitmap(final Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ivFinger.setImageBitmap(bitmap);
            }
        });
    }

    /**
     * Binds the views, fills the employee spinner from the local EmployeeDAO list and wires the
     * save, selection and capture handlers. If the DAO returns no employees, the spinner is empty
     * and save stops at its null check.
     */
    private void initView() {

        mToolbar = findViewById(R.id.toolbar);
        tvStatusEnrolment = findViewById(R.id.status_enrol);
        btn_capture = findViewById(R.id.btn_enrol);
        btn_save = findViewById(R.id.btn_save);
        ivFinger = findViewById(R.id.iv_finger);
        tvTitlelog = findViewById(R.id.tv_title_log);
        tvLog = findViewById(R.id.tv_log);
        fingerNameSp = findViewById(R.id.fingerNameSp);
        employeeIDSp = findViewById(R.id.employeeIDSp);
        etEmployeeName = findViewById(R.id.employeeName);

        // Create our own employeeList
        listEmployee = employeeDAO.getAllEmployee() ;
        employeeIDList.clear();
        for (Employee e : listEmployee) {
            employeeIDList.add(e.getEmployeeID());
        }

        //Create Array of employeeID to populate Spinner; Employee id must been created before employee enrol
        ArrayAdapter adapterFingerName = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                fingerName);

        adapterFingerName.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        ArrayAdapter adapterEmployeeID = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                employeeIDList);

        adapterEmployeeID.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        fingerNameSp.setAdapter(adapterFingerName);
        employeeIDSp.setAdapter(adapterEmployeeID);
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // With no employee in the spinner, nothing is built or posted.
                if (employeeIDSp.getSelectedItem() == null) {
                    showLogText("[Save] Failed\n no employee selected");
                    return;
                }
                EmployeeFingerPrint employeeFingerPrint = new EmployeeFingerPrint();
                employeeFingerPrint.setEmployeeID(employeeIDSp.getSelectedItem().toString());
                employeeFingerPrint.setFingerPrint(tempStringBase64);
                employeeFingerPrint.setDescription(fingerNameSp.getSelectedItem().toString());
                // The same Base64 image goes into both image fields of the record.
                String imgFingerPrint = BusinessProcess.bitmapToBase64(capturedBitmap);
                employeeFingerPrint.setEnrolled_on(getDeviceName());
                //on met dans img_fingerData la meme image de imgfingerprint
                employeeFingerPrint.setImgFingerPrint(imgFingerPrint);
                employeeFingerPrint.setImgFingerData(imgFingerPrint);
                employeeFingerPrint.setEnrolled_on(getDeviceName());
                currentFingerPrint = employeeFingerPrint;

                // A new single-thread executor per click keeps the network post off the main
                // thread. shutdown still lets the queued task finish and then ends the thread.
                ExecutorService executorService = Executors.newSingleThreadExecutor();

                executorService.execute(() -> {
                    //Do async
                    saveFingerPrint(employeeFingerPrint);
                    runOnUiThread(() -> {
                        //update ui
                        readyToast.setText("Successful registration");
                        // Shown whenever saveFingerPrint returns without throwing, whatever the
                        // callbacks later record.
                        readyToast.show();
                    });
                });
                executorService.shutdown();

            }
        });

        // Looks up the selected ID in the local table and shows the full name in a read-only
        // field. Android also calls this for the initial selection, so the name appears when the
        // screen opens.
        employeeIDSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                EmployeeDAO employeeDAO = new EmployeeDAO(EnrolFingerPrintActivity.this);
                etEmployeeName.setEnabled(false);
                etEmployeeName.setText(employeeDAO.FindEmployee(employeeIDSp.getItemAtPosition(position).toString()).getEmployeeFullName());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // A capture runs only through onPassClick. The reject path writes a device error and
        // starts no capture.
        btn_capture.setOnClickListener(new OnDeviceCheckClickListener(deviceModelNameCheck) {

            @Override
            public void onPassClick(View v) {
                hostCapture();
            }

            @Override
            public void onRejectClick() {
                showLogText("[Capture] DEVICE ERROR");
            }
        });
        spinnerType.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return templeatesList.size();
            }

            @Override
            public Object getItem(int position) {
                return templeatesList.get(position);
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // The spinner dropdown layout's root is a CheckedTextView, which makes the cast
                // valid; the enum name is the label.
                View v = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
                CheckedTextView t = (CheckedTextView) v;
                t.setText(templeatesList.get(position).name());

                return v;
            }
        });
    }

    private void showDialog() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProgressDialogUtils.showProgressDialog(EnrolFingerPrintActivity.this, "please press finger...");
            }
        });

    }

    private void closeDialog() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProgressDialogUtils.dismissProgressDialog();
            }
        });

    }

    /**
     * Picks the colour by a case-sensitive search for "Success": "[Capture] Success" uses the
     * success colour, while "[Save] Failed" and "Unkonow User" use the error colour.
     */
    private void showLogText(final String msg) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (msg.contains("Success"))
                {
                    tvStatusEnrolment.setTextColor(ContextCompat.getColor(EnrolFingerPrintActivity.this, R.color.success));
                    tvStatusEnrolment.setText(msg);
                }
                else
                {
                    tvStatusEnrolment.setTextColor(ContextCompat.getColor(EnrolFingerPrintActivity.this, R.color.error));
                    tvStatusEnrolment.setText(msg);
                }
            }
        });

    }

    /**
     * Posts the enrol form under the key "ENROL", which routes the reply to the ENROL branches of
     * the callbacks. The template sent is the one stored in the record.
     */
    public  void saveFingerPrint(EmployeeFingerPrint employeeFingerPrint){
        // IpAdress comes from the "signature" preference read in onCreate.
        String url= "https://" + IpAdress + "/API-FP08.php?act={act}";

        Map<String,String> info = new HashMap<String,String>();

        info.put("act","enrol");
        info.put("employeeID",employeeFingerPrint.getEmployeeID());
        info.put("fingerPrint",employeeFingerPrint.getFingerPrint());
        info.put("description",employeeFingerPrint.getDescription());
        info.put("imgFingerPrint",employeeFingerPrint.getImgFingerPrint());
        info.put("enrolled_on",employeeFingerPrint.getEnrolled_on());

        NetRequests netRequest = new NetRequests(this,IpAdress);

        netRequest.postJSONObjectInBody(url, info, "ENROL");
    }

    /**
     * Tries the global device name first, then the Bluetooth name; the result can still be null if
     * neither is set.
     */
    public String getDeviceName() {
        String userDeviceName = Settings.Global.getString(getApplicationContext().getContentResolver(), Settings.Global.DEVICE_NAME);
        if (userDeviceName==null) userDeviceName = Settings.Secure.getString(getApplicationContext().getContentResolver(), "bluetooth_name");
        return userDeviceName;
    }


    @Override
    public void onServerBgImageReceived(Bitmap response, String key) {

    }

    @Override
    public void onServerAvailable(boolean response, String key) {

    }

    @Override
    public void onServerArrayResponseReceived(String response, String key) {

    }

    /**
     * Handles the reply to the "ENROL" post. A reply with an idFingerPrint of 1 or more is stored
     * as "SYNC", while other ids and any parse failure are stored as "NOTSYNC". A null reply for
     * any key also stores a "NOTSYNC" record.
     */
    @Override
    public void onServerObjectResponseReceived(String response, String key) throws JSONException, UnsupportedEncodingException {

        Log.e("monRetourTest enr", String.valueOf(response));

        if (key.equals("ENROL") && response != null )
        {
            EmployeeFingerPrintDAO dao = new EmployeeFingerPrintDAO(this);
            try
            {
                // Expects the shape {"data":{"content":{"idFingerPrint":n,"filepathImg":"..."}}}.
                // A missing key or bad JSON throws and falls into the catch below.
                JSONObject originalObject = new JSONObject(response);
                JSONObject dataObject = originalObject.getJSONObject("data");
                JSONObject contentObject = dataObject.getJSONObject("content");

                // In both branches the server's filepathImg replaces the Base64 image before the
                // local insert.
                if(contentObject.getInt("idFingerPrint") >= 1)
                {
                    currentFingerPrint.setObservation("SYNC");
                    currentFingerPrint.setImgFingerPrint(contentObject.getString("filepathImg"));
                    Long resultat = dao.AddEmployeeFingerPrint(currentFingerPrint);
                    Log.e("monRetourTestSV", "SYNC " + resultat);
                }
                else{
                    currentFingerPrint.setObservation("NOTSYNC");
                    currentFingerPrint.setImgFingerPrint(contentObject.getString("filepathImg"));
                    Long resultat = dao.AddEmployeeFingerPrint(currentFingerPrint);
                    Log.e("monRetourTestSV", "SYNC " + resultat);
                }

            }
            catch(Exception e)
            {
                e.printStackTrace();
                currentFingerPrint.setObservation("NOTSYNC");
                // Fallback image name: employee ID, "_", then the description with whitespace
                // removed, for example "E12" and "Index Right" give "E12_IndexRight".
                currentFingerPrint.setImgFingerPrint(currentFingerPrint.getEmployeeID()+"_"+currentFingerPrint.getDescription().replaceAll("\\s+",""));
                dao.AddEmployeeFingerPrint(currentFingerPrint);
            }

        }
        else if(response == null)
                {

                    // Reached when the reply is null, for any key.
                    EmployeeFingerPrintDAO dao = new EmployeeFingerPrintDAO(getApplicationContext());

                    currentFingerPrint.setObservation("NOTSYNC");
                    currentFingerPrint.setImgFingerPrint(currentFingerPrint.getEmployeeID()+"_"+currentFingerPrint.getDescription().replaceAll("\\s+",""));
                    dao.AddEmployeeFingerPrint(currentFingerPrint);
                }
    }

    /**
     * Only an "ENROL" error stores the pending record, marked "NOTSYNC" with the same fallback
     * image name, so the enrolment is kept locally even when the post fails.
     */
    @Override
    public void onServerError(String response, String key) throws UnsupportedEncodingException {

        Log.e("Erreur", key+" Erreur "+response) ;


           if(key.equals("ENROL"))
           {

               EmployeeFingerPrintDAO dao = new EmployeeFingerPrintDAO(getApplicationContext());

               currentFingerPrint.setObservation("NOTSYNC");
               currentFingerPrint.setImgFingerPrint(currentFingerPrint.getEmployeeID()+"_"+currentFingerPrint.getDescription().replaceAll("\\s+",""));
               Long resultat = dao.AddEmployeeFingerPrint(currentFingerPrint);

               Log.e("monRetourTestSV", "NOTSYNC "+resultat);
           }

    }

}
