/*
 * Drives a fingerprint module on supported handheld models. The constructor reads account and
 * password text from the app assets. launch switches the sensor's power through GPIO calls and, if
 * the model passes licenceDevice, opens the scanner on an SPI device path. It then licenses and
 * initialises the matching library on one background thread. That same thread runs every capture
 * loop, so startup and captures never overlap. The isInit flag, set by the startup task, gates
 * captureBytes. Template creation and comparison pick a library call from the format enum's index.
 * release closes the scanner and cuts power.
 */
package com.brivetec.finger;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hibory.CommonApi;
import android.os.Build;
import android.util.Log;

import com.lanmelix.algorithm.FingerAlgAPI;
import com.lanmelix.license.FingerprintLicense;
import com.lanmelix.license.FingerprintLicenseAPI;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FingerSDK {
    public final static int RESULT_OK = 0;
    public final static int RESULT_FAIL = -1000;
    public final String TAG = "FingerSDK";
    /**
     * One worker thread shared by the startup licensing task and every capture loop, so these
     * tasks run strictly one after another in the order they were submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Passed unchanged to every template-creation call in createTemplate.
     */
    private final int MIN_MINUTIAE_COUNT = 12;
    private FingerAlgAPI mFingerAlgAPI = new FingerAlgAPI();
    private FingerprintScanner mScanner;
    private OnSdkInitListener onSdkInitListener;
    /**
     * Becomes true only after the scanner opened, licensing succeeded and the library init
     * returned RESULT_OK. It is written on the worker thread and read by captureBytes on the
     * caller's thread.
     */
    boolean isInit = false;
    private Activity mContext;
    private CommonApi commonApi;
    /**
     * Filled once by the constructor from the assets; a missing or unreadable asset leaves the
     * empty string, since read errors are only printed.
     */
    private String account = "", password = "";

    public FingerSDK(Activity mContext, OnSdkInitListener onSdkInitListener) {
        this.mContext = mContext;
        this.onSdkInitListener = onSdkInitListener;

        AssetManager am = mContext.getAssets();

        // Lines are joined without separators, so a multi-line asset becomes one string; an
        // IOException keeps whatever was read before it.
        StringBuilder accountOut = new StringBuilder();
        try (
                InputStream input = am.open("account");
                BufferedReader reader = new BufferedReader(new InputStreamReader(input))) {
            String line;
            while ((line = reader.readLine()) != null) {
                accountOut.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        account = accountOut.toString();

        StringBuilder passwordOut = new StringBuilder();
        try (
                InputStream input = am.open("password");
                BufferedReader reader = new BufferedReader(new InputStreamReader(input))) {
            String line;
            while ((line = reader.readLine()) != null) {
                passwordOut.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        password = passwordOut.toString();
    }

    public FingerAlgAPI getFingerAlgAPI() {
        return mFingerAlgAPI;
    }

    /**
     * Power comes first because checkUsbDevices goes on to open the scanner at once. On builds
     * whose display string contains USB, fingerprintPower also blocks this thread for 1.5 s. The
     * init result reaches onSdkInitListener either on this thread or later from the worker thread.
     */
    public void launch() {
        this.fingerprintPower(true);
        checkUsbDevices();
    }

    /**
     * Closes the scanner before cutting power and clears the field. Once it is null, capture()
     * returns null, so a capture loop still running ends with RESULT_FAIL after its remaining
     * attempts.
     */
    public void release() {
        if (this.mScanner != null) {
            this.mScanner.close();
            this.mScanner = null;
        }
        fingerprintPower(false);
    }

    /**
     * 檢查裝置
     */
    private void checkUsbDevices() {
        // Device admission control
        boolean licenceDevice = licenceDevice();
        // Unsupported models get RESULT_FAIL and the model name synchronously on the caller's
        // thread; supported models get their result from setupFingerDevice.
        if (licenceDevice) {
            // Device initialization
            setupFingerDevice();
        } else {
            isInit = false;
            onSdkInitListener.initResult(RESULT_FAIL, Build.MODEL);
        }
    }

    /**
     * 設定指紋裝置
     */
    private void setupFingerDevice() {
        mScanner = FingerprintScanner.getInstance(mContext);
        // getSpiPath compares exact model names and returns UNKNOW for others, for example FP520
        // or 3568 models that licenceDevice accepts; open() then decides the outcome.
        mScanner.setDevicePath(getSpiPath());
        mScanner.setSpiSpeed(6000000);
        // A non-zero open code is passed straight to the listener and no licensing task is queued.
        final int code = mScanner.open();
        if (code == RESULT_OK) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // The same license file path in the app's external files directory is handed
                    // to both licensing and the library init.
                    String path = new File(mContext.getExternalFilesDir(null), "license.txt").getAbsolutePath();
                    //licensing
                    Log.i(TAG, account + "/******");
                    final boolean isLicenseSuccess = license(path, account, password);

                    // When licensing fails only a log line is written; the listener gets no call
                    // and isInit is left unchanged.
                    if (isLicenseSuccess) {
                        Log.i(TAG, "License successful");
                        //初始化指紋驗證庫
                        int res = mFingerAlgAPI.init(mContext, path);
                        if (res != RESULT_OK) {
                            Log.i(TAG, "[INIT]\nFailed\nFinger verify algorithm initialize failed!\nCode : " + res);
                            isInit = false;
                            onSdkInitListener.initResult(res, Build.MODEL + ":Finger verify algorithm initialize failed");
                        } else {
                            isInit = true;
                            // Success reports the open code, which is RESULT_OK on this branch.
                            onSdkInitListener.initResult(code, Build.MODEL);
                        }
                    } else {
                        Log.i(TAG, "License failed");
                    }
                }
            });
        } else {
            isInit = false;
            onSdkInitListener.initResult(code, Build.MODEL);
        }
    }

    /**
     * Check license is support this device
     */
    public static boolean licenceDevice() {
        String model = Build.MODEL;
        // Hyphens are removed first, so HF-FP09 becomes HFFP09 and still contains FP09. Matching
        // is by substring, so any model name containing a listed token passes.
        model = model.replaceAll("-", "");

        if (model.contains("FP09")) return true;

        if (model.contains("X05")) return true;

        if (model.contains("FP07") || model.contains("FP08")) return true;

        if (model.contains("FP520")) return true;

        if (model.contains("3568") || model.contains("F68")) return true;
        return false;
    }


    /**
     * 打開指紋模組電源
     *
     * @param isOpen 是否打開指紋模組電源
     */
    private void fingerprintPower(boolean isOpen) {
        // Created lazily on the first power call and reused by later ones.
        if (commonApi == null)
            commonApi = new CommonApi();
        // Each block below is tested on its own, so more than one can act on the same device.
        // Every block writes direction 1 to its pin and then level 1 to switch on or 0 to switch
        // off.
        if (Build.DISPLAY.contains("USB")) {
            int gpio = 159;
            commonApi.setGpioDir(gpio, 1);
            if (isOpen) {
                commonApi.setGpioOut(gpio, 1);
                commonApi.setUsbHost(1);
                try {
                    // This sleep runs on the calling thread, so launch reaches the device check
                    // only after it.
                    Thread.sleep(1500L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                commonApi.setGpioOut(gpio, 0);
                commonApi.setUsbHost(0);
            }
        }
        if (Build.MODEL.contains("RA05")) {
            if (isOpen) {
                commonApi.setGpioDir(105, 1);
                commonApi.setGpioOut(105, 1);
            } else {
                commonApi.setGpioDir(105, 1);
                commonApi.setGpioOut(105, 0);
            }
        }
        // Power for FP07 and FP08 is switched only on the two listed boards, while getSpiPath
        // still returns a path for other boards.
        if (Build.MODEL.contains("FP07") || Build.MODEL.contains("FP08")) {
            if (Build.BOARD.equals("k62v1_64_bsp") || Build.BOARD.equals("k65v1_64_bsp")) {
                if (isOpen) {
                    commonApi.setGpioDir(172, 1);
                    commonApi.setGpioOut(172, 1);
                } else {
                    commonApi.setGpioDir(172, 1);
                    commonApi.setGpioOut(172, 0);
                }
            }
        }
        if (Build.MODEL.contains("FP09") || Build.MODEL.contains("HF-FP09")) {
            if (isOpen) {
                commonApi.setGpioDir(140, 1);
                commonApi.setGpioOut(140, 1);
            } else {
                commonApi.setGpioDir(140, 1);
                commonApi.setGpioOut(140, 0);
            }
        }
        if (Build.MODEL.contains("X05") || Build.MODEL.contains("TAYAL2023") || Build.MODEL.contains("HF-X05")) {
            if (isOpen) {
                commonApi.setGpioDir(164, 1);
                commonApi.setGpioOut(164, 1);
            } else {
                commonApi.setGpioDir(164, 1);
                commonApi.setGpioOut(164, 0);
            }
        }
    }

    /**
     * Fingerprint Capture
     *
     * @return Finger Bitmap byte array
     */
    private byte[] capture() {
        // The model check runs again on each capture. The method returns null when the model is
        // unsupported, the scanner is closed, capture returned null, or the error field is below
        // 30.
        if (!licenceDevice())
            return null;
        if (mScanner == null)
            return null;
        Result res = mScanner.capture();
        if (res != null && res.error >= 30) {
            FingerprintImage fingerprintImage = (FingerprintImage) res.data;
            // Convert to Bitmap format
            byte[] fpBmp = fingerprintImage.convert2Bmp();
            return fpBmp;
        }
        return null;
    }

    /**
     * 授權
     *
     * @param licensePath 儲存路徑
     * @param account     帳號
     * @param password    密碼
     * @return 是否成功
     */
    private boolean license(String licensePath, String account, String password) {
        // A license is requested by account and then the stored file is checked. If the check
        // fails, a second request is made and its code alone decides, 0 meaning success.
        Log.d(TAG, "start licenseAPI.checkLicense");

        //Check if device is support
        if (!licenceDevice()) {
            Log.d(TAG, "device not support!");
            return false;
        }
        Log.d(TAG, "device support!");

        FingerprintLicenseAPI licenseAPI = new FingerprintLicenseAPI();
        //Start version check and online authorization
        FingerprintLicense.LicenceResult licenceResult = licenseAPI.licenseByAccount(mContext, licensePath, account, password);
        Log.d(TAG, licenceResult.code + ":" + licenceResult.errorMsg + "(" + licenceResult.filePath + ")");
        boolean isLicense = licenseAPI.checkLicense(mContext, licensePath);
        Log.d(TAG, "licensed : " + isLicense);

        //If not license the SDK will not work, please open filePath to read the message
        if (!isLicense) {
            Log.d(TAG, "[INIT]\nFailed\nNo License file, Or the License file is invalid");
            // License file not exist, get online license from licence server
            licenceResult = licenseAPI.licenseByAccount(mContext, licensePath, account, password);
            if (licenceResult.code == 0) {
                Log.i(TAG, String.format("License successful ,  account : %s , path %s", licenceResult.account, licenceResult.filePath));
                return true;
            }
            Log.i(TAG, String.format("License failed ,  account : %s , path %s", licenceResult.account, licenceResult.filePath));

            return false;
        } else {
            return true;
        }
    }

    /**
     * 指紋掃描
     */
    public void captureBytes(TEMPLEATES t, OnCaptureBytesListener onCaptureBytesListener) {
        // Fails at once on the calling thread when not initialised; otherwise the listener is
        // called later on the worker thread, exactly once per request.
        if (!isInit) {
            onCaptureBytesListener.capture(RESULT_FAIL, null, null, null);
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Up to 100 attempts. A null image moves on to the next try, and the first image
                // ends the loop whether or not a template is made. Example: attempts 1 to 3 return
                // null and attempt 4 returns an image, so the listener is called once with attempt
                // 4's data.
                for (int i = 0; i < 100; i++) {
                    long currentTime = System.currentTimeMillis();
                    byte[] res = capture();
                    long captureEndTime = System.currentTimeMillis();
                    Log.i(TAG, "capture time:" + (captureEndTime - currentTime));
                    if (res == null) {
                        continue;
                    }
                    Bitmap bitmap = BitmapFactory.decodeByteArray(res, 0, res.length);

                    // The template is written into this 1024-byte buffer. null is passed for the
                    // optional length output, so callers get the full buffer, not the template's
                    // length.
                    byte[] tempFeature = new byte[1024];
                    MxImage mxImage = FpImageUtils.decodeBytes(res, mFingerAlgAPI);
                    int templateResult = createTemplate(t, mxImage.data, mxImage.width, mxImage.height, tempFeature, null);
                    // A negative result still delivers the raw bytes and bitmap, with a null
                    // template.
                    if (templateResult < 0) {
                        onCaptureBytesListener.capture(RESULT_FAIL, res, bitmap, null);
                        return;
                    }
                    onCaptureBytesListener.capture(RESULT_OK, res, bitmap, tempFeature);
                    return;
                }
                // Reached only when all 100 attempts returned null.
                onCaptureBytesListener.capture(RESULT_FAIL, null, null, null);
            }
        });
    }

    /**
     * 比對指紋樣板
     *
     * @param t             比對類型
     * @param tempFeature   指紋樣板
     * @param tempFeatureAnother   指紋樣板
     * @return 比對結果
     */
    public int compareTemplateBytes(TEMPLEATES t, byte[] tempFeature, byte[] tempFeatureAnother) {
        // Dispatches to the comparison for format t; both templates should come from
        // createTemplate with that same format, since each index maps to its own library call.
        return compareTemplates(t, tempFeature, tempFeatureAnother);
    }

    /**
     * Compare to two Bitmaps
     *
     * @param bitmap1    Source Bitmap
     * @param bitmap2    Compare to target Bitmap
     * @return Positive values on success, or negative values on failure.
     */
    public int compareBitmap(Bitmap bitmap1, Bitmap bitmap2) {

        // Each bitmap is re-encoded as PNG at quality 100 so FpImageUtils can turn it into pixel
        // data. Both templates always use ISO 19794-2:2005. A negative result for the first image
        // returns before the second bitmap is compressed.
        ByteArrayOutputStream fingerprintBufferBmp = new ByteArrayOutputStream();

        bitmap1.compress(Bitmap.CompressFormat.PNG, 100, fingerprintBufferBmp);
        byte[] bArray1 = fingerprintBufferBmp.toByteArray();
        MxImage firstMxImage = FpImageUtils.decodeBytes(bArray1, mFingerAlgAPI);
        // Send the pixel arrays to the algorithm for creating templates
        byte[] firstByte = new byte[1024];
        int sourceResult = createTemplate(TEMPLEATES.ISO_19794_2_2005, firstMxImage.data, firstMxImage.width, firstMxImage.height, firstByte, null);
        if (sourceResult < 0) {
            return sourceResult;
        }

        ByteArrayOutputStream fingerprintBufferBmp2 = new ByteArrayOutputStream();
        bitmap2.compress(Bitmap.CompressFormat.PNG, 100, fingerprintBufferBmp2);
        byte[] bArray2 = fingerprintBufferBmp2.toByteArray();
        MxImage secondMxImage = FpImageUtils.decodeBytes(bArray2, mFingerAlgAPI);
        byte[] secondByte = new byte[1024];
        int targetResult = createTemplate(TEMPLEATES.ISO_19794_2_2005, secondMxImage.data, secondMxImage.width, secondMxImage.height, secondByte, null);
        if (targetResult < 0) {
            return targetResult;
        }

        // The library's score is returned unchanged; the caller applies any match threshold.
        int score = compareTemplates(TEMPLEATES.ISO_19794_2_2005, firstByte, secondByte);
        return score;
    }

    /**
     * 創建指紋模板
     *
     * @param templeates 指紋模板類型
     * @param newTemplateLength The block size of the newTemplate.[Optional]Use [0] to retrieve.
     * @return Positive values on success, or negative values on failure.
     */
    private int createTemplate(TEMPLEATES templeates, byte[] data, int width, int height, byte[] newTemplate, int[] newTemplateLength) {
        // Send the pixel arrays to the algorithm for creating templates
        if (templeates.index == 0) {
            // Indexes 1, 2, 3 and 5 pass an extra true argument and indexes 0 and 4 do not; every
            // branch uses MIN_MINUTIAE_COUNT and writes into newTemplate.
            Log.d(TAG, "createTemplateMIAIXS");
            return mFingerAlgAPI.createTemplateMIAIXS(data, width, height, MIN_MINUTIAE_COUNT, newTemplate, newTemplateLength);
        }
        if (templeates.index == 1) {
            Log.d(TAG, "createTemplateISO");
            return mFingerAlgAPI.createTemplateISO(data, width, height, MIN_MINUTIAE_COUNT, newTemplate, true, newTemplateLength);
        }
        if (templeates.index == 2) {
            Log.d(TAG, "createTemplateISO2011");
            return mFingerAlgAPI.createTemplateISO2011(data, width, height, MIN_MINUTIAE_COUNT, newTemplate, true, newTemplateLength);
        }
        if (templeates.index == 3) {
            Log.d(TAG, "createTemplateANSI");
            return mFingerAlgAPI.createTemplateANSI(data, width, height, MIN_MINUTIAE_COUNT, newTemplate, true, newTemplateLength);
        }
        if (templeates.index == 4) {
            Log.d(TAG, "createTemplateANSI2009");
            return mFingerAlgAPI.createTemplateANSI2009(data, width, height, MIN_MINUTIAE_COUNT, newTemplate, newTemplateLength);
        }
        if (templeates.index == 5) {
            Log.d(TAG, "createTemplateISO_OnCard");
            return mFingerAlgAPI.createTemplateISO_OnCard(data, width, height, MIN_MINUTIAE_COUNT, newTemplate, true, newTemplateLength);
        }
        // -999 is returned when the index matches no branch.
        return -999;
    }

    /**
     * 比對指紋模板
     *
     * @param templeates 指紋文件類型
     */
    private int compareTemplates(TEMPLEATES templeates, byte[] tpl1, byte[] tpl2) {
        // Send the template to the algorithm unit for comparison
        if (templeates.index == 0) {
            // Uses the same index-to-format mapping as createTemplate, so index 1 here reads
            // templates made by createTemplateISO.
            Log.d(TAG, "compareTemplatesMIAIXS");
            return mFingerAlgAPI.compareTemplatesMIAIXS(tpl1, tpl2);
        }
        if (templeates.index == 1) {
            Log.d(TAG, "compareTemplatesISO");
            return mFingerAlgAPI.compareTemplatesISO(tpl1, tpl2);
        }
        if (templeates.index == 2) {
            Log.d(TAG, "compareTemplatesISO2011");
            return mFingerAlgAPI.compareTemplatesISO2011(tpl1, tpl2);
        }
        if (templeates.index == 3) {
            Log.d(TAG, "compareTemplatesANSI");
            return mFingerAlgAPI.compareTemplatesANSI(tpl1, tpl2);
        }
        if (templeates.index == 4) {
            Log.d(TAG, "compareTemplatesANSI2009");
            return mFingerAlgAPI.compareTemplatesANSI2009(tpl1, tpl2);
        }
        if (templeates.index == 5) {
            Log.d(TAG, "compareTemplatesISO_OnCard");
            return mFingerAlgAPI.compareTemplatesISO_OnCard(tpl1, tpl2);
        }
        return -999;
    }

    /**
     * Gets the fingerprint spi path
     *
     * @return the fingerprint spi path
     */
    public String getSpiPath() {
        // Exact equality, unlike the substring test in licenceDevice, so a name such as FP09-A
        // falls through to UNKNOW.
        if (Build.MODEL.equals("FP09") || Build.MODEL.equals("HF-FP09")) {
            return "/dev/spidev2.0";
        }
        if (Build.MODEL.equals("X05") || Build.MODEL.equals("HF-X05")) {
            return "/dev/spidev3.0";
        }
        if (Build.MODEL.equals("FP07") || Build.MODEL.equals("FP08")) {
            // For FP07 and FP08, the two boards that fingerprintPower powers get spidev1.0 and
            // every other board gets spidev0.0.
            if (!Build.BOARD.equals("k62v1_64_bsp") && !Build.BOARD.equals("k65v1_64_bsp")) {
                return "/dev/spidev0.0";
            } else {
                return "/dev/spidev1.0";
            }
        }
        return "UNKNOW";
    }

    public void setCallbackAsync(boolean isAsync) {
    }


    /**
     * index chooses the branch in createTemplate and compareTemplates; name holds a display label.
     */
    public enum TEMPLEATES {
        GAT_1012_2019("GAT 1012–2019", 0),
        ISO_19794_2_2005("ISO 19794–2:2005", 1),
        ISO_19794_2_2011("ISO 19794–2:2011", 2),
        ANSI_378_2004("ANSI 378–2004", 3),

        ANSI_378_2009("ANSI 378–2009", 4),
        ISO_On_card("ISO On-card", 5),
        ;

        private String name;
        private int index;


        /**
         * Builds a new list in declaration order on every call, so callers may change it without
         * affecting others.
         */
        public static List<TEMPLEATES> getTempleatesList() {
            ArrayList<TEMPLEATES> templeatesArrayList = new ArrayList<>();
            templeatesArrayList.add(GAT_1012_2019);
            templeatesArrayList.add(ISO_19794_2_2005);
            templeatesArrayList.add(ISO_19794_2_2011);
            templeatesArrayList.add(ANSI_378_2004);
            templeatesArrayList.add(ANSI_378_2009);
            templeatesArrayList.add(ISO_On_card);
            return templeatesArrayList;
        }

        /**
         * An index with no match falls back to the first format, so indexOf(9) returns
         * GAT_1012_2019.
         */
        public static TEMPLEATES indexOf(int index) {
            if (GAT_1012_2019.index == index) {
                return GAT_1012_2019;
            }
            if (ISO_19794_2_2005.index == index) {
                return ISO_19794_2_2005;
            }
            if (ISO_19794_2_2011.index == index) {
                return ISO_19794_2_2011;
            }
            if (ANSI_378_2004.index == index) {
                return ANSI_378_2004;
            }
            if (ANSI_378_2009.index == index) {
                return ANSI_378_2009;
            }
            if (ISO_On_card.index == index) {
                return ISO_On_card;
            }
            return GAT_1012_2019;
        }

        TEMPLEATES(String name, int index) {
            this.name = name;
            this.index = index;
        }
    }

}
