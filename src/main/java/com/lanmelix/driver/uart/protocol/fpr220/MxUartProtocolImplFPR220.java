/*
 * Drives a fingerprint device over a UART port: each operation becomes a numbered command with a
 * binary body, and the device's reply comes back as an MxResult. Operations build their bodies
 * from big-endian shorts, ints and length-prefixed strings and pass them to request. request may
 * AES-encrypt the body, frames it with pack, expands each framed byte into two ASCII nibble bytes
 * with splitBytes, writes it in chunks, then reads a 64-byte head to learn the reply length.
 * Replies are either nibble-encoded frames, which mergeBytes decodes, or fixed-size raw image
 * frames that start with FF FF or FF FE. A nonzero status byte becomes a failed result carrying
 * that status, and AES is enabled by setAESKey followed by setAESStatus(true).
 */
package com.lanmelix.driver.uart.protocol.fpr220;

import android.os.SystemClock;
import android.text.TextUtils;

import com.lanmelix.bean.CaptureDetail;
import com.lanmelix.bean.CaptureRequest;
import com.lanmelix.bean.MXDigitalid;
import com.lanmelix.cipher.RSAEncrypt;
import com.lanmelix.common.LogUtils;
import com.lanmelix.common.MxError;
import com.lanmelix.common.MxErrorCode;
import com.brivetec.finger.MxImage;
import com.lanmelix.common.MxResult;
import com.lanmelix.common.MxResultTransformUtils;
import com.lanmelix.driver.uart.connector.MxUartConnector;
import com.lanmelix.driver.uart.protocol.MxUartProtocol;
import com.lanmelix.utils.ArrayUtils;
import com.lanmelix.utils.BytesUtils;
import com.lanmelix.utils.HexStringUtils;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * <b> Mx 串口推出的协议适配实现 </b>
 */
public class MxUartProtocolImplFPR220 implements MxUartProtocol {

    private static final String TAG = "MxUartProtocolImplFPR220";

    /**
     * Fixed image size used to wrap every image reply in an MxImage; getImageWidthHeight queries
     * the device but never changes these values.
     */
    private final int mImageWidth;
    private final int mImageHeight;
    /**
     * Stays -1 until setPort is called; write and read pass it to MxUartConnector for every chunk.
     */
    private long mPort; // 设备端口
    /**
     * Read by request and pack on each call. When true, non-empty bodies are encrypted, the
     * frame's flag byte is 2, replies are decrypted, and raw image replies are sized for padded
     * ciphertext.
     */
    private boolean aesStatus = false;
    /**
     * Built by setAESKey only after the device accepts the session key, and cleared when AES is
     * switched off or the key download fails. If aesStatus is true while these are null, request's
     * catch blocks turn the NullPointerException into an AES error result.
     */
    private Cipher encryptAesCipher;
    private Cipher decryptAesCipher;

    public MxUartProtocolImplFPR220() {
        mImageWidth = 256;
        mImageHeight = 360;
        mPort = -1;
    }

    public int getImageWidth() {
        return mImageWidth;
    }

    public int getImageHeight() {
        return mImageHeight;
    }

    /**
     * Must be called before any command, since the constructor leaves the port at -1.
     */
    public void setPort(long port) {
        mPort = port;
    }

    /**
     * Sets up the session in three steps: fetch the device RSA public key (command 112),
     * RSA-encrypt the caller's key with it, and send the result with command 114. Only after the
     * device accepts it are AES/ECB/PKCS5Padding ciphers built from the same key for both
     * directions. This does not turn encryption on; call setAESStatus(true) afterwards. Both
     * helper commands go through request, so if aesStatus is already true, their traffic uses the
     * ciphers installed earlier.
     */
    @Override
    public MxResult<Boolean> setAESKey(byte[] key) {

        MxResult<byte[]> getPublicKeyResult = getPublicKey();
        if (!getPublicKeyResult.isSuccess()) {
            return MxResult.CreateFail(getPublicKeyResult);
        }
        // Converts the device's key bytes to a Java RSAPublicKey; the byte layout is handled
        // inside RSAEncrypt.
        RSAPublicKey publicKey = RSAEncrypt.DeviceRSAPubKeyToJavaPubKey(getPublicKeyResult.getData());
        byte[] sessionKey;
        try {
            // Any exception from the RSA step is reported as RSA_ENCRYPT_FAILED instead of being
            // thrown.
            sessionKey = RSAEncrypt.encrypt(publicKey, key);
        } catch (Exception e) {
            e.printStackTrace();
            return MxResult.CreateFail(MxErrorCode.RSA_ENCRYPT_FAILED);
        }
        MxResult<Boolean> downloadSessionResult = downloadSession(sessionKey);
        if (downloadSessionResult.isSuccess()) {
            try {
                // The key length selects AES-128, 192 or 256; any length other than 16, 24 or 32
                // bytes makes init throw InvalidKeyException, reported as AES_INIT_FAILED. With
                // PKCS5 padding, ciphertext is the plaintext rounded up to the next 16-byte
                // multiple, and an aligned plaintext gains a full extra block.
                encryptAesCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                encryptAesCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
                decryptAesCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                decryptAesCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException e) {
                e.printStackTrace();
                return MxResult.CreateFail(MxErrorCode.AES_INIT_FAILED);
            }
        } else {
            // Clears earlier ciphers when the device rejects the new session, so later encrypted
            // requests fail instead of using the old key.
            encryptAesCipher = null;
            decryptAesCipher = null;
        }
        return downloadSessionResult;
    }

    /**
     * Switching off discards both ciphers, so turning it back on needs a fresh setAESKey first;
     * switching on does not check that ciphers exist.
     */
    @Override
    public void setAESStatus(boolean status) {
        aesStatus = status;
        if (!status) {
            encryptAesCipher = null;
            decryptAesCipher = null;
        }
    }

    /**
     * Command 9 with an empty body, so the request itself is never encrypted even with AES on. The
     * reply is decoded with the platform default charset.
     */
    @Override
    public MxResult<String> getDeviceInfo() {
        MxResult<byte[]> request = request(9, NULL_BYTES, WRITE_TIMEOUT);
        if (request.isSuccess()) {
            LogUtils.v(TAG, "getDeviceInfo , body [%s] ", HexStringUtils.bytesToHexString(request.getData()));
        }
        return MxResultTransformUtils.map(request, data -> {
            // 只读取0x00之前的部分
            int length;
            // Stops at the first 0x00, or at the end if there is none; for bytes 41 42 00 43 the
            // string is "AB".
            for (length = 0; length < data.length; length++) {
                if (data[length] == 0x00) {
                    break;
                }
            }
            return new String(data, 0, length);
        });
    }

    @Override
    public MxResult<String[]> getDeviceFactoryInfo() {
        return null;
    }

