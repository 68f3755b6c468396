/*
 * Drives a fingerprint module over SPI with a framed command protocol: each operation builds a
 * request with pack, writes it through the driver's transfer call, waits, then pulls the reply
 * with readFromSpi and parses it with unPack. Frames are a two-byte command, a two-byte big-endian
 * length, the payload and a two-byte checksum; replies put a two-byte state after the length, and
 * a state of 0x3000 is taken as success throughout. readFromSpi clocks in bytes and hunts for the
 * expected command and length, because a reply does not start at the first byte read. Image
 * capture and firmware upgrade chain several such exchanges: the image arrives as indexed,
 * checksummed chunks appended in order, and the upgrade announces the size, waits, then streams
 * 512-byte blocks with a status read after each. The image size is the only mutable state, and it
 * sizes the capture buffer.
 */
package com.lanmelix.driver.spi.protocol.sm228;

import android.os.SystemClock;

import com.lanmelix.bean.CaptureDetail;
import com.lanmelix.bean.CaptureRequest;
import com.lanmelix.bean.MXDigitalid;
import com.lanmelix.common.LogUtils;
import com.lanmelix.common.MxError;
import com.lanmelix.common.MxErrorCode;
import com.brivetec.finger.MxImage;
import com.lanmelix.common.MxResult;
import com.lanmelix.driver.spi.connector.MxSpiDriver;
import com.lanmelix.driver.spi.protocol.MxSpiProtocol;
import com.lanmelix.utils.BytesUtils;
import com.lanmelix.utils.HexStringUtils;

import java.util.Arrays;

/**
 * SPI 协议实现, 遵循SM228协议.
 */
public class MxSpiProtocolImplSM228 implements MxSpiProtocol {
    private static final String TAG                    = "MxSpiProtocolImplSM228";
    /**
     * 每次发送指令后需要延迟读取，为模组内部数据处理时间
     */
    private static final int    IMAGE_DELAY            = 170;

    /**
     * Image size in pixels at one byte per pixel. getFinalImage allocates width × height bytes
     * (400 × 500 = 200000 by default) and fails unless the received chunks fill exactly that many,
     * so these must match the module before capturing.
     */
    private int                 mImageWidth            = 400;
    private int                 mImageHeight           = 500;

    /**
     * IO 超时时间.
     */
    private static final int    IO_TIMEOUT             = 500;

    /**
     * Every exchange goes through transfer(tx, rx, n), and each caller treats a return value other
     * than the requested count as an I/O failure.
     */
    private final MxSpiDriver   fingerDriver;

    /**
     * 构造函数.
     *
     * @param spiDriver SPI DRIVER 实现.
     */
    public MxSpiProtocolImplSM228(MxSpiDriver spiDriver) {
        fingerDriver = spiDriver;
    }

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

    @Override
    public MxResult<Boolean> setAESKey(byte[] keyBytes) {
        return null;
    }

    @Override
    public void setAESStatus(boolean enable) {

    }

    /**
     * 获取设备信息.
     *
     * @return 设备信息MxResult.
     */
    @Override
    public MxResult<String> getDeviceInfo() {
        // The request has no payload, so pack yields a 6-byte frame, and the write is checked
        // against this 6-byte buffer's length.
        byte response[] = new byte[6];
        byte[] package_ = pack(0xE104, null);
        int wr  = fingerDriver.transfer(package_, response, response.length);
        LogUtils.i(TAG, "transferSpi  Result : " + HexStringUtils.toString(wr,4) + "" + HexStringUtils.bytesToHexString(package_) + "]");
        if (wr != response.length) {
            MxError ERR = MxErrorCode.FAILED_TO_WRITE_DATA;
            ERR.bindReason("WRITE RETURNS : " + wr);
            return MxResult.<String>CreateFail(ERR);
        }
        // Short pause so the module can prepare its reply before readFromSpi starts polling.
        SystemClock.sleep(10);
        byte[] rx_body = new byte[28];
        // An expected length of 28 makes readFromSpi look for the header E1 04 with length field
        // 28 − 6 = 22, and unPack then takes 22 − 2 = 20 payload bytes after the state word.
        int result = this.readFromSpi(new byte[]{(byte) 0xe1, 0x04}, rx_body, rx_body.length, rx_body.length);
        LogUtils.i(TAG, "transferSpi  Result : " + HexStringUtils.toString(result,4) + "" + HexStringUtils.bytesToHexString(rx_body) + "]");
        if (result != rx_body.length) {
            return MxResult.<String>CreateFail(MxErrorCode.FAILED_TO_READ_DATA);
        }
        PKG pkg = unPack(rx_body);
        // The payload is read as a zero-terminated string: the loop stops at the first zero byte,
        // or uses the whole payload if none, and the String uses the platform default charset.
        if (pkg.state == 0x3000) {
            int len = 0;
            for (; len < pkg.data.length; len++) {
                if (pkg.data[len] == 0)
                    break;
            }
            return MxResult.<String>CreateSuccess(new String(pkg.data, 0, len));
        } else {
            // The raw state is bound as the reason and also passed to the failure result, so
            // callers can inspect the module's code.
            MxError ERR = MxErrorCode.INSTRUCTION_EXECUTION_EXCEPTION;
            ERR.bindReason("SW1 RETURNS : " + pkg.state);
            LogUtils.v(TAG, "response , sw1Error [%d] " , pkg.state);

            return MxResult.<String>CreateFail(pkg.state, ERR);
        }
    }

