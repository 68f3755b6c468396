/*
 * Drives a fingerprint device over UART, overriding the baud-rate command and adding a
 * firmware-download sequence that uses its own frame format. Each upgrade method builds a body and
 * calls requestForUpgrade. That method frames the body with packForUpgrade, writes it through the
 * inherited write, reads the reply head into a 64-byte buffer, then reads the rest of the frame
 * and checks its status byte. Successful replies are mapped to true or to a parsed value.
 * sendFirmware repeats the request once per 256-byte chunk.
 */
package com.lanmelix.driver.uart.protocol.fpr220;

import com.lanmelix.callback.DownloadProgressCallback;
import com.lanmelix.common.LogUtils;
import com.lanmelix.common.MxError;
import com.lanmelix.common.MxErrorCode;
import com.lanmelix.common.MxResult;
import com.lanmelix.common.MxResultTransformUtils;
import com.lanmelix.utils.BytesUtils;
import com.lanmelix.utils.HexStringUtils;

import java.util.Arrays;

public class MxUartProtocolFPR220 extends MxUartProtocolImplFPR220 {
    private static final String TAG = MxUartProtocolFPR220.class.getName();
    private int srn = 0;

    public MxUartProtocolFPR220() {
        this.srn = 0;
    }

    @Override
    public MxResult<Boolean> setDeviceBaudRate(int comParam) {
        byte[] ret = null;
        // result is not an outcome: it holds the 3000 ms timeout that both the write and the read
        // use.
        int result = 3000;

        // The rate's low 16 bits (LE16) go under the baud-rate command 62, as in MxUartProtocolImplFPR220.
        byte[] body = BytesUtils.short2Bytes((short) comParam);
        byte[] pack = pack(62, body);
        LogUtils.v(TAG, "request , cmd [%02X] , bodyLength [%d] , pack [%s] ", new Object[]{
                Integer.valueOf(62),
                Integer.valueOf(pack.length),
                HexStringUtils.bytesToHexString(pack)});
        body = splitBytes(pack, 1, pack.length - 2, true);
        int w = write(body, 0, body.length, result);
        if (w < 0) {
            MxError error = MxErrorCode.FAILED_TO_WRITE_DATA;
            error.bindReason("WRITE RETURNS : " + w);
            return MxResult.CreateFail(error);
        } else if (w != body.length) {
            return MxResult.CreateFail(MxErrorCode.FAILED_TO_WRITE_DATA);
        } else {
            // The reply head is read into a 64-byte buffer; the status word sits in bytes 5 and 6,
            // so fewer than 7 bytes read counts as a read failure.
            ret = new byte[64];
            LogUtils.v(TAG, "start read");
            int r = read(ret, 0, ret.length, result, true);
            LogUtils.v(TAG, "response , Head [%d],[%s] ", new Object[]{
                    Integer.valueOf(r),
                    HexStringUtils.bytesToHexString(ret)});
            // A merged status of zero means success; any other value becomes the failure code with
            // the message "sw1 error".
            return r < 7 ? MxResult.CreateFail(MxErrorCode.FAILED_TO_READ_DATA) : ((mergeByte(ret[5], ret[6]) == 0 ? MxResult.CreateSuccess(
                    Boolean.valueOf(true)) : MxResult.CreateFail(mergeByte(ret[5], ret[6]), "sw1 " +
                    "error")));
        }
    }


    public MxResult<Boolean> enterUpgradeMode() {
        // Sends command 0xF6 with an empty body; any successful reply maps to true whatever its
        // data.
        MxResult<byte[]> result = requestForUpgrade(0xf6, NULL_BYTES, 3000);
        return MxResultTransformUtils.map(result, movedData -> {
            return true;
        });
    }

    public MxResult<String> getControllerVersion() {
        MxResult<byte[]> result = requestForUpgrade(0xbb, NULL_BYTES, 3000);
        if (result.isSuccess()){
            LogUtils.v(TAG, "getControllerVersion , body [%s] ", HexStringUtils.bytesToHexString(result.getData()));
        }

        // The reply body is read as a zero-terminated string: bytes up to the first zero become
        // the version, decoded with the platform default charset, and a body with no zero is used
        // whole.
        return MxResultTransformUtils.map(result, movedData -> {
            int len = 0;
            while (len < movedData.length && movedData[len] != 0) {
                len++;
            }
            return new String(movedData, 0, len);
        });
    }