    @Override
    public MxResult<Boolean> setDeviceFactoryInfo(String key, String data) {
        return null;
    }

    @Override
    public MxResult<String> getDeviceInternalVersion() {
        return null;
    }


    /**
     * Command 153; width and height are read with bytesToIntHigh at body offsets 4 and 8, skipping
     * bytes 0 to 3, so the body needs at least 12 bytes.
     */
    @Override
    public MxResult<int[]> getImageWidthHeight() {

        MxResult<byte[]> request = request(153, NULL_BYTES, WRITE_TIMEOUT);
        if (request.isSuccess()) {
            LogUtils.v(TAG, "getImageWidthHeight , body [%s] ", HexStringUtils.bytesToHexString(request.getData()));
        }
        return MxResultTransformUtils.map(request, data -> {
            int[] arr = new int[2];
            int width = BytesUtils.bytesToIntHigh(data, 4);
            int height = BytesUtils.bytesToIntHigh(data, 8);
            LogUtils.v(TAG, "getImageWidthHeight , width [%d] , height [%d]", width, height);
            arr[0] = width;
            arr[1] = height;
            return arr;
        });
    }

    /**
     * Command 14; decoded the same way as getDeviceInfo, up to the first zero byte with the
     * default charset.
     */
    @Override
    public MxResult<String> getDeviceSerialNumber() {

        // 获取指纹采集器的序列号
        MxResult<byte[]> request = request(14, NULL_BYTES, WRITE_TIMEOUT);
        if (request.isSuccess()) {
            LogUtils.v(TAG, "getDeviceSerialNumber , body [%s] ", HexStringUtils.bytesToHexString(request.getData()));
        }
        return MxResultTransformUtils.map(request, data -> {
            // 只读取0x00之前的部分
            int length;
            for (length = 0; length < data.length; length++) {
                if (data[length] == 0x00) {
                    break;
                }
            }
            return new String(data, 0, length);
        });
    }

    /**
     * Encodes with the platform default charset, so the 32-byte limit applies to the encoded
     * length and fewer multi-byte characters fit. Exceeding it is reported as NO_PERMISSION.
     * Command 13 returns true on a zero status.
     */
    @Override
    public MxResult<Boolean> setDeviceSerialNumber(String hex) {

        // 设置指纹采集器的序列号
        byte[] body = hex.getBytes();
        if (body.length > 32) {
            return MxResult.CreateFail(MxErrorCode.NO_PERMISSION);
        }

        MxResult<byte[]> request = request(13, body, WRITE_TIMEOUT);
        return MxResultTransformUtils.map(request, data -> true);
    }

    /**
     * Command 62. The rate is narrowed to 16 bits before encoding, e.g. 9600 becomes 0x2580, and
     * the byte order is that of short2Bytes, not the short2BytesHigh used by the template
     * commands.
     */
    @Override
    public MxResult<Boolean> setDeviceBaudRate(int baudRate) {

        // 设置波特率
        byte[] body = BytesUtils.short2Bytes((short) baudRate);
        MxResult<byte[]> request = request(62, body, WRITE_TIMEOUT);
        return MxResultTransformUtils.map(request, data -> true);
    }

    /**
     * Command 110; the first two body bytes are read with bytes2Short and returned as decimal
     * text.
     */
    @Override
    public MxResult<String> getStoreMaxNumber() {

        // 获取可存储数量
        MxResult<byte[]> request = request(110, NULL_BYTES, WRITE_TIMEOUT);
        if (request.isSuccess()) {
            LogUtils.v(TAG, "getStoreMaxNumber , body [%s] ", HexStringUtils.bytesToHexString(request.getData()));
        }
        return MxResultTransformUtils.map(request, (body) -> String.valueOf(BytesUtils.bytes2Short(body)));
    }

    /**
     * Same command as the no-argument overload; param is never sent, and the count is wrapped in a
     * one-element array.
     */
    @Override
    public MxResult<int[]> getStoreMaxNumber(Integer param) {

        // 获取可存储数量
        MxResult<byte[]> request = request(110, NULL_BYTES, WRITE_TIMEOUT);
        if (request.isSuccess()) {
            LogUtils.v(TAG, "getStoreMaxNumber , body [%s] ", HexStringUtils.bytesToHexString(request.getData()));
        }
        return MxResultTransformUtils.map(request, (body) -> new int[]{BytesUtils.bytes2Short(body)});

    }

    /**
     * The body is one byte: 0 unless ctrl is 1, then 1 for kind 0 and 2 for any other kind. Sent
     * with command 60.
     */
    @Override
    public MxResult<Boolean> lamp(int kind, int ctrl) {

        byte[] body = new byte[1];
        if (ctrl == 1) {
            if (kind == 0x00) {
                body[0] = 1;
            } else {
                body[0] = 2;
            }
        }
        MxResult<byte[]> request = request(60, body, WRITE_TIMEOUT);
        if (request.isSuccess()) {
            LogUtils.v(TAG, "lamp , body [%s] ", HexStringUtils.bytesToHexString(request.getData()));
        }
        return MxResultTransformUtils.map(request, (body1) -> true);
    }

    /**
     * Command 49 with the long download timeout; the reply body is wrapped with the fixed width
     * and height fields.
     */
    @Override
    public MxResult<MxImage> getFinalImage() {

        // 自动采集并传图，包括一些运算
        MxResult<byte[]> request = request(49, NULL_BYTES, DOWNLOAD_TIMEOUT);
        return MxResultTransformUtils.map(request, data -> new MxImage(mImageWidth, mImageHeight, 1, data));
    }

    /**
     * Command 33. A zero status gives true and any other status comes back as a failed result, so
     * the boolean itself never reads false.
     */
    @Override
    public MxResult<Boolean> detectFinger() {

        // 检测当前指纹采集器上有没有手指放置
        MxResult<byte[]> request = request(33, NULL_BYTES, WRITE_TIMEOUT);
        return MxResultTransformUtils.map(request, (body) -> true);
    }

    /**
     * Command 34; returns the first body byte as a signed value (0xFF gives -1), so the reply must
     * carry at least one byte.
     */
    @Override
    public MxResult<Integer> captureImages() {

        // 采集图像
        MxResult<byte[]> request = request(34, NULL_BYTES, WRITE_TIMEOUT);
        return MxResultTransformUtils.map(request, (body) -> (int) body[0]);
    }

    /**
     * Command 31, with the same image wrapping and timeout as getFinalImage.
     */
    @Override
    public MxResult<MxImage> uploadImage() {
        // 上传图像
        MxResult<byte[]> request = request(31, NULL_BYTES, DOWNLOAD_TIMEOUT);
        return MxResultTransformUtils.map(request, (data) -> new MxImage(mImageWidth, mImageHeight, 1, data));
    }

