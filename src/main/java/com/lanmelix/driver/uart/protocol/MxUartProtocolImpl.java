/*
 * Drives a device over a UART port: each public command method builds a body, calls request with a
 * command code and a timeout, and maps the returned body to a typed MxResult. request may
 * AES-encrypt the body, frames it with pack, expands the inner frame bytes into one byte per
 * nibble with splitBytes, writes it in chunks, then reads a header and the rest of the reply.
 * Replies come either in the same nibble form, decoded with mergeByte and mergeBytes, or as raw
 * frames used for images and large payloads. The methods share the port handle, the image width
 * and height, and the AES flag and ciphers; setAESKey must install the ciphers before
 * setAESStatus(true) makes requests use them.
 */
package com.lanmelix.driver.uart.protocol;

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

public class MxUartProtocolImpl implements MxUartProtocol {

    private static final String TAG = "MxUartProtocolImpl";

    /************************** External field data begin **************************/
    /**
     * Image width
     */
    private int mImageWidth = 400;
    /**
     * Image height
     */
    private int mImageHeight = 500;

    public int getImageWidth() {
        return mImageWidth;
    }

    /**
     * Must match the width the device puts in raw image headers: request compares it with header
     * bytes 5-6 to recognise an image reply and size its read, and the image methods pass it to
     * MxImage. getImageWidthHeight does not update it.
     */
    public void setImageWidth(int imageWidth) {
        this.mImageWidth = imageWidth;
    }

    public int getImageHeight() {
        return mImageHeight;
    }

    /**
     * Same rule as the width: request compares it with header bytes 7-8, so a wrong value makes
     * image replies be sized as ordinary raw frames.
     */
    public void setImageHeight(int imageHeight) {
        this.mImageHeight = imageHeight;
    }
    /************************** External field data end ***************************/

    /************************** Internal field data begin *************************/
    private long mPort = -1;

    /**
     * Handle passed to every MxUartConnector send, waitData and receive call; it starts at -1, so
     * it has to be set before any command is sent.
     */
    public void setPort(long port) {
        mPort = port;
    }

    public long getPort() {
        return mPort;
    }
    /************************** Internal field data end ***************************/

    private boolean aesStatus = false;

    /**
     * Built by setAESKey only after the device accepts the session key, and cleared by a rejected
     * key or by setAESStatus(false). When aesStatus is true and this is null, the
     * NullPointerException in request is caught and reported as AES_ENCRYPT_FAILED.
     */
    private Cipher encryptAesCipher;

    private Cipher decryptAesCipher;

    /**
     * Shared empty body; request skips AES for empty bodies, so commands sent with it stay
     * unencrypted even while aesStatus is on.
     */
    protected static final byte[] NULL_BYTES = new byte[0];

    /**
     * Exchanges an AES session key: fetches the device public key, converts it with RSAEncrypt,
     * RSA-encrypts key with it and sends the result through downloadSession. Only after the device
     * accepts it are the ECB ciphers built from the same key. The method never sets aesStatus, so
     * encryption of later traffic starts only with setAESStatus(true).
     */
    @Override
    public MxResult<Boolean> setAESKey(byte[] key) {

        MxResult<byte[]> getPublicKeyResult = getPublicKey();

        if (!getPublicKeyResult.isSuccess())
            return MxResult.CreateFail(getPublicKeyResult);

        LogUtils.v(TAG, "getPublicKeyResult , PublicKeyLength [%d] ", getPublicKeyResult.getData().length);

        RSAPublicKey publicKey = RSAEncrypt.DeviceRSAPubKeyToJavaPubKey(getPublicKeyResult.getData());
        byte[] sessionKey;
        try {
            sessionKey = RSAEncrypt.encrypt(publicKey, key);
        } catch (Exception e) {
            e.printStackTrace();
            return MxResult.CreateFail(MxErrorCode.RSA_ENCRYPT_FAILED);
        }

        if (sessionKey == null)
            return MxResult.CreateFail(MxErrorCode.RSA_ENCRYPT_FAILED);

        // The RSA-wrapped key is a non-empty body, so request AES-encrypts it if aesStatus is
        // already true; getPublicKey's empty body is never encrypted.
        MxResult<Boolean> downloadSessionResult = downloadSession(sessionKey);

        if (downloadSessionResult.isSuccess()) {
            try {
                encryptAesCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                // key must be a valid AES key length (16, 24 or 32 bytes) or init throws
                // InvalidKeyException, returned as AES_INIT_FAILED; the device already holds the
                // session key by then.
                encryptAesCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
                decryptAesCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                decryptAesCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException e) {
                e.printStackTrace();
                return MxResult.CreateFail(MxErrorCode.AES_INIT_FAILED);
            }
        } else {
            encryptAesCipher = null;
            decryptAesCipher = null;
        }

        return downloadSessionResult;
    }

    /**
     * Controls body encryption in request, the flag byte pack writes (0x02 on, 0x00 off) and how
     * raw image replies are sized. Turning it off discards both ciphers, so turning it on again
     * needs a fresh setAESKey or every request with a body fails with AES_ENCRYPT_FAILED.
     */
    @Override
    public void setAESStatus(boolean aesStatus) {
        this.aesStatus = aesStatus;
        if (!aesStatus) {
            encryptAesCipher = null;
            decryptAesCipher = null;
        }
    }

    /**
     * Command 0x09 with no body; the reply is decoded in the platform charset up to its first zero
     * byte, or whole if it has none. Example: 41 42 00 43 gives "AB".
     */
    @Override
    public MxResult<String> getDeviceInfo() {

        MxResult<byte[]> request = request(0x09, NULL_BYTES, 3000);

        if (request.isSuccess()) {
            LogUtils.v(TAG, "getDeviceInfo , body [%s] ", HexStringUtils.bytesToHexString(request.getData()));
        }

        return MxResultTransformUtils.map(request, bytes -> {
            int length = 0;
            while (length < bytes.length) {
                if (bytes[length] == 0)
                    break;
                ++length;
            }
            return new String(bytes, 0, length);
        });
    }

    /**
     * Command 0xA3; the reply holds two 20-byte fields at offsets 0 and 20. trim also strips zero
     * padding, since it removes characters up to U+0020. A reply shorter than 40 bytes makes the
     * String constructor throw.
     */
    @Override
    public MxResult<String[]> getDeviceFactoryInfo() {

        MxResult<byte[]> request = request(0xA3, NULL_BYTES, 3000);

        if (request.isSuccess()) {
            LogUtils.d(TAG, "getDeviceFactoryInfo , body [%s] ", request.getData());
        }

        return MxResultTransformUtils.map(request, bytes -> new String[]{
                new String(bytes, 0, 20).trim(),
                new String(bytes, 20, 20).trim()
        });
    }

    /**
     * Builds the 40-byte body that getDeviceFactoryInfo parses: each string's default-charset
     * bytes go into its own 20-byte slot, cut to 20 or zero-padded. Example: a 7-byte produceTime
     * fills bytes 0-6 and leaves 7-19 zero; a 25-byte produceModel keeps only its first 20 bytes
     * in 20-39. A null string throws NullPointerException.
     */
    @Override
    public MxResult<Boolean> setDeviceFactoryInfo(String produceTime, String produceModel) {

        byte[] updateFactoryInfo = new byte[40];

        byte[] produceTimeTemp = produceTime.getBytes();
        byte[] produceModelTemp = produceModel.getBytes();

        int fillLength = 20;

        if (produceTimeTemp.length < fillLength) {
            fillLength = produceTimeTemp.length;
        }
        System.arraycopy(produceTimeTemp, 0, updateFactoryInfo, 0, fillLength);

        fillLength = 20;
        if (produceModelTemp.length < fillLength) {
            fillLength = produceModelTemp.length;
        }
        System.arraycopy(produceModelTemp, 0, updateFactoryInfo, 20, fillLength);

        MxResult<byte[]> request = request(0xA1, updateFactoryInfo, 3000);

        return MxResultTransformUtils.map(request, bytes -> true);
    }

