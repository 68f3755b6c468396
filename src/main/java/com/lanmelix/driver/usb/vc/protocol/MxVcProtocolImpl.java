/*
 * Drives a framed command and response protocol over MxUsbVcDriver. Each public operation builds a
 * command-specific body, passes it to request, and maps the returned bytes into a typed MxResult.
 * request may AES-encrypt the body, wraps it with pack, expands every byte between the start and
 * end markers into two bytes with splitBytes, and writes it in driver-sized chunks; it then reads
 * a 64-byte head to work out how long the whole reply is. Replies come either in the same expanded
 * form, decoded by mergeBytes, or as raw frames whose size comes from the head. Shared state is
 * the AES ciphers and flag (setAESKey, then setAESStatus), the expected image size used to
 * recognise image frames, and a volatile cancel flag that another thread can set to end a pending
 * capture read.
 */
package com.lanmelix.driver.usb.vc.protocol;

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
import com.lanmelix.driver.usb.vc.connector.MxUsbVcDriver;
import com.lanmelix.utils.ArrayUtils;
import com.lanmelix.utils.BytesUtils;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Every command goes through request, so the AES flag, ciphers and image size held here apply to
 * all of them.
 */
public class MxVcProtocolImpl implements MxVcProtocol {
    private static final String TAG = "MxVcProtocolImpl";
    
    /**
     * Shared zero-length body for commands without data; request only encrypts non-empty bodies,
     * so these go out as is even while aesStatus is on.
     */
    private static final byte[] NULL_BYTES = new byte[0];
    /**
     * Transport used by write and read; its getMaxWritePackageSize sets the write chunk size.
     */
    private final MxUsbVcDriver mFingerDriver;
    private Cipher encryptAesCipher;
    private Cipher decryptAesCipher;
    /**
     * Expected image size. request compares a raw reply's header with these to tell an image frame
     * from other raw frames and to size it, and the image commands build MxImage from them.
     * getImageWidthHeight does not update them, so a caller must set them.
     */
    private int mImageWidth = 400;
    private int mImageHeight = 500;
    /**
     * When true, request encrypts non-empty bodies and decrypts non-empty replies, and pack writes
     * 0x02 instead of 0x00 into the flag byte.
     */
    private boolean aesStatus = false;
    /**
     * Volatile, so a value set by cancelCaptureInner on one thread is seen by read and request on
     * another; captureExtractSignEncrypt resets it before each capture.
     */
    private volatile boolean cancelCapture = false; // 是否取消采集

    public MxVcProtocolImpl(MxUsbVcDriver usbDriver) {
        this.mFingerDriver = usbDriver;
    }

    public int getImageWidth() {
        return mImageWidth;
    }

    public void setImageWidth(int imageWidth) {
        this.mImageWidth = imageWidth;
    }

    public int getImageHeight() {
        return mImageHeight;
    }

    public void setImageHeight(int imageHeight) {
        this.mImageHeight = imageHeight;
    }