    public MxResult<Boolean> sendFirmwareSize(int firmwareSize) {
        LogUtils.v(TAG, "firmwareSize : %d",firmwareSize);

        // The size goes as four bytes from int2BytesHigh under command 0xF7.
        byte[] body = BytesUtils.int2BytesHigh(firmwareSize);
        MxResult<byte[]> result = requestForUpgrade(0xf7, body, 3000);
        return MxResultTransformUtils.map(result, movedData -> {
            return true;
        });
    }

    /**
     * Sends the image in 256-byte chunks under command 0xF8 and stops at the first failed chunk,
     * passing on its sw1, code and message. packageTotal is the chunk count rounded up: 600 bytes
     * give 3 chunks, and the last holds 88 bytes.
     */
    public MxResult<Boolean> sendFirmware(byte[] firmwareData,DownloadProgressCallback callback) {
        int index = 0;
        int packets = 0;
        byte[] command = new byte[258];
        int packageTotal = 1;
        if (firmwareData.length % 256 == 0) {
            packageTotal = firmwareData.length / 256;
        } else {
            packageTotal = (firmwareData.length / 256) + 1;
        }
        while (index < firmwareData.length) {
            command = new byte[258];

            // Every chunk but the last is copied whole. The last is copied over a buffer prefilled
            // with 0xFF, so 88 remaining bytes leave 168 padding bytes and a full 258-byte command
            // is still sent. A tail of exactly 256 bytes also takes this branch and gets no
            // padding.
            if ((index + 256) < firmwareData.length) {
                System.arraycopy(firmwareData, index, command, 2, 256);
            } else {
                int left = firmwareData.length - index;
                Arrays.fill(command, (byte) 0xFF);
                System.arraycopy(firmwareData, index, command, 2, left);
            }

            // The first two bytes carry the zero-based chunk number; packets is then incremented,
            // so the callback reports chunks done out of packageTotal.
            byte[] bytebags = BytesUtils.short2Bytes((short) packets);
            System.arraycopy(bytebags, 0, command, 0, bytebags.length);
            packets++;

            MxResult<byte[]> result = requestForUpgrade(0xf8, command, 3000);
            if (!result.isSuccess()) {
                return MxResult.CreateFail(result.getSw1(), result.getCode(), result.getMsg());
            }

            if (callback != null) {
                callback.onDownloadProgress(packets,packageTotal);
            }
            index += 256;
        }
        return MxResult.CreateSuccess(true);
    }

    public MxResult<Boolean> downloadFirmwareOver() {
        // Sends command 0xF9 with an empty body and maps any successful reply to true.
        MxResult<byte[]> result = requestForUpgrade(0xf9, NULL_BYTES, 3000);
        return MxResultTransformUtils.map(result, movedData -> {
            return true;
        });
    }

    /**
     * Frame layout: byte 0 is 0x88 and bytes 1-2 hold the short 1. Bytes 3-4 hold the body length
     * plus one for the command byte, and byte 5 is the command, followed by the body and a
     * two-byte checksum, so a frame is the body length plus 8. An empty body gives an 8-byte frame
     * whose length field is 1.
     */
    private byte[] packForUpgrade(int cmd, byte[] originalData) {

        byte[] packet = new byte[originalData.length + 8];
        packet[0] = (byte) ((0x88 & 0xFF));

        ++srn;


        int index = 1;
        byte[] s = BytesUtils.short2Bytes((short) 1);
        System.arraycopy(s, 0, packet, index, s.length);
        index += s.length;

        byte[] short2Bytes = BytesUtils.short2Bytes((short) (originalData.length + 1));
        System.arraycopy(short2Bytes, 0, packet, index, short2Bytes.length);
        index = index + short2Bytes.length;

        packet[index++] = (byte) cmd;
        System.arraycopy(originalData, 0, packet, index, originalData.length);
        index = index + originalData.length;
        // The sum starts at offset 3, where the length field begins, and its low 16 bits fill the
        // last two bytes.
        int sum = BytesUtils.sum(packet, 3, originalData.length + 6);
        LogUtils.d(TAG, "sum = %d", sum);
        short2Bytes = BytesUtils.short2Bytes((short) sum);
        System.arraycopy(short2Bytes, 0, packet, index, short2Bytes.length);
        return packet;
    }