    /**
     * Command 0xA6, decoded like getDeviceInfo up to the first zero byte.
     */
    @Override
    public MxResult<String> getDeviceInternalVersion() {

        MxResult<byte[]> request = request(0xA6, NULL_BYTES, 3000);

        if (request.isSuccess()) {
            LogUtils.d(TAG, "getDeviceInternalVersion , body [%s] ", request.getData());
        }

        return MxResultTransformUtils.map(request, bytes -> {
            int length = 0;
            while (length < bytes.length) {
                if (bytes[length] == 0)
                    break;
                ++length;
            }
            return new String(bytes, 0, length);
        });
    }

    /**
     * Command 0x99; width and height are 4-byte values at body offsets 4 and 8 read with
     * bytesToIntHigh, so the body needs at least 12 bytes. The values are only returned:
     * mImageWidth and mImageHeight change only through their setters, and raw image replies depend
     * on them.
     */
    @Override
    public MxResult<int[]> getImageWidthHeight() {

        MxResult<byte[]> request = request(0x99, NULL_BYTES, 3000);
        if (request.isSuccess()) {
            LogUtils.v(TAG, "getImageWidthHeight , body [%s] ", HexStringUtils.bytesToHexString(request.getData()));
        }

        return MxResultTransformUtils.map(request, bytes -> {
            int[] imageWH = new int[2];
            int width = BytesUtils.bytesToIntHigh(bytes, 0x04);
            int height = BytesUtils.bytesToIntHigh(bytes, 0x08);
            LogUtils.v(TAG, "getImageWidthHeight , width [%d] , height [%d]", width, height);
            imageWH[0] = width;
            imageWH[1] = height;
            return imageWH;
        });
    }

    /**
     * Command 0x0E, decoded up to the first zero byte.
     */
    @Override
    public MxResult<String> getDeviceSerialNumber() {

        MxResult<byte[]> request = request(0x0E, NULL_BYTES, 3000);

        if (request.isSuccess()) {
            LogUtils.v(TAG, "getDeviceSerialNumber , body [%s] ", HexStringUtils.bytesToHexString(request.getData()));
        }

        return MxResultTransformUtils.map(request, bytes -> {
            int length = 0;
            while (length < bytes.length) {
                if (bytes[length] == 0)
                    break;
                ++length;
            }
            return new String(bytes, 0, length);
        });
    }

    /**
     * A serial number longer than 32 bytes in the default charset is refused locally with
     * NO_PERMISSION and never sent; a shorter one goes unpadded as the body of command 0x0D.
     */
    @Override
    public MxResult<Boolean> setDeviceSerialNumber(String serialNumber) {
        byte[] updateSerialNumber = serialNumber.getBytes();
        if (updateSerialNumber.length > 32) {
            return MxResult.CreateFail(MxErrorCode.NO_PERMISSION);
        } else {
            MxResult<byte[]> request = request(0x0D, updateSerialNumber, 3000);
            return MxResultTransformUtils.map(request, bytes -> true);
        }
    }

    /**
     * Only the low 16 bits of baudRate are sent, through short2Bytes rather than the
     * short2BytesHigh used by the other commands; the reply body is ignored.
     */
    @Override
    public MxResult<Boolean> setDeviceBaudRate(int baudRate) {
        byte[] update = BytesUtils.short2Bytes((short) baudRate);
        MxResult<byte[]> request = request(0x3E, update, 3000);
        return MxResultTransformUtils.map(request, bytes -> true);
    }

    /**
     * Command 0x6E replies with two 16-bit values: capacity at offset 0 and the free count at
     * offset 2. The string is used/capacity; example: 1000 and 990 give "10/1000".
     */
    @Override
    public MxResult<String> getStoreMaxNumber() {

        MxResult<byte[]> request = request(0x6E, NULL_BYTES, 3000);
        if (request.isSuccess()) {
            LogUtils.v(TAG, "getStoreMaxNumber , body [%s] ", HexStringUtils.bytesToHexString(request.getData()));
        }
        return MxResultTransformUtils.map(request, bytes -> {
            int storeMaxNumber = BytesUtils.bytes2ShortHigh(bytes);
            int surplus = BytesUtils.bytes2ShortHigh(bytes, 0x02);
            return (storeMaxNumber - surplus) + "/" + storeMaxNumber;
        });
    }

    /**
     * Same query as the string form; the total argument is never read. Returns {used, capacity},
     * e.g. {10, 1000} for the values above.
     */
    @Override
    public MxResult<int[]> getStoreMaxNumber(Integer total) {
        MxResult<byte[]> request = request(0x6E, NULL_BYTES, 3000);
        if (request.isSuccess()) {
            LogUtils.v(TAG, "getStoreMaxNumber , body [%s] ", HexStringUtils.bytesToHexString(request.getData()));
        }
        return MxResultTransformUtils.map(request, bytes -> {
            int[] counts = new int[2];
            int storeMaxNumber = BytesUtils.bytes2ShortHigh(bytes);
            int surplus = BytesUtils.bytes2ShortHigh(bytes, 0x02);
            counts[0] = (storeMaxNumber - surplus);
            counts[1] = storeMaxNumber;
            return counts;
        });
    }

    /**
     * Maps the arguments to one body byte: 0x00 whenever lampState is not 1, otherwise 0x01 for
     * lampType 0 and 0x02 for any other type. Example: lamp(0, 1) sends 0x01, lamp(5, 1) sends
     * 0x02, lamp(0, 0) sends 0x00.
     */
    @Override
    public MxResult<Boolean> lamp(int lampType, int lampState) {
        byte[] buffer = new byte[1];

        if (lampState == 0x01) {
            if (lampType == 0x00) {
                buffer[0] = 0x01;
            } else {
                buffer[0] = 0x02;
            }
        }

        MxResult<byte[]> request = request(0x3C, buffer, 3000);

        if (request.isSuccess()) {
            LogUtils.v(TAG, "lamp , body [%s] ", HexStringUtils.bytesToHexString(request.getData()));
        }

        return MxResultTransformUtils.map(request, bytes -> true);
    }

    /**
     * Command 0x31 with a 240-second timeout for the large reply; the body is wrapped in an
     * MxImage with the current width and height, which must match the device for request to size
     * the raw image frame.
     */
    @Override
    public MxResult<MxImage> getFinalImage() {

        MxResult<byte[]> request = request(0x31, NULL_BYTES, 240000);

        return MxResultTransformUtils.map(request, bytes -> new MxImage(mImageWidth, mImageHeight, 1, bytes));
    }

    /**
     * A failure whose status is 0x3C becomes a successful false, any other failure passes through,
     * and a success with any body gives true.
     */
    @Override
    public MxResult<Boolean> detectFinger() {

        MxResult<byte[]> request = request(0x21, NULL_BYTES, 3000);

        if (!request.isSuccess() && request.getSw1() == 0x3C)
            return MxResult.CreateSuccess(false);

        return MxResultTransformUtils.map(request, bytes -> true);
    }