    /**
     * Command 45; the type is the first body byte, read as signed, so the reply needs at least one
     * byte.
     */
    @Override
    public MxResult<Integer> getFeatureType() {

        // 获取特征类型
        MxResult<byte[]> request = request(45, NULL_BYTES, WRITE_TIMEOUT);
        return MxResultTransformUtils.map(request, (body) -> (int) body[0]);
    }

    /**
     * Command 59 sends only the low 8 bits of type, e.g. 257 goes out as 1.
     */
    @Override
    public MxResult<Boolean> setFeatureType(int type) {

        // 设置特征类型
        byte[] body = new byte[1];
        body[0] = (byte) type;
        MxResult<byte[]> request = request(59, body, WRITE_TIMEOUT);
        return MxResultTransformUtils.map(request, (data) -> true);
    }

    /**
     * Command 104 with a fixed 36-byte body; e.g. start 3, count 2 with check on gives 00 03 00 02
     * 01 followed by 31 zero bytes.
     */
    @Override
    public MxResult<Boolean> fingerEnroll(int startTemplate, int featureCount, boolean isCheck) {
        // 建模存模板
        byte[] isCheckTemp = new byte[1];
        isCheckTemp[0] = isCheck ? (byte) 0x01 : 0x00;
        byte[] body = ArrayUtils.merge(BytesUtils.short2BytesHigh((short) startTemplate), // 01-02
                BytesUtils.short2BytesHigh((short) featureCount), // 03-04
                isCheckTemp, // 05
                new byte[31]); // 06-36
        MxResult<byte[]> request = request(104, body, WRITE_TIMEOUT);
        return MxResultTransformUtils.map(request, (data) -> true);
    }

    /**
     * Command 98 sends two template ranges as four big-endian shorts, 8 bytes in total; only the
     * reply status decides the result.
     */
    @Override
    public MxResult<Boolean> match(int startFeatureNumberOne, int endFeatureNumberOne, int startFeatureNumberTwo, int endFeatureNumberTwo) {
        // 两模板比对
        byte[] body = ArrayUtils.merge(BytesUtils.short2BytesHigh((short) startFeatureNumberOne), // 01-02
                BytesUtils.short2BytesHigh((short) endFeatureNumberOne), // 03-04
                BytesUtils.short2BytesHigh((short) startFeatureNumberTwo), // 05-06
                BytesUtils.short2BytesHigh((short) endFeatureNumberTwo)); // 07-08
        MxResult<byte[]> request = request(98, body, WRITE_TIMEOUT);
        return MxResultTransformUtils.map(request, (data) -> true);
    }

    /**
     * Shared empty body for parameterless commands; because request encrypts only non-empty
     * bodies, these requests go out unencrypted even with AES on.
     */
    protected static final byte[] NULL_BYTES = new byte[0];

    /**
     * Command 105 with the 10-second read timeout; the body is start, end and score as big-endian
     * shorts, 6 bytes.
     */
    @Override
    public MxResult<Integer> fingerSearch(int startFeatureNumber, int endFeatureNumber, int score) {

        // 搜索指纹
        byte[] body = ArrayUtils.merge(BytesUtils.short2BytesHigh((short) startFeatureNumber), // 01-02
                BytesUtils.short2BytesHigh((short) endFeatureNumber), // 03-04
                BytesUtils.short2BytesHigh((short) score)); // 05-06
        MxResult<byte[]> request = request(105, body, READ_TIMEOUT);
        // A successful reply shorter than two bytes cannot hold an index, so it becomes the same
        // failure shape request builds for a nonzero status, with 71 as the status.
        if (request.isSuccess() && request.getData().length < 2) {
            MxError sw1Error = MxErrorCode.INSTRUCTION_EXECUTION_EXCEPTION;
            sw1Error.bindReason("SW1 RETURNS : 71");
            return MxResult.CreateFail(71, sw1Error);
        }
        // The first two bytes form a signed short widened to int; e.g. 00 05 gives 5, and values
        // from 0x8000 come out negative.
        return MxResultTransformUtils.map(request, (data) -> (int) BytesUtils.bytes2ShortHigh(data));

    }

    /**
     * Command 106 deletes count templates starting at startTemplate, both sent as big-endian
     * shorts.
     */
    @Override
    public MxResult<Boolean> fingerDelete(int startTemplate, int count) {

        // 删除模板
        byte[] body = ArrayUtils.merge(BytesUtils.short2BytesHigh((short) startTemplate), // 01-02
                BytesUtils.short2BytesHigh((short) count)); // 03-04
        MxResult<byte[]> request = request(106, body, WRITE_TIMEOUT);
        return MxResultTransformUtils.map(request, (data) -> true);
    }

    /**
     * Command 107 with an empty body, equivalent to NULL_BYTES.
     */
    @Override
    public MxResult<Boolean> fingerErase() {

        // 清空模板
        MxResult<byte[]> request = request(107, new byte[0], WRITE_TIMEOUT);
        return MxResultTransformUtils.map(request, (data) -> true);
    }

    /**
     * Command 108; the reply body is returned as is, already decrypted by request when AES is on.
     */
    @Override
    public MxResult<byte[]> uploadFeature(int startTemplate, int featureCount) {

        // 上传特征值
        byte[] body = ArrayUtils.merge(BytesUtils.short2BytesHigh((short) startTemplate), // 01-02
                BytesUtils.short2BytesHigh((short) featureCount)); // 03-04
        MxResult<byte[]> request = request(108, body, WRITE_TIMEOUT);
        return MxResultTransformUtils.map(request, (data) -> data);
    }


    /**
     * Command 109; the feature bytes follow the two shorts unchanged, and nothing here checks
     * their size against the 16-bit length field that pack writes.
     */
    @Override
    public MxResult<Boolean> downloadFeature(int index, int count, byte[] feature) {
        // 下载特征值
        byte[] body = ArrayUtils.merge(BytesUtils.short2BytesHigh((short) index), // 01-02
                BytesUtils.short2BytesHigh((short) count), // 03-04
                feature); // 05-xx
        MxResult<byte[]> request = request(109, body, WRITE_TIMEOUT);
        return MxResultTransformUtils.map(request, (data) -> true);
    }

    /**
     * 自动采集并传图，包括一些运算
     */
    @Override
    public MxResult<MxImage> getFinalImageAutomatically(int timeout) {
        // 自动采集并传图，包括一些运算
        byte[] body = BytesUtils.int2Bytes(timeout);
        // Command 151. The timeout is sent to the device as four bytes via int2Bytes, while the
        // host always waits up to DOWNLOAD_TIMEOUT regardless of it.
        MxResult<byte[]> request = request(151, body, DOWNLOAD_TIMEOUT);
        return MxResultTransformUtils.map(request, data -> {
            MxImage image = new MxImage(mImageWidth, mImageHeight, 1, data);
            return image;
        });
    }