    @Override
    public MxResult<String[]> getDeviceFactoryInfo() {
        return null;
    }

    @Override
    public MxResult<Boolean> setDeviceFactoryInfo(String manufacturer, String model) {
        return null;
    }

    @Override
    public MxResult<String> getDeviceInternalVersion() {
        return null;
    }

    @Override
    public MxResult<int[]> getImageWidthHeight() {
        return null;
    }

    /**
     * 获取设备序列号
     *
     * @return 设备序列号.
     */
    @Override
    public MxResult<String> getDeviceSerialNumber() {
        byte response[] = new byte[6];
        // Same exchange pattern as getDeviceInfo, with its own command and a larger reply.
        byte[] package_ = pack(0xE1A2, null);//获取序列号
        int wr  = fingerDriver.transfer(package_, response, response.length);
        LogUtils.i(TAG, "transferSpi  Result : " + HexStringUtils.toString(wr,4) + "" + HexStringUtils.bytesToHexString(package_) + "]");
        if (wr != response.length) {
            MxError ERR = MxErrorCode.FAILED_TO_WRITE_DATA;
            ERR.bindReason("WRITE RETURNS : " + wr);
            return MxResult.<String>CreateFail(ERR);
        }
        SystemClock.sleep(10);
        byte[] rx_body = new byte[40];
        // 40 expected bytes give a header length field of 34, so unPack extracts 32 payload bytes
        // for the serial string.
        int result = this.readFromSpi(new byte[]{(byte) 0xE1, (byte) 0xA2}, rx_body, rx_body.length, rx_body.length);
        LogUtils.i(TAG, "transferSpi  Result : " + HexStringUtils.toString(result,4) + "" + HexStringUtils.bytesToHexString(rx_body) + "]");
        if (result != rx_body.length) {
            return MxResult.<String>CreateFail(MxErrorCode.FAILED_TO_READ_DATA);
        }
        PKG pkg = unPack(rx_body);
        if (pkg.state == 0x3000) {
            int len = 0;
            for (; len < pkg.data.length; len++) {
                if (pkg.data[len] == 0)
                    break;
            }
            return MxResult.<String>CreateSuccess(new String(pkg.data, 0, len));
        } else {
            MxError ERR = MxErrorCode.INSTRUCTION_EXECUTION_EXCEPTION;
            ERR.bindReason("SW1 RETURNS : " + pkg.state);
            LogUtils.v(TAG, "response , sw1Error [%d] " , pkg.state);

            return MxResult.<String>CreateFail(pkg.state, ERR);
        }
    }