    /**
     * Returns the first body byte as a signed int, so values from 0x80 come back negative.
     */
    @Override
    public MxResult<Integer> captureImages() {

        MxResult<byte[]> request = request(0x22, NULL_BYTES, 3000);

        return MxResultTransformUtils.map(request, bytes -> (int) bytes[0]);
    }

    /**
     * Same as getFinalImage with command 0x1F.
     */
    @Override
    public MxResult<MxImage> uploadImage() {

        MxResult<byte[]> request = request(0x1F, NULL_BYTES, 240000);

        return MxResultTransformUtils.map(request, bytes -> new MxImage(mImageWidth, mImageHeight, 1, bytes));
    }

    /**
     * First body byte, sign-extended like captureImages.
     */
    @Override
    public MxResult<Integer> getFeatureType() {

        MxResult<byte[]> request = request(0x2D, NULL_BYTES, 3000);

        return MxResultTransformUtils.map(request, bytes -> (int) bytes[0]);
    }

    /**
     * featureType is cut to its low byte.
     */
    @Override
    public MxResult<Boolean> setFeatureType(int featureType) {

        byte[] update = new byte[]{(byte) featureType};

        MxResult<byte[]> request = request(0x3B, update, 3000);

        return MxResultTransformUtils.map(request, bytes -> true);
    }

    /**
     * Body is 36 bytes: userId and fingerNo as two-byte values from short2BytesHigh, one byte 0x01
     * or 0x00 for updateType, then 31 zero bytes. Values outside the short range keep only their
     * low 16 bits.
     */
    @Override
    public MxResult<Boolean> fingerEnroll(int userId, int fingerNo, boolean updateType) {

        byte[] userIdBytes = BytesUtils.short2BytesHigh((short) userId);

        byte[] fingerNoBytes = BytesUtils.short2BytesHigh((short) fingerNo);

        byte[] updateTypes = new byte[]{updateType ? (byte) 0x01 : (byte) 0x00};

        byte[] update = ArrayUtils.merge(userIdBytes, fingerNoBytes, updateTypes, new byte[31]);

        MxResult<byte[]> request = request(0x68, update, 3000);

        return MxResultTransformUtils.map(request, bytes -> true);
    }

    /**
     * Sends two (userId, fingerNo) pairs as four two-byte values, 8 bytes in all; success of
     * command 0x62 alone gives true and the body is ignored.
     */
    @Override
    public MxResult<Boolean> match(int userId1, int fingerNo1, int userId2, int fingerNo2) {

        byte[] userIdBytes1 = BytesUtils.short2BytesHigh((short) userId1);

        byte[] fingerNoBytes1 = BytesUtils.short2BytesHigh((short) fingerNo1);

        byte[] userIdBytes2 = BytesUtils.short2BytesHigh((short) userId2);

        byte[] fingerNoBytes2 = BytesUtils.short2BytesHigh((short) fingerNo2);

        byte[] update = ArrayUtils.merge(userIdBytes1, fingerNoBytes1, userIdBytes2, fingerNoBytes2);

        MxResult<byte[]> request = request(0x62, update, 3000);

        return MxResultTransformUtils.map(request, bytes -> true);
    }

    /**
     * Body is userId, startNum and endNum as two-byte values (6 bytes), with a 10-second timeout;
     * the first two reply bytes give the found number through bytes2ShortHigh.
     */
    @Override
    public MxResult<Integer> fingerSearch(int userId, int startNum, int endNum) {

        byte[] userIdBytes = BytesUtils.short2BytesHigh((short) userId);

        byte[] startNumBytes = BytesUtils.short2BytesHigh((short) startNum);

        byte[] endNumBytes = BytesUtils.short2BytesHigh((short) endNum);

        byte[] update = ArrayUtils.merge(userIdBytes, startNumBytes, endNumBytes);

        MxResult<byte[]> request = request(0x69, update, 10000);

        // A success with fewer than two bytes cannot hold that number, so it is reported with code
        // 0x47 in the same shape request uses for a non-zero device status.
        if (request.isSuccess() && request.getData().length < 2) {
            MxError mxError = MxErrorCode.INSTRUCTION_EXECUTION_EXCEPTION;
            mxError.bindReason("SW1 RETURNS : " + 0x47);
            return MxResult.CreateFail(0x47, mxError);
        }

        return MxResultTransformUtils.map(request, bytes -> (int) BytesUtils.bytes2ShortHigh(bytes));
    }

    /**
     * 4-byte body: userId then fingerNo.
     */
    @Override
    public MxResult<Boolean> fingerDelete(int userId, int fingerNo) {

        byte[] userIdBytes = BytesUtils.short2BytesHigh((short) userId);

        byte[] fingerNoBytes = BytesUtils.short2BytesHigh((short) fingerNo);

        byte[] update = ArrayUtils.merge(userIdBytes, fingerNoBytes);

        MxResult<byte[]> request = request(0x6A, update, 3000);

        return MxResultTransformUtils.map(request, bytes -> true);
    }

    /**
     * Command 0x6B with no body; the reply body is ignored.
     */
    @Override
    public MxResult<Boolean> fingerErase() {

        MxResult<byte[]> request = request(0x6B, NULL_BYTES, 3000);

        return MxResultTransformUtils.map(request, bytes -> true);
    }

    /**
     * Returns the reply body as request delivers it, already decrypted when AES is on.
     */
    @Override
    public MxResult<byte[]> uploadFeature(int userId, int fingerNo) {

        byte[] userIdBytes = BytesUtils.short2BytesHigh((short) userId);

        byte[] fingerNoBytes = BytesUtils.short2BytesHigh((short) fingerNo);

        byte[] update = ArrayUtils.merge(userIdBytes, fingerNoBytes);

        MxResult<byte[]> request = request(0x6C, update, 3000);

        return MxResultTransformUtils.map(request, bytes -> bytes);
    }

    /**
     * Body is userId, fingerNo, then featureData appended as given.
     */
    @Override
    public MxResult<Boolean> downloadFeature(int userId, int fingerNo, byte[] featureData) {

        byte[] userIdBytes = BytesUtils.short2BytesHigh((short) userId);

        byte[] fingerNoBytes = BytesUtils.short2BytesHigh((short) fingerNo);

        byte[] update = ArrayUtils.merge(userIdBytes, fingerNoBytes, featureData);

        MxResult<byte[]> request = request(0x6D, update, 3000);

        return MxResultTransformUtils.map(request, bytes -> true);
    }

    /**
     * flag goes out as four bytes from int2Bytes, not the High variant, with the same 240-second
     * timeout and MxImage wrapping as getFinalImage.
     */
    @Override
    public MxResult<MxImage> getFinalImageAutomatically(int flag) {

        byte[] type = BytesUtils.int2Bytes(flag);

        MxResult<byte[]> request = request(0x97, type, 240000);

        return MxResultTransformUtils.map(request, bytes -> new MxImage(mImageWidth, mImageHeight, 1, bytes));
    }

    /**
     * Sends only the first sendLength bytes of sendBuffer as command 0xA5 and returns the raw
     * reply; a sendLength above sendBuffer.length makes arraycopy throw.
     */
    @Override
    public MxResult<byte[]> algHandshake(byte[] sendBuffer, int sendLength, int timeOut) {
        LogUtils.v(TAG, "request , sendLength [%d] , body [%s] ", sendLength, HexStringUtils.bytesToHexString(sendBuffer));
        byte[] sendData = new byte[sendLength];
        System.arraycopy(sendBuffer, 0, sendData, 0, sendLength);

        MxResult<byte[]> request = request(0xA5, sendData, timeOut);

        return MxResultTransformUtils.map(request, bytes -> bytes);
    }