    /**
     * Command 165 with the caller's timeout; only the first length bytes of sendBuff are sent, so
     * length must not exceed sendBuff.length, while the log line prints the whole array.
     */
    @Override
    public MxResult<byte[]> algHandshake(byte[] sendBuff, int length, int timeOut) {
        LogUtils.v(TAG, "request , sendLength [%d] , body [%s] ", length, HexStringUtils.bytesToHexString(sendBuff));

        byte[] body = new byte[length];
        System.arraycopy(sendBuff, 0, body, 0, length);
        MxResult<byte[]> request = request(165, body, timeOut);
        return MxResultTransformUtils.map(request, (data) -> data);
    }

    /**
     * Command 66; the body is the index byte, a 4-byte big-endian length and the certificate
     * bytes.
     */
    @Override
    public MxResult<Boolean> importCertificate(int index, int lengthBytes, byte[] hexString) {

        // Only the low 8 bits of index are kept; for lengthBytes 10 the body is 15 bytes.
        byte[] body = new byte[1 + 4 + lengthBytes];
        // 证书号
        body[0] = (byte) index;
        // 证书长度
        byte[] length = BytesUtils.int2BytesHigh(lengthBytes);
        System.arraycopy(length, 0, body, 1, length.length);
        // 证书
        if (hexString != null) {
            System.arraycopy(hexString, 0, body, 1 + 4, lengthBytes);
        }

        MxResult<byte[]> request = request(66, body, WRITE_TIMEOUT);
        return MxResultTransformUtils.map(request, (data) -> true);
    }

    /**
     * Command 67; the reply is length-prefixed, and only the declared number of bytes after the
     * prefix is returned.
     */
    @Override
    public MxResult<byte[]> exportCertificate(int index) {
        // 导出证书
        byte[] body = new byte[1];
        // 证书号
        body[0] = (byte) index;
        MxResult<byte[]> request = request(67, body, WRITE_TIMEOUT);
        // Rejects replies whose prefix is negative or longer than the bytes received, so the copy
        // below stays inside the array.
        if (request.isSuccess() && !hasLengthPrefixedData(request.getData())) {
            return MxResult.CreateFail(MxErrorCode.FAILED_TO_READ_DATA);
        }
        return MxResultTransformUtils.map(request, (data) -> {
            // 前4个字节是数据长度
            int length = BytesUtils.bytesToIntHigh(data);
            // Bytes past the declared length are ignored, e.g. 00 00 00 02 AA BB CC returns AA BB.
            byte[] temp = new byte[length];
            System.arraycopy(data, 4, temp, 0, length);
            return temp;
        });
    }

    /**
     * Command 70; the body is the algorithm byte, a 4-byte big-endian length and lengthBytes of
     * data, and the digest comes back length-prefixed, like exportCertificate.
     */
    @Override
    public MxResult<byte[]> digest(int algorithmType, int lengthBytes, byte[] hexString) {
        LogUtils.v(TAG, "digest , algorithmType [%d] ", algorithmType);
        // hexString must hold at least lengthBytes bytes or the arraycopy below throws.
        byte[] body = new byte[1 + 4 + lengthBytes];
        // 算法
        body[0] = (byte) algorithmType;
        // 待摘要数据长度
        byte[] length = BytesUtils.int2BytesHigh(lengthBytes);
        System.arraycopy(length, 0, body, 1, length.length);
        // 待摘要数据
        System.arraycopy(hexString, 0, body, 1 + 4, lengthBytes);

        MxResult<byte[]> request = request(70, body, WRITE_TIMEOUT);
        if (request.isSuccess() && !hasLengthPrefixedData(request.getData())) {
            return MxResult.CreateFail(MxErrorCode.FAILED_TO_READ_DATA);
        }
        return MxResultTransformUtils.map(request, (data) -> {

            int keyLen = BytesUtils.bytesToIntHigh(data);
            LogUtils.v(TAG, "digest , KeyLength [%d] ", keyLen);
            byte[] temp = new byte[keyLen];
            System.arraycopy(data, 4, temp, 0, keyLen);
            return temp;
        });
    }

    /**
     * Command 71 waits up to 30 seconds instead of WRITE_TIMEOUT; the reply body is only logged.
     */
    @Override
    public MxResult<Boolean> genRSAKeyAir(int index) {
        // 生成RSA密钥
        byte[] body = new byte[1];
        // 密钥号
        body[0] = (byte) index;
        MxResult<byte[]> request = request(71, body, 30000);
        if (request.isSuccess()) {
            LogUtils.v(TAG, "genRSAKeyAir , body [%s] ", HexStringUtils.bytesToHexString(request.getData()));
        }
        return MxResultTransformUtils.map(request, (data) -> true);
    }

    /**
     * Command 72; the reply is checked and unwrapped from its 4-byte length prefix the same way as
     * exportCertificate.
     */
    @Override
    public MxResult<byte[]> outRSAKeyAir(int index) {
        // 导出RSA密钥
        byte[] body = new byte[1];
        // 密钥号
        body[0] = (byte) index;
        MxResult<byte[]> request = request(72, body, WRITE_TIMEOUT);
        if (request.isSuccess()) {
            LogUtils.v(TAG, "genRSAKeyAir , body [%s] ", HexStringUtils.bytesToHexString(request.getData()));
        }
        if (request.isSuccess() && !hasLengthPrefixedData(request.getData())) {
            return MxResult.CreateFail(MxErrorCode.FAILED_TO_READ_DATA);
        }
        return MxResultTransformUtils.map(request, (data) -> {
            // 前4个字节是数据长度
            int length = BytesUtils.bytesToIntHigh(data);
            byte[] temp = new byte[length];
            System.arraycopy(data, 4, temp, 0, length);
            return temp;
        });
    }

    /**
     * Command 84. The body size follows hexString.length, while the length field and the copy use
     * lengthBytes, so lengthBytes must not exceed the array length and any body bytes past it stay
     * zero.
     */
    @Override
    public MxResult<byte[]> signData(int index, int lengthBytes, byte[] hexString) {
        LogUtils.v(TAG, "signData , keyNumber [%d] ", index);
        byte[] body = new byte[1 + 4 + hexString.length];
        // 密钥号
        body[0] = (byte) index;
        // 待签名数据长度
        byte[] length = BytesUtils.int2BytesHigh(lengthBytes);
        System.arraycopy(length, 0, body, 1, length.length);
        // 待签名数据
        System.arraycopy(hexString, 0, body, 1 + 4, lengthBytes);

        MxResult<byte[]> request = request(84, body, WRITE_TIMEOUT);
        if (request.isSuccess() && !hasLengthPrefixedData(request.getData())) {
            return MxResult.CreateFail(MxErrorCode.FAILED_TO_READ_DATA);
        }
        return MxResultTransformUtils.map(request, (data) -> {

            // A prefix of 00 00 01 00 yields 256 bytes copied from offset 4.
            int keyLen = BytesUtils.bytesToIntHigh(data);
            LogUtils.v(TAG, "signData , KeyLength [%d] ", keyLen);
            byte[] temp = new byte[keyLen];
            System.arraycopy(data, 4, temp, 0, keyLen);
            return temp;
        });
    }