    /**
     * 设置设备序列号.
     *
     * @param serialNumber 序列号.
     * @return 是否成功执行.
     */
    @Override
    public MxResult<Boolean> setDeviceSerialNumber(String serialNumber) {
        // The payload is fixed at 32 bytes: longer encodings are rejected with NO_PERMISSION
        // before any I/O, shorter ones are left zero-padded by the new array. For example "ABC"
        // gives 3 bytes then 29 zeros, and a 38-byte frame.
        byte data[] = new byte[32];
        byte data_temp[] = serialNumber.getBytes();
        if (data_temp.length > data.length)
            return MxResult.CreateFail(MxErrorCode.NO_PERMISSION);
        System.arraycopy(data_temp, 0, data, 0, data_temp.length);

        byte send[] = pack(0xE1A1, data);//设置序列号
        byte response[] = new byte[send.length];
        // The whole 38-byte frame is written in one transfer and all 38 bytes must be reported
        // back.
        int wr = fingerDriver.transfer(send, response, send.length);
        LogUtils.i(TAG, "transferSpi  Result : " + HexStringUtils.toString(wr,4) + "" + HexStringUtils.bytesToHexString(send) + "]");
        if (wr != send.length) {
            MxError ERR = MxErrorCode.FAILED_TO_WRITE_DATA;
            ERR.bindReason("WRITE RETURNS : " + wr);
            return MxResult.<Boolean>CreateFail(ERR);
        }
        SystemClock.sleep(10);
        // An 8-byte reply holds only header, state and checksum; its length field is 2, so the
        // payload is empty.
        byte[] rx_body = new byte[8];
        int result = this.readFromSpi(new byte[]{(byte) 0xE1, (byte) 0xA1}, rx_body, rx_body.length, rx_body.length);
        LogUtils.i(TAG, "transferSpi  Result : " + HexStringUtils.toString(result,4) + "" + HexStringUtils.bytesToHexString(rx_body) + "]");
        if (result != rx_body.length) {
            return MxResult.<Boolean>CreateFail(MxErrorCode.FAILED_TO_READ_DATA);
        }
        PKG pkg = unPack(rx_body);
        if (pkg.state == 0x3000) {
            return MxResult.<Boolean>CreateSuccess(true);
        } else {
            MxError ERR = MxErrorCode.INSTRUCTION_EXECUTION_EXCEPTION;
            ERR.bindReason("SW1 RETURNS : " + pkg.state);
            LogUtils.v(TAG, "response , sw1Error [%d] " , pkg.state);

            return MxResult.<Boolean>CreateFail(pkg.state, ERR);
        }
    }

    @Override
    public MxResult<Boolean> setDeviceBaudRate(int baudRate) {
        return null;
    }

    @Override
    public MxResult<String> getStoreMaxNumber() {
        return null;
    }

    @Override
    public MxResult<int[]> getStoreMaxNumber(Integer flag) {
        return null;
    }

    @Override
    public MxResult<Boolean> lamp(int no, int control) {
        return null;
    }

    /**
     * 探测手指.
     *
     * @return 是否有手指.
     */
    @Override
    public MxResult<Boolean> detectFinger() {
        byte response[] = new byte[6];
        // Sends the finger-probe command and waits the longer IMAGE_DELAY of 170 ms before
        // reading, since the module needs processing time here.
        byte[] package_ = pack(0xE10B, null);//探测手指
        int wr  = fingerDriver.transfer(package_, response, response.length);
        if (wr != response.length) {
            MxError ERR = MxErrorCode.FAILED_TO_WRITE_DATA;
            ERR.bindReason("WRITE RETURNS : " + wr);
            return MxResult.<Boolean>CreateFail(ERR);
        }

        SystemClock.sleep(IMAGE_DELAY);

        byte[] rx_body = new byte[8];
        int result = this.readFromSpi(new byte[]{(byte) 0xE1, 0x0B}, rx_body, rx_body.length, rx_body.length);
        LogUtils.i(TAG, "transferSpi  Result : " + HexStringUtils.toString(result,4) + "" + HexStringUtils.bytesToHexString(rx_body) + "]");
        if (result != rx_body.length) {
            return MxResult.<Boolean>CreateFail(MxErrorCode.FAILED_TO_READ_DATA);
        }

        PKG pkg = unPack(rx_body);
        // Three outcomes: state 0x3000 yields true, state 2 yields false, and any other state is
        // reported as a failure carrying that state.
        if (pkg.state == 0x3000) {//有手指
            return MxResult.<Boolean>CreateSuccess(true);
        } else if (pkg.state == 2) {//无手指
            return MxResult.<Boolean>CreateSuccess(false);
        } else {
            MxError sw1Error = MxErrorCode.INSTRUCTION_EXECUTION_EXCEPTION;
            sw1Error.bindReason("SW1 RETURNS : " + pkg.state);
            LogUtils.v(TAG, "response , sw1Error [%d] " , pkg.state);

            return MxResult.<Boolean>CreateFail(pkg.state, sw1Error);
        }
    }

    @Override
    public MxResult<Integer> captureImages() {
        return null;
    }

    @Override
    public MxResult<MxImage> uploadImage() {
        return null;
    }

    @Override
    public MxResult<Integer> getFeatureType() {
        return null;
    }