    /**
     * Body layout: one type byte, cerLen as a 4-byte int2BytesHigh value, then cerLen certificate
     * bytes; example: cerLen 3 gives an 8-byte body. With cerBuf null the certificate area stays
     * zero while the length still says cerLen.
     */
    @Override
    public MxResult<Boolean> importCertificate(int type, int cerLen, byte[] cerBuf) {

        byte[] body = new byte[1 + 4 + cerLen];

        int count = 0;

        // type
        body[count] = (byte) type;

        ++count;

        // len
        byte[] bytesCerLen = BytesUtils.int2BytesHigh(cerLen);
        System.arraycopy(bytesCerLen, 0, body, count, bytesCerLen.length);

        count += bytesCerLen.length;

        // buffer
        if (cerBuf != null)
            System.arraycopy(cerBuf, 0, body, count, cerLen);

        MxResult<byte[]> request = request(0x42, body, 3000);

        return MxResultTransformUtils.map(request, bytes -> true);

    }

    /**
     * Sends the one-byte type as command 0x43 and returns exactly as many bytes as the reply's
     * 4-byte prefix states, taken from offset 4; any further bytes are dropped.
     */
    @Override
    public MxResult<byte[]> exportCertificate(int type) {

        byte[] body = new byte[1];

        // type
        body[0] = (byte) type;

        MxResult<byte[]> request = request(0x43, body, 3000);

        // hasLengthPrefixedData guarantees the prefix exists and that keyLen bytes follow it, so
        // the copy in the mapper stays in bounds; a short or inconsistent reply becomes
        // FAILED_TO_READ_DATA.
        if (request.isSuccess() && !hasLengthPrefixedData(request.getData()))
            return MxResult.CreateFail(MxErrorCode.FAILED_TO_READ_DATA);

        return MxResultTransformUtils.map(request, bytes -> {

            int keyLen = BytesUtils.bytesToIntHigh(bytes);

            byte[] keyBuf = new byte[keyLen];

            System.arraycopy(bytes, 0x04, keyBuf, 0, keyLen);

            return keyBuf;
        });
    }

    /**
     * Same type, length, data body layout as importCertificate with command 0x46; inBuf must hold
     * at least inLen bytes. The reply is checked and unpacked like exportCertificate.
     */
    @Override
    public MxResult<byte[]> digest(int dgType, int inLen, byte[] inBuf) {
        LogUtils.v(TAG, "digest , algorithmType [%d] ", dgType);

        byte[] body = new byte[1 + 4 + inLen];

        int count = 0;

        // type
        body[count] = (byte) dgType;

        ++count;

        // len
        byte[] bytesLen = BytesUtils.int2BytesHigh(inLen);
        System.arraycopy(bytesLen, 0, body, count, bytesLen.length);

        count += bytesLen.length;

        // buffer
        System.arraycopy(inBuf, 0, body, count, inLen);

        MxResult<byte[]> request = request(0x46, body, 3000);

        if (request.isSuccess() && !hasLengthPrefixedData(request.getData()))
            return MxResult.CreateFail(MxErrorCode.FAILED_TO_READ_DATA);

        return MxResultTransformUtils.map(request, bytes -> {

            int keyLen = BytesUtils.bytesToIntHigh(bytes);

            LogUtils.v(TAG, "digest , KeyLength [%d] ", keyLen);

            byte[] keyBuf = new byte[keyLen];

            System.arraycopy(bytes, 0x04, keyBuf, 0, keyLen);

            return keyBuf;
        });
    }

    /**
     * One-byte index body with a 30-second timeout, ten times the usual 3 seconds; the reply body
     * is only logged.
     */
    @Override
    public MxResult<Boolean> genRSAKeyAir(int index) {

        byte[] send = new byte[1];

        // type
        send[0] = (byte) index;

        MxResult<byte[]> request = request(0x47, send, 30000);

        if (request.isSuccess()) {
            LogUtils.v(TAG, "genRSAKeyAir , body [%s] ", HexStringUtils.bytesToHexString(request.getData()));
        }

        return MxResultTransformUtils.map(request, bytes -> true);
    }

    /**
     * Command 0x48 with a one-byte type; the reply is checked and unpacked as length-prefixed data
     * like exportCertificate.
     */
    @Override
    public MxResult<byte[]> outRSAKeyAir(int type) {

        byte[] send = new byte[1];

        // type
        send[0] = (byte) type;

        MxResult<byte[]> request = request(0x48, send, 3000);

        if (request.isSuccess() && !hasLengthPrefixedData(request.getData()))
            return MxResult.CreateFail(MxErrorCode.FAILED_TO_READ_DATA);

        if (request.isSuccess()) {
            LogUtils.v(TAG, "genRSAKeyAir , body [%s] ", HexStringUtils.bytesToHexString(request.getData()));
        }

        return MxResultTransformUtils.map(request, bytes -> {

            int keyLen = BytesUtils.bytesToIntHigh(bytes);

            byte[] keyBuf = new byte[keyLen];

            System.arraycopy(bytes, 0x04, keyBuf, 0, keyLen);

            return keyBuf;
        });
    }

    /**
     * Body is the index byte, inLen as a 4-byte value and the first inLen bytes of inBuf; an inLen
     * above inBuf.length makes arraycopy throw. The reply is unpacked like exportCertificate.
     */
    @Override
    public MxResult<byte[]> signData(int index, int inLen, byte[] inBuf) {
        LogUtils.v(TAG, "signData , keyNumber [%d] ", index);

        byte[] body = new byte[1 + 4 + inBuf.length];

        int count = 0;

        // type
        body[count] = (byte) index;

        ++count;

        // len
        byte[] bytesLen = BytesUtils.int2BytesHigh(inLen);
        System.arraycopy(bytesLen, 0, body, count, bytesLen.length);

        count += bytesLen.length;

        // buffer
        System.arraycopy(inBuf, 0, body, count, inLen);

        MxResult<byte[]> request = request(0x54, body, 3000);

        if (request.isSuccess() && !hasLengthPrefixedData(request.getData()))
            return MxResult.CreateFail(MxErrorCode.FAILED_TO_READ_DATA);

        return MxResultTransformUtils.map(request, bytes -> {

            int keyLen = BytesUtils.bytesToIntHigh(bytes);

            LogUtils.v(TAG, "signData , KeyLength [%d] ", keyLen);

            byte[] keyBuf = new byte[keyLen];

            System.arraycopy(bytes, 0x04, keyBuf, 0, keyLen);

            return keyBuf;
        });
    }

    /**
     * Accepts a reply only if it has the 4-byte prefix and the stated length fits in what follows.
     * Example: a prefix reading 2 followed by three bytes passes (2 ≤ 3), a prefix of 4 with the
     * same three bytes fails, and a negative prefix fails.
     */
    private static boolean hasLengthPrefixedData(byte[] bytes) {
        if (bytes == null || bytes.length < 4)
            return false;
        int len = BytesUtils.bytesToIntHigh(bytes);
        return len >= 0 && len <= bytes.length - 4;
    }

