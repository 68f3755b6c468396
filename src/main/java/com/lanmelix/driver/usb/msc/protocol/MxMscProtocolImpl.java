/*
 * Drives a fingerprint reader over USB mass-storage SCSI commands. Each public operation builds a
 * command code and body. request packs them into a CMD+LENGTH+DATA frame, sends it with a vendor
 * SCSI write (opcode 0x71) and reads the reply with a vendor SCSI read (0x72); the reply's first
 * two bytes are a status word that must equal 0x3000 for success. An optional AES session layer
 * sits inside request. setAESKey fetches the device's RSA public key, sends it an RSA-wrapped AES
 * key and builds the ciphers, and setAESStatus then turns body encryption and the CDB flag on or
 * off. Raw images are read in chunks, either through the same request path or through SCSI opcode
 * 0x70. The boot-version, upgrade and reboot commands use a separate 0x88-headed, checksummed,
 * 64-byte-padded frame sent through the driver's onlyWrite and onlyRead.
 */
package com.lanmelix.driver.usb.msc.protocol;

import android.text.TextUtils;
import android.util.Log;

import com.lanmelix.bean.CaptureDetail;
import com.lanmelix.bean.CaptureRequest;
import com.lanmelix.bean.MXDigitalid;
import com.lanmelix.common.LogUtils;
import com.lanmelix.common.MxError;
import com.lanmelix.common.MxErrorCode;
import com.brivetec.finger.MxImage;
import com.lanmelix.common.MxResult;
import com.lanmelix.common.MxResultTransformUtils;
import com.lanmelix.driver.usb.msc.connector.MxUsbScsiDriver;
import com.lanmelix.utils.ArrayUtils;
import com.lanmelix.utils.BytesUtils;
import com.lanmelix.utils.CRC16;
import com.lanmelix.utils.HexStringUtils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class MxMscProtocolImpl implements MxMscProtocol {
    private static final String TAG = MxMscProtocolImpl.class.getName();
    /**
     * Shared empty body. pack turns it into a four-byte header with zero length, and request skips
     * encryption for it because its length is 0.
     */
    private static final byte[] NULL_BYTES = new byte[0];
    private final MxUsbScsiDriver mFingerDriver;
    /**
     * Current image size, used by getFinalImage, uploadImage and getFinalImageAutomatically.
     * getImageWidthHeight only reports the device's size, so a caller must pass it to the setters
     * for these reads to match. The default 256 x 360 = 92160 bytes is exactly the two 46080-byte
     * halves that uploadImage reads.
     */
    private int mImageWidth = 256;
    private int mImageHeight = 360;

    /**
     * Both ciphers are built only after downloadSession succeeds in setAESKey. They are set back
     * to null when that download fails or when setAESStatus(false) is called.
     */
    private Cipher encryptAesCipher;// 加密
    private Cipher decryptAesCipher;// 解密

    /**
     * When true, request encrypts non-empty bodies, decrypts every successful reply after its
     * status header and pads expected reply lengths to the AES block size. write and read also set
     * byte 1 of their CDBs to 0x01.
     */
    private boolean aesStatus = false;

    public int getImageWidth() {
        return mImageWidth;
    }

    public void setImageWidth(int imageWidth) {
        mImageWidth = imageWidth;
    }

    public int getImageHeight() {
        return mImageHeight;
    }

    public void setImageHeight(int imageHeight) {
        mImageHeight = imageHeight;
    }

    /**
     * The driver is kept for the life of this object; every exchange, including the upgrade path's
     * onlyWrite and onlyRead, goes through it.
     */
    public MxMscProtocolImpl(MxUsbScsiDriver usbDriver) {
        mFingerDriver = usbDriver;
    }

    /**
     * Sets up the session key in four steps: read the device's RSA public key, check its CRC,
     * RSA-encrypt the AES key with its own CRC appended, and download the result. The local AES
     * ciphers are built only after the device accepts the key. getPublicKey and downloadSession go
     * through request, so they travel unencrypted only while aesStatus is false; call this before
     * setAESStatus(true). The aesStatus flag itself is not changed here.
     */
    @Override
    public MxResult<Boolean> setAESKey(byte[] keyBytes) {
        // 获取RSA公钥
        MxResult<byte[]> getPublicKeyResult = getPublicKey();
        // A failed key read is returned with its own error, so callers see the device or transport
        // cause.
        if (!getPublicKeyResult.isSuccess()) {
            return MxResult.CreateFail(getPublicKeyResult);
        }
        LogUtils.v(TAG, "getPublicKeyResult , PublicKeyLength [%d] ", getPublicKeyResult.getData().length);
        // 检查CRC
        if (getPublicKeyResult.getData() == null) {
            throw new AssertionError();
        }

        // For the expected 260-byte reply, the CRC-CCITT (seed 0) over everything but the last two
        // bytes, 258 bytes, is truncated to a short. It is then compared with the short stored at
        // offset 258.
        int calcCCITT = CRC16.calcCCITT(getPublicKeyResult.getData(), 0, getPublicKeyResult.getData().length - 2, 0);
        if ((short) calcCCITT != BytesUtils.bytes2Short(getPublicKeyResult.getData(), 258)) {
            return MxResult.CreateFail(MxErrorCode.CRC_CHECK_ERROR);
        }

        // The device receives the AES key followed by the key's own 16-bit CRC; for example, a
        // 16-byte key becomes an 18-byte block before RSA encryption.
        int aeskeyCRC = CRC16.calcCCITT(keyBytes, 0, keyBytes.length, 0);

        byte[] so = Arrays.copyOf(keyBytes, keyBytes.length + 2);

        byte[] aeskeyCRCByte = BytesUtils.short2Bytes((short) aeskeyCRC);
        System.arraycopy(aeskeyCRCByte, 0, so, keyBytes.length, aeskeyCRCByte.length);

        byte[] aesKeyEncrypted;

        try {
            // mod
            byte[] m = Arrays.copyOfRange(getPublicKeyResult.getData(), 2, 130);
            byte[] p = Arrays.copyOfRange(getPublicKeyResult.getData(), 130, 258);
            BigInteger bigIntegerM = new BigInteger(1, m);
            BigInteger bigIntegerP = new BigInteger(1, p);
            RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(bigIntegerM, bigIntegerP);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = keyFactory.generatePublic(rsaPublicKeySpec);
            // 用RSA公钥加密AES密钥
            Cipher cipher = Cipher.getInstance("RSA/None/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            aesKeyEncrypted = cipher.doFinal(so);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.d(TAG, "Cipher error : %s", e.toString());
            return MxResult.CreateFail(MxErrorCode.RSA_ENCRYPT_FAILED);
        }
        // 下载加密后的AES密钥
        MxResult<Boolean> downloadSessionResult = downloadSession(aesKeyEncrypted);
        // The ciphers are made only after the device has taken the wrapped key, so both sides
        // share one key. ECB with PKCS5 padding grows every body to the next multiple of 16 bytes,
        // and request allows for that growth.
        if (downloadSessionResult.isSuccess()) {
            // 填充加密模式
            try {
                encryptAesCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                encryptAesCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
                decryptAesCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                decryptAesCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
            } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException e) {
                e.printStackTrace();
                return MxResult.CreateFail(MxErrorCode.AES_INIT_FAILED);
            }
        } else {
            // Clearing the ciphers on a refused download means no later request encrypts with a
            // key the device did not accept.
            encryptAesCipher = null;
            decryptAesCipher = null;
        }
        return downloadSessionResult;
    }

    /**
     * Only sets the flag. Turning it on relies on ciphers from an earlier successful setAESKey.
     * Turning it off also drops those ciphers, so a new session needs a new setAESKey.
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
     * Reads the 96-byte (0x60) block of command 0xE003 and returns the text up to its first zero
     * byte, decoded with the platform default charset. When byte 0 is zero, the first two bytes
     * are skipped as a prefix: 00 00 'A' 'B' 00 gives start 2, end 4 and "AB". With no zero byte,
     * the text runs to the end of the block.
     */
    @Override
    public MxResult<String> getDeviceInfo() {
        MxResult<byte[]> requestResult = request(0xE003, NULL_BYTES, 0x60, 3000);
        if (requestResult.isSuccess()) {
            LogUtils.v(TAG, "getDeviceInfo , body [%s] ", HexStringUtils.bytesToHexString(requestResult.getData()));
        }
        return MxResultTransformUtils.map(requestResult, bytes -> {
            int start = 0;
            int end = bytes.length;
            // 厂商id前需要加0x0000
            if (bytes[0] == 0x00) {
                start = 2;
            }
            for (int i = start; i < bytes.length; i++) {
                if (bytes[i] == 0x00) {
                    end = i;
                    break;
                }
            }
            return new String(bytes, start, end - start);
        });
    }

    /**
     * Uses the same 0xE003 reply as getDeviceInfo but cuts it at fixed offsets: bytes 0-19 are the
     * manufacturer and bytes 20-39 the model. String.trim also removes zero padding, because it
     * strips every leading and trailing character up to U+0020.
     */
    @Override
    public MxResult<String[]> getDeviceFactoryInfo() {
        MxResult<byte[]> requestResult = request(0xE003, NULL_BYTES, 0x60, 3000);
        if (requestResult.isSuccess()) {
            LogUtils.v(TAG, "getDeviceInfo , body [%s] ", HexStringUtils.bytesToHexString(requestResult.getData()));
        }
        return MxResultTransformUtils.map(requestResult, bytes -> {
            String manufacturer = new String(bytes, 0, 20).trim();
            String deviceModel = new String(bytes, 20, 20).trim();
            return new String[]{manufacturer, deviceModel};
        });
    }

    /**
     * Command 0xE040 returns 16 bytes; width is the short at offset 12 and height the short at
     * offset 14, and the other bytes are ignored. The result is only returned and does not update
     * mImageWidth or mImageHeight.
     */
    @Override
    public MxResult<int[]> getImageWidthHeight() {
        MxResult<byte[]> requestResult = request(0xE040, NULL_BYTES, 16, 3000);
        if (requestResult.isSuccess()) {
            LogUtils.v(TAG, "getImageWidthHeight , body [%s]", HexStringUtils.bytesToHexString(requestResult.getData()));
        }
        return MxResultTransformUtils.map(requestResult, bytes -> {
            int[] imageWidthHeight = new int[2];
            int width = BytesUtils.bytes2Short(bytes, 12);
            int height = BytesUtils.bytes2Short(bytes, 14);
            LogUtils.v(TAG, "getImageWidthHeight , width [%d] , height [%d]", width, height);
            imageWidthHeight[0] = width;
            imageWidthHeight[1] = height;
            return imageWidthHeight;
        });
    }

    /**
     * The 10-byte reply of 0xE058 is read as five consecutive shorts at offsets 0, 2, 4, 6 and 8
     * into a fixed five-element array. A shorter reply leaves the trailing entries at 0.
     */
    @Override
    public MxResult<int[]> getImageDPI() {

        MxResult<byte[]> exec = request(0xE058, NULL_BYTES, 10, 3000);
        return MxResultTransformUtils.map(exec, bytes -> {
            LogUtils.v(TAG, "getImageDPI , body [%s]", HexStringUtils.bytesToHexString(bytes));
            int[] imageDPI=new int[5];
            for (int i=0;i<bytes.length/2;i++) {
                imageDPI[i]=BytesUtils.bytes2Short(bytes, i*2);
            }
            LogUtils.v(TAG, "getImageDPI %s", Arrays.toString(imageDPI));
			return imageDPI;
        });
    }

    /**
     * Takes the 128-byte (0x80) reply of 0xE0A2 up to its first zero byte; a reply with no zero
     * byte uses all 128 bytes.
     */
    @Override
    public MxResult<String> getDeviceSerialNumber() {
        MxResult<byte[]> requestResult = request(0xE0A2, NULL_BYTES, 0x80, 3000);
        if (requestResult.isSuccess()) {
            LogUtils.v(TAG, "getDeviceSerialNumber , body [%s] ", HexStringUtils.bytesToHexString(requestResult.getData()));
        }
        return MxResultTransformUtils.map(requestResult, bytes -> {
            int end = bytes.length;
            for (int i = 0; i < bytes.length; i++) {
                if (bytes[i] == 0x00) {
                    end = i;
                    break;
                }
            }
            return new String(bytes, 0, end);
        });
    }

    /**
     * Sends the serial as a fixed 254-byte (0xFE) field: the default-charset bytes first, zeros
     * after. A serial of exactly 254 bytes is sent with no trailing zero, and anything longer is
     * rejected before any I/O. The check counts encoded bytes, so a multi-byte character uses more
     * than one.
     */
    @Override
    public MxResult<Boolean> setDeviceSerialNumber(String serialNumber) {
        byte[] cmd = serialNumber.getBytes();
        if (cmd.length > 0xFE) {
            return MxResult.CreateFail(MxErrorCode.PARAMETER_ERROR);
        }
        byte[] body = new byte[0xFE];
        System.arraycopy(cmd, 0, body, 0, cmd.length);
        MxResult<byte[]> requestResult = request(0xE0A1, body, 0, 3000);
        return MxResultTransformUtils.map(requestResult, bytes -> true);
    }

    /**
     * Sends the string's raw default-charset bytes to 0xE0A0 with no terminator or padding;
     * success depends only on the status word. An empty string sends a bare four-byte header.
     */
    @Override
    public MxResult<Boolean> checkVersion(String version) {
        byte[] body = version.getBytes();
        MxResult<byte[]> requestResult = request(0xE0A0, body, 0, 3000);
        return MxResultTransformUtils.map(requestResult, bytes -> true);
    }

    /**
     * The rate is sent as a single short, so only its low 16 bits reach the device: 9600 fits,
     * while 115200 (0x1C200) is sent as 0xC200.
     */
    @Override
    public MxResult<Boolean> setDeviceBaudRate(int baudRate) {

        byte[] body = BytesUtils.short2Bytes((short) baudRate);
        MxResult<byte[]> requestResult = request(0x003E, body, 0, 3000);

        return MxResultTransformUtils.map(requestResult, bytes -> true);
    }

    /**
     * The reply of 0xE01D is two shorts: capacity at offset 0 and a count at offset 2. The string
     * is capacity minus that count, a slash, then capacity; 1000 and 12 give "988/1000".
     */
    @Override
    public MxResult<String> getStoreMaxNumber() {
        MxResult<byte[]> requestResult = request(0xE01D, NULL_BYTES, 0x04, 3000);
        if (requestResult.isSuccess()) {
            LogUtils.v(TAG, "getStoreMaxNumber , body [%s] ", HexStringUtils.bytesToHexString(requestResult.getData()));
        }
        return MxResultTransformUtils.map(requestResult, bytes -> {
            int maxNumber = BytesUtils.bytes2Short(bytes);
            int newRegNumber = BytesUtils.bytes2Short(bytes, 2);
            return maxNumber - newRegNumber + "/" + maxNumber;
        });
    }

    /**
     * Same exchange as the string form, but returns {capacity - count, capacity} as numbers. flag
     * only selects this overload and is never read.
     */
    @Override
    public MxResult<int[]> getStoreMaxNumber(Integer flag) {
        MxResult<byte[]> requestResult = request(0xE01D, NULL_BYTES, 0x04, 3000);
        if (requestResult.isSuccess()) {
            LogUtils.v(TAG, "getStoreMaxNumber , body [%s] ", HexStringUtils.bytesToHexString(requestResult.getData()));
        }
        return MxResultTransformUtils.map(requestResult, bytes -> {
            int[] result = new int[2];
            int maxNumber = BytesUtils.bytes2Short(bytes);
            int newRegNumber = BytesUtils.bytes2Short(bytes, 2);
            result[0] = maxNumber - newRegNumber;
            result[1] = maxNumber;
            return result;
        });
    }

    /**
     * 灯光控制
     *
     * @param Color 灯光
     * @param state 闪烁状态
     */
    @Override
    public MxResult<Boolean> lamp(int Color, int state) {
        // The body is Color then state, each as a short, four bytes in all, for command 0xF008.
        // Values beyond 16 bits keep only their low bits.
        byte[] b1 = BytesUtils.short2Bytes((short) Color);
        byte[] b2 = BytesUtils.short2Bytes((short) state);
        byte[] body = ArrayUtils.merge(b1, b2);
        MxResult<byte[]> requestResult = request(0xF008, body, 0, 3000);
        if (requestResult.isSuccess()) {
            LogUtils.v(TAG, "lamp , body [%s] ", HexStringUtils.bytesToHexString(requestResult.getData()));
        }
        return MxResultTransformUtils.map(requestResult, bytes -> true);
    }

    /**
     * Sends the exposure value as one short to 0xE04A. No reply data is expected, so success
     * reflects only the status word.
     */
    @Override
    public MxResult<Boolean> autoExposure(int expouse) {
        byte[] body = BytesUtils.short2Bytes((short) expouse);
        MxResult<byte[]> requestResult = request(0xE04A, body, 0, 3000);
        if (requestResult.isSuccess()) {
            LogUtils.v(TAG, "autoExposure , body [%s] ", HexStringUtils.bytesToHexString(requestResult.getData()));
        }
        return MxResultTransformUtils.map(requestResult, bytes -> true);
    }

    /**
     * Reads a raw mImageWidth x mImageHeight image through SCSI opcode 0x70 instead of request, so
     * no frame, status word or AES is involved. It asks for 64000 bytes at a time with a chunk
     * index starting at 0; at the default 92160 bytes that is index 0 for 64000 bytes and index 1
     * for 28160. Any short or failed read returns FAILED_TO_READ_DATA and no partial image.
     */
    @Override
    public MxResult<MxImage> getFinalImage() {
        int imageLength = mImageWidth * mImageHeight;
        int readImageLenth = 0;
        byte[] imageData = new byte[imageLength];
        int index = 0;
        while (readImageLenth < imageLength) {
            int readLength = 64000;
            if (imageLength - readImageLenth < readLength) {
                readLength = imageLength - readImageLenth;
            }
            // readScsi70H fills imageData directly at readImageLenth, so chunks land in order
            // without an extra copy.
            int l = readScsi70H(0x00, index, imageData, readImageLenth, readLength);
            if (l != readLength) {
                MxError fail = MxErrorCode.FAILED_TO_READ_DATA;
                fail.bindReason("READ LENGTH ERROR");
                return MxResult.CreateFail(fail);
            }
            readImageLenth += l;
            index++;
        }
        return MxResult.CreateSuccess(new MxImage(mImageWidth, mImageHeight, 1, imageData));
    }

    @Override
    public MxResult<MxImage> getMidImage() {
        int imgW = 440;
        int imgH = 348;
        return getFingerImage(0xE043, imgW, imgH);
    }


    /**
     * Pulls an image through request in chunks of at most 60000 bytes, each carrying a one-byte
     * chunk index; the final, shorter chunk carries 0xFF instead. For 440 x 348 = 153120 bytes,
     * the indexes are 0, 1 and 0xFF for 60000, 60000 and 33120 bytes. When the size is an exact
     * multiple of 60000, no chunk is shorter, so 0xFF is never sent.
     */
    private MxResult<MxImage> getFingerImage(int command, int imageWidth, int imageHeight) {
        LogUtils.i(TAG, "getFingerImage, Command [ %s] imageSize[%d/%d] ", command, imageWidth, imageHeight);
        int imageSize = imageWidth * imageHeight;
        byte[] imageData = new byte[imageSize];
        int index = 0;
        int readImageLenth = 0;
        int maxReadLen = 60000;
        while (readImageLenth < imageSize) {
            int needReadLen = maxReadLen;
            if (imageSize - readImageLenth < maxReadLen) {
                needReadLen = imageSize - readImageLenth;
            }
            LogUtils.v(TAG, "CaptureFingerWithCommand index %d , total %d", index, needReadLen);
            // 最后一个包需要下位机返回FFH
            int needIndex = needReadLen < maxReadLen ? 0xFF : index;
            // A failed chunk ends the whole read with that chunk's error; the bytes already
            // gathered are discarded.
            MxResult<byte[]> sendResult = request(command, new byte[]{(byte) needIndex}, needReadLen, 3000);
            if (!sendResult.isSuccess()) {
                return MxResult.CreateFail(sendResult);
            }
            // check result
            if (sendResult.getData() == null) {
                throw new AssertionError();
            }
            // Each chunk is appended at readImageLenth, and the offset moves by the bytes actually
            // returned, so the loop stops once imageSize bytes have arrived.
            System.arraycopy(sendResult.getData(), 0, imageData, readImageLenth, sendResult.getData().length);
            readImageLenth += sendResult.getData().length;
            index++;
            LogUtils.v(TAG, "getFingerImage read %d,all %d/%d", sendResult.getData().length, readImageLenth, imageData.length);
        }
        return MxResult.CreateSuccess(new MxImage(imageWidth, imageHeight, 1, imageData));
    }

    /**
     * Command 0xE010 with no data: status 0x3000 means a finger is present. Status 0x3010 or
     * 0x1000 becomes a successful false, so only other statuses and transport errors are failures,
     * each keeping its status word, code and message.
     */
    @Override
    public MxResult<Boolean> detectFinger() {
        MxResult<byte[]> requestResult = request(0xE010, NULL_BYTES, 0, 3000);
        if (requestResult.isSuccess()) {
            return MxResult.CreateSuccess(true);
        }
        if (requestResult.getSw1() == 0x3010 || requestResult.getSw1() == 0x1000) {
            return MxResult.CreateSuccess(false);
        }
        return MxResult.CreateFail(requestResult.getSw1(), requestResult.getCode(), requestResult.getMsg());
    }

    @Override
    public MxResult<Boolean> readImage() {
        // Command 0xE011 with no data and no reply payload; success reflects only the status word.
        MxResult<byte[]> requestResult = request(0xE011, NULL_BYTES, 0, 3000);
        return MxResultTransformUtils.map(requestResult, bytes -> true);
    }


    /**
     * Fetches the image as two 46080-byte halves of command 0xE013, indexed 0x00 and 0xFF, which
     * together make 92160 = 256 x 360 bytes. The halves are copied back to back into a width x
     * height array. With a smaller current size the copy throws IndexOutOfBoundsException, and
     * with a larger one the tail stays zero.
     */
    @Override
    public MxResult<MxImage> uploadImage() {
        MxResult<byte[]> sendResult0 = request(0xE013, new byte[]{0x00}, 46080, 3000);
        if (!sendResult0.isSuccess()) {
            return MxResult.CreateFail(sendResult0);
        }
        MxResult<byte[]> sendResult1 = request(0xE013, new byte[]{((byte) 0xFF)}, 46080, 3000);
        if (!sendResult1.isSuccess()) {
            return MxResult.CreateFail(sendResult1);
        }
        byte[] imageDatas = new byte[mImageWidth * mImageHeight];
        System.arraycopy(sendResult0.getData(), 0, imageDatas, 0, sendResult0.getData().length);
        System.arraycopy(sendResult1.getData(), 0, imageDatas, sendResult0.getData().length, sendResult1.getData().length);
        return MxResult.CreateSuccess(new MxImage(mImageWidth, mImageHeight, 1, imageDatas));
    }


    /**
     * Reads the one-byte reply of 0xE034. The int cast sign-extends it, so 0xFF comes back as -1.
     */
    @Override
    public MxResult<Integer> getFeatureType() {
        MxResult<byte[]> requestResult = request(0xE034, NULL_BYTES, 0x01, 3000);
        return MxResultTransformUtils.map(requestResult, bytes -> {
            return ((int) bytes[0]);
        });
    }

    /**
     * @param featureType 特征类型
     */
    @Override
    public MxResult<Boolean> setFeatureType(int featureType) {
        // Only the low 8 bits of featureType are sent, as the single body byte of command 0xE033.
        int command = 0xE033;
        byte[] body = new byte[1];
        body[0] = (byte) featureType;
        MxResult<byte[]> requestResult = request(command, body, 0, 3000);
        return MxResultTransformUtils.map(requestResult, bytes -> true);
    }

    /**
     * Sends mbIndex then ftIndex as two shorts to 0xE018; success reflects only the status word.
     */
    @Override
    public MxResult<Boolean> fingerEnroll(int mbIndex, int ftIndex, boolean needCompare) {
        byte[] b1 = BytesUtils.short2Bytes((short) mbIndex);
        byte[] b2 = BytesUtils.short2Bytes((short) ftIndex);
        byte[] body = ArrayUtils.merge(b1, b2);
        MxResult<byte[]> requestResult = request(0xE018, body, 0, 3000);
        return MxResultTransformUtils.map(requestResult, bytes -> true);
    }


    /**
     * The body is four shorts in the order mbIndex, aftIndex, dbmbIndex, dbaftIndex (8 bytes) for
     * 0xE01B. Success reflects only the status word; no score is returned.
     */
    @Override
    public MxResult<Boolean> match(int mbIndex, int aftIndex, int dbmbIndex, int dbaftIndex) {
        byte[] command = ArrayUtils.merge(
                BytesUtils.short2Bytes((short) mbIndex),
                BytesUtils.short2Bytes((short) aftIndex),
                BytesUtils.short2Bytes((short) dbmbIndex),
                BytesUtils.short2Bytes((short) dbaftIndex));
        MxResult<byte[]> exec = request(0xE01B, command, 0, 3000);
        return MxResultTransformUtils.map(exec, bytes -> true);
    }

    /**
     * Searches with three shorts (mbIndex0, start, end) and a 20000 ms timeout, longer than the
     * usual 3000. The id found is the short at offset 0 of the two-byte reply.
     */
    @Override
    public MxResult<Integer> fingerSearch(int mbIndex0, int mbStartIndex, int mbEndIndex) {
        byte[] cmd = ArrayUtils.merge(
                BytesUtils.short2Bytes((short) mbIndex0),
                BytesUtils.short2Bytes((short) mbStartIndex),
                BytesUtils.short2Bytes((short) mbEndIndex)
        );
        MxResult<byte[]> requestResult = request(0xE01C, cmd, 0x02, 20000);
        // A successful reply with fewer than two payload bytes cannot hold an id. It is reported
        // as an instruction failure with status 71 instead of being read by bytes2Short.
        if (requestResult.isSuccess() && requestResult.getData().length < 2) {
            MxError error = MxErrorCode.INSTRUCTION_EXECUTION_EXCEPTION;
            error.bindReason("SW1 RETURNS : " + 71);
            return MxResult.CreateFail(71, error);
        }
        return MxResultTransformUtils.map(requestResult, bytes -> {
            int searchId = BytesUtils.bytes2Short(bytes);
            return searchId;
        });
    }

    /**
     * Sends mbIndex and ftIndex as two shorts to 0xE01E; success reflects only the status word.
     */
    @Override
    public MxResult<Boolean> fingerDelete(int mbIndex, int ftIndex) {
        byte[] b1 = BytesUtils.short2Bytes((short) mbIndex);
        byte[] b2 = BytesUtils.short2Bytes((short) ftIndex);
        byte[] body = ArrayUtils.merge(b1, b2);
        MxResult<byte[]> requestResult = request(0xE01E, body, 0, 3000);
        return MxResultTransformUtils.map(requestResult, bytes -> true);
    }

    /**
     * No body, so pack sends only the four-byte header of 0xE01F.
     */
    @Override
    public MxResult<Boolean> fingerErase() {
        MxResult<byte[]> requestResult = request(0xE01F, NULL_BYTES, 0, 3000);
        return MxResultTransformUtils.map(requestResult, bytes -> true);
    }


    /**
     * Requests the feature at mbIndex/ftIndex with command 0xE019 and returns the payload as
     * received. Type 0 expects 512 bytes and any other type 1024.
     */
    @Override
    public MxResult<byte[]> uploadFeature(int mbIndex, int ftIndex, int type) {
        byte[] b1 = BytesUtils.short2Bytes((short) mbIndex);
        byte[] b2 = BytesUtils.short2Bytes((short) ftIndex);
        byte[] body = ArrayUtils.merge(b1, b2);
        MxResult<byte[]> exec = request(0xE019, body, type == 0 ? 512 : 1024, 3000);
        return MxResultTransformUtils.map(exec, bytes -> bytes);
    }

    /**
     * Puts the two index shorts in front of data as the body of 0xE01A. pack writes the body
     * length as a short, so the whole body must stay below 65536 bytes.
     */
    @Override
    public MxResult<Boolean> downloadFeature(int mbIndex, int ftIndex, byte[] data) {
        byte[] b1 = BytesUtils.short2Bytes((short) mbIndex);
        byte[] b2 = BytesUtils.short2Bytes((short) ftIndex);
        byte[] body = ArrayUtils.merge(b1, b2, data);
        MxResult<byte[]> requestResult = request(0xE01A, body, 0, 3000);
        return MxResultTransformUtils.map(requestResult, bytes -> true);
    }

    /**
     * Sends the capture timeout as a four-byte int to command 0x0097 and waits up to 6000 ms for
     * the reply. The payload is wrapped as it is, with the current width and height.
     */
    @Override
    public MxResult<MxImage> getFinalImageAutomatically(int automaticallyTimeout) {
        int cmd = 0x0097;
        // 采图超时时间
        byte[] body = BytesUtils.int2Bytes(automaticallyTimeout);
        MxResult<byte[]> requestResult = request(cmd, body, 0, 6000);
        return MxResultTransformUtils.map(requestResult, bytes -> new MxImage(mImageWidth, mImageHeight, 1, bytes));
    }


    /**
     * Copies the first dataLen bytes of data into the body and expects an 80-byte reply from
     * 0xE0A6 within the caller's timeout. A dataLen larger than data throws.
     */
    @Override
    public MxResult<byte[]> algHandshake(byte[] data, int dataLen, int timeOut) {
        LogUtils.v(TAG, "request , sendLength [%d] , body [%s] ", dataLen, HexStringUtils.bytesToHexString(data));
        byte[] body = new byte[dataLen];
        System.arraycopy(data, 0, body, 0, dataLen);
        MxResult<byte[]> requestResult = request(0xE0A6, body, 80, timeOut);
        return MxResultTransformUtils.map(requestResult, bytes -> bytes);
    }

    // 导入证书
    @Override
    public MxResult<Boolean> importCertificate(int index, int length, byte[] data) {
        // The body is the index byte, a four-byte length from int2BytesHigh, then length bytes of
        // data, so length 1000 gives a 1005-byte body. With null data, the data region is sent as
        // that many zeros.
        byte[] cmd = new byte[length + 1 + 4];
        cmd[0] = (byte) index;
        byte[] lengthBytes = BytesUtils.int2BytesHigh(length);
        System.arraycopy(lengthBytes, 0, cmd, 1, lengthBytes.length);
        if (data != null) {
            System.arraycopy(data, 0, cmd, 5, length);
        }
        MxResult<byte[]> sendResult = request(0x0042, cmd, 0, 3000);
        return MxResultTransformUtils.map(sendResult, bytes -> true);
    }

    // 导出证书
    @Override
    public MxResult<byte[]> exportCertificate(int index) {
        // Sends the index as one byte to 0x0043. The reply is length-prefixed: bytesToIntHigh
        // reads a four-byte length, then that many bytes are copied out from offset 4.
        byte[] body = new byte[1];
        body[0] = (byte) index;
        MxResult<byte[]> sendResult = request(0x0043, body, 0, 3000);
        return MxResultTransformUtils.map(sendResult, bytes -> {
            int length = BytesUtils.bytesToIntHigh(bytes);
            byte[] cmds = new byte[length];
            System.arraycopy(bytes, 4, cmds, 0, length);
            return cmds;
        });
    }


    @Override
    public MxResult<byte[]> digest(int algorithmType, int lenData, byte[] data) {
        LogUtils.v(TAG, "digest , algorithmType [%d] ", algorithmType);
        byte[] body = new byte[lenData + 1 + 4];
        body[0] = (byte) algorithmType;
        byte[] length = BytesUtils.int2BytesHigh(lenData);
        System.arraycopy(length, 0, body, 1, length.length);
        System.arraycopy(data, 0, body, 5, lenData);
        MxResult<byte[]> requestResult = request(0x0046, body, 0, 3000);
        return MxResultTransformUtils.map(requestResult, bytes -> {
            int KeyLength = BytesUtils.bytesToIntHigh(bytes);
            LogUtils.v(TAG, "digest , KeyLength [%d] ", KeyLength);
            byte[] Key = new byte[KeyLength];
            System.arraycopy(bytes, 4, Key, 0, KeyLength);
            return Key;
        });
    }

    // 产生RSA公私钥对
    @Override
    public MxResult<Boolean> genRSAKeyAir(int index) {
        // Key generation gets a 30000 ms timeout, ten times the usual. Only the index byte is
        // sent, and only the status word is checked.
        byte[] body = new byte[1];
        body[0] = (byte) index;
        MxResult<byte[]> requestResult = request(0x0047, body, 0, 30000);
        if (requestResult.isSuccess()) {
            LogUtils.v(TAG, "genRSAKeyAir , body [%s] ", HexStringUtils.bytesToHexString(requestResult.getData()));
        }
        return MxResultTransformUtils.map(requestResult, bytes -> true);
    }

    //输出rsa公钥
    @Override
    public MxResult<byte[]> outRSAKeyAir(int index) {
        // Returns the key for index from the length-prefixed payload of 0x0048, without its four
        // length bytes.
        byte[] body = new byte[1];
        body[0] = (byte) index;
        MxResult<byte[]> requestResult = request(0x0048, body, 0, 3000);
        if (requestResult.isSuccess()) {
            LogUtils.v(TAG, "genRSAKeyAir , body [%s] ", HexStringUtils.bytesToHexString(requestResult.getData()));
        }
        return MxResultTransformUtils.map(requestResult, bytes -> {
            int RSA_KeyAirLength = BytesUtils.bytesToIntHigh(bytes);
            byte[] RSA_KeyAir = new byte[RSA_KeyAirLength];
            System.arraycopy(bytes, 4, RSA_KeyAir, 0, RSA_KeyAirLength);
            return RSA_KeyAir;
        });
    }


    @Override
    public MxResult<byte[]> signData(int index, int lenData, byte[] data) {
        // The body is sized from data.length, but only lenData bytes are announced and copied, so
        // when lenData is smaller the extra trailing bytes are zeros. The result comes back
        // length-prefixed from 0x0054.
        LogUtils.v(TAG, "signData , keyNumber [%d] ", index);
        byte[] body = new byte[data.length + 1 + 4];
        body[0] = (byte) index;
        byte[] length = BytesUtils.int2BytesHigh(lenData);
        System.arraycopy(length, 0, body, 1, length.length);
        System.arraycopy(data, 0, body, 5, lenData);
        MxResult<byte[]> requestResult = request(0x0054, body, 0, 3000);
        return MxResultTransformUtils.map(requestResult, bytes -> {
            int KeyLength = BytesUtils.bytesToIntHigh(bytes);
            LogUtils.v(TAG, "signData , KeyLength [%d] ", KeyLength);
            byte[] Key = new byte[KeyLength];
            System.arraycopy(bytes, 4, Key, 0, KeyLength);
            return Key;
        });
    }


    /**
     * Appends one field to sendbuf at the cursor sendLength[0]: four length bytes from
     * int2BytesHigh, then the string's UTF-8 bytes. The cursor advances by 4 plus the byte count;
     * the one-element array lets several calls share it. "abc" at cursor 10 fills bytes 10-16 and
     * leaves the cursor at 17. A null string throws, and running past sendbuf throws an
     * IndexOutOfBoundsException.
     */
    public void zzCommonSend(String captureRequest, byte[] sendbuf, int[] sendLength) {
        byte[] cHeader;
        cHeader = captureRequest.getBytes(StandardCharsets.UTF_8);
        byte[] bLen = BytesUtils.int2BytesHigh(cHeader.length);
        for (int i = 0; i < 4; i++) {
            sendbuf[sendLength[0] + i] = bLen[i];
        }
        sendLength[0] += 4;
        System.arraycopy(cHeader, 0, sendbuf, sendLength[0], cHeader.length);
        sendLength[0] += cHeader.length;
    }

    @Override
    public MxResult<byte[]> captureCompressEncryptAndSign(CaptureRequest cRequest, CaptureDetail cDetail, MXDigitalid cDigitalid, byte[] pubkeyData, int mosipX509PubLen, byte[] thumbPrint, int thumbPrintLen) {
        // Serializes the request, detail and digital-id fields, public key and thumbprint as
        // length-prefixed fields, in a fixed order, into one 102400-byte buffer. The used part is
        // then sent with command 0x00AB and a 30000 ms timeout. Only the order tells the fields
        // apart, so adding, removing or moving one changes how every later field is read. The
        // reply payload is returned unparsed.
        byte[] sendbuf = new byte[102400];
        int[] sendLength = new int[1];
        byte[] bLen;

        // 环境
        zzCommonSend(cRequest.getEnv(), sendbuf, sendLength);

        // 用途
        zzCommonSend(cRequest.getPurpose(), sendbuf, sendLength);

        // 规范版本
        zzCommonSend(cRequest.getSpecVersion(), sendbuf, sendLength);

        // 采集超时
        int onlySend = cRequest.getTimeOut();
        // Integer fields use the same layout as strings: a length of 4, then the value's four
        // bytes from int2BytesHigh.
        byte[] captureTimeOutLen = BytesUtils.int2BytesHigh(onlySend);
        byte[] bLenonlySend = BytesUtils.int2BytesHigh(4);
        for (int i = 0; i < 4; i++) {
            sendbuf[sendLength[0] + i] = bLenonlySend[i];
        }
        sendLength[0] += 4;
        System.arraycopy(captureTimeOutLen, 0, sendbuf, sendLength[0], captureTimeOutLen.length);
        sendLength[0] += captureTimeOutLen.length;

        zzCommonSend(cRequest.getCaptureTime(), sendbuf, sendLength);

        zzCommonSend(cRequest.getTransactionId(), sendbuf, sendLength);

        zzCommonSend(cRequest.getDomainUri(), sendbuf, sendLength);

        zzCommonSend(cRequest.getTimeStamp(), sendbuf, sendLength);

        zzCommonSend(cRequest.getFtmCertHeader(), sendbuf, sendLength);

        zzCommonSend(cRequest.getDeviceCertHeader(), sendbuf, sendLength);

        zzCommonSend(cRequest.getMosipEncryptCert(), sendbuf, sendLength);


        // 采集数据配置
        zzCommonSend(cDetail.getType(), sendbuf, sendLength);

        zzCommonSend(cDetail.getBioSubType(), sendbuf, sendLength);

        // 请求分数
        int mRequestScore = cDetail.getRequestedScore();
        // The requested score follows the same four-byte integer layout as the timeout above.
        byte[] requestScoreLen = BytesUtils.int2BytesHigh(mRequestScore);
        byte[] bLenRequestScore = BytesUtils.int2BytesHigh(4);
        for (int i = 0; i < 4; i++) {
            sendbuf[sendLength[0] + i] = bLenRequestScore[i];
        }
        sendLength[0] += 4;
        System.arraycopy(requestScoreLen, 0, sendbuf, sendLength[0], requestScoreLen.length);
        sendLength[0] += requestScoreLen.length;

        zzCommonSend(cDetail.getDeviceId(), sendbuf, sendLength);

        zzCommonSend(cDetail.getDeviceSubId(), sendbuf, sendLength);


        zzCommonSend(cDetail.getPreviousHash(), sendbuf, sendLength);


        // 数字身份证配置
        zzCommonSend(cDigitalid.getTimeStamp(), sendbuf, sendLength);

        zzCommonSend(cDigitalid.getDeviceSubType(), sendbuf, sendLength);


        zzCommonSend(cDigitalid.getType(), sendbuf, sendLength);

        zzCommonSend(cDigitalid.getDeviceProvider(), sendbuf, sendLength);

        zzCommonSend(cDigitalid.getDeviceProviderID(), sendbuf, sendLength);

        zzCommonSend(cDigitalid.getDigitalIDHeader(), sendbuf, sendLength);


        // 公钥
        bLen = BytesUtils.int2BytesHigh(mosipX509PubLen);
        // Binary fields take their length from the caller, not from the array: exactly
        // mosipX509PubLen bytes of pubkeyData and thumbPrintLen bytes of thumbPrint are copied.
        for (int i = 0; i < 4; i++) {
            sendbuf[sendLength[0] + i] = bLen[i];
        }
        sendLength[0] += 4;
        System.arraycopy(pubkeyData, 0, sendbuf, sendLength[0], mosipX509PubLen);
        sendLength[0] += mosipX509PubLen;

        // 证书指纹
        bLen = BytesUtils.int2BytesHigh(thumbPrintLen);
        for (int i = 0; i < 4; i++) {
            sendbuf[sendLength[0] + i] = bLen[i];
        }
        sendLength[0] += 4;
        System.arraycopy(thumbPrint, 0, sendbuf, sendLength[0], thumbPrintLen);
        sendLength[0] += thumbPrintLen;

        // These optional strings always occupy a slot. TextUtils.isEmpty is true for null or
        // empty, and such values are replaced by an empty string, giving a length field with no
        // data, so the field order still holds.
        if (!TextUtils.isEmpty(cRequest.getDeviceServiceVersion())) {
            zzCommonSend(cRequest.getDeviceServiceVersion(), sendbuf, sendLength);
        } else {
            zzCommonSend("", sendbuf, sendLength);
        }

        if (!TextUtils.isEmpty(cRequest.getAdditionalParams())) {
            zzCommonSend(cRequest.getAdditionalParams(), sendbuf, sendLength);
        } else {
            zzCommonSend("", sendbuf, sendLength);
        }

        if (!TextUtils.isEmpty(cDetail.getAdditionalParams())) {
            zzCommonSend(cDetail.getAdditionalParams(), sendbuf, sendLength);
        } else {
            zzCommonSend("", sendbuf, sendLength);
        }

        if (!TextUtils.isEmpty(cDigitalid.getAdditionalParams())) {
            zzCommonSend(cDigitalid.getAdditionalParams(), sendbuf, sendLength);
        } else {
            zzCommonSend("", sendbuf, sendLength);
        }
        LogUtils.v(TAG, "captureCompressEncryptAndSign , length [%d] ", sendLength[0]);
        // Only the sendLength[0] bytes written are sent; the rest of the 102400-byte buffer is
        // dropped.
        byte[] cmd = new byte[sendLength[0]];
        System.arraycopy(sendbuf, 0, cmd, 0, sendLength[0]);
        MxResult<byte[]> requestResult = request(0x00AB, cmd, 0, 30000);
        if (requestResult.isSuccess()) {
            LogUtils.v(TAG, "captureCompressEncryptAndSign , body [%s] ", HexStringUtils.bytesToHexString(requestResult.getData()));
        }
        return MxResultTransformUtils.map(requestResult, bytes -> bytes);
    }

    // 获取设备唯一码
    @Override
    public MxResult<String> getDevUUID() {
        // Expects no fixed payload length from command 0x0040 and returns the payload up to its
        // first zero byte, or all of it if there is none.
        MxResult<byte[]> requestResult = request(0x0040, NULL_BYTES, 0, 3000);
        return MxResultTransformUtils.map(requestResult, bytes -> {
            int i = 0;
            while (i < bytes.length) {
                if (bytes[i] == 0x00) {
                    break;
                }
                i++;
            }
            return new String(bytes, 0, i);
        });
    }

    // 获取厂商和型号信息
    @Override
    public MxResult<String[]> getManufacturerInfo() {
        // Reads the 40-byte reply of 0x00A3 as two 20-byte fields, each cut at its first zero
        // byte; a field with no zero byte uses all 20. This is a different command from the 0xE003
        // block that getDeviceFactoryInfo reads.
        MxResult<byte[]> requestResult = request(0x00A3, NULL_BYTES, 40, 3000);
        if (requestResult.isSuccess()) {
            LogUtils.v(TAG, "getManufacturerInfo , body [%s] ", HexStringUtils.bytesToHexString(requestResult.getData()));
        }
        return MxResultTransformUtils.map(requestResult, bytes -> {
            String[] mDeviceInfo = new String[2];
            int i = 0;
            while (i < 20) {
                if (bytes[i] == 0x00) {
                    break;
                }
                i++;
            }
            mDeviceInfo[0] = new String(bytes, 0, i);
            i = 20;
            while (i < 40) {
                if (bytes[i] == 0x00) {
                    break;
                }
                i++;
            }
            mDeviceInfo[1] = new String(bytes, 20, i - 20);
            return mDeviceInfo;
        });
    }

    @Override
    public MxResult<String> getBootVersion() {
        // Uses the upgrade framing with the one-byte command 0x0D and no data, then cuts the
        // payload at its first zero byte. A reply holding only the status byte comes back from
        // requestForUpgrade as the whole eight-byte frame.
        byte[] command = new byte[1];
        command[0] = 0x0D;
        MxResult<byte[]> requestResult = requestForUpgrade(command, NULL_BYTES, 3000);
        if (requestResult.isSuccess()) {
            LogUtils.v(TAG, "getDeviceInfo , body [%s] ", HexStringUtils.bytesToHexString(requestResult.getData()));
        }
        return MxResultTransformUtils.map(requestResult, bytes -> {
            int end = bytes.length;
            for (int i = 0; i < bytes.length; i++) {
                if (bytes[i] == 0x00) {
                    end = i;
                    break;
                }
            }
            return new String(bytes, 0, end);
        });
    }

    @Override
    public MxResult<Boolean> enterUpgrade() {
        // Sends the one-byte command 0xF4 through the regular SCSI request path, not the upgrade
        // framing of getBootVersion, upgrade and reboot. With an empty body, pack makes a
        // three-byte frame.
        byte[] command = new byte[1];
        command[0] = (byte) 0xF4;
        MxResult<byte[]> requestResult = request(command, NULL_BYTES, 0, 3000);
        if (requestResult.isSuccess()) {
            LogUtils.v(TAG, "enterUpgrade , body [%s] ", HexStringUtils.bytesToHexString(requestResult.getData()));
        }
        return MxResultTransformUtils.map(requestResult, bytes -> true);
    }


    @Override
    public MxResult<Boolean> upgrade(int index, byte[] data) {
        // Each block goes out as command 0x05 with a body of the index as a short, the six marker
        // bytes "M.I.X.", then the data, so 1024 data bytes give a 1032-byte body. The frame's
        // length field is a short holding body length + 1, which limits the block size.
        LogUtils.d(TAG, "upgrade index : %d", index);
        byte[] body = new byte[data.length + 8];
        System.arraycopy(BytesUtils.short2Bytes((short) index), 0, body, 0, 2);
        System.arraycopy("M.I.X.".getBytes(), 0, body, 2, 6);
        System.arraycopy(data, 0, body, 8, data.length);
        byte[] command = new byte[1];
        command[0] = 0x05;
        MxResult<byte[]> requestResult = requestForUpgrade(command, body, 3000);
        return MxResultTransformUtils.map(requestResult, bytes -> true);
    }

    @Override
    public MxResult<Boolean> reboot() {
        // Sends the one-byte command 0x76 in upgrade framing with no data; success means the
        // reply's status byte was zero.
        byte[] command = new byte[1];
        command[0] = 0x76;
        MxResult<byte[]> requestResult = requestForUpgrade(command, NULL_BYTES, 3000);
        return MxResultTransformUtils.map(requestResult, bytes -> true);
    }

    // 获取秘钥
    public MxResult<byte[]> getPublicKey() {
        // Expects a 0x104 = 260-byte reply from 0xE062 in the layout that setAESKey checks and
        // splits; the payload is returned unchanged.
        MxResult<byte[]> requestResult = request(0xE062, NULL_BYTES, 0x104, 3000);
        if (requestResult.isSuccess()) {
            LogUtils.v(TAG, "getPublicKey , body [%s] ", HexStringUtils.bytesToHexString(requestResult.getData()));
        }
        return MxResultTransformUtils.map(requestResult, bytes -> bytes);
    }

    // 下载RSA公钥加密后的会话密钥
    public MxResult<Boolean> downloadSession(byte[] key) {
        // Sends the RSA-wrapped key as the body of 0xE063; no reply data is expected.
        MxResult<byte[]> requestResult = request(0xE063, key, 0x0, 3000);
        if (requestResult.isSuccess()) {
            LogUtils.v(TAG, "downloadSession , body [%s] ", HexStringUtils.bytesToHexString(requestResult.getData()));
        }
        return MxResultTransformUtils.map(requestResult, bytes -> true);
    }


    /**
     * Runs one command exchange: optional AES on the body, pack into CMD+LENGTH+DATA, a SCSI
     * write, then a SCSI read of exactly 4 + sendResultLength bytes whose first short is the
     * status word. A status other than 0x3000 returns a failure carrying that status, so callers
     * such as detectFinger can inspect it. Otherwise the bytes after the four-byte header are
     * returned, decrypted when aesStatus is on.
     */
    protected MxResult<byte[]> request(int command, byte[] body, int sendResultLength, int timeOut) {
        LogUtils.v(TAG, "request , cmd [%02X] , bodyLength [%d] , body [%s] ", command, body.length, HexStringUtils.bytesToHexString(body));
        // Empty bodies are sent as they are even in AES mode. If no cipher exists, the exception
        // is caught below and reported as AES_ENCRYPT_FAILED.
        if (aesStatus && body.length > 0) {
            LogUtils.v(TAG, "request , body aes");
            try {
                byte[] encrypt = encryptAesCipher.doFinal(body);
                body = encrypt;
            } catch (Exception e) {
                e.printStackTrace();
                return MxResult.CreateFail(MxErrorCode.AES_ENCRYPT_FAILED);
            }
            if (body == null) {
                return MxResult.CreateFail(MxErrorCode.AES_ENCRYPT_FAILED);
            }
            LogUtils.v(TAG, "request , AES cmd [%02X] , bodyLength [%d] , body [%s] ", command, body.length, HexStringUtils.bytesToHexString(body));
            // AES/ECB/PKCS5Padding turns n input bytes into (n / 16 + 1) * 16, so the expected
            // reply grows the same way: 96 becomes 112, 16 becomes 32 and 260 becomes 272. A
            // length of 0 is kept, since no payload is expected.
            if (sendResultLength > 0) {
                sendResultLength = ((sendResultLength / 16) + 1) * 16;
            }
        }
        // 组包: CMD 2 + LENGTH 2 + DATA
        byte[] pack = pack(command, body);
        LogUtils.v(TAG, "request , cmd [%02X] , bodyLength [%d] , pack [%s] ", command, pack.length, HexStringUtils.bytesToHexString(pack));
        // A negative result is a driver error; any other count short of the whole frame also fails
        // before a read is tried.
        int writeLength = write(pack, 0, pack.length, timeOut);
        if (writeLength < 0) {
            MxError fail = MxErrorCode.FAILED_TO_WRITE_DATA;
            fail.bindReason("WRITE RETURNS : " + writeLength);
            return MxResult.CreateFail(fail);
        } else if (writeLength != pack.length) {
            return MxResult.CreateFail(MxErrorCode.FAILED_TO_WRITE_DATA);
        }
        // The reply has a four-byte header in front of the payload; bytes 0-1 of it are the status
        // word.
        sendResultLength += 4;
        byte[] responseAll = new byte[sendResultLength];

        int readLength = read(responseAll, 0, sendResultLength, timeOut);
        if (readLength < 0) {
            return MxResult.CreateFail(MxErrorCode.FAILED_TO_READ_DATA);
        }
        // Only a read of the exact length is accepted; partial replies are never parsed.
        if (readLength != responseAll.length) {
            MxError fail = MxErrorCode.FAILED_TO_READ_DATA;
            fail.bindReason("READ LENGTH ERROR");
            return MxResult.CreateFail(fail);
        }
        LogUtils.v(TAG, "response responseAll , [%s] ", HexStringUtils.bytesToHexString(responseAll));
        short sw1 = BytesUtils.bytes2Short(responseAll, 0);
        if (sw1 != 0x3000) {
            MxError error = MxErrorCode.INSTRUCTION_EXECUTION_EXCEPTION;
            error.bindReason("SW1 RETURNS : " + sw1);
            LogUtils.v(TAG, "response , sw1Error [%d] ", sw1);
            return MxResult.CreateFail(sw1, error);
        }

        // Decryption starts at offset 4, so the status header is always plain while the payload is
        // ciphertext.
        if (aesStatus) {//解密
            try {
                byte[] res = decryptAesCipher.doFinal(responseAll, 4, responseAll.length - 4);
                return MxResult.CreateSuccess(res);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("error：", e.getMessage());
                return MxResult.CreateFail(MxErrorCode.AES_DECRYPT_FAILED);
            }
        }
        return MxResult.CreateSuccess(Arrays.copyOfRange(responseAll, 4, responseAll.length));
    }


    /**
     * Same exchange as request(int, ...), except that the command is given as raw bytes and packed
     * by pack(byte[], byte[]); enterUpgrade uses it for its one-byte command.
     */
    protected MxResult<byte[]> request(byte[] command, byte[] body, int sendResultLength, int timeOut) {
        LogUtils.d(TAG, "request , cmd [%s] ", command);
        LogUtils.d(TAG, "request , body [%s] ", body);
        if (aesStatus && body.length > 0) {
            LogUtils.v(TAG, "request , body aes");
            try {
                byte[] encrypt = encryptAesCipher.doFinal(body);
                body = encrypt;
            } catch (Exception e) {
                e.printStackTrace();
                return MxResult.CreateFail(MxErrorCode.AES_ENCRYPT_FAILED);
            }
            if (body == null) {
                return MxResult.CreateFail(MxErrorCode.AES_ENCRYPT_FAILED);
            }
            LogUtils.v(TAG, "request , AES, bodyLength [%d] , body [%s] ", body.length, HexStringUtils.bytesToHexString(body));
            if (sendResultLength > 0) {
                sendResultLength = ((sendResultLength / 16) + 1) * 16;
            }
        }
        byte[] pack = pack(command, body);
        LogUtils.v(TAG, "request , bodyLength [%d] , pack [%s] ", pack.length, HexStringUtils.bytesToHexString(pack));
        int writeLength = write(pack, 0, pack.length, timeOut);
        if (writeLength < 0) {
            MxError fail = MxErrorCode.FAILED_TO_WRITE_DATA;
            fail.bindReason("WRITE RETURNS : " + writeLength);
            return MxResult.CreateFail(fail);
        } else if (writeLength != pack.length) {
            return MxResult.CreateFail(MxErrorCode.FAILED_TO_WRITE_DATA);
        }
        sendResultLength += 4;
        byte[] responseAll = new byte[sendResultLength];


        int readLength = read(responseAll, 0, sendResultLength, timeOut);


        if (readLength < 0) {
            return MxResult.CreateFail(MxErrorCode.FAILED_TO_READ_DATA);
        }
        if (readLength != responseAll.length) {
            MxError fail = MxErrorCode.FAILED_TO_READ_DATA;
            fail.bindReason("READ LENGTH ERROR");
            return MxResult.CreateFail(fail);
        }
        LogUtils.v(TAG, "response responseAll , [%s] ", HexStringUtils.bytesToHexString(responseAll));
        short sw1 = BytesUtils.bytes2Short(responseAll, 0);
        if (sw1 != 0x3000) {
            MxError error = MxErrorCode.INSTRUCTION_EXECUTION_EXCEPTION;
            error.bindReason("SW1 RETURNS : " + sw1);
            LogUtils.v(TAG, "response , sw1Error [%d] ", sw1);
            return MxResult.CreateFail(sw1, error);
        }
        if (aesStatus) {//解密
            try {
                byte[] res = decryptAesCipher.doFinal(responseAll, 4, responseAll.length - 4);
                return MxResult.CreateSuccess(res);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("error：", e.getMessage());
                return MxResult.CreateFail(MxErrorCode.AES_DECRYPT_FAILED);
            }
        }
        return MxResult.CreateSuccess(Arrays.copyOfRange(responseAll, 4, responseAll.length));
    }

    /**
     * Sends an upgrade frame with onlyWrite and reads the reply in two steps: a first 64-byte read
     * whose bytes 3-4 give the body length, then a read for the rest. A frame is 3 header bytes +
     * 2 length bytes + body + 2 sum bytes, so packLen = bodyLen + 7. bodyLen 20 gives 27 bytes,
     * all inside the first read, and the second read asks for 0 bytes. Byte 5 is the status, and
     * zero means success.
     */
    protected MxResult<byte[]> requestForUpgrade(byte[] command, byte[] body, int responseTimeout) {
        LogUtils.d(TAG, "request , cmd [%s] ", command);
        LogUtils.d(TAG, "request , body [%s] ", body);
        byte[] pack = packForUpgrade(command, body);
        LogUtils.v(TAG, "request , bodyLength [%d] , pack [%s] ", pack.length, HexStringUtils.bytesToHexString(pack));
        int writeLength = mFingerDriver.onlyWrite(pack, 0, pack.length, responseTimeout);
        if (writeLength < 0) {
            MxError fail = MxErrorCode.FAILED_TO_WRITE_DATA;
            fail.bindReason("WRITE RETURNS : " + writeLength);
            return MxResult.CreateFail(fail);
        } else if (writeLength != pack.length) {
            return MxResult.CreateFail(MxErrorCode.FAILED_TO_WRITE_DATA);
        }
        // 先读取首包，再按包头中的长度读取剩余数据
        byte[] head = new byte[64];
        LogUtils.v(TAG, "start read");
        int readHeadLength = mFingerDriver.onlyRead(head, 0, head.length, responseTimeout, true);
        // Fewer than 5 bytes cannot contain the length field at offsets 3-4.
        if (readHeadLength < 5) {
            return MxResult.CreateFail(MxErrorCode.FAILED_TO_READ_DATA);
        }
        int bodyLen = BytesUtils.bytes2Short(head, 3);
        int packLen = bodyLen + 7;
        byte[] responseAll = new byte[packLen];
        // When the whole frame fits in the first 64-byte read, only packLen of those bytes belong
        // to it, and the rest of head is ignored.
        if (packLen < 64) {
            readHeadLength = packLen;
        }
        System.arraycopy(head, 0, responseAll, 0, readHeadLength);
        int remainLength = packLen - readHeadLength;
        int readRemainLength = mFingerDriver.onlyRead(responseAll, readHeadLength, remainLength, responseTimeout, false);
        if (readRemainLength != remainLength) {
            MxError fail = MxErrorCode.FAILED_TO_READ_DATA;
            fail.bindReason("READ LENGTH ERROR");
            return MxResult.CreateFail(fail);
        }

        LogUtils.v(TAG, "response responseAll , [%s] ", HexStringUtils.bytesToHexString(responseAll));
        // The status is read as a signed byte, so 0x80-0xFF appear as negative numbers in the
        // error reason.
        int sw1 = responseAll[5];
        if (sw1 != 0x0000) {
            MxError error = MxErrorCode.INSTRUCTION_EXECUTION_EXCEPTION;
            error.bindReason("SW1 RETURNS : " + sw1);
            LogUtils.v(TAG, "response , sw1Error [%d] ", sw1);
            return MxResult.CreateFail(sw1, error);
        }

        // The payload is bytes 6 up to the two trailing sum bytes. A frame of 8 bytes or less
        // (bodyLen 1, status only) is returned whole, with header and sum included.
        if (responseAll.length > 8) {
            return MxResult.CreateSuccess(Arrays.copyOfRange(responseAll, 6, responseAll.length - 2));
        } else {
            return MxResult.CreateSuccess(responseAll);
        }
    }

    // 0x88 0x00 0x00 + LENGTH 2 + CMD 1 + DATA + SUM 2，不足64字节补0
    protected byte[] packForUpgrade(byte[] command, byte[] body) {
        // The buffer is body + 8: 3 header bytes, 2 length bytes, 1 command byte, the body and 2
        // sum bytes. The length field counts the command byte too, so it holds body.length + 1.
        byte[] package_data = new byte[body.length + 8];
        package_data[0] = (byte) 0x88;
        package_data[1] = (byte) 0x00;
        package_data[2] = (byte) 0x00;
        byte[] lengthByte = BytesUtils.short2Bytes((short) (body.length + 1));
        System.arraycopy(lengthByte, 0, package_data, 3, lengthByte.length);
        package_data[5] = command[0];
        if (body.length > 0) {
            System.arraycopy(body, 0, package_data, 6, body.length);
        }
        // The sum runs from byte 3 to the end while the two sum bytes are still zero, so it covers
        // the length field, command and body. It is held in a short and wraps modulo 65536. For
        // command 0x0D with no body, it is 1 + 0x0D = 14.
        short sumLen = 0;
        for (int i = 3; i < package_data.length; i++) {
            sumLen += (package_data[i] & 0xFF);
        }
        LogUtils.d(TAG, "SUM : " + sumLen);
        byte[] sumByte = BytesUtils.short2Bytes(sumLen);
        System.arraycopy(sumByte, 0, package_data, package_data.length - 2, sumByte.length);
        // Frames shorter than 64 bytes are zero-padded to 64 after the sum is written, so the
        // padding is not summed; longer frames go out at their natural size.
        if (package_data.length < 64) {
            byte[] tempBuf = new byte[64];
            System.arraycopy(package_data, 0, tempBuf, 0, package_data.length);
            package_data = tempBuf;
        }
        return package_data;
    }

    /**
     * Frames a command as CMD (2 bytes from short2Bytes) + LENGTH (2 bytes) + DATA. Only the low
     * 16 bits of the command and of the body length are kept, so a body must stay below 65536
     * bytes. With no body the length bytes stay zero; 0xE003 with NULL_BYTES packs to four bytes.
     */
    protected byte[] pack(int command, byte[] body) {
        byte[] cmdBytes = BytesUtils.short2Bytes((short) command);
        byte[] newBuffer;
        if (body == null || body.length == 0) {
            // 空 CMD 2 + LENGTH 2
            newBuffer = new byte[4];
            System.arraycopy(cmdBytes, 0, newBuffer, 0, cmdBytes.length);
        } else {
            // CMD 2 + LENGTH 2 + DATA bodylength
            newBuffer = new byte[body.length + 4];
            byte[] bdMsg = BytesUtils.short2Bytes((short) body.length);
            System.arraycopy(cmdBytes, 0, newBuffer, 0, cmdBytes.length);
            System.arraycopy(bdMsg, 0, newBuffer, 2, bdMsg.length);
            System.arraycopy(body, 0, newBuffer, 4, body.length);
        }
        return newBuffer;
    }

    /**
     * Variant that takes the command as bytes. With no body, the frame is the command followed by
     * two zero length bytes, three bytes for enterUpgrade's 0xF4. With a body, the length follows
     * the command directly, and the body is copied to offset 4 whatever the command length.
     */
    protected byte[] pack(byte[] command, byte[] body) {
        byte[] newBuffer;
        if (body == null || body.length == 0) {
            // 空 CMD + LENGTH 2
            newBuffer = new byte[command.length + 2];
            System.arraycopy(command, 0, newBuffer, 0, command.length);
        } else {
            // CMD 2 + LENGTH 2 + DATA bodylength
            newBuffer = new byte[body.length + 4];
            byte[] bdMsg = BytesUtils.short2Bytes((short) body.length);
            System.arraycopy(command, 0, newBuffer, 0, command.length);
            System.arraycopy(bdMsg, 0, newBuffer, command.length, bdMsg.length);
            System.arraycopy(body, 0, newBuffer, 4, body.length);
        }
        return newBuffer;
    }

    /**
     * Masks each input with 0xcf, adds the high one shifted left by 4 to the low one and keeps the
     * low 8 bits; high 0x03 and low 0x04 give 0x30 + 0x04 = 0x34.
     */
    public final byte mergeByte(byte high, byte low) {
        return (byte) (((high & 0xcf) << 4) + (low & 0xcf));
    }

    /**
     * Merges each pair at offset + 2i and offset + 2i + 1 into one output byte through mergeByte,
     * so length input bytes become length / 2. An odd length or a range past the array end throws
     * IllegalArgumentException before anything is merged.
     */
    public final byte[] mergeBytes(byte[] bytes, int offset, int length) {
        if (length % 2 != 0) {
            throw new IllegalArgumentException("length must be multiple of 2,current is "
                    + length + ",byte length " + bytes.length + ",offset " + offset);
        }

        if (offset + length > bytes.length) {
            throw new IllegalArgumentException("bytes's length is blow offset + length !");
        }

        byte[] newBytes = new byte[length / 2];
        for (int i = 0; i < length / 2; i++) {
            byte merge = mergeByte(bytes[i * 2 + offset], bytes[i * 2 + offset + 1]);
            newBytes[i] = merge;
        }
        return newBytes;
    }

    /**
     * Wraps the frame in a 10-byte vendor CDB: opcode 0x71, the AES flag in byte 1, the transfer
     * length low byte first in bytes 7 and 8, and zeros elsewhere. A 300-byte (0x012C) frame gives
     * cdb[7] = 0x2C and cdb[8] = 0x01. Lengths above 65535 keep only their low 16 bits.
     */
    protected int write(byte[] buf, int off, int len, int timeout) {
        LogUtils.v(TAG, "write , split [%s] ", HexStringUtils.bytesToHexString(buf));
        byte[] cdb = new byte[10];
        cdb[0] = (byte) 0x71;
        cdb[1] = (byte) (aesStatus ? 0x01 : 0x00);
        cdb[7] = (byte) len;
        cdb[8] = (byte) (len >> 8);
        return mFingerDriver.execScsiCommand(cdb, 10, 0, buf, off, len, timeout);
    }

    /**
     * Mirror of write with opcode 0x72 and a third driver argument of 1 instead of 0. It uses the
     * same AES flag and the same low-byte-first length in bytes 7-8.
     */
    protected int read(byte[] rawData, int offset, int length, int timeout) {
        byte[] cbw = new byte[10];
        cbw[0] = (byte) 0x72;
        cbw[1] = (byte) (aesStatus ? 0x01 : 0x00);
        cbw[7] = (byte) length;
        cbw[8] = (byte) (length >> 8);
        return mFingerDriver.execScsiCommand(cbw, 10, 1, rawData, offset, length, timeout);
    }

    /**
     * Image-read CDB: opcode 0x70, page in byte 1, the low 8 bits of the chunk number in byte 2,
     * and the length low byte first in bytes 7-8; 64000 (0xFA00) gives 0x00 and 0xFA. It carries
     * no AES flag and always uses a 3000 ms timeout.
     */
    protected int readScsi70H(int page, int num, byte[] rawData, int offset, int length) {
        byte[] cbw = new byte[10];
        cbw[0] = (byte) 0x70;
        cbw[1] = (byte) page;
        cbw[2] = (byte) num;
        cbw[7] = (byte) length;
        cbw[8] = (byte) (length >> 8);
        return mFingerDriver.execScsiCommand(cbw, 10, 1, rawData, offset, length, 3000);
    }

}