    @Override
    public MxResult<Boolean> setFeatureType(int featureType) {
        return null;
    }

    @Override
    public MxResult<Boolean> fingerEnroll(int flag, int bufferId, boolean checkDuplicates) {
        return null;
    }

    @Override
    public MxResult<Boolean> match(int flagA, int bufferIdA, int flagB, int bufferIdB) {
        return null;
    }

    @Override
    public MxResult<Integer> fingerSearch(int bufferId, int startPage, int pageNum) {
        return null;
    }

    @Override
    public MxResult<Boolean> fingerDelete(int flag, int bufferId) {
        return null;
    }

    @Override
    public MxResult<Boolean> fingerErase() {
        return null;
    }

    @Override
    public MxResult<byte[]> uploadFeature(int flag, int bufferId) {
        return null;
    }

    @Override
    public MxResult<Boolean> downloadFeature(int flag, int bufferId, byte[] feature) {
        return null;
    }

    @Override
    public MxResult<MxImage> getFinalImageAutomatically(int timeout) {
        return null;
    }

    /**
     * 获取指图.
     *
     * @return 指纹图片结果.
     */
    @Override
    public MxResult<MxImage> getFinalImage() {
        // Buffer size follows the current width and height, so setter calls made before this
        // method change the expected image length.
        byte[] bufferImage = new byte[mImageWidth * mImageHeight];
        int bufferImageLength = 0;
        long st = System.currentTimeMillis();
        LogUtils.d(TAG ,"transferSpi : " + bufferImageLength + "/" + bufferImage.length);
        byte[] result = new byte[8];
        // The capture command carries a two-byte zero payload, giving an 8-byte frame that matches
        // the 8-byte result buffer.
        byte[] package_ = pack(0xE10C, BytesUtils.short2BytesHigh((short) 0));
        int wr  = fingerDriver.transfer(package_, result, result.length);//获取指纹图片
        if (wr != result.length) {
            MxError ERR = MxErrorCode.FAILED_TO_WRITE_DATA;
            ERR.bindReason("WRITE RETURNS : " + wr);
            return MxResult.<MxImage>CreateFail(ERR);
        }
        LogUtils.i(TAG, "transferSpi  Result : ["+ HexStringUtils.toString(wr,4)+""+HexStringUtils.bytesToHexString(package_, 8) +""+ HexStringUtils.bytesToHexString(result, 8)+"]");
        SystemClock.sleep(IMAGE_DELAY);
        byte[] receive = new byte[8];
        // Polls the capture status up to 25 times, 10 ms apart, stopping early on 0x3000; a short
        // read aborts at once, and after the last attempt the chunk reads follow either way.
        for (int i = 0; i < 25; i++) {
            int ret = this.readFromSpi(new byte[]{(byte) 0xE1, 0x0C}, receive, receive.length, receive.length);
            if (ret != receive.length) {
                return MxResult.<MxImage>CreateFail(MxErrorCode.FAILED_TO_READ_DATA);
            }
            LogUtils.i(TAG, "transferSpi  Result : [" + HexStringUtils.toString(ret,4) + "" + HexStringUtils.bytesToHexString(receive, 8) + "]");
            PKG pkg = unPack(receive);
            if (pkg.state == 0x3000)
                break;
            SystemClock.sleep(10);
        }

        /**
         * 每次读取4096字节
         */
        byte[] rx_body = new byte[4096];


        // Chunks are requested by index 1 to 15, each with command 0xE011 and the index as a
        // two-byte big-endian payload, and appended in that order.
        for (int idx = 1; idx < 16; idx++) {
            LogUtils.d(TAG ,"transferSpi : " + bufferImageLength + "/" + bufferImage.length + " , index " + idx);
            /**
             * 开始获取数据
             */
            result = new byte[8];
            package_ = pack(0xE011, BytesUtils.short2BytesHigh((short) idx));
            wr  = fingerDriver.transfer(package_, result, result.length);//获取指纹图片
            if (wr != result.length) {
                MxError ERR = MxErrorCode.FAILED_TO_WRITE_DATA;
                ERR.bindReason("WRITE RETURNS : " + wr);
                return MxResult.<MxImage>CreateFail(ERR);
            }
            LogUtils.i(TAG, "transferSpi  Result : [" + HexStringUtils.toString(wr, 4) + "" + HexStringUtils.bytesToHexString(package_, 8) + "" + HexStringUtils.bytesToHexString(result, 8) + "]");
            int  rb = rx_body.length;
            // For the last chunk the expected length 2680 only changes the header readFromSpi
            // searches for (length field 2674); the buffer of 4096 bytes must still be filled, as
            // for chunks 1 to 14 whose field is 4090.
            if (idx == 15) {
                rb = 2680;
            }
            int ret = this.readFromSpi(new byte[]{(byte) 0xE0, 0x11}, rx_body, rb, rx_body.length);
            if (ret != rx_body.length)  {
                return MxResult.<MxImage>CreateFail(MxErrorCode.FAILED_TO_READ_DATA);
            }
            LogUtils.v(TAG, "transferSpi  Result : [" + HexStringUtils.toString(ret, 4) + "" + HexStringUtils.bytesToHexString(rx_body, 32) + "| 32+16 | " + HexStringUtils.bytesToHexString(Arrays.copyOfRange(rx_body, 4080, 4096)) + "]");

            PKG pkg = unPack(rx_body);
            // The checksum is the sum of command, length, state and payload bytes truncated to a
            // short, compared with the two bytes after the payload; the empty-payload test catches
            // frames whose length field did not fit the buffer.
            short sum = (short) BytesUtils.sum(rx_body, 0, 6 + pkg.data.length);
            if (pkg.sum != sum || pkg.data.length == 0) {
                MxError ERR = MxErrorCode.FAILED_TO_READ_DATA;
                ERR.bindReason("SUM ERROR : pkg.sum : " + pkg.sum + " != sum : " + sum);
                return MxResult.<MxImage>CreateFail(ERR);
            }
            // Guards the copy so a chunk can never write past the end of the image buffer.
            if ((pkg.data.length + bufferImageLength) > bufferImage.length) {
                MxError ERR = MxErrorCode.FAILED_TO_READ_DATA;
                ERR.bindReason("Image BufferLen ERROR : " + (pkg.data.length + bufferImageLength));
                return MxResult.<MxImage>CreateFail(ERR);
            }
            System.arraycopy(pkg.data, 0, bufferImage, bufferImageLength, pkg.data.length);
            bufferImageLength += pkg.data.length;
        }

        // The logged first figure subtracts the fixed 170 ms wait from the total elapsed time.
        long et = System.currentTimeMillis();
        LogUtils.d(TAG  , "testImage: Time   : "+(et-st-IMAGE_DELAY)+"/"+(et-st));

        // A full image needs exactly width × height bytes; a shortfall after all 15 chunks is a
        // read failure.
        if (bufferImageLength != bufferImage.length) {
            MxError ERR = MxErrorCode.FAILED_TO_READ_DATA;
            ERR.bindReason("Image BufferLen ERROR : " + bufferImageLength);
            return MxResult.<MxImage>CreateFail(ERR);
        }
        return MxResult.<MxImage>CreateSuccess(new MxImage(mImageWidth, mImageHeight, 1,bufferImage));
    }