    /**
     * Appends one field to sendBuff: the UTF-8 byte count as a 4-byte int2BytesHigh value, then
     * the bytes, advancing the shared cursor pos[0] past both; pos is a one-element array so the
     * caller sees the new position. Example: "ab" at pos 10 fills bytes 10-15 and leaves pos[0] at
     * 16. A null string throws NullPointerException.
     */
    public void zzCommonSend(String data, byte[] sendBuff, int[] pos) {
        byte[] bytesInfo = data.getBytes(StandardCharsets.UTF_8);
        byte[] bLenInfo = BytesUtils.int2BytesHigh(bytesInfo.length);

        for (int nLoop = 0; nLoop < 4; nLoop++) {
            sendBuff[pos[0] + nLoop] = bLenInfo[nLoop];
        }
        pos[0] += 4;

        System.arraycopy(bytesInfo, 0, sendBuff, pos[0], bytesInfo.length);
        pos[0] += bytesInfo.length;
    }

    /**
     * Serialises the capture request, capture detail, digital ID and two data buffers into one
     * body of length-prefixed fields and sends it as command 0xAB with a 30-second timeout,
     * returning the reply body unchanged. The order of the calls below is the order on the wire.
     * Everything must fit the 102400-byte work buffer, or an array store or arraycopy throws
     * before anything is sent.
     */
    @Override
    public MxResult<byte[]> captureCompressEncryptAndSign(CaptureRequest captureRequest, CaptureDetail captureDetail,
                                                          MXDigitalid digitalId, byte[] data, int dataLen, byte[] data2, int data2Len) {

        byte[] sendBuff = new byte[1024 * 100];
        int[] pos = new int[1];
        pos[0] = 0;

        //captureRequest
        zzCommonSend(captureRequest.getEnv(), sendBuff, pos);
        zzCommonSend(captureRequest.getPurpose(), sendBuff, pos);
        zzCommonSend(captureRequest.getSpecVersion(), sendBuff, pos);

        // Integers use the same length-then-value form: a length of 4 followed by the 4-byte
        // value, so timeOut takes 8 bytes.
        int timeOut = captureRequest.getTimeOut();
        byte[] timeOutval = BytesUtils.int2BytesHigh(timeOut);

        byte[] bytesInfo = timeOutval;
        byte[] bLenInfo = BytesUtils.int2BytesHigh(bytesInfo.length);

        for (int nLoop = 0; nLoop < 4; nLoop++) {
            sendBuff[pos[0] + nLoop] = bLenInfo[nLoop];
        }
        pos[0] += 4;

        System.arraycopy(bytesInfo, 0, sendBuff, pos[0], bytesInfo.length);
        pos[0] += bytesInfo.length;

        zzCommonSend(captureRequest.getCaptureTime(), sendBuff, pos);
        zzCommonSend(captureRequest.getTransactionId(), sendBuff, pos);
        zzCommonSend(captureRequest.getDomainUri(), sendBuff, pos);
        zzCommonSend(captureRequest.getTimeStamp(), sendBuff, pos);
        zzCommonSend(captureRequest.getFtmCertHeader(), sendBuff, pos);
        zzCommonSend(captureRequest.getDeviceCertHeader(), sendBuff, pos);
        zzCommonSend(captureRequest.getMosipEncryptCert(), sendBuff, pos);

        //captureDetail
        zzCommonSend(captureDetail.getType(), sendBuff, pos);
        zzCommonSend(captureDetail.getBioSubType(), sendBuff, pos);

        // The requested score is written like timeOut: length 4, then its 4 bytes.
        int reqscr = captureDetail.getRequestedScore();
        byte[] reqscrval = BytesUtils.int2BytesHigh(reqscr);

        bytesInfo = reqscrval;
        bLenInfo = BytesUtils.int2BytesHigh(bytesInfo.length);

        for (int nLoop = 0; nLoop < 4; nLoop++) {
            sendBuff[pos[0] + nLoop] = bLenInfo[nLoop];
        }
        pos[0] += 4;

        System.arraycopy(bytesInfo, 0, sendBuff, pos[0], bytesInfo.length);
        pos[0] += bytesInfo.length;

        zzCommonSend(captureDetail.getDeviceId(), sendBuff, pos);
        zzCommonSend(captureDetail.getDeviceSubId(), sendBuff, pos);
        zzCommonSend(captureDetail.getPreviousHash(), sendBuff, pos);

        //digitalId
        zzCommonSend(digitalId.getTimeStamp(), sendBuff, pos);
        zzCommonSend(digitalId.getDeviceSubType(), sendBuff, pos);
        zzCommonSend(digitalId.getType(), sendBuff, pos);
        zzCommonSend(digitalId.getDeviceProvider(), sendBuff, pos);
        zzCommonSend(digitalId.getDeviceProviderID(), sendBuff, pos);
        zzCommonSend(digitalId.getDigitalIDHeader(), sendBuff, pos);

        // The two data buffers carry explicit lengths; only the first dataLen and data2Len bytes
        // are copied, so each length must not exceed its array.
        bLenInfo = BytesUtils.int2BytesHigh(dataLen);
        for (int nLoop = 0; nLoop < 4; nLoop++) {
            sendBuff[pos[0] + nLoop] = bLenInfo[nLoop];
        }
        pos[0] += 4;

        System.arraycopy(data, 0, sendBuff, pos[0], dataLen);
        pos[0] += dataLen;

        bLenInfo = BytesUtils.int2BytesHigh(data2Len);
        for (int nLoop = 0; nLoop < 4; nLoop++) {
            sendBuff[pos[0] + nLoop] = bLenInfo[nLoop];
        }
        pos[0] += 4;

        System.arraycopy(data2, 0, sendBuff, pos[0], data2Len);
        pos[0] += data2Len;

        //DeviceSrvVersion
        if(!TextUtils.isEmpty(captureRequest.getDeviceServiceVersion()))
        zzCommonSend(captureRequest.getDeviceServiceVersion(), sendBuff, pos);
        else
        zzCommonSend("", sendBuff, pos);

        //Add addParams
        if(!TextUtils.isEmpty(captureRequest.getAdditionalParams()))
        zzCommonSend(captureRequest.getAdditionalParams(), sendBuff, pos);
        else
        zzCommonSend("", sendBuff, pos);
        // A null or empty optional string is sent as a zero-length field, so the field count stays
        // fixed and zzCommonSend never receives null; the service version and request parameters
        // above follow the same rule.
        if(!TextUtils.isEmpty(captureDetail.getAdditionalParams()))
        zzCommonSend(captureDetail.getAdditionalParams(), sendBuff, pos);
        else
        zzCommonSend("", sendBuff, pos);
        if(!TextUtils.isEmpty(digitalId.getAdditionalParams()))
        zzCommonSend(digitalId.getAdditionalParams(), sendBuff, pos);
        else
        zzCommonSend("", sendBuff, pos);

        LogUtils.v(TAG, "captureCompressEncryptAndSign , length [%d] ", pos[0]);
        // The body is cut to the bytes actually written; pos[0] is its length.
        byte[] body = new byte[pos[0]];
        System.arraycopy(sendBuff, 0, body, 0, pos[0]);

        int timeout = 30000;

        MxResult<byte[]> requestResult = request(0xAB, body, timeout);
        if (requestResult.isSuccess()) {
            LogUtils.v(TAG, "captureCompressEncryptAndSign , body [%s] ", HexStringUtils.bytesToHexString(requestResult.getData()));
        }

        return MxResultTransformUtils.map(requestResult, bytes -> bytes);
    }

    /**
     * Command 0x40, text up to the first zero byte.
     */
    @Override
    public MxResult<String> getDevUUID() {

        MxResult<byte[]> request = request(0x40, NULL_BYTES, 3000);

        return MxResultTransformUtils.map(request, bytes -> {
            int length = 0;
            while (length < bytes.length) {
                if (bytes[length] == 0)
                    break;
                ++length;
            }
            return new String(bytes, 0, length);
        });
    }

