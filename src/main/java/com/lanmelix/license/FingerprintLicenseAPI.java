/*
 * Requests, stores and checks a fingerprint licence on an Android device. checkLicense reads the
 * stored licence text and hands it to the native verifier in MXLicenseAPI. Both licensing entry
 * points go through doLicense, which checks permissions and collects device identifiers. It sends
 * them to a licence server through AuthorClient and writes the returned licence to the file chosen
 * by getLicenseFile. AuthorClient frames each request with PacketUtils as length-prefixed fields
 * behind an integer header, reads one text line back, and doLicense parses that line as JSON.
 * Licensing and later checks must use the same target path, since checkLicense reads exactly what
 * doLicense wrote.
 */
package com.lanmelix.license;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.lanmelix.common.LogUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class FingerprintLicenseAPI implements FingerprintLicense {

    private final static String TAG = "FingerprintLicenseAPI";
    //授权错误段定义
    public static final int ERROR_LIC_ID = -410001;
    public static final int ERROR_LIC_FAIL = -410002;
    public static final int ERROR_LIC_STORAGE = -410003;
    public static final int ERROR_LIC_NET = -410004;
    public static final int ERR_ANDROID_Q = -410005;
    public static final int ERR_ANDROID_PERMISSION = -410006;
    /**
     * Both a non-200 server reply and a licence that is too short map to ERROR_LIC_SERVER_BASE;
     * the server's own code appears only in the message text.
     */
    public static final int ERROR_LIC_SERVER_BASE = -410007;


    /**
     * Returns true only when the verifier returns 0. The licence file also has to hold at least 10
     * bytes. getLicenseFile creates a missing file empty, so a first call leaves an empty file
     * behind and returns false.
     */
    @Override
    public boolean checkLicense(Context context, String targetFilePath) {
        File dir = getLicenseFile(context, targetFilePath);
        if (null == dir || dir.length() < 10) return false;

        // readFile and writeFile both use the platform default charset, so the text read back
        // matches what doLicense stored.
        byte[] datas = readFile(dir);
        String str = new String(datas);
        int result = MXLicenseAPI.verify(context, MXLicenseAPI.LICENSE_FINGER, str);
        return result == 0;
    }

    @Override
    public LicenceResult licenseByAccount(Context context, String targetFilePath, String account, String key) {
        // The account and key are sent unchanged, with 2001 as the request type in the packet
        // header.
        return doLicense(context, targetFilePath, 2001, account, key);
    }

    @Override
    public LicenceResult licenseByActivationCode(Context context, String targetFilePath, String code) {
        // The activation code travels in the account slot with a fixed key; on success doLicense
        // swaps it for the server's clientaccount.
        return doLicense(context, targetFilePath, 6003, code, "fingerprint");
    }

    /**
     * Checks permissions, gathers identifiers, asks the server for a licence and saves it. Every
     * failure comes back as a LicenceResult error, not an exception. The one exception is an
     * AssertionError from getImei, which is raised before the try block.
     */
    private LicenceResult doLicense(Context context, String targetFilePath, int type, String account, String key) {
        int gms = 0;
        // Above API 28 the native getIdType decides the identifier source, and 1 is treated as a
        // missing phone-state permission. For example, a result of 2 passes and, being non-zero,
        // selects getAdid and getAndroidId below. On older versions gms stays 0, so IMEI and
        // serial are used.
        if (Build.VERSION.SDK_INT > 28) {
            gms = MXLicenseAPI.getIdType(context);
            if (gms == 1) {
                return LicenceResult.error(ERR_ANDROID_PERMISSION, "No permission : " + Manifest.permission.READ_PHONE_STATE);
            }
        } else if (Build.VERSION.SDK_INT >= 23) {
            int phoneState = context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
            if (phoneState != PackageManager.PERMISSION_GRANTED) {
                return LicenceResult.error(ERR_ANDROID_PERMISSION, "No permission : Manifest.permission.READ_PHONE_STATE");
            }
            int internet = context.checkSelfPermission(Manifest.permission.INTERNET);
            if (internet != PackageManager.PERMISSION_GRANTED) {
                return LicenceResult.error(ERR_ANDROID_PERMISSION, "No permission : Manifest.permission.INTERNET");
            }
        }
        LogUtils.d(TAG, "doLic gms : " + gms);

        String hardwareId = MXLicenseAPI.generateHardwareID(context);
        String manufacturer = Build.MANUFACTURER;
        String mRandomSN = Build.PRODUCT;
        // For example, manufacturer "ABC" and product "x1" give the device type "ABC-x1".
        String deviceType = manufacturer + "-" + mRandomSN;
        String IMEINumber;
        String SNNumber;
        if (gms == 0) {
            IMEINumber = getImei(context);
            SNNumber = getSN();
        } else {
            IMEINumber = MXLicenseAPI.getAdid(context);
            SNNumber = MXLicenseAPI.getAndroidId(context);
        }
        LogUtils.d(TAG, "doLic 0 : " + IMEINumber);
        LogUtils.d(TAG, "doLic 1 : " + hardwareId);

        String systemVersion = Build.DISPLAY;
        String softwareVersion = "1.4.7";

        // Any empty identifier stops the request before any network traffic.
        if (TextUtils.isEmpty(hardwareId) || TextUtils.isEmpty(IMEINumber)|| TextUtils.isEmpty(SNNumber)) {
            return LicenceResult.error(ERROR_LIC_ID, "Can't read imei or sn");
        }

        // faceAuthorNew compares this day string against its own format of the current date, so
        // both must come from the same clock day.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        String strDate = sdf.format(System.currentTimeMillis());
        String signInfo = SigningInfoUtils.getAppSignSHA1(context);
        // The system properties license.server.host / license.server.port point the client at
        // another licence server (e.g. a stand-in on this machine); by default the given one.
        AuthorClient client = new AuthorClient(System.getProperty("license.server.host", "203.0.113.10"),
                Integer.getInteger("license.server.port", 1902), 8000);

        try {
            // flagEncryption is passed as 0, so the DES3 branch in faceAuthorNew is skipped; gms
            // is sent as the final one-byte field.
            String strResult = client.faceAuthorNew(type, strDate, account, key, hardwareId, deviceType, IMEINumber, SNNumber, systemVersion, softwareVersion, 0, signInfo, gms);
            LogUtils.d(TAG, "doLic 2 : \n" + strResult);
            JSONObject jsonObject = new JSONObject(strResult);
            // A missing or non-integer code throws here and ends up in the catch as ERROR_LIC_NET.
            int code = jsonObject.getInt("code");
            if (code != 200) {
                //获取到错误
                String message = jsonObject.getString("message");
                LogUtils.i(TAG, "doLic 3 : " + message);
                return LicenceResult.error(ERROR_LIC_SERVER_BASE, String.format("Error code : %s , msg : %s", code, message));
            }
            String license = jsonObject.getString("data");
            // A licence shorter than 1080 characters is rejected without being written.
            if (license == null || license.length() < 1080) {
                LogUtils.i(TAG, "doLic 4 : " + license);
                return LicenceResult.error(ERROR_LIC_SERVER_BASE, "Can't get license file");
            }
            //写入本地
            File dirs = getLicenseFile(context, targetFilePath);

            if (dirs == null) {
                return LicenceResult.error(ERROR_LIC_STORAGE, "No file read and write permissions");
            }

            // An existing file that cannot be written is refused before writeFile truncates
            // anything.
            if (dirs.exists() && !dirs.canWrite()) {
                return LicenceResult.error(ERROR_LIC_STORAGE, "No file read and write permissions");
            }
            boolean flag = writeFile(dirs, license);
            if (flag) {
                if (type == 6003) {
                    // This runs after the file is written; if clientaccount is absent the
                    // exception turns a stored licence into an ERROR_LIC_NET result.
                    account = jsonObject.getString("clientaccount");
                }
                // Code 0 marks success; the result carries the licence path and the account.
                return new LicenceResult(0, dirs.getAbsolutePath(), account, null);
            } else {
                LogUtils.i(TAG, "doLic 5 : " + dirs.getAbsolutePath());
                return LicenceResult.error(ERROR_LIC_STORAGE, "No file read and write permissions");
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e(TAG, "doLic: ", e);
            return LicenceResult.error(ERROR_LIC_NET, "Error : " + e.toString());
        }
    }

    /**
     * With a non-empty path, this makes sure that file and its parent directories exist. Otherwise
     * it uses LIC_FILE_NAME inside LIC_FILE_DIR under the app's files directory, or under external
     * storage when context is null. Any creation failure returns null, which callers treat as a
     * storage error.
     */
    public File getLicenseFile(Context context, String defaultFile) {
        if (!TextUtils.isEmpty(defaultFile)) {
            File file = new File(defaultFile);
            if (!file.exists()) {
                try {
                    File parentFile = file.getParentFile();
                    if (parentFile == null) return null;
                    if (!parentFile.exists()) {
                        boolean succ = parentFile.mkdirs();
                        if (!succ) {
                            //目录创建失败
                            return null;
                        }
                    }
                    boolean newFile = file.createNewFile();
                    if (!newFile) {
                        //文件创建失败
                        return null;
                    }
                    // 文件创建成功
                    try{
                        // The false owner-only argument makes the file readable and writable by
                        // all users, not just this app. A failure here is only logged and the file
                        // is still returned.
                        boolean isReadable = file.setReadable(true,false);
                        boolean isWritable = file.setWritable(true,false);
                        if (!isReadable) {
                            LogUtils.w(TAG,"setReadable failed,filePath:[%s]",file.getAbsolutePath());
                        }
                        if (!isWritable) {
                            LogUtils.w(TAG,"setWritable failed,filePath:[%s]",file.getAbsolutePath());
                        }
                    }catch (Exception e) {
                        LogUtils.e(TAG,"Set file read permission error ",file.getAbsolutePath());
                        e.printStackTrace();
                    }
                } catch (IOException e) {
                    LogUtils.e(TAG,"create file / mkdir failed ,filePath:[%s]",file.getAbsolutePath());
                    e.printStackTrace();
                    return null;
                }
            }
            // A new File for the same path is returned, whether the file was just created or
            // already existed.
            return new File(defaultFile);
        }

        File root = (context != null) ? context.getFilesDir() : Environment.getExternalStorageDirectory();
        File dir = new File(root, LicenceConfig.LIC_FILE_DIR);
        if (!dir.exists()) {
            boolean mkdirs = dir.mkdirs();
            if (!mkdirs) {
                return null;
            }
        }
        File file = new File(dir, LicenceConfig.LIC_FILE_NAME);
        if (!file.exists()) {
            try {
                boolean newFile = file.createNewFile();
                if (!newFile) return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

        }
        return file;
    }

    @SuppressLint("MissingPermission")
    private String getImei(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            // This error is thrown outside doLicense's try block, so it reaches the caller rather
            // than becoming a LicenceResult.
            throw new java.lang.AssertionError();
        }
        String imei;
        // From API 26 getImei is used, otherwise getDeviceId; both need READ_PHONE_STATE, which
        // doLicense checks on 23 to 28.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            imei = telephonyManager.getImei();
        } else {
            imei = telephonyManager.getDeviceId();
        }
        return imei;
    }

    @SuppressLint("HardwareIds")
    private String getSN() {
        String SN;
        // From API 26 the serial comes from Build.getSerial, which needs READ_PHONE_STATE; older
        // versions read the Build.SERIAL field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            SN = Build.getSerial();
        } else {
            SN = Build.SERIAL;
        }
        return SN;
    }


    /**
     * getLicenseFile reads the directory and file name from here. The leading dot hides the
     * directory from ordinary listings. doLicense gives the client its host, port and timeout
     * directly.
     */
    static class LicenceConfig {
        public static final String SERVER_IP = "203.0.113.10";          //授权服务器IP
        public static final int SERVER_PORT = 1902;                     //授权服务器端口
        public static final int TIME_OUT = 8000;                        //超时时间，单位millis
        public static final boolean ROOT_DIR_EXTERNAL = false;

        public static final String LIC_FILE_DIR = ".bak";                   //隐藏文件目录
        public static final String LIC_FILE_NAME = "licensekey.txt";       //授权文件名称
    }

    /**
     * Opening with append set to false truncates the file, so each write replaces the whole
     * licence. Any exception yields false.
     */
    private boolean writeFile(File file, String content) {
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(file, false))) {
            bw.write(content);
            bw.flush();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * The buffer is sized by available(), which for a local file is its remaining length, and
     * filled in one read. A short read is trimmed with copyOf. Any exception gives an empty array,
     * which checkLicense passes to the verifier as an empty string.
     */
    private byte[] readFile(File file) {
        try {
            try (FileInputStream fis = new FileInputStream(file)){
                int lenght = fis.available();
                byte[] buffer = new byte[lenght];
                int readLen = fis.read(buffer, 0, buffer.length);
                return readLen == lenght ? buffer : Arrays.copyOf(buffer, readLen);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new byte[]{};
    }

    @SuppressLint("SimpleDateFormat")
    static class AuthorClient{
        static final int TYPE_AUTHOR = 1;
        static final int FUN_AUTHOR = 1001;

        private String host;
        private Integer post;
        private Integer timeOut;
        public AuthorClient(String host, Integer post, Integer timeOut) {
            this.host = host;
            this.post = post;
            this.timeOut = timeOut;
        }

        /**
         * Turns every failure into an Exception whose message is the captured error text. If the
         * worker thread has not finished within timeOut, result[0] is still null and the exception
         * may carry a null message, while the thread keeps running.
         */
        public String author(int iAlgType, final String currentDate, final String account, final String authorKey, final String deviceInfo,  final String deviceType,  final String IMEINumber, final String SNNumber,  final String systemVersion,  final String softwareVersion) throws Exception {
            // A two-slot array lets the runnable hand back both the reply and the error text,
            // because captured locals must be effectively final.
            String[] result = {null, null};

            // Android does not allow network access on the main thread, so there the call is moved
            // to a worker thread and joined with a time limit.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            result[0] = faceAuthor(iAlgType,currentDate, account, authorKey,deviceInfo,  deviceType, IMEINumber, SNNumber,  systemVersion, softwareVersion);
                        } catch (Exception e) {
                            result[1] = e.getMessage();
                        }
                    }
                };
                Thread thread = new Thread(runnable);
                thread.start();
                thread.join(timeOut);
            } else {
                try {
                    result[0] = faceAuthor(iAlgType, currentDate, account, authorKey,deviceInfo,  deviceType, IMEINumber, SNNumber,  systemVersion, softwareVersion);
                } catch (Exception e) {
                    result[1] = e.getMessage();
                }
            }
            if (result[0] == null) {
                throw new Exception(result[1]);
            } else {
                return result[0];
            }
        }

        public String faceAuthor(int iAlgType,String currentDate, String account, String authorKey, String deviceInfo,  String deviceType,  String IMEINumber,  String SNNumber,  String systemVersion,  String softwareVersion) throws Exception {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            // Checks run in order and the first failure throws. The date must parse as yyyyMMdd
            // and, read as an integer, equal today's date.
            if("".equals(this.host))
                throw new Exception("Configure the address first");
            else if("".equals(this.post))
                throw new Exception("Configure the port first");
            else if(!isValidDate(currentDate))
                throw new Exception("Enter the correct date format :yyyymmdd");
            else if(Integer.parseInt(sdf.format(new Date())) != Integer.parseInt(currentDate))
                throw new Exception("The value must be the current time");
            else if("".equals(account))
                throw new Exception("Please enter the company account number");
            else if("".equals(authorKey))
                throw new Exception("Please enter the authorization key");
            else if("".equals(deviceInfo))
                throw new Exception("Please enter hardware information");

            InetSocketAddress addr = new InetSocketAddress(this.host, this.post);
            Socket socket = new Socket();

            try {
                // setSoTimeout limits each blocking read; connect without a timeout waits for the
                // system default.
                socket.setSoTimeout(this.timeOut);
                socket.connect(addr);
            } catch (SocketException ex) {
                ex.printStackTrace();
                throw new Exception("Net Err");
            }

            OutputStream out = socket.getOutputStream();

            // Fields go out in a fixed order. The date, account, key and device info are always
            // sent; later fields are skipped when empty, which shifts the position of every field
            // after them.
            byte[] accountbody = PacketUtils.byteMerger(PacketUtils.makeField(currentDate.getBytes("utf-8")), PacketUtils.makeField(account.getBytes("utf-8")));
            byte[] passwordbody = PacketUtils.byteMerger(accountbody, PacketUtils.makeField(authorKey.getBytes("utf-8")));
            byte[] body = PacketUtils.byteMerger(passwordbody, PacketUtils.makeField(deviceInfo.getBytes("utf-8")));

            if (!TextUtils.isEmpty(deviceType))
                body = PacketUtils.byteMerger(body, PacketUtils.makeField(deviceType.getBytes("utf-8")));
            if(!TextUtils.isEmpty(IMEINumber))
                body = PacketUtils.byteMerger(body, PacketUtils.makeField(IMEINumber.getBytes("utf-8")));
            if (!TextUtils.isEmpty(SNNumber))
                body = PacketUtils.byteMerger(body, PacketUtils.makeField(SNNumber.getBytes("utf-8")));
            if (!TextUtils.isEmpty(systemVersion))
                body = PacketUtils.byteMerger(body, PacketUtils.makeField(systemVersion.getBytes("utf-8")));
            if (!TextUtils.isEmpty(softwareVersion))
                body = PacketUtils.byteMerger(body, PacketUtils.makeField(softwareVersion.getBytes("utf-8")));

            // The two-argument makePacket writes the length (body.length + 12) and iAlgType as
            // 4-byte big-endian ints. For example, a 100-byte body carries a length of 112.
            out.write(PacketUtils.makePacket(body, iAlgType));

            InputStream in = socket.getInputStream();

            InputStreamReader isr = new InputStreamReader(in, "UTF-8");
            BufferedReader br = new BufferedReader(isr);
            // Only the first line of the reply is read; it is null if the server closes without
            // sending one.
            String info = br.readLine();

            br.close();
            isr.close();
            in.close();
            out.close();
            socket.close();

            return info;
        }

        /**
         * Builds the same field sequence as faceAuthor and then appends three more fields: the
         * encryption flag, the app signature and the GMS flag. Only the connect step has a time
         * limit here.
         */
        public String faceAuthorNew(int iAlgType,String currentDate, String account, String authorKey, String deviceId,  String deviceType,  String uniqueId1,  String uniqueID2,  String systemVersion,  String softwareVersion,
                                    int flagEncryption, String appSignInfo, int flagGMS) throws Exception {
            // An empty or null key is replaced by a fixed string before validation.
            if (TextUtils.isEmpty(authorKey)) {
                authorKey = "LICENSE_CODE" ;
            }
            // The key is masked in this log line; the other arguments are logged as given.
            Log.i("Mx-auth", "faceAuthorNew() called with: iAlgType = [" + iAlgType + "], currentDate = [" + currentDate
                    + "], account = [" + account + "], authorKey = [***], deviceId = [" + deviceId
                    + "], deviceType = [" + deviceType + "], uniqueId1 = [" + uniqueId1 + "], uniqueID2 = [" + uniqueID2
                    + "], systemVersion = [" + systemVersion + "], softwareVersion = [" + softwareVersion
                    + "], flagEncryption = [" + flagEncryption + "], appSignInfo = [" + appSignInfo + "], flagGMS = ["
                    + flagGMS + "]");
            // With flag 1, six fields are DES3-encrypted before framing; the date, account, key
            // and deviceId stay plain, and the flag field tells the receiver which case applies.
            if (flagEncryption == 1) {
                deviceType = DES3.encrypt(deviceType);
                uniqueId1 = DES3.encrypt(uniqueId1);
                uniqueID2 = DES3.encrypt(uniqueID2);
                systemVersion = DES3.encrypt(systemVersion);
                softwareVersion = DES3.encrypt(softwareVersion);
                appSignInfo = DES3.encrypt(appSignInfo);
            }
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            if("".equals(this.host))
                throw new Exception("Configure the address first");
            else if(this.post==0)
                throw new Exception("Configure the port first");
            else if(!isValidDate(currentDate))
                throw new Exception("Enter the correct date format :yyyymmdd");
            else if(Integer.parseInt(sdf.format(new Date())) != Integer.parseInt(currentDate))
                throw new Exception("The value must be the current time");
            else if("".equals(account))
                throw new Exception("Please enter the company account number");
            else if("".equals(authorKey))
                throw new Exception("Please enter the authorization key");
            else if("".equals(deviceId))
                throw new Exception("Please enter hardware information");

            InetSocketAddress addr = new InetSocketAddress(this.host, this.post);
            Socket socket = new Socket();

            try {
                // A connect timeout throws SocketTimeoutException, which is not a SocketException,
                // so it passes through unchanged; doLicense catches both.
                socket.connect(addr, this.timeOut);
            } catch (SocketException ex) {
                throw new Exception("Net Err");
            }

            OutputStream out = socket.getOutputStream();

            byte[] accountbody = PacketUtils.byteMerger(PacketUtils.makeField(currentDate.getBytes(StandardCharsets.UTF_8)), PacketUtils.makeField(account.getBytes(StandardCharsets.UTF_8)));
            byte[] passwordbody = PacketUtils.byteMerger(accountbody, PacketUtils.makeField(authorKey.getBytes(StandardCharsets.UTF_8)));
            byte[] body = PacketUtils.byteMerger(passwordbody, PacketUtils.makeField(deviceId.getBytes(StandardCharsets.UTF_8)));

            if (!TextUtils.isEmpty(deviceType))
                body = PacketUtils.byteMerger(body, PacketUtils.makeField(deviceType.getBytes(StandardCharsets.UTF_8)));
            if(!TextUtils.isEmpty(uniqueId1))
                body = PacketUtils.byteMerger(body, PacketUtils.makeField(uniqueId1.getBytes(StandardCharsets.UTF_8)));
            if (!TextUtils.isEmpty(uniqueID2))
                body = PacketUtils.byteMerger(body, PacketUtils.makeField(uniqueID2.getBytes(StandardCharsets.UTF_8)));
            if (!TextUtils.isEmpty(systemVersion))
                body = PacketUtils.byteMerger(body, PacketUtils.makeField(systemVersion.getBytes(StandardCharsets.UTF_8)));
            if (!TextUtils.isEmpty(softwareVersion))
                body = PacketUtils.byteMerger(body, PacketUtils.makeField(softwareVersion.getBytes(StandardCharsets.UTF_8)));
            // Each flag is cut to its low 8 bits and sent as a one-byte field. For example,
            // flagGMS 2 becomes 00 00 00 01 02.
            body = PacketUtils.byteMerger(body, PacketUtils.makeField(new byte[] { (byte) flagEncryption }));
            body = PacketUtils.byteMerger(body, PacketUtils.makeField(appSignInfo.getBytes(StandardCharsets.UTF_8)));
            body = PacketUtils.byteMerger(body, PacketUtils.makeField(new byte[] { (byte) flagGMS }));

            out.write(PacketUtils.makePacket(body, iAlgType));

            InputStream in = socket.getInputStream();

            InputStreamReader isr = new InputStreamReader(in, StandardCharsets.UTF_8);
            BufferedReader br = new BufferedReader(isr);
            String info = br.readLine();

            br.close();
            isr.close();
            in.close();
            out.close();
            socket.close();

            return info;
        }

        @SuppressLint("SimpleDateFormat")
        private boolean isValidDate(String str) {
            boolean convertSuccess = true;
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");

            try {
                Date date = formatter.parse(str);
                if(!str.equals(formatter.format(date))){
                    convertSuccess=false;
                }
            } catch (Exception e) {
                convertSuccess=false;
            }
            return convertSuccess;
        }
    }

    /**
     * Builds the wire format: 4-byte big-endian integers, length-prefixed fields and a header
     * whose length counts 12 header bytes plus the body.
     */
    public static class PacketUtils {

        /**
         * The header holds three ints (12 bytes), so body.length + 12 equals the whole packet
         * length.
         */
        public static byte[] makeHeader(byte[] body, int BIOType, int fun){
            byte[] dataLength = int2bytes(body.length+12);
            byte[] bfun = int2bytes(fun);
            byte[] bioType = int2bytes(BIOType);
            byte[] btss=byteMerger(dataLength,bioType);
            return byteMerger(btss,bfun);
        }

        /**
         * This header holds two ints (8 bytes) but writes the same body.length + 12 length value
         * as the three-int form.
         */
        public static byte[] makeHeader(byte[] body, int fun){
            byte[] dataLength = int2bytes(body.length+12);
            byte[] bfun = int2bytes(fun);
            return byteMerger(dataLength,bfun);
        }


        /**
         * Writes the most significant byte first. For example, 258 gives 00 00 01 02 and -1 gives
         * FF FF FF FF.
         */
        public static byte[] int2bytes(int num) {
            byte[] byteNum = new byte[4];
            for (int ix = 0; ix < 4; ++ix) {
                int offset = 32 - (ix + 1) * 8;
                byteNum[ix] = (byte) ((num >> offset) & 0xff);
            }
            return byteNum;
        }

        /**
         * Always allocates a new array with bt1 followed by bt2; neither input is changed.
         */
        public static byte[] byteMerger(byte[] bt1, byte[] bt2){
            byte[] bt3 = new byte[bt1.length+bt2.length];
            System.arraycopy(bt1, 0, bt3, 0, bt1.length);
            System.arraycopy(bt2, 0, bt3, bt1.length, bt2.length);
            return bt3;
        }


        /**
         * Prefixes the value with its byte count. For example, "ab" gives 00 00 00 02 61 62, and
         * an empty value gives just four zero bytes.
         */
        public static byte[] makeField(byte[] value) {
            return PacketUtils.byteMerger(PacketUtils.int2bytes(value.length), value);
        }


        /**
         * The three-int header goes first, then the body unchanged.
         */
        public static byte[] makePacket(byte[] body, int BIOType, int fun){
            byte[] data=byteMerger(makeHeader(body, BIOType,fun), body);
            return data;
        }

        /**
         * This is the form AuthorClient uses, with its request type as fun.
         */
        public static byte[] makePacket(byte[] body, int fun){
            byte[] data=byteMerger(makeHeader(body,fun), body);
            return data;
        }
      }
}