    @Override
    public MxResult<byte[]> algHandshake(byte[] sendBuffer, int sendLength, int timeOut) {
        return null;
    }

    @Override
    public MxResult<Boolean> importCertificate(int certificateNumber, int certificateLength, byte[] certificate) {
        return null;
    }

    @Override
    public MxResult<byte[]> exportCertificate(int certificateNumber) {
        return null;
    }

    @Override
    public MxResult<byte[]> digest(int algorithmType, int dataLength, byte[] data) {
        return null;
    }

    @Override
    public MxResult<Boolean> genRSAKeyAir(int keyNumber) {
        return null;
    }

    @Override
    public MxResult<byte[]> outRSAKeyAir(int keyNumber) {
        return null;
    }

    @Override
    public MxResult<byte[]> signData(int keyNumber, int dataLength, byte[] data) {
        return null;
    }

    @Override
    public MxResult<byte[]> captureCompressEncryptAndSign(CaptureRequest captureRequest, CaptureDetail captureDetail, MXDigitalid digitalId, byte[] pubkeyData, int mosipX509PubLen, byte[] thumbPrint, int thumbPrintLen) {
        return null;
    }

    @Override
    public MxResult<String> getDevUUID() {
        return null;
    }

    @Override
    public MxResult<String[]> getManufacturerInfo() {
        return null;
    }

    @Override
    public MxResult<Boolean> enterUpgrade(int upgradeType, byte[] headData) {
        return null;
    }

    @Override
    public MxResult<Boolean> upgrade(int index, byte[] data) {
        return null;
    }