    /**
     * Accepts only a body of at least four bytes whose big-endian prefix n satisfies 0 <= n <=
     * length - 4; e.g. a 6-byte body passes with n = 2 and fails with n = 3.
     */
    private static boolean hasLengthPrefixedData(byte[] data) {
        if (data == null || data.length < 4) {
            return false;
        }
        int length = BytesUtils.bytesToIntHigh(data);
        return length >= 0 && length <= data.length - 4;
    }

    /**
     * Appends spec at offset[0] as a 4-byte big-endian UTF-8 length followed by the bytes, then
     * advances offset[0], so consecutive calls lay fields end to end. An empty string writes only
     * a zero length, a null spec throws, and sendBuff must have room.
     */
    public void zzCommonSend(String spec, byte[] sendBuff, int[] offset) {
        byte[] bSpecVersion = spec.getBytes(StandardCharsets.UTF_8);
        byte[] bLenSpecVersion = BytesUtils.int2BytesHigh(bSpecVersion.length);
        for (int i = 0; i < 4; i++) {
            sendBuff[offset[0] + i] = bLenSpecVersion[i];
        }
        offset[0] += 4;

        System.arraycopy(bSpecVersion, 0, sendBuff, offset[0], bSpecVersion.length);
        offset[0] += bSpecVersion.length;
    }

    /**
     * 压缩加密签名并上传
     */
    @Override
    public MxResult<byte[]> captureCompressEncryptAndSign(CaptureRequest captureRequest, CaptureDetail captureDetail,
                                                          MXDigitalid digitalId, byte[] pubkey,
                                                          int pubkeyLen, byte[] thumbPrint, int thumbPrintLen) {
        // Fields carry only a length and no tag, so their order alone defines the body layout. The
        // 102400-byte scratch buffer bounds the total, and larger input throws
        // ArrayIndexOutOfBoundsException.
        byte[] sendBuff = new byte[1024 * 100];
        // A one-element array, so zzCommonSend can advance the write position shared by every
        // field.
        int[] offset = new int[1];

        zzCommonSend(captureRequest.getEnv(), sendBuff, offset);
        zzCommonSend(captureRequest.getPurpose(), sendBuff, offset);
        zzCommonSend(captureRequest.getSpecVersion(), sendBuff, offset);

        // The timeout is written like a string field: a length of 4, then the value as a 4-byte
        // big-endian int. The requested score below uses the same shape.
        int rTimeout = captureRequest.getTimeOut();
        byte[] bTimeout = BytesUtils.int2BytesHigh(rTimeout);
        byte[] bLenTimeout = BytesUtils.int2BytesHigh(4);
        for (int i = 0; i < 4; i++) {
            sendBuff[offset[0] + i] = bLenTimeout[i];
        }
        offset[0] += 4;
        System.arraycopy(bTimeout, 0, sendBuff, offset[0], bTimeout.length);
        offset[0] += bTimeout.length;

        zzCommonSend(captureRequest.getCaptureTime(), sendBuff, offset);
        zzCommonSend(captureRequest.getTransactionId(), sendBuff, offset);
        zzCommonSend(captureRequest.getDomainUri(), sendBuff, offset);
        zzCommonSend(captureRequest.getTimeStamp(), sendBuff, offset);
        zzCommonSend(captureRequest.getFtmCertHeader(), sendBuff, offset);
        zzCommonSend(captureRequest.getDeviceCertHeader(), sendBuff, offset);
        zzCommonSend(captureRequest.getMosipEncryptCert(), sendBuff, offset);

        zzCommonSend(captureDetail.getType(), sendBuff, offset);
        zzCommonSend(captureDetail.getBioSubType(), sendBuff, offset);
        int reScore = captureDetail.getRequestedScore();
        byte[] bReScore = BytesUtils.int2BytesHigh(reScore);
        byte[] bLenReScore = BytesUtils.int2BytesHigh(4);
        for (int i = 0; i < 4; i++) {
            sendBuff[offset[0] + i] = bLenReScore[i];
        }
        offset[0] += 4;

        System.arraycopy(bReScore, 0, sendBuff, offset[0], bReScore.length);
        offset[0] += bReScore.length;

        zzCommonSend(captureDetail.getDeviceId(), sendBuff, offset);
        zzCommonSend(captureDetail.getDeviceSubId(), sendBuff, offset);
        zzCommonSend(captureDetail.getPreviousHash(), sendBuff, offset);

        zzCommonSend(digitalId.getTimeStamp(), sendBuff, offset);
        zzCommonSend(digitalId.getDeviceSubType(), sendBuff, offset);
        zzCommonSend(digitalId.getType(), sendBuff, offset);
        zzCommonSend(digitalId.getDeviceProvider(), sendBuff, offset);
        zzCommonSend(digitalId.getDeviceProviderID(), sendBuff, offset);
        zzCommonSend(digitalId.getDigitalIDHeader(), sendBuff, offset);

        // The public key and thumbprint use the caller's lengths, and exactly that many bytes are
        // copied, so each array must be at least that long.
        byte[] bPubkeyLen = BytesUtils.int2BytesHigh(pubkeyLen);
        for (int i = 0; i < 4; i++) {
            sendBuff[offset[0] + i] = bPubkeyLen[i];
        }
        offset[0] += 4;
        System.arraycopy(pubkey, 0, sendBuff, offset[0], pubkeyLen);
        offset[0] += pubkeyLen;

        byte[] bThumbPrintLen = BytesUtils.int2BytesHigh(thumbPrintLen);
        for (int i = 0; i < 4; i++) {
            sendBuff[offset[0] + i] = bThumbPrintLen[i];
        }
        offset[0] += 4;
        System.arraycopy(thumbPrint, 0, sendBuff, offset[0], thumbPrintLen);
        offset[0] += thumbPrintLen;

        // Empty or null optional values are still written as zero-length fields, so the four
        // trailing slots are always present.
        if (!TextUtils.isEmpty(captureRequest.getDeviceServiceVersion())) {
            zzCommonSend(captureRequest.getDeviceServiceVersion(), sendBuff, offset);
        } else {
            zzCommonSend("", sendBuff, offset);
        }
        if (!TextUtils.isEmpty(captureRequest.getAdditionalParams())) {
            zzCommonSend(captureRequest.getAdditionalParams(), sendBuff, offset);
        } else {
            zzCommonSend("", sendBuff, offset);
        }
        if (!TextUtils.isEmpty(captureDetail.getAdditionalParams())) {
            zzCommonSend(captureDetail.getAdditionalParams(), sendBuff, offset);
        } else {
            zzCommonSend("", sendBuff, offset);
        }
        if (!TextUtils.isEmpty(digitalId.getAdditionalParams())) {
            zzCommonSend(digitalId.getAdditionalParams(), sendBuff, offset);
        } else {
            zzCommonSend("", sendBuff, offset);
        }

        LogUtils.v(TAG, "captureCompressEncryptAndSign , length [%d] ", (offset[0]));
        // Only the filled part of the scratch buffer is sent, with command 171 and a 30-second
        // timeout; the reply body is returned raw.
        byte[] body = new byte[offset[0]];
        System.arraycopy(sendBuff, 0, body, 0, offset[0]);
        MxResult<byte[]> requestResult = request(171, body, 30000);

        if (requestResult.isSuccess()) {
            LogUtils.v(TAG, "captureCompressEncryptAndSign , body [%s] ", HexStringUtils.bytesToHexString(requestResult.getData()));
        }
        return MxResultTransformUtils.map(requestResult, (data) -> data);
    }