    /**
     * Sends one framed upgrade command and returns the reply body. It fails on a short or
     * mismatched write, a short read, an impossible length or a nonzero status byte.
     */
    private MxResult<byte[]> requestForUpgrade(int cmd, byte[] databody, int timeout) {
        LogUtils.v(TAG, "request , cmd [%02X] , bodyLength [%d] , body [%s] ", cmd, databody.length,
                HexStringUtils.bytesToHexString(databody));

        byte[] inbuff = packForUpgrade(cmd, databody);

        LogUtils.v(TAG, "request , cmd [%02X] , bodyLength [%d] , pack [%s] ", cmd, inbuff.length,
                HexStringUtils.bytesToHexString(inbuff));
        int w = write(inbuff, 0, inbuff.length, timeout);
        if (w < 0) {
            MxError error = MxErrorCode.FAILED_TO_WRITE_DATA;
            error.bindReason("WRITE RETURNS : " + w);
            return MxResult.CreateFail(error);
        } else if (w != inbuff.length) {
            return MxResult.CreateFail(MxErrorCode.FAILED_TO_WRITE_DATA);
        } else {
            byte[] ret = new byte[64];
            LogUtils.v(TAG, "start read");
            int r = read(ret, 0, ret.length, timeout, true);
            LogUtils.v(TAG, "response , Head [%d],[%s] ", r, HexStringUtils.bytesToHexString(ret));

            // At least five bytes must be read before the length field in bytes 3-4 is available.
            if (r < 5) {
                return MxResult.CreateFail(MxErrorCode.FAILED_TO_READ_DATA);
            }

            int len = 0;

            // length field is stored low byte first
            byte[] len2 = new byte[]{ret[4],ret[3]};
            len = BytesUtils.bytes2ShortHigh(len2);

            LogUtils.v(TAG, "response , length [0x%02X] %d", len, len);
            // Reply frames mirror request frames, with a total size of the length field plus 7, so
            // a length of 3 means a 10-byte frame carrying 2 data bytes. A frame shorter than 6
            // bytes, or shorter than what was already read, is rejected.
            int realDataLen = len + 8 - 1;
            LogUtils.v(TAG, "response , realDataLen : %d", realDataLen);
            if (realDataLen < 6 || realDataLen < r) {
                MxError error = MxErrorCode.FAILED_TO_READ_DATA;
                error.bindReason("READ LENGTH ERROR");
                return MxResult.CreateFail(error);
            }
            byte[] responseAll = new byte[realDataLen];
            System.arraycopy(ret, 0, responseAll, 0, r);

            // Bytes beyond the first read are fetched into the tail of responseAll, and a partial
            // tail fails the request.
            int remainSize = realDataLen - r;
            LogUtils.v(TAG, "response , remainLength : %d", remainSize);
            if (remainSize > 0) {
                int readTail = read(responseAll, r, remainSize, timeout, false);
                LogUtils.v(TAG, "read 6 readTail : %d ", readTail);
                if (readTail != remainSize) {
                    MxError error = MxErrorCode.FAILED_TO_READ_DATA;
                    error.bindReason("READ LENGTH ERROR");
                    return MxResult.CreateFail(error);
                }
            }


            LogUtils.v(TAG, "response responseAll , [%s] ", HexStringUtils.bytesToHexString(responseAll));

            // Byte 5, which holds the command in requests, carries the status in replies. Any
            // nonzero value, including negative ones from sign extension, fails with
            // INSTRUCTION_EXECUTION_EXCEPTION and that value as sw1.
            int sw1 = responseAll[5];
            if ((char) sw1 != 0) {
                MxError errSw1 = MxErrorCode.INSTRUCTION_EXECUTION_EXCEPTION;
                errSw1.bindReason("SW1 RETURNS : " + sw1);
                LogUtils.v(TAG, "response , sw1Error [%d] ", sw1);
                return MxResult.CreateFail(sw1, errSw1);
            }
            byte[] responseData = null;
            // The body runs from offset 6 up to the two checksum bytes at the end; an 8-byte frame
            // yields an empty array.
            if (responseAll.length - 8 > 0) {
                responseData = Arrays.copyOfRange(responseAll, 6, responseAll.length - 8 + 6);
            } else {
                responseData = new byte[0];
            }
            if (responseData.length > 0) {
                LogUtils.v(TAG, "response responseBody , [%s] ", HexStringUtils.bytesToHexString(responseData));
            }
            return MxResult.CreateSuccess(responseData);
        }
    }
}