    /**
     * 固件升级.
     *
     * 首次下发  ：E1 08 [长度]
     * 等待大概3秒
     * 查询      ：E1 08 [长度]
     * 下发升级包：E1 09 02 00 [数据]
     * 查询      ：E1 09
     *
     * @param data  升级包数据
     * @return 升级结果
     */
    public final MxResult<Boolean> updateFirmware(byte[] data) {

        LogUtils.i(TAG, "updateFirmware , into update , dataLen %s " , data.length);

        // The first frame carries the upgrade size as a 4-byte big-endian payload, making a
        // 10-byte frame.
        byte[] pkg = pack(0xE108,BytesUtils.int2BytesHigh(data.length));
        byte[] rx = new byte[pkg.length];
        int dr = this.fingerDriver.transfer(pkg, rx, pkg.length);
        if (dr != rx.length) {
            LogUtils.w(TAG, "updateFirmware fail ! ERR_IO , transferLen : %s", dr);
            MxError ERR = MxErrorCode.FAILED_TO_WRITE_DATA;
            ERR.bindReason("WRITE RETURNS : " + dr);
            return MxResult.<Boolean>CreateFail(ERR);
        }
        LogUtils.d(TAG, "transferSpi : [" + HexStringUtils.toString(dr,4)+""+HexStringUtils.bytesToHexString(pkg)+""+HexStringUtils.bytesToHexString(rx)+"]");


        // Waits three seconds for the module to get ready, then resends the same size frame as the
        // query step.
        SystemClock.sleep(3000);
        LogUtils.i(TAG, "updateFirmware , wait ready");
        pkg = pack(0xE108,BytesUtils.int2BytesHigh(data.length));
        rx = new byte[pkg.length];
        dr = this.fingerDriver.transfer(pkg, rx, pkg.length);
        if (dr != rx.length) {
            LogUtils.w(TAG, "updateFirmware fail ! ERR_IO , transferLen : %s", dr);
            MxError ERR = MxErrorCode.FAILED_TO_WRITE_DATA;
            ERR.bindReason("WRITE RETURNS : " + dr);
            return MxResult.<Boolean>CreateFail(ERR);
        }
        LogUtils.d(TAG, "transferSpi : [" + HexStringUtils.toString(dr,4)+""+HexStringUtils.bytesToHexString(pkg)+""+HexStringUtils.bytesToHexString(rx)+"]");

        rx = new byte[8];
        // Only the first two bytes of pkg (E1 08) are used as the header command; with 8 expected
        // bytes the searched length field is 2.
        int rl = this.readFromSpi(pkg, rx, rx.length, rx.length);
        if (rl != rx.length) {
            LogUtils.w(TAG, "updateFirmware fail ! ERR_IO , readLen : %s", rl);
            return MxResult.<Boolean>CreateFail(MxErrorCode.FAILED_TO_READ_DATA);
        }
        LogUtils.d(TAG, "transferSpi : [" + HexStringUtils.toString(rl,4)+""+HexStringUtils.bytesToHexString(rx)+"]");

        PKG pk = unPack(rx);
        if (pk.state != 0x3000) {
            LogUtils.w(TAG, "updateFirmware fail ! ERR_CHECK , PKG : %s", pk);
            MxError ERR = MxErrorCode.INSTRUCTION_EXECUTION_EXCEPTION;
            ERR.bindReason("SW1 RETURNS : " + pk.state);
            LogUtils.v(TAG, "response , sw1Error [%d] " , pk.state);
            return MxResult.<Boolean>CreateFail(pk.state, ERR);
        }

        LogUtils.i(TAG, "updateFirmware , download code ");
        // Blocks start at offset data.length − length. For 1200 bytes they start at 0, 512 and
        // 1024; the last holds 176 bytes plus zero padding, so every block frame has length field
        // 512 and is 518 bytes long.
        int length = data.length;
        while (length > 0) {
            int l = Math.min(length, 512);//MAX 512, single
            LogUtils.d(TAG, "updateFirmware , download code , remaining:[%d],total:[%d],all:[%d]", length, l,data.length);
            byte[] code = Arrays.copyOfRange(data, data.length - length, data.length - length + l);
            if (code.length < 512) {
                code = Arrays.copyOf(code, 512);
            }
            LogUtils.v(TAG, "transferSpi Code : [" + HexStringUtils.bytesToHexString(code) + "]");
            pkg = pack(0xE109, code);
            rx = new byte[pkg.length];
            dr = this.fingerDriver.transfer(pkg, rx, pkg.length);
            LogUtils.d(TAG, "transferSpi : [" + HexStringUtils.toString(dr,4) + "" + HexStringUtils.bytesToHexString(pkg, 64) + "" + HexStringUtils.bytesToHexString(rx, 64) + "]");
            if (dr != pkg.length) {
                LogUtils.w(TAG, "updateFirmware fail ! ERR_IO , transferLen : %s", dr);
                MxError ERR = MxErrorCode.FAILED_TO_WRITE_DATA;
                ERR.bindReason("WRITE RETURNS : " + dr);
                return MxResult.<Boolean>CreateFail(ERR);
            }

            // After each block the module gets 100 ms before its status is read; any write, read
            // or state failure returns at once, leaving earlier blocks already sent.
            SystemClock.sleep(100);//需要加延迟
            byte[] rxa = new byte[8];
            byte[] cmd = new byte[]{(byte) 0xE1, 0x09};
            rl = this.readFromSpi(cmd, rxa, rxa.length, rxa.length);
            LogUtils.d(TAG, "transferSpi : [" + HexStringUtils.toString(rl,4) + "" + HexStringUtils.bytesToHexString(cmd) + "" + HexStringUtils.bytesToHexString(rxa) + "]");
            if (rl != rxa.length) {
                LogUtils.w(TAG, "updateFirmware fail ! ERR_IO , readLen : %s", rl);
                return MxResult.<Boolean>CreateFail(MxErrorCode.FAILED_TO_READ_DATA);
            }
            pk = unPack(rxa);
            if (pk.state != 0x3000) {
                LogUtils.w(TAG, "updateFirmware fail ! ERR_CHECK , PKG : %s", pk);
                MxError ERR = MxErrorCode.INSTRUCTION_EXECUTION_EXCEPTION;
                ERR.bindReason("SW1 RETURNS : " + pk.state);
                LogUtils.v(TAG, "response , sw1Error [%d] " , pk.state);

                return MxResult.<Boolean>CreateFail(pk.state, ERR);
            }
            // Remaining length drops only after the module confirms the block, so the next offset
            // advances by exactly one block.
            length -= l;
        }
        LogUtils.i(TAG, "updateFirmware success ");
        return MxResult.<Boolean>CreateSuccess(true);
    }