    /**
     * Command 64; the reply is cut at the first zero byte and decoded with the default charset.
     */
    @Override
    public MxResult<String> getDevUUID() {

        MxResult<byte[]> request = request(64, NULL_BYTES, WRITE_TIMEOUT);
        return MxResultTransformUtils.map(request, data -> {
            // 只读取0x00之前的部分
            int length = 0;
            while (length < data.length) {
                if (data[length] == 0x00) {
                    break;
                }
                length++;
            }
            return new String(data, 0, length);
        });
    }

    /**
     * Command 163; the body holds two 20-byte fields at offsets 0 and 20, each cut at its first
     * zero byte.
     */
    @Override
    public MxResult<String[]> getManufacturerInfo() {

        MxResult<byte[]> request = request(163, NULL_BYTES, WRITE_TIMEOUT);
        if (request.isSuccess()) {
            LogUtils.v(TAG, "getManufacturerInfo , body [%s] ", HexStringUtils.bytesToHexString(request.getData()));
        }
        return MxResultTransformUtils.map(request, data -> {
            String[] dataArr = new String[2];
            int length = 0;
            // 只读取0x00之前的部分
            while (length < 20) {
                // With no zero in a field all 20 bytes are kept, so the body needs 40 bytes unless
                // a zero ends each field earlier.
                if (data[length] == 0x00) {
                    break;
                }
                length++;
            }
            dataArr[0] = new String(data, 0, length);

            // Resumes at offset 20; e.g. a zero at offset 25 makes the second string the 5 bytes
            // from 20 to 24.
            length = 20;
            while (length < 40) {
                if (data[length] == 0x00) {
                    break;
                }
                length++;
            }
            dataArr[1] = new String(data, 20, length - 20);
            return dataArr;
        });
    }

    @Override
    public MxResult<Boolean> enterUpgrade(int dataLengthSum, byte[] fileName) {
        return null;
    }

    @Override
    public MxResult<Boolean> upgrade(int position, byte[] data) {
        return null;
    }

    /**
     * Command 112; returns the raw key bytes that setAESKey converts with RSAEncrypt.
     */
    public MxResult<byte[]> getPublicKey() {

        MxResult<byte[]> request = request(112, NULL_BYTES, WRITE_TIMEOUT);
        if (request.isSuccess()) {
            LogUtils.v(TAG, "getPublicKey , body [%s] ", HexStringUtils.bytesToHexString(request.getData()));
        }
        return MxResultTransformUtils.map(request, data -> data);
    }

    /**
     * Command 114 carries the RSA-encrypted session key; true means only that the device returned
     * a zero status.
     */
    public MxResult<Boolean> downloadSession(byte[] splitBytesEncrypt) {

        MxResult<byte[]> request = request(114, splitBytesEncrypt, WRITE_TIMEOUT);
        if (request.isSuccess()) {
            LogUtils.v(TAG, "downloadSession , body [%s] ", HexStringUtils.bytesToHexString(request.getData()));
        }
        return MxResultTransformUtils.map(request, data -> true);
    }