    /**
     * Same command 0xA3 as getDeviceFactoryInfo, but each 20-byte field ends at its first zero
     * byte instead of being trimmed, so inner and trailing spaces are kept. Example: "AB" followed
     * by zeros in bytes 0-19 gives "AB"; a field with no zero byte is read whole.
     */
    @Override
    public MxResult<String[]> getManufacturerInfo() {

        MxResult<byte[]> request = request(0xA3, NULL_BYTES, 3000);

        if (request.isSuccess()) {
            LogUtils.v(TAG, "getManufacturerInfo , body [%s] ", HexStringUtils.bytesToHexString(request.getData()));
        }

        return MxResultTransformUtils.map(request, bytes -> {
            String[] result = new String[2];
            int length = 0;
            int offset = length;
            while (length < 20) {
                if (bytes[length] == 0)
                    break;
                ++length;
            }
            result[0] = new String(bytes, offset, length - offset);
            offset = 20;
            length = offset;
            while (length < 40) {
                if (bytes[length] == 0)
                    break;
                ++length;
            }
            result[1] = new String(bytes, offset, length - offset);
            return result;
        });
    }

    /**
     * version must hold at least 256 bytes; only the first 256 are sent after the upType byte, a
     * 257-byte body. A shorter array returns a PARAMETER_ERROR result without contacting the
     * device.
     */
    @Override
    public MxResult<Boolean> enterUpgrade(int upType, byte[] version) {

        if (version.length < 256) {

            return MxResult.Create(MxErrorCode.PARAMETER_ERROR);

        } else {

            byte[] body = new byte[1 + 256];

            int count = 0;

            body[count] = (byte) upType;

            int emptyLength = 256;

            System.arraycopy(version, 0, body, 1, emptyLength);

            MxResult<byte[]> request = request(0x8F, body, 3000);

            return MxResultTransformUtils.map(request, bytes -> true);
        }
    }

    /**
     * Each block goes out as command 0x89 with the low 16 bits of its package number as a two-byte
     * prefix, so the body is 2 bytes longer than packageData.
     */
    @Override
    public MxResult<Boolean> upgrade(int currentPackageNumber, byte[] packageData) {

        LogUtils.d(TAG, "upgrade index : %d", currentPackageNumber);

        byte[] data = new byte[2 + packageData.length];

        byte[] currentPackageNumberBytes = BytesUtils.short2BytesHigh((short) currentPackageNumber);

        System.arraycopy(currentPackageNumberBytes, 0, data, 0, 2);

        System.arraycopy(packageData, 0, data, 2, packageData.length);

        MxResult<byte[]> request = request(0x89, data, 3000);

        return MxResultTransformUtils.map(request, bytes -> true);

    }

    /**
     * Raw reply of command 0x70; setAESKey passes it to RSAEncrypt.DeviceRSAPubKeyToJavaPubKey.
     */
    public MxResult<byte[]> getPublicKey() {

        MxResult<byte[]> request = request(0x70, NULL_BYTES, 3000);

        if (request.isSuccess()) {
            LogUtils.v(TAG, "getPublicKey , body [%s] ", HexStringUtils.bytesToHexString(request.getData()));
        }

        return MxResultTransformUtils.map(request, bytes -> bytes);
    }

    /**
     * Sends the RSA-encrypted session key as command 0x72; only success matters, the reply body is
     * only logged.
     */
    public MxResult<Boolean> downloadSession(byte[] key) {

        MxResult<byte[]> request = request(0x72, key, 3000);

        if (request.isSuccess()) {
            LogUtils.v(TAG, "downloadSession , body [%s] ", HexStringUtils.bytesToHexString(request.getData()));
        }

        return MxResultTransformUtils.map(request, bytes -> true);
    }