    @Override
    public MxResult<Boolean> setAESKey(byte[] keyBytes) {
        // Key exchange: fetch the device RSA public key, encrypt keyBytes with it, send the result
        // as a session, and only then build local ciphers from the same keyBytes. aesStatus is not
        // changed here, so setAESStatus(true) must follow before traffic is encrypted.
        final MxResult<byte[]> getPublicKeyResult = this.getPublicKey();
        if (!getPublicKeyResult.isSuccess()) {
            return MxResult.CreateFail(getPublicKeyResult);
        }
        LogUtils.v(TAG, "getPublicKeyResult , PublicKeyLength [%d] ", getPublicKeyResult.getData().length);
        RSAPublicKey javaPubKey = RSAEncrypt.DeviceRSAPubKeyToJavaPubKey(getPublicKeyResult.getData());
        byte[] encSessionKey;
        try {
            encSessionKey = RSAEncrypt.encrypt(javaPubKey, keyBytes);
        } catch (Exception e) {
            e.printStackTrace();
            return MxResult.CreateFail(MxErrorCode.RSA_ENCRYPT_FAILED);
        }

        if (encSessionKey == null) {
            return MxResult.CreateFail(MxErrorCode.RSA_ENCRYPT_FAILED);
        }

        final MxResult<Boolean> downloadSessionResult = this.downloadSession(encSessionKey);
        if (downloadSessionResult.isSuccess()) {
            try {
                // ECB with PKCS5 padding makes each encrypted body grow to the next multiple of
                // 16, adding a whole block when the length is already a multiple; request relies
                // on this when it sizes encrypted image frames. keyBytes must be a valid AES key
                // length, 16, 24 or 32 bytes, or init throws and AES_INIT_FAILED is returned after
                // the device has already accepted the session.
                this.encryptAesCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                this.encryptAesCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
                this.decryptAesCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                this.decryptAesCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
            } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException e) {
                e.printStackTrace();
                return MxResult.CreateFail(MxErrorCode.AES_INIT_FAILED);
            }
        } else {
            // With no ciphers, enabling aesStatus makes request's doFinal throw on a null cipher,
            // and its catch reports that as AES_ENCRYPT_FAILED.
            this.encryptAesCipher = null;
            this.decryptAesCipher = null;
        }
        return downloadSessionResult;
    }

    @Override
    public void setAESStatus(boolean status) {
        aesStatus = status;
        // Turning encryption off drops the ciphers, so it cannot be turned back on without a new
        // setAESKey.
        if (!status) {
            this.encryptAesCipher = null;
            this.decryptAesCipher = null;
        }
    }

    @Override
    public MxResult<String> getDeviceInfo() {
        final MxResult<byte[]> request = request(0x09, NULL_BYTES, 3000, false, false);
        if (request.isSuccess()) {
            LogUtils.d(TAG, "getDeviceInfo , body [%s] ", request.getData());
        }
        // Cuts the reply at its first zero byte, or keeps the whole reply when there is none,
        // decoding with the platform default charset; bytes 'V', '1', 0x00, 'x' give "V1".
        return MxResultTransformUtils.map(request, bytes -> {
            int i = 0;
            for (; i < bytes.length; i++) {
                if (bytes[i] == 0x00) {
                    break;
                }
            }
            return new String(bytes, 0, i);
        });
    }

    @Override
    public MxResult<String[]> getDeviceFactoryInfo() {
        final MxResult<byte[]> request = request(0xA3, NULL_BYTES, 3000, false, false);
        if (request.isSuccess()) {
            LogUtils.d(TAG, "getDeviceFactoryInfo , body [%s] ", request.getData());
        }
        return MxResultTransformUtils.map(request, bytes -> {
            // The reply carries two fixed 20-byte fields, so it must be at least 40 bytes or the
            // String constructor throws; trim strips spaces and control characters, zero bytes
            // included, from both ends of each field.
            String[] info = new String[2];
            info[0] = new String(bytes, 0, 20).trim();
            info[1] = new String(bytes, 20, 20).trim();
            return info;
        });
    }

    @Override
    public MxResult<Boolean> setDeviceFactoryInfo(String businessModel, String softwareVersion) {

        // Two zero-filled 20-byte slots; longer strings are cut to 20 bytes, so a 25-byte model
        // sends only its first 20. The bytes use the platform default charset.
        final byte[] body = new byte[40];
        byte[] businessModelTemp = businessModel.getBytes();
        byte[] softwareVersionTemp = softwareVersion.getBytes();
        System.arraycopy(businessModelTemp, 0, body, 0, (businessModelTemp.length < 20) ? businessModelTemp.length : 20);
        System.arraycopy(softwareVersionTemp, 0, body, 20, (softwareVersionTemp.length < 20) ? softwareVersionTemp.length : 20);
        final MxResult<byte[]> request = request(0xA1, body, 3000, false, false);
        final MxResult<Boolean> result = MxResultTransformUtils.map(request, bytes -> true);
        return result;
    }

    @Override
    public MxResult<String> getDeviceInternalVersion() {
        final MxResult<byte[]> request = request(0xA6, NULL_BYTES, 3000, false, false);
        if (request.isSuccess()) {
            LogUtils.d(TAG, "getDeviceInternalVersion , body [%s] ", request.getData());
        }
        return MxResultTransformUtils.map(request, bytes -> {
            int i = 0;
            for (; i < bytes.length; i++) {
                if (bytes[i] == 0x00) {
                    break;
                }
            }
            return new String(bytes, 0, i);
        });
    }

    @Override
    public MxResult<int[]> getImageWidthHeight() {
        final MxResult<byte[]> request = request(0x99, NULL_BYTES, 3000, false, false);
        if (request.isSuccess()) {
            LogUtils.d(TAG, "getImageWidthHeight , body [%s] ", request.getData());
        }
        return MxResultTransformUtils.map(request, bytes -> {
            int[] imageWH = new int[2];
            // Width and height are read at offsets 4 and 8; bytes 0 to 3 are not used here.
            final int width = BytesUtils.bytesToIntHigh(bytes, 4);
            final int height = BytesUtils.bytesToIntHigh(bytes, 8);
            LogUtils.v(TAG, "getImageWidthHeight , width [%d] , height [%d]", width, height);
            imageWH[0] = width;
            imageWH[1] = height;
            return imageWH;
        });
    }

    @Override
    public MxResult<String> getDeviceSerialNumber() {
        final MxResult<byte[]> request = request(0x0E, NULL_BYTES, 3000, false, false);
        if (request.isSuccess()) {
            LogUtils.d(TAG, "getDeviceSerialNumber , body [%s] ", request.getData());
        }
        return MxResultTransformUtils.map(request, bytes -> {
            int i = 0;
            for (; i < bytes.length; i++) {
                if (bytes[i] == 0x00) {
                    break;
                }
            }
            return new String(bytes, 0, i);
        });
    }

    @Override
    public MxResult<Boolean> setDeviceSerialNumber(String deviceSerialNumber) {

        // The serial may be at most 32 bytes in the default charset; longer input is refused with
        // NO_PERMISSION before anything is sent.
        final byte[] body = deviceSerialNumber.getBytes();

        if (body.length > 32) {
            return MxResult.CreateFail(MxErrorCode.NO_PERMISSION);
        }

        final MxResult<byte[]> request = request(0x0D, body, 3000, false, false);
        final MxResult<Boolean> result = MxResultTransformUtils.map(request, bytes -> true);
        return result;
    }

    @Override
    public MxResult<Boolean> setDeviceBaudRate(final int baudRate) {

        // The cast to short wraps values above 32767, so 115200 becomes -15872 before encoding.
        final byte[] body = BytesUtils.short2Bytes((short) baudRate);
        final MxResult<byte[]> request = request(0x3E, body, 3000, false, false);
        return MxResultTransformUtils.map(request, bytes -> true);
    }

    @Override
    public MxResult<String> getStoreMaxNumber() {
        final MxResult<byte[]> request = request(0x6E, NULL_BYTES, 3000, false, false);
        if (request.isSuccess()) {
            LogUtils.d(TAG, "getStoreMaxNumber , body [%s] ", request.getData());
        }
        return MxResultTransformUtils.map(request, bytes -> {
            // The first two bytes are the capacity and the next two the count in use, so a
            // capacity of 1000 with 200 stored gives "800/1000".
            final int max = BytesUtils.bytes2ShortHigh(bytes);
            final int has = BytesUtils.bytes2ShortHigh(bytes, 2);

            return (max - has) + "/" + max;
        });
    }

    @Override
    public MxResult<int[]> getStoreMaxNumber(Integer type) {
        final MxResult<byte[]> request = request(0x6E, NULL_BYTES, 3000, false, false);
        if (request.isSuccess()) {
            LogUtils.d(TAG, "getStoreMaxNumber , body [%s] ", request.getData());
        }
        return MxResultTransformUtils.map(request, bytes -> {
            final int max = BytesUtils.bytes2ShortHigh(bytes);
            final int has = BytesUtils.bytes2ShortHigh(bytes, 2);
            int[] ints = new int[2];
            // Same reply as the string form, returned as {free, capacity}.
            ints[0] = max - has;
            ints[1] = max;
            return ints;
        });
    }

    @Override
    public MxResult<Boolean> lamp(int type, final int mode) {
        // The body byte stays 0 unless mode is 1; with mode 1 it is 1 for type 0 and 2 for any
        // other type.
        byte[] body = new byte[1];
        if (mode == 0x01) {
            if (type == 0x00) {
                body[0] = 0x01;
            } else {
                body[0] = 0x02;
            }
        }
        final MxResult<byte[]> request = request(0x3C, body, 3000, false, false);
        if (request.isSuccess()) {
            LogUtils.d(TAG, "lamp , body [%s] ", request.getData());
        }
        return MxResultTransformUtils.map(request, bytes -> {
            return true;
        });
    }

    @Override
    public MxResult<MxImage> getFinalImage() {
        final MxResult<byte[]> request = request(0x31, NULL_BYTES, 3000, false, false);
        return MxResultTransformUtils.map(request, bytes -> {
            return new MxImage(this.mImageWidth, this.mImageHeight, 1, bytes);
        });
    }

    @Override
    public MxResult<Boolean> detectFinger() {
        final MxResult<byte[]> request = request(0x21, NULL_BYTES, 3000, false, false);
        // Only this status becomes a success carrying false. Any other failure passes through
        // unchanged, and any success maps to true.
        if (!request.isSuccess() && request.getSw1() == 0x3c) {//表示未检测到指纹
            return MxResult.CreateSuccess(false);
        }
        return MxResultTransformUtils.map(request, bytes -> {
            return true;
        });
    }

    @Override
    public MxResult<Integer> captureImages() {
        final MxResult<byte[]> request = request(0x22, NULL_BYTES, 3000, false, false);
        // The first reply byte is sign-extended, so 0xFF yields -1.
        return MxResultTransformUtils.map(request, bytes -> (int) bytes[0]);
    }

    @Override
    public MxResult<MxImage> uploadImage() {
        final MxResult<byte[]> request = request(0x1F, NULL_BYTES, 3000, false, false);
        return MxResultTransformUtils.map(request, bytes -> {
            return new MxImage(this.mImageWidth, this.mImageHeight, 1, bytes);
        });
    }

    @Override
    public MxResult<Integer> getFeatureType() {
        final MxResult<byte[]> request = request(0x2D, NULL_BYTES, 3000, false, false);
        return MxResultTransformUtils.map(request, bytes -> (int) bytes[0]);
    }

    @Override
    public MxResult<Boolean> setFeatureType(int type) {
        // Only the low eight bits of type are sent.
        final byte[] body = new byte[]{(byte) type};
        final MxResult<byte[]> request = request(0x3B, body, 3000, false, false);
        return MxResultTransformUtils.map(request, bytes -> true);
    }

    @Override
    public MxResult<Boolean> fingerEnroll(int templateType, int userType, boolean isStop) {

        // The body is 36 bytes: template type and user type as two-byte fields, one stop-flag
        // byte, then 31 zero bytes.
        final byte[] stopByte = new byte[]{isStop ? (byte) 0x01 : (byte) 0x00};
        final byte[] body = ArrayUtils.merge(
                BytesUtils.short2BytesHigh((short) templateType),
                BytesUtils.short2BytesHigh((short) userType),
                stopByte,
                new byte[31]
        );
        final MxResult<byte[]> request = request(0x68, body, 3000, false, false);
        return MxResultTransformUtils.map(request, bytes -> true);
    }

    @Override
    public MxResult<Boolean> match(int temType1, int userCode1, int temType2, int userCode2) {
        // Eight-byte body made of the two template and user pairs, each value narrowed to a short.
        final byte[] body = ArrayUtils.merge(BytesUtils.short2BytesHigh((short) temType1),
                BytesUtils.short2BytesHigh((short) userCode1),
                BytesUtils.short2BytesHigh((short) temType2),
                BytesUtils.short2BytesHigh((short) userCode2));
        final MxResult<byte[]> request = request(0x62, body, 3000, false, false);
        return MxResultTransformUtils.map(request, bytes -> true);
    }

    @Override
    public MxResult<Integer> fingerSearch(final int readyType, final int searchStartNumber, final int template) {

        final byte[] body = ArrayUtils.merge(
                BytesUtils.short2BytesHigh((short) readyType),
                BytesUtils.short2BytesHigh((short) searchStartNumber),
                BytesUtils.short2BytesHigh((short) template)
        );
        // Search gets 20 seconds instead of the usual 3. A success with fewer than two reply bytes
        // becomes a failure carrying status 0x47, so the map below always has two bytes to decode.
        final MxResult<byte[]> request = request(0x69, body, 20000, false, false);
        if (request.isSuccess()) {
            if (request.getData().length < 2) {
                final MxError sw1Error = MxErrorCode.INSTRUCTION_EXECUTION_EXCEPTION;
                sw1Error.bindReason("SW1 RETURNS : " + 0x47);
                return MxResult.CreateFail(0x47, sw1Error);
            }
        }
        return MxResultTransformUtils.map(request, bytes -> (int) (BytesUtils.bytes2ShortHigh(bytes)));
    }

    @Override
    public MxResult<Boolean> fingerDelete(int type, int userCode) {
        // Type and user code as two two-byte fields, four bytes in all.
        final byte[] body = ArrayUtils.merge(BytesUtils.short2BytesHigh((short) type), BytesUtils.short2BytesHigh((short) userCode));
        final MxResult<byte[]> request = request(0x6A, body, 3000, false, false);
        return MxResultTransformUtils.map(request, bytes -> true);
    }

    @Override
    public MxResult<Boolean> fingerErase() {
        final MxResult<byte[]> request = request(0x6B, NULL_BYTES, 3000, false, false);
        return MxResultTransformUtils.map(request, bytes -> true);
    }

    @Override
    public MxResult<byte[]> uploadFeature(int type, int userCode) {
        final byte[] body = ArrayUtils.merge(BytesUtils.short2BytesHigh((short) type), BytesUtils.short2BytesHigh((short) userCode));
        final MxResult<byte[]> request = request(0x6C, body, 3000, false, false);
        return MxResultTransformUtils.map(request, bytes -> bytes);
    }

    @Override
    public MxResult<Boolean> downloadFeature(int type, int userCode, byte[] featureData) {
        // featureData follows the four-byte type and user header unchanged.
        final byte[] body = ArrayUtils.merge(BytesUtils.short2BytesHigh((short) type),
                BytesUtils.short2BytesHigh((short) userCode),
                featureData);
        final MxResult<byte[]> request = request(0x6D, body, 3000, false, false);
        return MxResultTransformUtils.map(request, bytes -> true);
    }

    @Override
    public MxResult<MxImage> getFinalImageAutomatically(final int timeOut) {
        // The device-side wait is sent as a four-byte int, while the host read timeout stays at
        // 6000 ms whatever timeOut is.
        final byte[] body = BytesUtils.int2Bytes(timeOut);
        final MxResult<byte[]> request = request(0x97, body, 6000, false, false);
        return MxResultTransformUtils.map(request, bytes -> {
            return new MxImage(this.mImageWidth, this.mImageHeight, 1, bytes);
        });
    }

    @Override
    public MxResult<byte[]> algHandshake(byte[] sendBuffer, final int sendLength, final int timeOut) {
        LogUtils.d(TAG, "request , sendLength [%d]", sendLength);
        LogUtils.d(TAG, "request , body [%s] ", sendBuffer);
        // Only the first sendLength bytes of sendBuffer are sent; a sendLength larger than the
        // array makes the copy throw.
        byte[] body = new byte[sendLength];
        System.arraycopy(sendBuffer, 0, body, 0, sendLength);
        final MxResult<byte[]> request = request(0xA5, body, timeOut, false, false);
        return MxResultTransformUtils.map(request, bytes -> bytes);
    }

    @Override
    public MxResult<Boolean> importCertificate(int certType, int certLength, byte[] certData) {
        // Layout: one type byte, a four-byte length, then certLength data bytes. With null
        // certData the data area goes out as certLength zeros, and certData shorter than
        // certLength makes the copy throw.
        final byte[] certTypeByte = new byte[1 + 4 + certLength];
        certTypeByte[0] = (byte) certType;
        final byte[] certLengthByte = BytesUtils.int2BytesHigh(certLength);
        System.arraycopy(certLengthByte, 0, certTypeByte, 1, certLengthByte.length);
        if (certData != null) {
            System.arraycopy(certData, 0, certTypeByte, 5, certLength);
        }
        final MxResult<byte[]> request = request(0x42, certTypeByte, 3000, false, false);
        return MxResultTransformUtils.map(request, bytes -> true);
    }

    @Override
    public MxResult<byte[]> exportCertificate(int certType) {
        final byte[] certTypeByte = new byte[1];
        certTypeByte[0] = (byte) certType;
        final MxResult<byte[]> request = request(0x43, certTypeByte, 3000, false, false);
        return MxResultTransformUtils.map(request, bytes -> {
            // The reply is a four-byte length followed by that many bytes; only those bytes are
            // returned, and anything after them is dropped.
            final int length = BytesUtils.bytesToIntHigh(bytes);
            byte[] certBytes = new byte[length];
            System.arraycopy(bytes, 4, certBytes, 0, length);
            return certBytes;
        });
    }

    @Override
    public MxResult<byte[]> digest(int algorithmType, int originalDataVectorLength, byte[] originalData) {
        LogUtils.v(TAG, "digest , algorithmType [%d] ", algorithmType);
        // Same type, length and data layout as importCertificate; originalData must hold at least
        // originalDataVectorLength bytes.
        final byte[] digestByte = new byte[1 + 4 + originalDataVectorLength];
        digestByte[0] = (byte) algorithmType;
        final byte[] certLengthByte = BytesUtils.int2BytesHigh(originalDataVectorLength);
        System.arraycopy(certLengthByte, 0, digestByte, 1, certLengthByte.length);

        System.arraycopy(originalData, 0, digestByte, 5, originalDataVectorLength);
        final MxResult<byte[]> request = request(0x46, digestByte, 3000, false, false);
        return MxResultTransformUtils.map(request, bytes -> {
            final int length = BytesUtils.bytesToIntHigh(bytes);
            LogUtils.v(TAG, "digest , KeyLength [%d] ", length);
            byte[] certBytes = new byte[length];
            System.arraycopy(bytes, 4, certBytes, 0, length);
            return certBytes;
        });
    }

    @Override
    public MxResult<Boolean> genRSAKeyAir(int rsaKeyLength) {
        final byte[] digestByte = new byte[1];
        digestByte[0] = (byte) rsaKeyLength;
        // Key generation gets 30 seconds. The length argument travels as one byte, so values above
        // 255 lose their high bits.
        final MxResult<byte[]> request = request(0x47, digestByte, 30000, false, false);
        if (request.isSuccess()) {
            LogUtils.d(TAG, "genRSAKeyAir , body [%s] ", request.getData());
        }
        return MxResultTransformUtils.map(request, bytes -> true);
    }

    @Override
    public MxResult<byte[]> outRSAKeyAir(int rsaKeyLength) {
        // Same one-byte argument and length-prefixed reply handling as exportCertificate.
        final byte[] digestByte = new byte[1];
        digestByte[0] = (byte) rsaKeyLength;
        final MxResult<byte[]> request = request(0x48, digestByte, 3000, false, false);
        if (request.isSuccess()) {
            LogUtils.d(TAG, "genRSAKeyAir , body [%s] ", request.getData());
        }
        return MxResultTransformUtils.map(request, bytes -> {
            final int length = BytesUtils.bytesToIntHigh(bytes);
            byte[] certBytes = new byte[length];
            System.arraycopy(bytes, 4, certBytes, 0, length);
            return certBytes;
        });
    }

    @Override
    public MxResult<byte[]> outRSAPublicKey(int rsaKeyLength) {
        // Same one-byte argument and length-prefixed reply handling as exportCertificate.
        final byte[] digestByte = new byte[1];
        digestByte[0] = (byte) rsaKeyLength;
        final MxResult<byte[]> request = request(0x53, digestByte, 3000, false, false);
        if (request.isSuccess()) {
            LogUtils.d(TAG, "genRSAKeyAir , body [%s] ", request.getData());
        }
        return MxResultTransformUtils.map(request, bytes -> {
            final int length = BytesUtils.bytesToIntHigh(bytes);
            byte[] certBytes = new byte[length];
            System.arraycopy(bytes, 4, certBytes, 0, length);
            return certBytes;
        });
    }

    @Override
    public MxResult<byte[]> signData(int keyLen, int dataLen, byte[] inData)
    {
        LogUtils.v(TAG, "signData , keyNumber [%d] ", keyLen);
        // The buffer size comes from inData.length, while the length field and the copy use
        // dataLen. A dataLen below inData.length leaves zeros at the end of the body, and one
        // above it makes the copy throw.
        byte[] signDataByte = new byte[1 + 4 + inData.length];
        signDataByte[0] = (byte) keyLen;
        byte[] dataLengthByte = BytesUtils.int2BytesHigh(dataLen);
        System.arraycopy(dataLengthByte, 0, signDataByte, 1, dataLengthByte.length);
        System.arraycopy(inData, 0, signDataByte, 5, dataLen);
        final MxResult<byte[]> request = request(0x54, signDataByte, 3000, false, false);
        return MxResultTransformUtils.map(request, bytes -> {
            final int length = BytesUtils.bytesToIntHigh(bytes);
            LogUtils.v(TAG, "signData , KeyLength [%d] ", length);
            byte[] certBytes = new byte[length];
            System.arraycopy(bytes, 4, certBytes, 0, length);
            return certBytes;
        });
    }

    /**
     * Appends one field at pSendOffset[0] as a four-byte length from int2BytesHigh followed by the
     * UTF-8 bytes, then advances the offset. The one-element array lets the caller see the new
     * position, so "ABC" moves it by 7. A null str throws, and so does writing past sendBuff.
     */
    public void zzCommonSend(String str, byte[] sendBuff, int[] pSendOffset)
    {
        byte[] bSpecVersion = str.getBytes(StandardCharsets.UTF_8);
        byte[] bLenSpecVersion = BytesUtils.int2BytesHigh((int)(bSpecVersion.length));
        for (int i = 0; i < 4; ++i)
        {
            sendBuff[pSendOffset[0]+i] = bLenSpecVersion[i];
        }
        pSendOffset[0]+=4;
        System.arraycopy(bSpecVersion, 0, sendBuff, pSendOffset[0], bSpecVersion.length);
        pSendOffset[0]+=bSpecVersion.length;
    }
    @Override
    public MxResult<byte[]> captureCompressEncryptAndSign(CaptureRequest captureRequest, CaptureDetail captureDetail, MXDigitalid digitalId, byte[] pubkeyData, int mosipX509PubLen, byte[] thumbPrint, int thumbPrintLen)
    {
        // One offset is shared by every append below. The fields are written in a fixed order that
        // forms the request layout, so adding, removing or reordering one shifts every later
        // field.
        int[] pSendOffset = new int[1];
        pSendOffset[0] = 0;

        // A 100 KiB scratch buffer: all fields together must fit or an append throws, and only the
        // used prefix is sent.
        byte[] sendBuff = new byte[102400];
        zzCommonSend(captureRequest.getEnv(),sendBuff,pSendOffset);
        zzCommonSend(captureRequest.getPurpose(),sendBuff,pSendOffset);
        zzCommonSend(captureRequest.getSpecVersion(),sendBuff,pSendOffset);


        // Integer fields use the same layout as strings, a length of 4 and then the four value
        // bytes, so the timeout adds eight bytes.
        int timeOut = captureRequest.getTimeOut();
        byte[] time = BytesUtils.int2BytesHigh(timeOut);
        byte[] bLenTimeOut = BytesUtils.int2BytesHigh(4);
        // 添加数据长度
        for (int i = 0; i < 4; ++i)
        {
            sendBuff[pSendOffset[0]+i] = bLenTimeOut[i];
        }
        pSendOffset[0]+=4;
        System.arraycopy(time, 0, sendBuff, pSendOffset[0], time.length);
        pSendOffset[0]+=time.length;

        zzCommonSend(captureRequest.getCaptureTime(),sendBuff,pSendOffset);
        zzCommonSend(captureRequest.getTransactionId(),sendBuff,pSendOffset);
        zzCommonSend(captureRequest.getDomainUri(),sendBuff,pSendOffset);
        zzCommonSend(captureRequest.getTimeStamp(),sendBuff,pSendOffset);
        zzCommonSend(captureRequest.getFtmCertHeader(),sendBuff,pSendOffset);

        zzCommonSend(captureRequest.getDeviceCertHeader(),sendBuff,pSendOffset);
        zzCommonSend(captureRequest.getMosipEncryptCert(),sendBuff,pSendOffset);


        // CaptureDetail fields follow the request header fields, and MXDigitalid fields follow
        // them.
        zzCommonSend(captureDetail.getType(),sendBuff,pSendOffset);
        zzCommonSend(captureDetail.getBioSubType(),sendBuff,pSendOffset);

        int requestedScore = captureDetail.getRequestedScore();
        byte[] request = BytesUtils.int2BytesHigh(requestedScore);
        byte[] bLenRequest = BytesUtils.int2BytesHigh(4);
        // 添加数据长度
        for (int i = 0; i < 4; ++i)
        {
            sendBuff[pSendOffset[0]+i] = bLenRequest[i];
        }
        pSendOffset[0]+=4;
        System.arraycopy(request, 0, sendBuff, pSendOffset[0], request.length);
        pSendOffset[0]+=request.length;

        zzCommonSend(captureDetail.getDeviceId(),sendBuff,pSendOffset);
        zzCommonSend(captureDetail.getDeviceSubId(),sendBuff,pSendOffset);
        zzCommonSend(captureDetail.getPreviousHash(),sendBuff,pSendOffset);



        zzCommonSend(digitalId.getTimeStamp(),sendBuff,pSendOffset);
        zzCommonSend(digitalId.getDeviceSubType(),sendBuff,pSendOffset);
        zzCommonSend(digitalId.getType(),sendBuff,pSendOffset);
        zzCommonSend(digitalId.getDeviceProvider(),sendBuff,pSendOffset);
        zzCommonSend(digitalId.getDeviceProviderID(),sendBuff,pSendOffset);
        zzCommonSend(digitalId.getDigitalIDHeader(),sendBuff,pSendOffset);



        // The public key and thumbprint are raw byte fields. Only the given lengths are copied, so
        // each array must hold at least that many bytes.
        byte[] bLenPubkeyData = BytesUtils.int2BytesHigh(mosipX509PubLen);
        for (int i = 0; i < 4; ++i)
        {
            sendBuff[pSendOffset[0]+i] = bLenPubkeyData[i];
        }
        pSendOffset[0]+=4;
        System.arraycopy(pubkeyData, 0, sendBuff, pSendOffset[0], mosipX509PubLen);
        pSendOffset[0]+=mosipX509PubLen;


        byte[] bLenPrintData = BytesUtils.int2BytesHigh(thumbPrintLen);
        for (int i = 0; i < 4; ++i)
        {
            sendBuff[pSendOffset[0]+i] = bLenPrintData[i];
        }
        pSendOffset[0]+=4;
        System.arraycopy(thumbPrint, 0, sendBuff, pSendOffset[0], thumbPrintLen);
        pSendOffset[0]+=thumbPrintLen;


        // Optional strings are always present as fields. A null or empty value goes out as a
        // zero-length field, so later positions do not shift.
        if (!TextUtils.isEmpty(captureRequest.getDeviceServiceVersion()))
        {
            zzCommonSend(captureRequest.getDeviceServiceVersion(),sendBuff,pSendOffset);
        }
        else
        {
            zzCommonSend("",sendBuff,pSendOffset);
        }

        if (!TextUtils.isEmpty(captureRequest.getAdditionalParams()))
        {
            zzCommonSend(captureRequest.getAdditionalParams(),sendBuff,pSendOffset);
        }
        else
        {
            zzCommonSend("",sendBuff,pSendOffset);
        }

        if (!TextUtils.isEmpty(captureDetail.getAdditionalParams()))
        {
            zzCommonSend(captureDetail.getAdditionalParams(),sendBuff,pSendOffset);
        }
        else
        {
            zzCommonSend("",sendBuff,pSendOffset);
        }

        if (!TextUtils.isEmpty(digitalId.getAdditionalParams()))
        {
            zzCommonSend(digitalId.getAdditionalParams(),sendBuff,pSendOffset);
        }
        else
        {
            zzCommonSend("",sendBuff,pSendOffset);
        }

        LogUtils.v(TAG, "captureCompressEncryptAndSign , length [%d] ", pSendOffset[0]);
        // Only the bytes actually written are sent.
        byte[] body = new byte[pSendOffset[0]];
        System.arraycopy(sendBuff, 0, body, 0, pSendOffset[0]);

        // This command gets a 30-second timeout.
        final MxResult<byte[]> requestResult = request(0xAB, body, 30000, false, false);
        if (requestResult.isSuccess())
        {
            LogUtils.d(TAG, "captureCompressEncryptAndSign , body [%s] ", requestResult.getData());
        }
        return MxResultTransformUtils.map(requestResult, bytes ->
        {
            return bytes;
        });
    }

    @Override
    public MxResult<String> getDevUUID() {
        // Same zero-terminated decoding as getDeviceInfo, with a 10-second timeout.
        final MxResult<byte[]> request = request(0x40, NULL_BYTES, 10000, false, false);
        return MxResultTransformUtils.map(request, bytes -> {
            int i = 0;
            for (; i < bytes.length; i++) {
                if (bytes[i] == 0x00) {
                    break;
                }
            }
            return new String(bytes, 0, i);
        });
    }

    @Override
    public MxResult<String[]> getManufacturerInfo() {
        // Same command and 40-byte layout as getDeviceFactoryInfo, but each 20-byte field ends at
        // its first zero byte instead of being trimmed, so leading spaces survive; "AB" followed
        // by a zero in the first field gives "AB".
        final MxResult<byte[]> request = request(0xA3, NULL_BYTES, 3000, false, false);
        if (request.isSuccess()) {
            LogUtils.d(TAG, "getManufacturerInfo , body [%s] ", request.getData());
        }
        return MxResultTransformUtils.map(request, bytes -> {
            String[] info = new String[2];
            int i = 0;
            for (; i < 20; i++) {
                if (bytes[i] == 0x00) {
                    break;
                }
            }
            info[0] = new String(bytes, 0, i);

            i = 20;
            for (; i < 20 + 20; i++) {
                if (bytes[i] == 0x00) {
                    break;
                }
            }
            info[1] = new String(bytes, 20, i - 20);
            return info;
        });
    }

    @Override
    public MxResult<byte[]> base64Encode(byte[] inInputData, int inInputDataLen)
    {
        // Sends only the first inInputDataLen bytes and returns the reply as is.
        byte[] body = new byte[inInputDataLen];
        System.arraycopy(inInputData, 0, body, 0, inInputDataLen);
        final MxResult<byte[]> request = request(0x57, body, 3000, false, false);
        if (request.isSuccess()) {
            LogUtils.d(TAG, "base64Encode , body [%s] ", request.getData());
        }
        return MxResultTransformUtils.map(request, bytes -> bytes);
    }

    @Override
    public MxResult<byte[]> aesGcmNoPaddingEncryption(byte[] inKeyData, int inKeyDataLen, byte[] inInputData, int inInputDataLen, byte[] inIv, int inIvDataLen, byte[] aadData, int aadDataLen) {
        // The body holds key, input, IV and AAD, each as a four-byte length from int2BytesHigh
        // followed by its bytes. A 16-byte key, 32-byte input, 12-byte IV and no AAD make
        // 4+16+4+32+4+12+4 = 76 bytes.
        int iSendLen = 4 + inKeyDataLen + 4 + inInputDataLen + 4 + inIvDataLen + 4 + aadDataLen;
        byte[] bSendData = new byte[iSendLen];
        int iOffSize = 0;

        byte[] bInKeyDataLen = BytesUtils.int2BytesHigh(inKeyDataLen);
        System.arraycopy(bInKeyDataLen, 0, bSendData, 0, 4);
        iOffSize += 4;

        System.arraycopy(inKeyData, 0, bSendData, iOffSize, inKeyDataLen);
        iOffSize += inKeyDataLen;


        byte[] bInputDataLen = BytesUtils.int2BytesHigh(inInputDataLen);
        System.arraycopy(bInputDataLen, 0, bSendData, iOffSize, 4);
        iOffSize += 4;

        System.arraycopy(inInputData, 0, bSendData, iOffSize, inInputDataLen);
        iOffSize += inInputDataLen;

        byte[] bivDataLen = BytesUtils.int2BytesHigh(inIvDataLen);
        System.arraycopy(bivDataLen, 0, bSendData, iOffSize, 4);
        iOffSize += 4;

        System.arraycopy(inIv, 0, bSendData, iOffSize, inIvDataLen);
        iOffSize += inIvDataLen;

        byte[] bAadDataLen = BytesUtils.int2BytesHigh(aadDataLen);
        System.arraycopy(bAadDataLen, 0, bSendData, iOffSize, 4);
        iOffSize += 4;
        // aadData must be non-null even when aadDataLen is 0, because System.arraycopy rejects a
        // null source.
        if (aadDataLen >= 0)
        {
            System.arraycopy(aadData, 0, bSendData, iOffSize, aadDataLen);
        }


        final MxResult<byte[]> request = request(0x58, bSendData, 6000, false, false);
        if (request.isSuccess()) {
            LogUtils.d(TAG, "AesGcmNoPaddingEncryption , body [%s] ", request.getData());
        }
        return MxResultTransformUtils.map(request, bytes -> {
            // The reply is a four-byte length followed by the output; only that many bytes are
            // returned.
            int outEncryptedDataLen = BytesUtils.bytesToIntHigh(bytes,0);
            LogUtils.d(TAG, "AesGcmNoPaddingEncryption , outEncryptedDataLen [%s] ", outEncryptedDataLen);

            byte[] outEncryptedData = new byte[outEncryptedDataLen];
            System.arraycopy(bytes, 4, outEncryptedData, 0, outEncryptedDataLen);
            return outEncryptedData;
        });
    }

    @Override
    public MxResult<byte[]> aesGcmNoPaddingDecryption(byte[] inKeyData, int inKeyDataLen, byte[] inInputData, int inInputDataLen, byte[] inIv, int inIvDataLen, byte[] aadData, int aadDataLen)
    {
        // Same body layout as aesGcmNoPaddingEncryption, and the reply is unpacked the same way.
        int iSendLen = 4 + inKeyDataLen + 4 + inInputDataLen + 4 + inIvDataLen + 4 + aadDataLen;
        byte[] bSendData = new byte[iSendLen];
        int iOffSize = 0;

        byte[] bInKeyDataLen = BytesUtils.int2BytesHigh(inKeyDataLen);
        System.arraycopy(bInKeyDataLen, 0, bSendData, 0, 4);
        iOffSize += 4;

        System.arraycopy(inKeyData, 0, bSendData, iOffSize, inKeyDataLen);
        iOffSize += inKeyDataLen;


        byte[] bInputDataLen = BytesUtils.int2BytesHigh(inInputDataLen);
        System.arraycopy(bInputDataLen, 0, bSendData, iOffSize, 4);
        iOffSize += 4;

        System.arraycopy(inInputData, 0, bSendData, iOffSize, inInputDataLen);
        iOffSize += inInputDataLen;


        byte[] bivDataLen = BytesUtils.int2BytesHigh(inIvDataLen);
        System.arraycopy(bivDataLen, 0, bSendData, iOffSize, 4);
        iOffSize += 4;

        if (inIvDataLen >= 0) {
            System.arraycopy(inIv, 0, bSendData, iOffSize, inIvDataLen);
        }
        iOffSize += inIvDataLen;

        byte[] bAadDataLen = BytesUtils.int2BytesHigh(aadDataLen);
        System.arraycopy(bAadDataLen, 0, bSendData, iOffSize, 4);
        iOffSize += 4;
        if (aadDataLen >= 0)
        {
            System.arraycopy(aadData, 0, bSendData, iOffSize, aadDataLen);
        }


        final MxResult<byte[]> request = request(0x59, bSendData, 6000, false, false);
        if (request.isSuccess()) {
            LogUtils.d(TAG, "AesGcmNoPaddingEncryption , body [%s] ", request.getData());
        }
        return MxResultTransformUtils.map(request, bytes -> {
            int outEncryptedDataLen = BytesUtils.bytesToIntHigh(bytes,0);

            byte[] outEncryptedData = new byte[outEncryptedDataLen];
            System.arraycopy(bytes, 4, outEncryptedData, 0, outEncryptedDataLen);
            return outEncryptedData;
        });
    }

    @Override
    public MxResult<byte[]> getRandomData(int inputRandomDataLen) {
        // The requested length goes low byte first, unlike the other fields here, so 300 becomes
        // 0x2C, 0x01. Values above 65535 lose their high bits.
        byte[] inputRandomData = new byte[2];

        inputRandomData[0] = (byte) (inputRandomDataLen % 0x100);
        inputRandomData[1] = (byte) (inputRandomDataLen / 0x100);

        final MxResult<byte[]> request = request(0x41, inputRandomData, 6000, false, false);
        if (request.isSuccess()) {
            LogUtils.d(TAG, "AesGcmNoPaddingEncryption , body [%s] ", request.getData());
        }
        return MxResultTransformUtils.map(request, bytes -> {
            return bytes;
        });
    }

    @Override
    public MxResult<Integer> getL0L1Mode() {
        final MxResult<byte[]> request = request(0x93, NULL_BYTES, 3000, false, false);
        if (request.isSuccess()) {
            LogUtils.d(TAG, "getL0L1Mode , body [%s] ", request.getData());
        }
        return MxResultTransformUtils.map(request, bytes -> (int) bytes[0]);
    }
    @Override
    public MxResult<Boolean> setL0L1Mode(int l0L1Mode) {
        // A two-byte body with the mode in the first byte and zero in the second.
        byte[] data = new byte[2];
        data[0] = (byte) l0L1Mode;

        final MxResult<byte[]> request = request(0x92, data, 3000, false, false);
        return MxResultTransformUtils.map(request, bytes -> true);
    }

    @Override
    public MxResult<Boolean> cancelCapture() {
        // Sent with isExtractData, so request parses the reply as a raw frame; status 0x26 from it
        // is treated as a successful cancel.
        final MxResult<byte[]> request = request(0x91, NULL_BYTES, 3000, true, false);
        if (!request.isSuccess() && request.getSw1() == 0x26) {
            return MxResult.CreateSuccess(true);
        }
        if (request.isSuccess()) {
            LogUtils.d(TAG, "cancelCapture , body [%s] ", request.getData());
        }
        return MxResultTransformUtils.map(request, bytes -> true);
    }

    @Override
    public MxResult<Boolean> cancelCaptureInner()
    {
        // Only sets the flag; no command is sent. While a capture head read is polling, each
        // driver read is capped at 1000 ms, and once the flag is seen with no head byte yet,
        // request returns CANCEL_CAPTURE_ERROR.
        cancelCapture = true;
        LogUtils.d(TAG,"cancelCaptureInner: %s",true);
        return MxResult.CreateSuccess(true);
    }

    @Override
    public MxResult<byte[]> captureExtractSignEncrypt(final byte[] data, final int timeOut)
    {

        cancelCapture = false; // 开始采集，复位手动取消采集标识
        // Both flags are on: the reply is parsed as a raw frame sized from its header, and the
        // head read polls in short slices so that cancelCaptureInner can end it.
        final MxResult<byte[]> request = request(0x90, data, timeOut, true, true);
        if (request.isSuccess()) {
            LogUtils.d(TAG, "captureExtractSignEncrypt , body [%s] ", request.getData());

            byte[] test = new byte[20];
            // Copies up to the last 20 reply bytes for the log; a shorter reply leaves the rest of
            // the buffer zero.
            System.arraycopy(request.getData(), Math.max(0, request.getData().length - 20), test, 0, Math.min(20, request.getData().length));
            LogUtils.d(TAG, "captureExtractSignEncrypt responseAllEnd , [%s] ", test);
        }
        return MxResultTransformUtils.map(request, bytes -> bytes);
    }

    @Override
    public MxResult<Boolean> writeLocationData(int type, int locationLength, byte[] data) {
        // Same type, length and data layout as importCertificate, including zero data when data is
        // null.
        final byte[] certTypeByte = new byte[1 + 4 + locationLength];
        certTypeByte[0] = (byte) type;
        final byte[] certLengthByte = BytesUtils.int2BytesHigh(locationLength);
        System.arraycopy(certLengthByte, 0, certTypeByte, 1, certLengthByte.length);
        if (data != null) {
            System.arraycopy(data, 0, certTypeByte, 5, locationLength);
        }
        final MxResult<byte[]> request = request(0x9C, certTypeByte, 3000, false, false);
        return MxResultTransformUtils.map(request, bytes -> true);
    }

    @Override
    public MxResult<byte[]> readLocationData(int type) {
        final byte[] certTypeByte = new byte[1];
        certTypeByte[0] = (byte) type;
        final MxResult<byte[]> request = request(0x9B, certTypeByte, 3000, false, false);
        return MxResultTransformUtils.map(request, bytes -> {
            final int length = BytesUtils.bytesToIntHigh(bytes);
            byte[] certBytes = new byte[length];
            System.arraycopy(bytes, 4, certBytes, 0, length);
            return certBytes;
        });
    }

    @Override
    public MxResult<Boolean> enterUpgrade(int upgradeMode, byte[] meta) {
        // meta needs at least 256 bytes; only the first 256 are sent, after the mode byte.
        if (meta.length < 256) {
            return MxResult.Create(MxErrorCode.PARAMETER_ERROR);
        }
        final byte[] body = new byte[1 + 256];
        body[0] = (byte) upgradeMode;
        System.arraycopy(meta, 0, body, 1, 256);

        final MxResult<byte[]> request = request(0x8F, body, 3000, false, false);
        return MxResultTransformUtils.map(request, bytes -> true);
    }

    @Override
    public MxResult<Boolean> upgrade(int packageNumber, byte[] data) {
        LogUtils.d(TAG, "upgrade index : %d", packageNumber);

        // The package number as a two-byte field, then the chunk.
        final byte[] body = new byte[2 + data.length];
        System.arraycopy(BytesUtils.short2BytesHigh((short) packageNumber), 0, body, 0, 2);
        System.arraycopy(data, 0, body, 2, data.length);

        final MxResult<byte[]> request = request(0x89, body, 3000, false, false);
        return MxResultTransformUtils.map(request, bytes -> true);
    }

    /**
     * The device's RSA public key in the device's own encoding; setAESKey turns it into a Java
     * key.
     */
    public MxResult<byte[]> getPublicKey() {
        final MxResult<byte[]> request = request(0x70, NULL_BYTES, 3000, false, false);
        if (request.isSuccess()) {
            LogUtils.d(TAG, "getPublicKey , body [%s] ", request.getData());
        }
        return MxResultTransformUtils.map(request, bytes -> bytes);
    }

    /**
     * Sends the RSA-encrypted AES key; in this class only setAESKey calls it.
     */
    public MxResult<Boolean> downloadSession(byte[] body) {
        final MxResult<byte[]> request = request(0x72, body, 3000, false, false);
        if (request.isSuccess()) {
            LogUtils.d(TAG, "downloadSession , body [%s] ", request.getData());
        }
        return MxResultTransformUtils.map(request, bytes -> true);
    }

    /**
     * One full exchange: optional AES on the body, framing, expansion, chunked write, head read,
     * frame length, reading the rest, status check and optional AES on the reply body.
     * isExtractData makes the reply be parsed as a raw frame, and isListenCancelCapture makes the
     * head read poll and honour cancelCapture. Failures come back as failed results, and a nonzero
     * status becomes INSTRUCTION_EXECUTION_EXCEPTION carrying that status.
     */
    protected MxResult<byte[]> request(int command, byte[] body, int timeout, boolean isExtractData, boolean isListenCancelCapture) {
        LogUtils.d(TAG, "request , cmd [%02X] , bodyLength [%d]", command, body.length);
        LogUtils.d(TAG, "request , body [%s] ", body);
        byte[] sendBody = body;
        // A null cipher throws inside the try and is reported as AES_ENCRYPT_FAILED.
        if (this.aesStatus && body.length > 0) {
            LogUtils.v(TAG, "request , body AES");
            try {
                sendBody = this.encryptAesCipher.doFinal(body);
            } catch (Exception e) {
                e.printStackTrace();
                return MxResult.CreateFail(MxErrorCode.AES_ENCRYPT_FAILED);
            }
            if (sendBody == null) {
                return MxResult.CreateFail(MxErrorCode.AES_ENCRYPT_FAILED);
            }
            LogUtils.d(TAG, "request , AES cmd [%02X] , bodyLength [%d]", command, sendBody.length);
            LogUtils.d(TAG, "request , AES body [%s] ", sendBody);
        }
        byte[] pack = this.pack(command, sendBody);
        LogUtils.d(TAG, "request , pack cmd [%02X] , bodyLength [%d]", command, pack.length);
        LogUtils.d(TAG, "request , pack body [%s] ", pack);
        // Expands everything between the leading 0x02 and the trailing 0x03 into two bytes each,
        // so a 9-byte frame becomes 1 + 14 + 1 = 16 bytes.
        byte[] requestPkg = this.splitBytes(pack, 1, pack.length - 2, true);

        final int write = this.write(requestPkg, 0, requestPkg.length, timeout);
        if (write < 0) {
            final MxError writeError = MxErrorCode.FAILED_TO_WRITE_DATA;
            writeError.bindReason("WRITE RETURNS : " + write);
            return MxResult.CreateFail(writeError);
        }
        // A short write counts as failure, including one cut off by write's time budget.
        if (write != requestPkg.length) {
            return MxResult.CreateFail(MxErrorCode.FAILED_TO_WRITE_DATA);
        }

        // The head read takes at most 64 bytes and ends at the first transfer shorter than 64.
        final byte[] responseHead = new byte[64];
        LogUtils.v(TAG,"start read");
        int read = this.read(responseHead, 0, responseHead.length, timeout, true,isListenCancelCapture);

        // read returns this code instead of a count when cancelCapture was set before any head
        // byte arrived.
        if (read == MxErrorCode.CANCEL_CAPTURE_ERROR.getCode())
        {
            return MxResult.CreateFail(MxErrorCode.CANCEL_CAPTURE_ERROR);
        }

        // With cancel polling on, a count of 0 means no head byte arrived within the time budget,
        // which is reported as a capture timeout.
        if (isListenCancelCapture && read == 0)
        {
            return MxResult.CreateFail(MxErrorCode.ACQUISITION_TIMEOUT);
        }

        LogUtils.d(TAG, "response , Head length [%d]", read);
        LogUtils.d(TAG, "response , Head body [%s] ", responseHead);
        // Bytes 1 to 4 hold the length in the expanded form, so a shorter head cannot be sized.
        if (read < 5) {
            // the internal version query retries the head read a limited number of times
            if (command == 0xA6) {
                // Up to 30 more head reads, 10 ms apart. A read of 10 bytes or fewer counts as a
                // miss, an empty read aborts at once, and the first read over 10 bytes goes on to
                // the parsing below.
                int i = 30;
                do {
                    read = this.read(responseHead, 0, responseHead.length, timeout, true,isListenCancelCapture);
                    LogUtils.d(TAG, "response , Head length [%d]", read);
                    LogUtils.d(TAG, "response , Head body [%s] ", responseHead);
                    if (read <= 10) {
                        if (read ==0)
                        {
                            return MxResult.CreateFail(MxErrorCode.FIRST_COMMUNICATION_ERROR);
                        }
                        i--;
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                        continue;
                    } else {
                        break;
                    }
                } while (i > 0);
                // i reaches 0 only when every attempt missed; a break leaves it positive.
                if (i == 0) {
                    return MxResult.CreateFail(MxErrorCode.FAILED_TO_READ_DATA);
                }
            } else {
                return MxResult.CreateFail(MxErrorCode.FAILED_TO_READ_DATA);
            }
        }
        int realDataLen = 0;
        boolean isHead = false;
        if (!isExtractData) {
            // Every byte of an expanded frame lies between 0x30 and 0x3F, so 0xFF at byte 1,
            // followed by 0xFF or 0xFE, can only mark a raw frame.
            if (responseHead[1] == -1 && (responseHead[2] == -1 || responseHead[2] == -2)) {
                isHead = false;
            } else {
                isHead = true;
            }
            if (isHead) {
                byte[] len = new byte[2];

                len[0] = mergeByte(responseHead[1], responseHead[2]);
                len[1] = mergeByte(responseHead[3], responseHead[4]);
                LogUtils.v(TAG, "response , lenHigh [0x%02X]", len[0]);
                LogUtils.v(TAG, "response , lenLow [0x%02X]", len[1]);
                int len2 = BytesUtils.bytes2ShortHigh(len);
                LogUtils.v(TAG, "response , length [0x%02X] %d", len2, len2);

                // The length field L counts the command byte, three header bytes and the body. The
                // expanded frame is 1 + 2 * (L + 3) + 1 = 2L + 8 bytes, so a 3-byte body gives L =
                // 7 and 22 bytes.
                realDataLen = len2 * 2 + 8;
            } else {
                // A raw frame whose bytes 5 to 8 match the configured width and height is an image
                // of width times height bytes, or with AES that size after PKCS5 padding. 400 by
                // 500 gives 200000 bytes plain or 200016 encrypted, plus 11 bytes: nine before the
                // payload and two after it.
                if (mImageHeight == BytesUtils.bytes2ShortHigh(responseHead, 7) && mImageWidth == BytesUtils.bytes2ShortHigh(responseHead, 5)) {//指纹图像数据
                    int imgDataLen = 0;
                    if (this.aesStatus) {
                        imgDataLen = ((this.mImageHeight * this.mImageWidth / 16) + 1) * 16;
                    } else {
                        imgDataLen = this.mImageHeight * this.mImageWidth;
                    }
                    realDataLen = imgDataLen + 9 + 1 + 1;
                    LogUtils.v(TAG, "response , realDataLen getImage : %d", realDataLen);
                } else {//wsq 0xAB、MOSIP
                    // Any other raw frame states its payload size as a four-byte value at byte 5,
                    // plus the same 11 framing bytes.
                    int CaptureSize = BytesUtils.bytesToIntHigh(responseHead, 5);
                    LogUtils.v(TAG, "response , realDataLen wsq\u30010xAB\u3001MOSIP : %d", CaptureSize);
                    realDataLen = CaptureSize + 9 + 1 + 1;
                }
            }
        } else {
            // A raw head shorter than 64 bytes with a nonzero status at byte 3 fails at once with
            // that status, before any length is trusted.
            if (read < 64) {
                if (responseHead[3] != 0x00) {
                    final MxError sw1Error = MxErrorCode.INSTRUCTION_EXECUTION_EXCEPTION;
                    sw1Error.bindReason("SW1 RETURNS : " + responseHead[3]);
                    LogUtils.v(TAG, "response , sw1Error [%d] ", responseHead[3]);
                    return MxResult.CreateFail(responseHead[3], sw1Error);
                }
            }

            int CaptureSize = BytesUtils.bytesToIntHigh(responseHead, 5);
            LogUtils.v(TAG, "response , length [0x%02X] %d", CaptureSize, CaptureSize);
            realDataLen = CaptureSize + 9 + 1 + 1;
        }

        LogUtils.v(TAG, "response , realDataLen : %d", realDataLen);
        // A raw size field big enough to wrap the sum negative is caught here, before the
        // allocation.
        if (realDataLen < 0) {
            return MxResult.CreateFail(MxErrorCode.FAILED_TO_READ_DATA);
        }
        byte[] responseAll = new byte[realDataLen];
        // The head bytes already read open the reply. Only the remainder is read, with the full
        // timeout and without cancel polling.
        System.arraycopy(responseHead, 0, responseAll, 0, read);
        final int realResidue = realDataLen - read;
        final int readL = this.read(responseAll, read, realResidue, timeout, false,false);
        if (readL != realResidue) {
            final MxError readLengthError = MxErrorCode.FAILED_TO_READ_DATA;
            readLengthError.bindReason("READ LENGTH ERROR");
            return MxResult.CreateFail(readLengthError);
        }
        LogUtils.d(TAG, "response responseAll , [%s] ", responseAll);
        int sw1 = 0;
        byte[] responseBody = null;
        if (!isExtractData) {
            if (isHead) {
                // The status is decoded byte 3. mergeBytes decodes from byte 5 up to just before
                // the final 0x03, and the last decoded byte, the checksum, is then dropped.
                sw1 = this.mergeByte(responseAll[5], responseAll[6]);
                byte[] merge = mergeBytes(responseAll, 9, responseAll.length - 9 - 1);
                LogUtils.d(TAG, "response merge , [%s] ", merge);

                responseBody = Arrays.copyOf(merge, merge.length - 1);
            } else {
                // A raw frame carries its status unexpanded at byte 3. The body is everything
                // after the nine header bytes, minus the two trailing bytes.
                sw1 = responseAll[3];
                responseBody = Arrays.copyOfRange(responseAll, 9, responseAll.length - 1 - 1);
            }
        } else {
            byte[] test = new byte[20];
            System.arraycopy(responseAll, Math.max(0, responseAll.length - 20), test, 0, Math.min(20, responseAll.length));
            LogUtils.d(TAG, "response responseAllEnd L1 , [%s] ", test);

            sw1 = responseAll[3];
            responseBody = Arrays.copyOfRange(responseAll, 9, responseAll.length - 1 - 1);

            byte[] test1 = new byte[20];
            System.arraycopy(responseBody, Math.max(0, responseBody.length - 20), test1, 0, Math.min(20, responseBody.length));
            LogUtils.d(TAG, "response responseAllEnd L1 , [%s] ", test1);

            // If a cancel was requested while the capture reply was read, one more expanded frame
            // is read into a 64-byte buffer. When it has more than five bytes, its status and body
            // replace the capture's. Its computed length must fit in those 64 bytes, or the copy
            // throws.
            if (cancelCapture)
            {
                byte[] responseHead1 = new byte[64];
                int readCancel = this.read(responseHead1, 0, responseHead1.length, 3000, true,false);
                LogUtils.d(TAG, "response responseAllEnd L1 Cancel , [%s] ", responseHead1);
                if (readCancel > 5) {

                    byte[] len = new byte[2];

                    len[0] = mergeByte(responseHead1[1], responseHead1[2]);
                    len[1] = mergeByte(responseHead1[3], responseHead1[4]);
                    LogUtils.v(TAG, "response , lenHigh [0x%02X]", len[0]);
                    LogUtils.v(TAG, "response , lenLow [0x%02X]", len[1]);
                    int len2 = BytesUtils.bytes2ShortHigh(len);
                    LogUtils.v(TAG, "response , length [0x%02X] %d", len2, len2);

                    realDataLen = len2 * 2 + 8;

                    byte[] responseAllTemp = new byte[realDataLen];
                    System.arraycopy(responseHead1, 0, responseAllTemp, 0, realDataLen);

                    sw1 = mergeByte(responseAllTemp[5], responseAllTemp[6]);
                    byte[] merge = mergeBytes(responseAllTemp, 9, responseAllTemp.length - 9 - 1);
                    LogUtils.d(TAG, "response merge , [%s] ", merge);

                    responseBody = Arrays.copyOf(merge, merge.length - 1);
                }
            }
        }
        // Any nonzero status, from either frame form, becomes a failure carrying that status, so
        // decryption only runs on success.
        if (sw1 != 0) {
            final MxError sw1Error = MxErrorCode.INSTRUCTION_EXECUTION_EXCEPTION;
            sw1Error.bindReason("SW1 RETURNS : " + sw1);
            LogUtils.v(TAG, "response , sw1Error [%d] ", sw1);
            return MxResult.CreateFail(sw1, sw1Error);
        }
        LogUtils.d(TAG, "response responseBody , [%s] ", responseBody);
        // Decryption uses the PKCS5 cipher from setAESKey, so the body must be whole 16-byte
        // blocks. A padding error or a null cipher is reported as AES_DECRYPT_FAILED.
        if (this.aesStatus && responseBody.length > 0) {
            try {
                responseBody = this.decryptAesCipher.doFinal(responseBody);
            } catch (Exception e) {
                e.printStackTrace();
                return MxResult.CreateFail(MxErrorCode.AES_DECRYPT_FAILED);
            }
            if (responseBody == null) {
                return MxResult.CreateFail(MxErrorCode.AES_DECRYPT_FAILED);
            }
            LogUtils.d(TAG, "response , AES bodyLength [%d]", responseBody.length);
            LogUtils.d(TAG, "response , AES body [%s] ", responseBody);
        }
        return MxResult.CreateSuccess(responseBody);
    }

    /**
     * Frame: 0x02, a two-byte length of 4 + body, the command, a flag byte (0x02 with AES on, 0x00
     * off), two zero bytes, the body, an XOR checksum, and 0x03. An empty body with command 0x09
     * gives a checksum of 0x00 ^ 0x04 ^ 0x09 = 0x0D, whatever the byte order of the length.
     */
    protected byte[] pack(int command, byte[] body) {
        final byte[] buffer = new byte[9 + body.length];
        int bufferIndex = 0;
        buffer[bufferIndex++] = 0x02;
        byte[] lengths = BytesUtils.short2BytesHigh((short) (4 + body.length));
        System.arraycopy(lengths, 0, buffer, bufferIndex, lengths.length);
        bufferIndex += lengths.length;
        buffer[bufferIndex++] = (byte) command;
        buffer[bufferIndex++] = (!this.aesStatus) ? (byte) 0x00 : (byte) 0x02;
        buffer[bufferIndex++] = (byte) 0x00;
        buffer[bufferIndex++] = (byte) 0x00;
        System.arraycopy(body, 0, buffer, bufferIndex, body.length);
        bufferIndex += body.length;
        int chk = 0;
        // The checksum covers every byte after 0x02 up to the end of the body.
        for (int i = 1; i < bufferIndex; i++) {
            chk ^= buffer[i];
        }
        buffer[bufferIndex++] = (byte) chk;
        buffer[bufferIndex] = 0x03;
        return buffer;
    }

    /**
     * Reverses splitBytes: masking with 0xCF clears the 0x30 bits of each byte and leaves its
     * nibble, so 0x3A and 0x37 give 0xA7. Bits 6 and 7 of the inputs are kept, so only bytes from
     * 0x30 to 0x3F decode exactly.
     */
    public final byte mergeByte(byte high, byte low) {
        return (byte) (((high & 0xcf) << 4) + (low & 0xcf));
    }

    /**
     * Decodes pairs starting at offset, so six bytes give three. length must be even and stay
     * inside the array, or IllegalArgumentException is thrown.
     */
    public final byte[] mergeBytes(byte[] bytes, int offset, int length) {
        if (length % 2 != 0) {
            throw new IllegalArgumentException("length must be multiple of 2,current is " + length + ",byte length " + bytes.length + ",offset " + offset);
        }

        if (offset + length > bytes.length) {
            throw new IllegalArgumentException("bytes's length is blow offset + length !");
        }
        final byte[] result = new byte[length / 2];
        byte merge = 0x00;
        for (int i = 0; i < length / 2; i++) {
            merge = mergeByte(bytes[i * 2 + offset], bytes[i * 2 + offset + 1]);
            result[i] = merge;
        }
        return result;
    }

    /**
     * Expands length bytes from offset into two bytes each, high nibble first, each as 0x30 plus
     * the nibble, so 0xA7 becomes 0x3A, 0x37. With keepUnSplit the bytes before and after the
     * range stay raw around the expansion, giving bytes.length + length bytes; otherwise only the
     * expanded range is returned.
     */
    public final byte[] splitBytes(byte[] bytes, int offset, int length, boolean keepUnSplit) {
        byte[] splitBytes;
        int unSplitLength;
        int wholeLen;
        if (offset + length > bytes.length) {
            throw new IllegalArgumentException("bytes's length is blow offset + length !");
        }
        int splitLen;
        if (keepUnSplit) {
            wholeLen = bytes.length + length;
            splitLen = offset;
            splitBytes = new byte[wholeLen];
            // Copies one byte more than the prefix; the first expanded pair then overwrites that
            // byte at offset.
            System.arraycopy(bytes, 0, splitBytes, 0, (offset + 1));
            unSplitLength = bytes.length - (offset + length);
            System.arraycopy(bytes, (offset + length), splitBytes, (splitBytes.length - unSplitLength), unSplitLength);
        } else {
            splitBytes = new byte[length * 2];
            splitLen = 0;
        }
        for (int i = offset; i < offset + length; i++) {
            byte high = (byte) ((byte) ((bytes[i] >> 4) & 0xf) + 0x30);
            byte low = (byte) ((byte) (bytes[i] & 0xf) + 0x30);
            splitBytes[splitLen + (i - offset) * 2] = high;
            splitBytes[splitLen + (i - offset) * 2 + 1] = low;
        }
        return splitBytes;
    }


    protected int write(byte[] buf, int offset, int length, int timeout) {
        LogUtils.d(TAG, "write , split [%s] ", buf);

        // The chunk size comes from the driver. The loop stops once the time budget is spent or a
        // transfer is shorter than 64 bytes, and returns the count written so request can compare
        // it with the frame length.
        int fingerWrite = mFingerDriver.getMaxWritePackageSize();
        int readL = 0;
        long startTime = System.currentTimeMillis();
        while (readL < length) {
            int readLen = Math.min(length - readL, fingerWrite);
            long nowTime = System.currentTimeMillis();
            int newTimeout = (int) (timeout - (nowTime - startTime));
            if (newTimeout <= 0) {
                break;
            }

            LogUtils.v(TAG, "write 1");
            final int transfer = mFingerDriver.write(buf, offset + readL, readLen, newTimeout);
            LogUtils.v(TAG, "write 3 %d ", transfer);
            if (transfer > 0) {
                readL += transfer;
            }
            if (transfer < 64) {
                break;
            }

        }
        return readL;
    }

    protected int read(byte[] buffer, int offset, int length, int timeout, boolean isHead, boolean isListenCancelCapture) {
        // Reads in pieces of up to 16 KiB against one overall deadline. A head read ends at the
        // first transfer under 64 bytes, zero included; a body read goes on until length bytes
        // arrive or time runs out.
        int fingerRead = 16 * 1024;
        int readL = 0;
        long startTime = System.currentTimeMillis();
        while (readL < length) {
            int readLen = Math.min(length - readL, fingerRead);
            long nowTime = System.currentTimeMillis();

            int newTimeout = (int) (timeout - (nowTime - startTime));
            if (newTimeout <= 0) {
                break;
            }

            // poll in short slices so a cancel request is noticed quickly
            if (isListenCancelCapture && newTimeout>1000)
            {
                newTimeout = 1000;
            }

            LogUtils.v(TAG, "read 1");
            final int transfer = mFingerDriver.read(buffer, offset + readL, readLen, newTimeout);
            LogUtils.v(TAG, "read 3 transfer : %d ", transfer);
            // A driver error before any head byte arrives, while polling for cancel, is retried
            // every 100 ms until the deadline unless cancelCapture is set; in every other case the
            // count so far is returned.
            if (transfer > 0) {
                readL += transfer;
            } else if (transfer < 0) {
                LogUtils.v(TAG, "read -4 read error transfer < 0 : %d ", transfer);

                LogUtils.v(TAG, "read -4 canCancel : %s ; readHead : %s ; read : %d ;  cancelCapture: %s", isListenCancelCapture, isHead, readL, cancelCapture);
                if (isListenCancelCapture && isHead && readL == 0 && cancelCapture) {
                    return MxErrorCode.CANCEL_CAPTURE_ERROR.getCode();
                }
                if (isListenCancelCapture && isHead && readL == 0) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // Restores the interrupt status and returns what has been read so far.
                        Thread.currentThread().interrupt();
                        return readL;
                    }
                    continue;
                }

                return readL;

            } else {
                if (isHead)//如果为0 并且为包头 说明用户取消了
                {
                    // Without cancelCapture set, a zero transfer on a head read falls through and
                    // ends the loop below with readL unchanged.
                    if (readL == 0 && cancelCapture) {
                        return MxErrorCode.CANCEL_CAPTURE_ERROR.getCode();
                    }
                }
            }
            LogUtils.v(TAG, "read 4 readL : %d ", readL);
            if (isHead) {
                if (transfer < 64) {
                    break;
                }
            } else {
                if (readL >= length) {
                    break;
                }
            }
        }
        return readL;
    }
}