    /**
     * Runs one command round trip: encrypt, pack, nibble-split, write, read the head, compute the
     * full length, read the rest, decode, check the status, decrypt. The single timeOut bounds the
     * write and each of the two reads separately.
     */
    protected MxResult<byte[]> request(int command, byte[] reqBody, int timeOut) {

        LogUtils.v(TAG, "request , cmd [%02X] , bodyLength [%d] , body [%s] ", command, reqBody.length, HexStringUtils.bytesToHexString(reqBody));
        // Encryption happens before pack, so the frame's length field and checksum cover the
        // ciphertext; empty bodies are never encrypted.
        if (aesStatus && reqBody.length > 0) {
            try {
                reqBody = encryptAesCipher.doFinal(reqBody);
            } catch (Exception e) {
                e.printStackTrace();
                return MxResult.CreateFail(MxErrorCode.AES_ENCRYPT_FAILED);
            }
        }
        // 打包CMD
        byte[] pack = pack(command, reqBody);
        // For an n-byte body the pack is n + 9 bytes, and the split frame sent below is 2n + 16:
        // STX, two ASCII bytes for each packed byte between the markers, then ETX.
        LogUtils.v(TAG, "request , cmd [%02X] , bodyLength [%d] , pack [%s] ", command, pack.length, HexStringUtils.bytesToHexString(pack));

        // 拆分STX与ETX之间的数据
        byte[] requestPkg = splitBytes(pack, 1, pack.length - 2, true);
        // 输入数据
        int write = write(requestPkg, 0, requestPkg.length, timeOut);
        // A partial count, from a send reporting fewer than 64 bytes or from running out of time,
        // also fails with FAILED_TO_WRITE_DATA.
        if (write < 0) {
            MxError sw1Error = MxErrorCode.FAILED_TO_WRITE_DATA;
            sw1Error.bindReason("WRITE RETURNS : " + write);
            return MxResult.CreateFail(sw1Error);
        } else if (write != requestPkg.length) {
            return MxResult.CreateFail(MxErrorCode.FAILED_TO_WRITE_DATA);
        }

        // 先读取一波头信息，方便知道接下来的数据长度，占64字节
        byte[] responseHead = new byte[2 * 32];
        // The head read stops at the first chunk shorter than 64 bytes, so a short reply may
        // arrive whole here.
        LogUtils.v(TAG, "start read");
        int readHead = read(responseHead, 0, responseHead.length, timeOut, true);
        LogUtils.v(TAG, "response , Head [%d],[%s] ", readHead, HexStringUtils.bytesToHexString(responseHead));
        // Five bytes are needed to hold STX and the four nibble bytes of the length field.
        if (readHead < 5) {
            return MxResult.CreateFail(MxErrorCode.FAILED_TO_READ_DATA);
        }
        // 头部为 FF FF 或 FF FE 时为未拆分的图像数据
        boolean needTrans = !(responseHead[1] == (byte) 0xFF && (responseHead[2] == (byte) 0xFF || responseHead[2] == (byte) 0xFE));
        // For a nibble reply with length L, the frame is 2L + 8 bytes: STX, 4 length bytes, 2L + 2
        // nibble bytes for status, one skipped byte, L - 2 body bytes and the checksum, then ETX.
        int realDataLen;
        if (needTrans) {
            // 响应数据长度
            byte lenHigh = mergeByte(responseHead[1], responseHead[2]);
            // Each mergeByte rebuilds one length byte from two nibble bytes, e.g. 0x30 0x31 gives
            // 0x01.
            byte lenLow = mergeByte(responseHead[3], responseHead[4]);

            byte[] len = new byte[]{lenHigh, lenLow};

            LogUtils.v(TAG, "response , lenHigh [0x%02X]", lenHigh);
            LogUtils.v(TAG, "response , lenLow [0x%02X]", lenLow);

            int length = BytesUtils.bytes2ShortHigh(len);
            LogUtils.v(TAG, "response , length [0x%02X] %d", length, length);
            realDataLen = length * 2 + 8;
        } else {
            // Raw image replies have a fixed size: 5 head bytes, the payload and 2 trailing bytes.
            // The payload is 46080 bytes plain, or (2880 + 1) * 16 = 46096 with AES, the size
            // PKCS5 gives an aligned plaintext; the totals are 46087 and 46103.
            int position = 5 + (aesStatus ? (46080 / 16 + 1) * 16 : 46080) + 1;
            position += 1;
            realDataLen = position;
            LogUtils.v(TAG, "response , realDataLen getImage : %d", realDataLen);
        }
        LogUtils.v(TAG, "response , realDataLen : %d", realDataLen);

        // 用固定长度接收需要的长度数据
        byte[] responseAll = new byte[realDataLen];
        // 复制头信息
        System.arraycopy(responseHead, 0, responseAll, 0, readHead);
        // Head bytes already in hand are copied first, so only the rest is read, and it must
        // arrive in full or the whole request fails.
        int remainLength = realDataLen - readHead;
        LogUtils.v(TAG, "response , remainLength : %d", remainLength);
        if (remainLength > 0) {
            int readTail = read(responseAll, readHead, remainLength, timeOut, false);
            LogUtils.v(TAG, "read 6 readTail : %d ", readTail);
            if (readTail != remainLength) {
                MxError readLengthError = MxErrorCode.FAILED_TO_READ_DATA;
                readLengthError.bindReason("READ LENGTH ERROR");
                return MxResult.CreateFail(readLengthError);
            }
        }
        LogUtils.d(TAG, "response responseAll , [%s] ", responseAll);
        // 状态码
        int sw1;
        byte[] responseBody;

        // sw1 is rebuilt from nibble bytes 5 and 6, nibble bytes 7 and 8 are skipped, and bytes
        // from 9 up to ETX decode to the body plus the checksum.
        if (needTrans) {
            // 响应SW1
            sw1 = mergeByte(responseAll[5], responseAll[6]);
            // 合并第9字节之后、最后一字节之前的数据
            byte[] merge = mergeBytes(responseAll, 9, responseAll.length - 9 - 1);
            // With L = 6 the frame is 20 bytes, the merge spans 10 nibble bytes to give 5, and the
            // copy below drops the checksum, leaving 4.
            LogUtils.v(TAG, "response merge , [%s] ", HexStringUtils.bytesToHexString(merge));
            // 去掉末尾的校验位
            responseBody = Arrays.copyOf(merge, merge.length - 1);
        } else {
            // The last 20 bytes are copied only for logging; both arrays here are far longer than
            // 20.
            byte[] test = new byte[20];
            System.arraycopy(responseAll, responseAll.length - 20, test, 0, 20);
            LogUtils.d(TAG, "response responseAllEnd , [%s] ", test);

            // In raw frames the status is byte 3 taken as is, without decoding; the body runs from
            // byte 5 and excludes the last 2 bytes, 46080 bytes in plain mode.
            sw1 = responseAll[3];
            responseBody = Arrays.copyOfRange(responseAll, 5, responseAll.length - 1 - 1);

            byte[] test1 = new byte[20];
            System.arraycopy(responseBody, responseBody.length - 20, test1, 0, 20);
            LogUtils.d(TAG, "response responseAllEnd getImage , [%s] ", test1);
        }


        // Any nonzero status fails the call with that status as its code, and the body is
        // discarded; this check comes before decryption.
        if (sw1 != 0) {
            // 报错码异常
            MxError sw1Error = MxErrorCode.INSTRUCTION_EXECUTION_EXCEPTION;
            sw1Error.bindReason("SW1 RETURNS : " + sw1);
            LogUtils.v(TAG, "response , sw1Error [%d] ", sw1);
            return MxResult.CreateFail(sw1, sw1Error);
        }
        LogUtils.d(TAG, "response responseBody , [%s] ", responseBody);
        // Decryption needs a whole number of 16-byte blocks with valid padding; anything else
        // fails with AES_DECRYPT_FAILED.
        if (aesStatus && responseBody.length > 0) {
            try {
                responseBody = decryptAesCipher.doFinal(responseBody);
            } catch (Exception e) {
                e.printStackTrace();
                return MxResult.CreateFail(MxErrorCode.AES_DECRYPT_FAILED);
            }
        }
        return MxResult.CreateSuccess(responseBody);
    }


    /**
     * Builds the frame STX (2), a 2-byte length of 4 + body, command, flag, two zero bytes, body,
     * XOR checksum and ETX (3), body + 9 bytes in all.
     */
    protected byte[] pack(int cmd, byte[] data) {
        byte[] buffer = new byte[1 + 2 + 4 + data.length + 1 + 1];
        int pos = 0;
        buffer[pos++] = 2;
        // The length counts the four header bytes and the body but not STX, itself, the checksum
        // or ETX; it is cast to short, so it only holds while 4 + body fits in 16 bits.
        byte[] lengths = BytesUtils.short2BytesHigh((short) (4 + data.length));
        System.arraycopy(lengths, 0, buffer, pos, lengths.length);
        pos += lengths.length;
        // Only the low 8 bits of cmd go into the frame; every command number used here is below
        // 256.
        buffer[pos++] = (byte) cmd;
        // The flag is 2 while aesStatus is on and 0 otherwise.
        buffer[pos++] = aesStatus ? (byte) 2 : 0;
        buffer[pos++] = 0;
        buffer[pos++] = 0;
        System.arraycopy(data, 0, buffer, pos, data.length);
        pos += data.length;
        // XORs every byte from the length field through the body, skipping STX; e.g. command 9
        // with an empty body gives 00 04 09 00 00 00, checksum 0x0D.
        int chk = 0;
        for (int i = 1; i < pos; i++) {
            chk ^= buffer[i];
        }
        buffer[pos++] = (byte) chk;
        buffer[pos] = 3;
        return buffer;
    }

