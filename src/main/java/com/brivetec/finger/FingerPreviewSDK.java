/*
 * Drives a fingerprint reader on a fixed set of Android device models. launch powers the sensor
 * through GPIO lines, checks the model against an allow list and opens the scanner on an SPI
 * device path. It then licenses the device and initializes the algorithm on a single background
 * thread, reporting every outcome through OnSdkInitListener. The isInit flag set on that path
 * gates startPreview, which loops on the same executor: it captures a BMP, decodes it and builds a
 * template in the chosen format until stopPreview clears previewStateStart. Construct, call launch
 * and wait for a successful initResult before startPreview; release stops the loop, closes the
 * scanner and cuts power.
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
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FingerPreviewSDK {
    /**
     * Pairs a display name with an integer index; createTemplate picks the algorithm call by that
     * index and indexOf maps an index back to a constant.
     */
    public enum TEMPLEATES {
        GAT_1012_2019("GAT 1012–2019", 0),
        ISO_19794_2_2005("ISO 19794–2:2005", 1),
        ISO_19794_2_2011("ISO 19794–2:2011", 2),
        ANSI_378_2004("ANSI 378–2004", 3),
        ANSI_378_2009("ANSI 378–2009", 4),
        ISO_On_card("ISO On-card", 5);

        // 模板名称
        private String name;
        /**
         * Values 0 to 5 must stay in step with the branches in createTemplate, which compares this
         * field and not the ordinal.
         */
        private int index;

        // 获取模板列表
        public static List<TEMPLEATES> getTempleatesList() {
            // Built in declaration order, which is the same order values() returns.
            List<TEMPLEATES> templeatesArrayList = new ArrayList<>();
            templeatesArrayList.add(TEMPLEATES.GAT_1012_2019);
            templeatesArrayList.add(TEMPLEATES.ISO_19794_2_2005);
            templeatesArrayList.add(TEMPLEATES.ISO_19794_2_2011);
            templeatesArrayList.add(TEMPLEATES.ANSI_378_2004);
            templeatesArrayList.add(TEMPLEATES.ANSI_378_2009);
            templeatesArrayList.add(TEMPLEATES.ISO_On_card);
            return templeatesArrayList;
        }

        /**
         * 根据索引获取模板，未找到时返回 GAT_1012_2019
         */
        public static TEMPLEATES indexOf(int index) {
            // Checks each constant in turn; an index outside 0..5, such as 7 or -1, falls through
            // to GAT_1012_2019, so the result is never null.
            if (TEMPLEATES.GAT_1012_2019.index == index) {
                return TEMPLEATES.GAT_1012_2019;
            }
            if (TEMPLEATES.ISO_19794_2_2005.index == index) {
                return TEMPLEATES.ISO_19794_2_2005;
            }
            if (TEMPLEATES.ISO_19794_2_2011.index == index) {
                return TEMPLEATES.ISO_19794_2_2011;
            }
            if (TEMPLEATES.ANSI_378_2004.index == index) {
                return TEMPLEATES.ANSI_378_2004;
            }
            if (TEMPLEATES.ANSI_378_2009.index == index) {
                return TEMPLEATES.ANSI_378_2009;
            }
            if (TEMPLEATES.ISO_On_card.index == index) {
                return TEMPLEATES.ISO_On_card;
            }
            return TEMPLEATES.GAT_1012_2019;
        }

        TEMPLEATES(String name, int index) {
            this.name = name;
            this.index = index;
        }

    }

    // 执行任务使用
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    // 指纹设备
    private FingerprintScanner mScanner;

    // 指纹算法
    private FingerAlgAPI mFingerAlgAPI = new FingerAlgAPI();

    // 指纹电源
    private CommonApi commonApi;
    // 执行结果：失败
    public static final int RESULT_FAIL = -1000;
    // 执行结果：成功
    public static final int RESULT_OK = 0;

    private Activity mContext;

    // 当前预览状态
    boolean previewStateStart = false;
    /**
     * Receives each init result from checkUsbDevices and setupFingerDevice, on the caller's thread
     * or on the executor thread.
     */
    private OnSdkInitListener onSdkInitListener;
    public final String TAG = "FingerSDK";


    /**
     * 构造方法
     *
     * @param context            上下文
     * @param onSdkInitListener  SDK初始化回调
     */
    public FingerPreviewSDK(Activity context, OnSdkInitListener onSdkInitListener) {
        // Field initializers run before this body, so the values read below replace the empty
        // strings declared with account and password.
        mContext = context;
        this.onSdkInitListener = onSdkInitListener;
        AssetManager assetManager = context.getAssets();
        // 读取account文件
        StringBuilder accountBuilder = new StringBuilder();
        // Lines are appended with no separator, so a two-line asset becomes one joined string; a
        // missing asset or read error only prints the stack trace and leaves whatever was read so
        // far, possibly an empty string.
        try (InputStream inputStream = assetManager.open("account");
             BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            String line;
            while ((line = reader.readLine()) != null) {
                accountBuilder.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        account = accountBuilder.toString();
        // 读取password文件
        StringBuilder passwordBuilder = new StringBuilder();
        try (InputStream inputStream = assetManager.open("password");
             BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            String line;
            while ((line = reader.readLine()) != null) {
                passwordBuilder.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        password = passwordBuilder.toString();
    }


    public FingerAlgAPI getFingerAlgAPI() {
        return mFingerAlgAPI;
    }


    /**
     * Power must be switched on before the scanner is opened; the result arrives only through the
     * listener, not as a return value.
     */
    public void launch() {
        fingerprintPower(true);
        checkUsbDevices();
    }

    /**
     * stopPreview only clears the flag, so a preview loop on the executor ends after its current
     * iteration rather than at once.
     */
    public void release() {
        stopPreview();
        if (mScanner != null) {
            mScanner.close();
            mScanner = null;
        }
        fingerprintPower(false);
    }

    /**
     * 检测指纹
     */
    private void checkUsbDevices() {
        // Unsupported models fail at once on the calling thread with RESULT_FAIL and the model
        // name.
        if (licenceDevice()) {
            setupFingerDevice();
        } else {
            isInit = false;
            this.onSdkInitListener.initResult(RESULT_FAIL, Build.MODEL);
        }

    }

    private void setupFingerDevice() {
        // The path and SPI speed are set before open, whose return value 0 means success.
        mScanner = FingerprintScanner.getInstance(mContext);
        mScanner.setDevicePath(getSpiPath());
        mScanner.setSpiSpeed(0x5B8D80);
        final int code = mScanner.open();
        if (code == 0) {
            // The executor runs one task at a time in submission order, so this licensing and init
            // task finishes before a preview loop submitted later starts.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // The same license file path is passed to both license and the algorithm init.
                    String licensePath = new File(mContext.getExternalFilesDir(null), "license.txt").getAbsolutePath();
                    Log.i(TAG, account);
                    boolean license = license(licensePath, account, password);
                    if (license) {
                        Log.i(TAG, "License successful");
                        int result = mFingerAlgAPI.init(mContext, licensePath);
                        if (result != 0) {
                            Log.i(TAG, "[INIT]\nFailed\nFinger verify algorithm initialize failed!\nCode : " + result);
                            isInit = false;
                            onSdkInitListener.initResult(result, Build.MODEL + ":Finger verify algorithm initialize failed");
                        } else {
                            isInit = true;
                            // Reports open's code here, which is 0 and so equals RESULT_OK.
                            onSdkInitListener.initResult(code, Build.MODEL);
                        }
                    } else {
                        Log.i(TAG, "License failed");
                    }
                }
            });
        } else {
            // An open failure reports the scanner's own nonzero code rather than RESULT_FAIL.
            isInit = false;
            onSdkInitListener.initResult(code, Build.MODEL);
        }
    }

    // 最小特征点
    private final int MIN_MINUTIAE_COUNT = 12;
    // 所使用的设备是否初始成功
    boolean isInit = false;

    /**
     * Hyphens are stripped before substring checks, so "HF-FP09" becomes "HFFP09" and still
     * matches FP09; any model containing one of these substrings passes. Also used by capture and
     * license.
     */
    public static boolean licenceDevice() {
        String model = Build.MODEL.replaceAll("-", "");
        if (model.contains("FP09")) {
            return true;
        }
        if (model.contains("X05")) {
            return true;
        }
        if (model.contains("FP07") || model.contains("FP08")) {
            return true;
        }
        if (model.contains("FP520")) {
            return true;
        }

        if (model.contains("3568") || model.contains("F68")) {
            return true;
        }

        return false;
    }

    /**
     * CommonApi is created on first use and reused. Each model block is checked on its own, so a
     * model matching several checks toggles several lines; each block sets the line direction with
     * setGpioDir before writing the level with setGpioOut.
     */
    private void fingerprintPower(boolean on) {
        if (commonApi == null) {
            commonApi = new CommonApi();
        }
        // USB 版本：切换 GPIO 与 USB Host
        if (Build.DISPLAY.contains("USB")) {
            // Applies only to builds whose display string contains "USB"; switching on blocks the
            // calling thread for 1.5 s before checkUsbDevices runs.
            commonApi.setGpioDir(159, 1);
            if (on) {
                commonApi.setGpioOut(159, 1);
                commonApi.setUsbHost(1);
                try {
                    Thread.sleep(1500);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                commonApi.setGpioOut(159, 0);
                commonApi.setUsbHost(0);
            }
        }

        //RA05
        if (Build.MODEL.contains("RA05")) {
            if (on) {
                commonApi.setGpioDir(105, 1);
                commonApi.setGpioOut(105, 1);
            } else {
                commonApi.setGpioDir(105, 1);
                commonApi.setGpioOut(105, 0);
            }
        }
        //fp07 fp08
        if (Build.MODEL.contains("FP07") || Build.MODEL.contains("FP08")) {
            if ((Build.BOARD.equals("k62v1_64_bsp") || Build.BOARD.equals("k65v1_64_bsp"))) {
                if (on) {
                    commonApi.setGpioDir(172, 1);
                    commonApi.setGpioOut(172, 1);
                } else {
                    commonApi.setGpioDir(172, 1);
                    commonApi.setGpioOut(172, 0);
                }
            }
        }

        //FP09
        if (Build.MODEL.contains("FP09") || Build.MODEL.contains("HF-FP09")) {
            if (on) {
                commonApi.setGpioDir(140, 1);
                commonApi.setGpioOut(140, 1);
            } else {
                commonApi.setGpioDir(140, 1);
                commonApi.setGpioOut(140, 0);
            }
        }
        //X05
        if (Build.MODEL.contains("X05") || Build.MODEL.contains("TAYAL2023") || Build.MODEL.contains("HF-X05")) {
            if (on) {
                commonApi.setGpioDir(164, 1);
                commonApi.setGpioOut(164, 1);
            } else {
                commonApi.setGpioDir(164, 1);
                commonApi.setGpioOut(164, 0);
            }
        }
    }

    /**
     * 采集指纹
     */
    private byte[] capture() {
        // Returns BMP file bytes, or null when the model is unsupported, no scanner is open,
        // capture returns null or res.error is below 30.
        if (licenceDevice()) {
            if (mScanner == null) {
                return null;
            }
            Result res = mScanner.capture();
            if (res == null || res.error < 30) {
                return null;
            }
            // res.data is cast to FingerprintImage and converted to BMP bytes, which startPreview
            // decodes both into a Bitmap and into an MxImage.
            FingerprintImage fingerprintImage = (FingerprintImage) res.data;
            byte[] fpBmp = fingerprintImage.convert2Bmp();
            return fpBmp;
        } else {
            return null;
        }
    }

    private String account = "";
    private String password = "";

    /**
     * 授权
     */
    private boolean license(String licensePath, String account, String password) {
        // Licenses by account first, then checks the file. If the check passes, the method returns
        // true whatever the first call returned; otherwise it licenses by account again and the
        // result rests only on that second call's code being 0.
        Log.d(TAG, "start licenseAPI.checkLicense");
        if (!licenceDevice()) {
            Log.d(TAG, "device not support!");
            return false;
        }
        Log.d(TAG, "device support!");
        FingerprintLicenseAPI licenseAPI = new FingerprintLicenseAPI();
        FingerprintLicense.LicenceResult result = licenseAPI.licenseByAccount(mContext, licensePath, account, password);
        Log.d(TAG, "" + result.code + ":" + result.errorMsg + "(" + result.filePath + ")");
        final boolean available = licenseAPI.checkLicense(mContext, licensePath);
        Log.d(TAG, "licensed : " + available);
        if (!available) {
            Log.d(TAG, "[INIT]\nFailed\nNo License file, Or the License file is invalid");
            FingerprintLicense.LicenceResult result1 = licenseAPI.licenseByAccount(mContext, licensePath, account, password);
            if (result1.code == 0) {
                Log.i(TAG, String.format("License successful ,  account : %s , path %s", result1.account, result1.filePath));
                return true;
            } else {
                Log.i(TAG, String.format("License failed ,  account : %s , path %s", result1.account, result1.filePath));
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * 停止预览
     */
    public void stopPreview() {
        // The preview loop reads this flag at the top of each iteration.
        previewStateStart = false;
    }

    // 不执行任何操作
    public void setCallbackAsync(boolean callbackSync) {
    }

    /**
     * 预览模式
     *
     * @return true:执行成功
     */
    public boolean startPreview(TEMPLEATES t, OnPreviewListener onPreviewListener) {
        // Returns false before init. If a preview is already running, it returns true without
        // starting a second loop, and the earlier template type and listener stay in use.
        if (!isInit) {
            return false;
        }
        if (previewStateStart) {
            return true;
        }
        previewStateStart = true;
        // The loop occupies the single executor thread, so any other task submitted to it waits
        // until the loop ends.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                while (previewStateStart) {
                    byte[] res = capture();
                    if (res == null) {
                        // A failed capture gives the listener (null, null), and the loop retries
                        // at once with no delay.
                        onPreviewListener.preview(null, null);
                        continue;
                    } else {
                        Bitmap bitmap = BitmapFactory.decodeByteArray(res, 0, res.length);
                        // realSize is passed as null, so the template length is not reported and
                        // the listener receives the whole 1024-byte buffer.
                        byte[] tempFeature = new byte[1024];
                        MxImage mxImage = FpImageUtils.decodeBytes(res, mFingerAlgAPI);
                        int result = createTemplate(t, mxImage.data, mxImage.width, mxImage.height, tempFeature, null);
                        // A negative result means no template was built; the bitmap is still
                        // delivered, with a null feature.
                        if (result < 0) {
                            onPreviewListener.preview(bitmap, null);
                        } else {
                            onPreviewListener.preview(bitmap, tempFeature);
                        }
                    }
                }
            }
        });
        return true;
    }

    /**
     * Maps index 0 to 5 to the matching algorithm call, each with a minimum of 12 minutiae; the
     * ISO, ISO 2011, ANSI 2004 and on-card calls take an extra true argument; any other index
     * returns -999 without calling the algorithm.
     */
    private int createTemplate(TEMPLEATES templeates, byte[] fpImage, int width, int height, byte[] template, int[] realSize) {
        if (templeates.index == 0) {
            Log.d(TAG, "createTemplateMIAIXS");
            return mFingerAlgAPI.createTemplateMIAIXS(fpImage, width, height, MIN_MINUTIAE_COUNT, template, realSize);
        } else if (templeates.index == 1) {
            Log.d(TAG, "createTemplateISO");
            return mFingerAlgAPI.createTemplateISO(fpImage, width, height, MIN_MINUTIAE_COUNT, template, true, realSize);
        } else if (templeates.index == 2) {
            Log.d(TAG, "createTemplateISO2011");
            return mFingerAlgAPI.createTemplateISO2011(fpImage, width, height, MIN_MINUTIAE_COUNT, template, true, realSize);
        } else if (templeates.index == 3) {
            Log.d(TAG, "createTemplateANSI");
            return mFingerAlgAPI.createTemplateANSI(fpImage, width, height, MIN_MINUTIAE_COUNT, template, true, realSize);
        } else if (templeates.index == 4) {
            Log.d(TAG, "createTemplateANSI2009");
            return mFingerAlgAPI.createTemplateANSI2009(fpImage, width, height, MIN_MINUTIAE_COUNT, template, realSize);
        } else if (templeates.index == 5) {
            Log.d(TAG, "createTemplateISO_OnCard");
            return mFingerAlgAPI.createTemplateISO_OnCard(fpImage, width, height, MIN_MINUTIAE_COUNT, template, true, realSize);
        } else {
            return -999;
        }
    }


    /**
     * 获取指纹设备的SPI路径
     */
    public String getSpiPath() {
        // Uses exact model equality, unlike licenceDevice's substring match; for example "HF-FP09"
        // gives /dev/spidev2.0, while a model accepted there for containing "F68" gets "UNKNOW"
        // here.
        if (Build.MODEL.equals("FP09") || Build.MODEL.equals("HF-FP09")) {
            return "/dev/spidev2.0";
        } else if (Build.MODEL.equals("X05") || Build.MODEL.equals("HF-X05")) {
            return "/dev/spidev3.0";
        } else if (Build.MODEL.equals("FP07") || Build.MODEL.equals("FP08")) {
            if (Build.BOARD.equals("k62v1_64_bsp") || Build.BOARD.equals("k65v1_64_bsp")) {
                return "/dev/spidev1.0";
            } else {
                return "/dev/spidev0.0";
            }
        } else {
            return "UNKNOW";
        }
    }


}