    /**
     * Runs one command round trip and returns the decoded body or a failure; every command method
     * goes through here. Steps: AES encryption of a non-empty body when enabled, framing with
     * pack, nibble expansion, a timed write, a header read of up to 64 bytes, computing the full
     * reply length from that header, reading the rest, the status check and AES decryption.
     * timeOut applies to each write and read call separately, not to the whole exchange.
     */
    protected MxResult<byte[]> request(int cmd, byte[] body, int timeOut) {
        LogUtils.v(TAG, "request , cmd [%02X] , bodyLength [%d] , body [%s] ",
                cmd, body.length, HexStringUtils.bytesToHexString(body));

        // Empty bodies are sent in clear even with AES on, while pack still writes flag 0x02.
        if (aesStatus && body.length > 0) {
            LogUtils.v(TAG, "request , body aes");
            try {
                body = encryptAesCipher.doFinal(body);
            } catch (Exception e) {
                e.printStackTrace();
                return MxResult.CreateFail(MxErrorCode.AES_ENCRYPT_FAILED);
            }
            if (body == null)
                return MxResult.CreateFail(MxErrorCode.AES_ENCRYPT_FAILED);
            LogUtils.v(TAG, "request , AES cmd [%02X] , bodyLength [%d] , body [%s] ",
                    cmd, body.length, HexStringUtils.bytesToHexString(body));
        }

        byte[] pack = pack(cmd, body);

        LogUtils.v(TAG, "request , cmd [%02X] , bodyLength [%d] , pack [%s] ",
                cmd, pack.length, HexStringUtils.bytesToHexString(pack));

        // Every frame byte except the leading 0x02 and trailing 0x03 becomes two bytes. Example:
        // command 0x09 with no body packs to 02 00 04 09 00 00 00 0D 03 and goes out as 02,
        // fourteen nibble bytes in 0x30-0x3F, and 03, 16 bytes.
        byte[] requestPkg = splitBytes(pack, 1, pack.length - 2, true);

        int write = write(requestPkg, 0, requestPkg.length, timeOut);

        // Anything short of the full expanded frame counts as a write failure, and nothing is
        // read.
        if (write < 0) {
            MxError mxError = MxErrorCode.FAILED_TO_WRITE_DATA;
            mxError.bindReason("WRITE RETURNS : " + write);
            return MxResult.CreateFail(mxError);
        } else if (write != requestPkg.length) {
            return MxResult.CreateFail(MxErrorCode.FAILED_TO_WRITE_DATA);
        }

        byte[] responseHead = new byte[64];

        LogUtils.v(TAG, "start read");

        // With isHead, read stops at the first receive shorter than 64 bytes, so head is what the
        // device sent first, at most 64 bytes.
        int head = read(responseHead, 0, responseHead.length, timeOut, true);

        LogUtils.v(TAG, "response , Head [%d],[%s] ",
                head, HexStringUtils.bytesToHexString(responseHead));

        // Fewer than 5 bytes cannot hold the length field; if they start with 0x02, one more head
        // read is appended before giving up.
        if (head <= 0) {
            return MxResult.CreateFail(MxErrorCode.FAILED_TO_READ_DATA);
        } else if (head < 5) {
            if (responseHead[0] != 0x02) {
                return MxResult.CreateFail(MxErrorCode.FAILED_TO_READ_DATA);
            } else {
                LogUtils.v(TAG, "one head and start read again");
                int head1 = head + read(responseHead, head, responseHead.length - head, timeOut, true);
                LogUtils.v(TAG, "response , Head Again [%d],[%s] ",
                        head1, HexStringUtils.bytesToHexString(responseHead));
                if (head1 < 5) {
                    return MxResult.CreateFail(MxErrorCode.FAILED_TO_READ_DATA);
                }
                head = head1;
            }
        }

        int readLength;
        int sw1;
        byte[] responseBuffer;

        // A header whose bytes 1-2 are FF FF or FF FE starts a raw frame; any other header is
        // nibble-expanded like the request.
        boolean isNeedSplit = responseHead[1] != (byte) 0xFF || (responseHead[2] != (byte) 0xFF && responseHead[2] != (byte) 0xFE);

        if (isNeedSplit) {
            // Wire bytes 1-4 merge to the 16-bit length L, counting logical bytes from the status
            // byte to the end of the body. The wire frame is 0x02, 4 length bytes, 2L bytes, 2
            // checksum bytes and 0x03, so 8 + 2L bytes; example: L = 4 means 16 bytes.
            byte[] currentLength = {mergeByte(responseHead[1], responseHead[2]),
                    mergeByte(responseHead[3], responseHead[4])};
            LogUtils.v(TAG, "response , lenHigh [0x%02X]", currentLength[0]);
            LogUtils.v(TAG, "response , lenLow [0x%02X]", currentLength[1]);
            int length = BytesUtils.bytes2ShortHigh(currentLength);
            LogUtils.v(TAG, "response , length [0x%02X] %d", length, length);
            int realDataLen = length * 2;
            readLength = 8 + realDataLen;

        } else {
            // A raw header whose shorts at offsets 5 and 7 equal the configured width and height
            // marks an image: width × height bytes, or the PKCS5-padded size (n / 16 + 1) × 16
            // with AES, plus 11 framing bytes. Example: 400 × 500 gives 200000 + 11 = 200011
            // plain, and 12501 × 16 + 11 = 200027 with AES.
            if (mImageHeight == BytesUtils.bytes2ShortHigh(responseHead, 0x07) && mImageWidth == BytesUtils.bytes2ShortHigh(responseHead, 0x05)) {
                int realDataLen = aesStatus ? ((mImageHeight * mImageWidth / 16 + 1) * 16) : (mImageHeight * mImageWidth);
                int cmdLength = 9 + 1 + 1;
                readLength = realDataLen + cmdLength;
                LogUtils.v(TAG, "response , realDataLen getImage : %d", readLength);
            } else {
                // Other raw frames carry a 4-byte body length at offset 5, and 11 framing bytes
                // are added to it.
                int currentLength = BytesUtils.bytesToIntHigh(responseHead, 5);
                LogUtils.v(TAG, "response , realDataLen wsq\u30010xAB : %d", currentLength);
                readLength = currentLength + 11;
            }
        }

        LogUtils.v(TAG, "response , realDataLen : %d", readLength);

        // The minimums keep the slicing below in range: 12 wire bytes mean L ≥ 2, so at least one
        // merged byte exists to drop the checksum from, and 31 raw bytes leave the 20-byte body
        // tail that is logged. The head already read must also fit in the computed length.
        int minLength = isNeedSplit ? 12 : 31;
        if (readLength < minLength || readLength < head) {
            MxError mxError = MxErrorCode.FAILED_TO_READ_DATA;
            mxError.bindReason("READ LENGTH ERROR");
            return MxResult.CreateFail(mxError);
        }

        byte[] responseAll = new byte[readLength];

        System.arraycopy(responseHead, 0, responseAll, 0, head);

        int remainLength = readLength - head;

        LogUtils.v(TAG, "response , remainLength : %d", remainLength);

        // The tail read must return exactly the missing byte count; a timeout or short read fails
        // the command.
        if (remainLength > 0) {
            int readTail = read(responseAll, head, readLength - head, timeOut, false);

            LogUtils.v(TAG, "read 6 readTail : %d ", readTail);

            if (readTail != remainLength) {
                MxError mxError = MxErrorCode.FAILED_TO_READ_DATA;
                mxError.bindReason("READ LENGTH ERROR");
                return MxResult.CreateFail(mxError);
            }
        }

        LogUtils.v(TAG, "response responseAll , [%s] ", HexStringUtils.bytesToHexString(responseAll));

        if (isNeedSplit) {

            // Wire bytes 5-6 merge to the status byte. The body starts at wire byte 9; merging up
            // to the final 0x03, which is excluded, yields L - 1 bytes whose last is the checksum,
            // which copyOf drops, leaving L - 2 body bytes.
            sw1 = mergeByte(responseAll[5], responseAll[6]);

            byte[] mergeBytes = mergeBytes(responseAll, 0x09, responseAll.length - 0x09 - 1);
            LogUtils.v(TAG, "response merge , [%s] ", HexStringUtils.bytesToHexString(mergeBytes));

            responseBuffer = Arrays.copyOf(mergeBytes, mergeBytes.length - 1);
        } else {
            byte[] test = new byte[20];
            System.arraycopy(responseAll, responseAll.length - 20, test, 0, 20);
            LogUtils.v(TAG, "response responseAllEnd , [%s] ", HexStringUtils.bytesToHexString(test));
            // In raw frames the status is byte 3 and the body runs from byte 9 up to, not
            // including, the last two bytes.
            sw1 = responseAll[3];

            responseBuffer = Arrays.copyOfRange(responseAll, 0x09, responseAll.length - 1 - 1);

            byte[] test1 = new byte[20];
            System.arraycopy(responseBuffer, responseBuffer.length - 20, test1, 0, 20);
            LogUtils.v(TAG, "response responseAllEnd getImage , [%s] ", HexStringUtils.bytesToHexString(test1));
        }

        // A non-zero status becomes a failure carrying the status as its code, which detectFinger
        // compares with 0x3C.
        if (sw1 != 0x00) {
            MxError mxError = MxErrorCode.INSTRUCTION_EXECUTION_EXCEPTION;
            mxError.bindReason("SW1 RETURNS : " + sw1);
            LogUtils.v(TAG, "response , sw1Error [%d] ", sw1);
            return MxResult.CreateFail(sw1, mxError);
        }

        LogUtils.v(TAG, "response responseBody , [%s] ", HexStringUtils.bytesToHexString(responseBuffer));

        // Decryption happens only after the status check, so failed replies are never decrypted;
        // with AES on, a non-empty body that is not valid PKCS5-padded ciphertext gives
        // AES_DECRYPT_FAILED.
        if (aesStatus && responseBuffer.length > 0) {
            try {
                responseBuffer = decryptAesCipher.doFinal(responseBuffer);
            } catch (Exception e) {
                e.printStackTrace();
                return MxResult.CreateFail(MxErrorCode.AES_DECRYPT_FAILED);
            }
            if (responseBuffer == null)
                return MxResult.CreateFail(MxErrorCode.AES_DECRYPT_FAILED);

            LogUtils.v(TAG, "response , AES bodyLength [%d] , body [%s] ",
                    responseBuffer.length, HexStringUtils.bytesToHexString(responseBuffer));
        }

        return MxResult.<byte[]>CreateSuccess(responseBuffer);
    }