    /**
     * Reverses one nibble split: masking with 0xCF clears the 0x30 that splitBytes adds, so 0x3A
     * and 0x35 give 0xA5. Inputs are expected to lie in 0x30 to 0x3F.
     */
    public final byte mergeByte(byte hb, byte lb) {
        return (byte) (((hb & 0xCF) << 4) + (lb & 0xCF));
    }

    /**
     * Decodes length nibble bytes from offset into length / 2 bytes, pairing the high nibble
     * first; throws IllegalArgumentException when length is odd or the range runs past the array.
     */
    public final byte[] mergeBytes(byte[] bytes, int offset, int length) {
        if (length % 2 != 0) {
            throw new IllegalArgumentException("length must be multiple of 2,current is "
                    + length + ",byte length " + bytes.length + ",offset " + offset);
        }

        if (offset + length > bytes.length) {
            throw new IllegalArgumentException("byte's length is blow offset + length !");
        }

        byte[] res = new byte[length / 2];
        for (int i = 0; i < length / 2; i++) {
            byte b = mergeByte(bytes[i * 2 + offset], bytes[i * 2 + offset + 1]);
            res[i] = b;
        }
        return res;
    }


    /**
     * Encodes each byte in the range as high nibble + 0x30, then low nibble + 0x30, so 0xA5
     * becomes 0x3A 0x35. With hasTAIL, the bytes before offset and after the range are kept around
     * the expanded part, giving bytes.length + length bytes; without it, only the 2 * length
     * encoded bytes are returned.
     */
    public final byte[] splitBytes(byte[] bytes, int offset, int length, boolean hasTAIL) {
        if (offset + length > bytes.length) {
            throw new IllegalArgumentException("bytes's length is blow offset + length !");
        }

        byte[] res;
        int resOffset = 0;
        // offset + 1 head bytes are copied, one more than the prefix, but the first encoded byte
        // then overwrites that extra slot.
        if (hasTAIL) {
            res = new byte[bytes.length + length];
            resOffset = offset;
            System.arraycopy(bytes, 0, res, 0, offset + 1);
            int tailLength = bytes.length - (offset + length);
            System.arraycopy(bytes, offset + length, res, res.length - tailLength, tailLength);
        } else {
            res = new byte[length * 2];
        }
        for (int i = offset; i < offset + length; i++) {
            byte b1 = (byte) ((byte) ((bytes[i] >> 4) & 0x0F) + 0x30);
            byte b2 = (byte) ((byte) (bytes[i] & 0x0F) + 0x30);
            res[(i - offset) * 2 + resOffset] = b1;
            res[(i - offset) * 2 + resOffset + 1] = b2;
        }

        return res;
    }

    /**
     * Milliseconds, compared with System.currentTimeMillis in write and read; request uses one
     * value for both the write and each read.
     */
    protected static final int WRITE_TIMEOUT = 3000;
    protected static final int DOWNLOAD_TIMEOUT = 240000;
    protected static final int READ_TIMEOUT = 10000;

    /**
     * Sends buf in chunks of at most 1024 bytes, pausing 30 ms after each accepted chunk, and
     * returns the number accepted. It stops when time runs out or when a send reports fewer than
     * 64 bytes, so a short final chunk ends the loop normally, while a zero or negative send ends
     * it early.
     */
    protected int write(byte[] buf, int offset, int length, int timeout) {

        LogUtils.v(TAG, "write , split [%s] ", HexStringUtils.bytesToHexString(buf));

        int maxWritePackageSize = 1024;
        long startTime = System.currentTimeMillis();

        int write = 0;
        while (write < length) {
            final int lenToReceive = Math.min(length - write, maxWritePackageSize);
            LogUtils.v(TAG, "write 0 lenToReceive: %d ", lenToReceive);

            // The deadline is checked only before each chunk.
            long nowTime = System.currentTimeMillis();
            long spendTime = nowTime - startTime;
            int timeRemaining = (int) (timeout - spendTime);
            if (timeRemaining <= 0) {
                break;
            }
            LogUtils.v(TAG, "write 1");
            byte[] sendBuff = new byte[lenToReceive];
            System.arraycopy(buf, offset + write, sendBuff, 0, lenToReceive);

            int transfer = MxUartConnector.send(mPort, sendBuff);
            LogUtils.v(TAG, "write 3 %d ", transfer);
            if (transfer > 0) {
                write += transfer;
                SystemClock.sleep(30);
                LogUtils.v(TAG, "write 4 write: %d ", write);
            }
            if (transfer < 64) {
                break;
            }
        }
        return write;
    }

    /**
     * Reads up to length bytes into buffer from offset, in chunks of at most 1024, waiting for
     * data with the remaining time before each chunk. A nonzero result from waitData is returned
     * at once instead of a byte count. In head mode the loop ends after the first chunk shorter
     * than 64 bytes; otherwise it runs until length bytes arrive or time runs out.
     */
    protected int read(byte[] buffer, int offset, int length, int timeout, boolean isHead) {

        LogUtils.v(TAG, "read 1 length : %d , timeout : %d", length, timeout);

        int maxPackageSize = 1024;
        long startTime = System.currentTimeMillis();

        int readL = 0;
        while (readL < length) {
            final int lenToReceive = Math.min(length - readL, maxPackageSize);

            long nowTime = System.currentTimeMillis();
            long spendTime = nowTime - startTime;
            int timeRemaining = (int) (timeout - spendTime);

            if (timeRemaining <= 0) {
                LogUtils.v(TAG, "read 0 timeRemaining is over ");
                break;
            }
            LogUtils.v(TAG, "read 1 lenToReceive : %d ", lenToReceive);

            int ret = MxUartConnector.waitData(mPort, timeRemaining);
            if (ret != 0) {
                return ret;// 等待数据失败
            }

            byte[] receiveData = new byte[lenToReceive];
            int transfer = MxUartConnector.receive(mPort, receiveData);
            LogUtils.v(TAG, "read 3 transfer : %d ", transfer);
            if (transfer > 0) {
                System.arraycopy(receiveData, 0, buffer, offset + readL, lenToReceive);
                readL += transfer;
                LogUtils.v(TAG, "read 4 readL : %d ", readL);
            }
            if (isHead) {
                if (transfer < 64) {
                    LogUtils.v(TAG, "read 5 transfer : %d ", transfer);
                    break;
                }
            } else {
                if (readL >= length) {
                    break;
                }
            }
        }
        // Can be short of length on timeout; request compares it with the count it asked for.
        return readL;
    }

}