    /*
     * SPI 数据传输.
     * 协议数据构建为 [CMD][2] [LL][2] [DATA] [SUM][2]
     * 每次获取需要传输并不确定数据长度，端需要循环发送数据并识别。
     *
     * 传输后数据并不是从 0x00 传起，需要注意漏数据
     *
     * 数据收集时核心逻辑：先在接收数据中查找包头(两字节命令码 + 长度)，
     * 找到后复制包头及其后的数据，之后循环补读数据，直到读满缓冲区或超时。
     */
    /**
     * SPI 读取数据实现.
     *
     * @param rx_tx_head 接收数据包头.
     * @param recvBuffer 接收数据的缓冲区.
     * @param rl         实际需要读取的数据长度.
     * @param receiveLen 缓冲区的最大容量.
     * @return 返回实际读取数据的长度.
     */
    private int readFromSpi(byte[] rx_tx_head, byte[] recvBuffer, int rl, int receiveLen) {
        // One 500 ms deadline covers the whole read, counted from entry; on expiry the partial
        // count is returned and callers treat it as a read failure.
        long ft = System.currentTimeMillis() +IO_TIMEOUT;

        //获取数据总长度
        int total , head , l=0 ;
        // tx stays all zeros, so each transfer only clocks bytes in from the module while rx
        // receives them.
        byte[] rx = new byte[receiveLen];
        byte[] tx = new byte[receiveLen];
        // The search key is the two command bytes plus the big-endian value rl − 6; for rl = 8 and
        // command E1 0B it is E1 0B 00 02.
        byte[] len = BytesUtils.short2BytesHigh((short) (rl - 6));
        byte[] rk = new byte[]{rx_tx_head[0],rx_tx_head[1], len[0], len[1]};
        // Each pass requests the bytes still missing from a full receiveLen buffer; the loop ends
        // when the buffer is full or the deadline passes.
        for (total = 0 , head = 0 ; ( total = rx.length - l) > 0 &&  System.currentTimeMillis() < ft ; ) {
            int dr = this.fingerDriver.transfer(tx, rx, total);

            //判断是否为头包数据
            int found =  -1, i = 0;
            // head counts key bytes matched so far and is kept across passes, so a key split over
            // two transfers still matches; a mismatching byte resets the count to zero.
            if (head < rk.length) {
                for (; i < dr; i++) {
                    if (rx[i] == rk[head])
                        head++;
                    else
                        head = 0;
                    if (head == rk.length) {
                        found = i + 1;
                        break;
                    }
                }
                // Until the key is found nothing is copied, so any bytes that arrive ahead of the
                // header are discarded.
                if (found == -1) {//没找到继续
                    continue;
                }
            }

            if (found != -1) {
                // The key is copied from rk rather than rx, so recvBuffer always starts with the
                // expected header even when it arrived split across transfers.
                System.arraycopy(rk, 0, recvBuffer, 0, rk.length);//复制头包数据 防止头包数据丢包
                l += rk.length;
                // Only the bytes following the key in this transfer are taken, capped by the space
                // left in the buffer.
                int len2 = Math.min(total - found, rx.length - l);//长包数据在后
                System.arraycopy(rx, found, recvBuffer, l, len2);
                l += len2;
            } else {
                // Once the header has been found, later passes append their whole transfer after
                // the data already collected.
                System.arraycopy(rx, 0, recvBuffer, l, total);
                l += total;
            }
        }
        return l;
    }