    /**
     * Builds the logical frame: 0x02, the two-byte length 4 + n from short2BytesHigh, command,
     * flag (0x02 with AES, else 0x00), two zero bytes, the n body bytes, an XOR checksum and 0x03,
     * 9 + n bytes in all. The length counts command, flag, zero bytes and body.
     */
    protected byte[] pack(int cmd, byte[] in) {
        byte[] out = new byte[9 + in.length];
        int count = 0;

        out[count] = (byte) 0x02;

        ++count;

        byte[] length = BytesUtils.short2BytesHigh((short) (4 + in.length));
        System.arraycopy(length, 0, out, count, length.length);

        count += length.length;

        out[count] = (byte) cmd;

        ++count;

        out[count] = aesStatus ? (byte) 0x02 : (byte) 0x00;

        ++count;

        out[count] = (byte) 0x00;

        ++count;

        out[count] = (byte) 0x00;

        ++count;

        System.arraycopy(in, 0, out, count, in.length);

        count += in.length;

        int check = 0;
        // The checksum XORs every byte from the length through the body, skipping the leading
        // 0x02.
        for (int i = 1; i < count; i++) {
            check = check ^ out[i];
        }

        out[count] = (byte) check;

        ++count;

        out[count] = (byte) 0x03;

        return out;
    }

    /**
     * 把两字节合成为一字节
     *
     * @param high 高字节(低四位有效)
     * @param low  低字节(低四位有效)
     * @return 合成的字节
     */
    public final byte mergeByte(byte high, byte low) {
        // Masking with 0xcf clears bits 0x30, so the nibble bytes 0x30-0x3F that splitBytes
        // produces turn back into 0-15. Example: 0x3A and 0x35 merge to 0xA5.
        return (byte) (((high & 0xcf) << 4) + (low & 0xcf));
    }

    /**
     * 把bytes 从offset 位置开始的len个长度进行两字节合并为一字节，返回 合并后的字节数组
     *
     * @param src    待合并的数组
     * @param offset 开始的位置
     * @param len    待合并数组长度
     * @return 合并后的字节数组
     */
    public final byte[] mergeBytes(byte[] src, int offset, int len) {
        // Pairs must be complete and the range must lie inside src; either violation throws
        // IllegalArgumentException.
        if (len % 2 != 0) {
            throw new IllegalArgumentException("length must be multiple of 2,current is " + len + ",byte length " + src.length + ",offset " + offset);
        }
        if (offset + len > src.length) {
            throw new IllegalArgumentException("bytes's length is blow offset + length !");
        }
        byte[] ret = new byte[len / 2];
        for (int i = 0; i < len / 2; i++) {
            byte b = src[i * 2 + offset];
            byte b1 = src[i * 2 + offset + 1];
            b = mergeByte(b, b1);
            ret[i] = b;
        }
        return ret;
    }

    /**
     * 拆分字节
     *
     * @param bytes      原始数组
     * @param offset     偏移
     * @param len        拆分的长度
     * @param keepSelf   是否保留原有数据，拆分后的数据与原数据保留一份
     * @return 拆分后的数组
     */
    public final byte[] splitBytes(byte[] bytes, int offset, int len, boolean keepSelf) {
        // Each byte in the range becomes '0' plus its high nibble and '0' plus its low nibble, so
        // 0xA5 becomes 0x3A 0x35. With keepSelf the bytes before offset and after offset + len
        // stay around the expanded range, giving bytes.length + len bytes; request uses offset 1
        // and len length - 2 to keep the frame's 0x02 and 0x03. Without keepSelf only the 2 × len
        // expanded bytes are returned.
        if (offset + len > bytes.length) {
            throw new IllegalArgumentException("bytes's length is blow offset + length !");
        }
        byte[] res;
        int splitResOffset;
        if (keepSelf) {
            splitResOffset = offset;
            res = new byte[bytes.length + len];
            // offset + 1 bytes are copied, but the byte at offset is then overwritten by the first
            // expanded byte.
            System.arraycopy(bytes, 0, res, 0, offset + 1);
            final int thisLen = bytes.length - (offset + len);
            System.arraycopy(bytes, offset + len, res, res.length - thisLen, thisLen);
        } else {
            splitResOffset = 0;
            res = new byte[len * 2];
        }
        byte b;
        byte hByte;
        byte lByte;
        for (int i = offset; i < offset + len; i++) {
            b = bytes[i];
            hByte = (byte) ((b >> 4 & 0xf) + '0');
            lByte = (byte) ((b & 0xf) + '0');
            res[(i - offset) * 2 + splitResOffset] = hByte;
            res[(i - offset) * 2 + splitResOffset + 1] = lByte;
        }
        return res;
    }

    /**
     * Sends count bytes in chunks of at most 1024, sleeping 30 ms after each accepted chunk, and
     * returns the total accepted. The loop stops when timeOut milliseconds have passed since the
     * start or when a send accepts fewer than 64 bytes; a send returning 0 or less adds nothing.
     * Example: 2100 bytes go out as 1024, 1024 and 52.
     */
    protected int write(byte[] data, int offset, int count, int timeOut) {
        LogUtils.v(TAG, "write , split [%s] ", HexStringUtils.bytesToHexString(data));

        final int once = 1024;

        int written = 0;

        long oldTime = System.currentTimeMillis();

        long currentTime;

        int write = 0;
        while (write < count) {
            int toWrite = Math.min(count - write, once);
            LogUtils.v(TAG, "write 0 lenToReceive: %d ", toWrite);
            currentTime = System.currentTimeMillis();
            int timeRemaining = (int) (timeOut - (currentTime - oldTime));
            if (timeRemaining <= 0) {
                break;
            }
            LogUtils.v(TAG, "write 1");
            byte[] buffer = new byte[toWrite];
            System.arraycopy(data, offset + write, buffer, 0, toWrite);
            int writeLength = MxUartConnector.send(mPort, buffer);
            LogUtils.v(TAG, "write 3 %d ", writeLength);
            if (writeLength > 0) {
                write = write + writeLength;
                SystemClock.sleep(30);
                written = write;
                LogUtils.v(TAG, "write 4 write: %d ", written);
            }
            if (writeLength < 64)
                break;
        }

        return write;
    }

    /**
     * Fills data from offset with up to count bytes in receives of at most 1024, each preceded by
     * MxUartConnector.waitData with the time left; a non-zero wait status is returned at once
     * instead of a byte count. With isHead the loop ends at the first receive shorter than 64
     * bytes, otherwise when count bytes have arrived or timeOut has passed.
     */
    protected int read(byte[] data, int offset, int count, int timeOut, boolean isHead) {
        LogUtils.v(TAG, "read 1 length : %d , timeout : %d", count, timeOut);

        final int once = 1024;

        int read = 0;

        long oldTime = System.currentTimeMillis();

        long currentTime;

        int readLengthT = 0;

        while (read < count) {

            int toRead = Math.min(count - read, once);

            currentTime = System.currentTimeMillis();

            int timeRemaining = (int) (timeOut - (currentTime - oldTime));

            if (timeRemaining <= 0) {
                LogUtils.v(TAG, "read 0 timeRemaining is over ");
                break;
            }
            LogUtils.v(TAG, "read 1 lenToReceive : %d ", toRead);
            // Wait
            int status = MxUartConnector.waitData(mPort, timeRemaining);
            if (status != 0) {
                return status;
            }

            byte[] dataTemp = new byte[toRead];
            int readLength = MxUartConnector.receive(mPort, dataTemp);
            LogUtils.v(TAG, "read 3 transfer : %d ", readLength);

            if (readLength > 0) {

                System.arraycopy(dataTemp, 0, data, offset + read, toRead);

                readLengthT = readLengthT + readLength;

                read = readLengthT;
                LogUtils.v(TAG, "read 4 readL : %d ", readLengthT);
            }
            if (isHead) {
                // A short packet ends the head
                if (readLength < 64) {
                    LogUtils.v(TAG, "read 5 transfer : %d ", readLength);
                    break;
                }
            } else {
                if (read >= count) {
                    break;
                }
            }
        }

        return read;
    }
}