    /**
     * 组装成协议包.
     * 该协议包为  [CMD][2] [LL][2]  [DATA]   [SUM][2]
     * 命令码 + 数据长度 + 数据 + 校验值
     *
     * @param command 命令码.
     * @param data    数据.
     * @return 相应的协议数据包.
     */
    private byte[] pack(int command, byte[] data) {
        // A null payload yields a bare 6-byte frame: command, zero length and checksum.
        int len = (null == data ? 0 : data.length);
        byte[] buffer = new byte[6 + len];
        byte[] con = BytesUtils.short2BytesHigh((short) command);
        System.arraycopy(con, 0, buffer, 0, 2);
        byte[] length = BytesUtils.short2BytesHigh((short) len);
        System.arraycopy(length, 0, buffer, 2, 2);
        if (len != 0)
            System.arraycopy(data, 0, buffer, 4, len);
        // The checksum covers command, length field and payload, is truncated to a short and
        // stored big-endian in the last two bytes.
        int sum = BytesUtils.sum(buffer, 0, len + 4);
        byte[] xs = BytesUtils.short2BytesHigh((short) sum);
        System.arraycopy(xs, 0, buffer, 4 + len, 2);
        return buffer;
    }

    /**
     * 解包.
     *
     * @param rep 需要解包的协议数据.
     * @return 具体的PKG.
     */
    private PKG unPack(byte[] rep) {
        // The length field counts the two-byte state plus the payload, hence the subtraction; a
        // field of 22 yields 20 payload bytes at offset 6 and a checksum read from offsets 26 and
        // 27.
        int command = BytesUtils.bytes2ShortHigh(rep) & 0X0000FFFF;
        int length  = (((rep[2] & 0xFF) << 8) | (rep[3] & 0xFF)) - 2;
        int state   = (((rep[4] & 0xFF) << 8) | (rep[5] & 0xFF));
        byte[] data = null;
        short sum;
        // The payload plus the 8 bytes of header, state and checksum must fit in rep; a field of 0
        // or 1 makes length negative. Either case gives an empty payload and a sum of −1 instead
        // of reading out of range.
        if (length > (rep.length - 8) || length < 0) {
            data = new byte[0];
            sum = -1;
        } else {
            data = Arrays.copyOfRange(rep, 6, 6 + length);
            sum = BytesUtils.bytes2ShortHigh(rep, 6 + length);
        }
        return new PKG(command, state, data, sum);
    }

    /**
     * Parsed reply: command is the unsigned command code, state the module status word, data the
     * payload and sum the checksum read from the frame, which callers compare themselves.
     */
    static class PKG {
        public PKG(int command, int state, byte[] data, short sum) {
            this.command = command;
            this.state = state;
            this.data = data;
            this.sum = sum;
        }

        int    command ;
        int    state   ;
        byte[] data    ;
        short  sum     ;

        @Override
        public String toString() {
            return "PKG{" +
                    "command=" + Integer.toHexString(command) +
                    ", MxResult=" + Integer.toHexString(state) +
                    ", data=" + data.length +
                    ", sum=" + Integer.toHexString(sum) +
                    '}';
        }
    }
}
