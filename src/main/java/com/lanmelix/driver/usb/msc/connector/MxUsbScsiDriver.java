/*
 * Runs SCSI commands over the USB Mass Storage Bulk-Only Transport, using the connection and
 * endpoints that MxUsbDriver opens. execScsiCommand works in three steps that must stay in this
 * order. sendCbw sends a 31-byte Command Block Wrapper, then an optional data stage runs on the
 * bulk in or out endpoint, then receiveCsw reads the 13-byte Command Status Wrapper. When the
 * transport or the device status fails, the code sends the Bulk-Only reset and clears endpoint
 * halts so the next command starts in step. onlyWrite and onlyRead skip the wrappers and do raw
 * chunked bulk transfers under one overall timeout.
 */
package com.lanmelix.driver.usb.msc.connector;

import android.content.Context;

import com.lanmelix.common.LogUtils;
import com.lanmelix.driver.usb.vc.connector.MxUsbDriver;
import com.lanmelix.utils.HexStringUtils;

public class MxUsbScsiDriver extends MxUsbDriver {
    private static final String TAG = "MxUsbScsiDriver";
    private static final String CBW_HEAD = "USBC";
    private static final String CSW_HEAD = "USBS";
    /**
     * Largest single bulk read in execScsiCommand's data-in stage; onlyRead also uses it as its
     * chunk size.
     */
    private static final int MSC_MAX_TRANSFER = 16 * 1024;
    /**
     * All four codes are negative, so callers can tell them apart from a data-stage byte count,
     * which is zero or more.
     */
    public static final int CODE_ERROR_CONNECTION = -1;
    public static final int CODE_ERROR_CSW = -2;
    public static final int CODE_ERROR_SCSI_FAIL = -3;
    public static final int CODE_ERROR_SCSI_ERROR = -4;
    public MxUsbScsiDriver(Context context, int vid, int pid) {
        super(context, vid, pid);
    }

    public MxUsbScsiDriver(Context context, VidPid... vidPids) {
        super(context, vidPids);
    }

    /**
     * A non-zero type means data-in (device to host) and zero means data-out. On CSW status 0 it
     * returns the bytes moved in the data stage, otherwise a negative code; it returns
     * CODE_ERROR_CONNECTION at once if no connection is open.
     */
    public final synchronized int execScsiCommand(byte[] cmd, int cmdLen, int type, byte[] data, int offset, int nsize, int timeout) {
        if (!isOpen()) return CODE_ERROR_CONNECTION;

        int result = 0;
        int flag;
        int bytesTransferred = 0;
        // cmdLen and type are narrowed to byte, so only their low 8 bits reach the wrapper.
        result = sendCbw(cmd, (byte) cmdLen, (byte) type, nsize);
        if (result != 0) {
            return result;
        }
        // With nsize 0 there is no data stage, and the status wrapper follows the command wrapper
        // directly.
        if (nsize != 0) {
            if (type != 0) {
                int tot = 0;
                int timeLeft = timeout;
                int nByteIO = 0;
                while (tot < nsize && timeLeft > 0) {
                    // Reads go in chunks of at most 16 KiB: nsize 40000 asks for 16384, 16384,
                    // then 7232.
                    nByteIO = Math.min(nsize - tot, MSC_MAX_TRANSFER);
                    long u32stampStart = System.currentTimeMillis();
                    int transferred = usbConnection.bulkTransfer(inEndPoint, data, offset + tot, nByteIO, timeLeft);
                    if (transferred < 0) {
                        // A negative transfer ends the loop and keeps the partial count; the
                        // status wrapper is still read afterwards.
                        break;
                    }
                    tot += transferred;
                    // Each chunk's elapsed time is taken off the shared budget, so timeout bounds
                    // the whole data stage and a short total is kept once it runs out.
                    timeLeft -= (int) (System.currentTimeMillis() - u32stampStart);
                }
                bytesTransferred = tot;
                if (bytesTransferred < 0) {
                    clearHalt(inEndPoint.getAddress());
                }
                LogUtils.v(TAG, "receivedData , data [%s] ", HexStringUtils.bytesToHexString(data));
            } else {
                LogUtils.v(TAG, "sendData , data [%s] ", HexStringUtils.bytesToHexString(data));
                // The whole data-out stage is one transfer with the full timeout; any short count
                // clears the halt on the out endpoint before the status is read.
                bytesTransferred = usbConnection.bulkTransfer(outEndPoint, data, offset, nsize, timeout);
                if (bytesTransferred != nsize) {
                    clearHalt(outEndPoint.getAddress());
                }
            }
        }

        flag = receiveCsw();
        // The status wrapper decides the result: with status 0, a short data stage still returns
        // its shorter count.
        if (flag == 0) result = bytesTransferred;
        else result = flag;
        return result;
    }

    /**
     * Fills the wrapper at fixed offsets: signature in bytes 0-3, transfer length little-endian in
     * 8-11 (nsize 36 gives 24 00 00 00), direction flag in 12, command length in 14 and the
     * command block from 15. Bytes 4-7 and 13 stay zero.
     */
    protected int sendCbw(byte[] cmd, byte cmdLen, byte type, int nsize) {
        byte[] cbw = new byte[31];
        System.arraycopy(CBW_HEAD.getBytes(), 0, cbw, 0, 4);
        cbw[8] = (byte) nsize; // 低字节
        cbw[9] = (byte) (nsize >> 8);
        cbw[10] = (byte) (nsize >> 16);
        cbw[11] = (byte) (nsize >> 24); //高字节
        if (type == 0) {
            cbw[12] = (byte) 0x00;
        } else {
            // 0x80 sets the direction bit for a data-in stage.
            cbw[12] = (byte) 0x80;
        }
        cbw[14] = (byte) cmdLen;
        // cmdLen can be at most 16, since 15 + 16 fills the 31-byte buffer; a larger value, or a
        // cmd shorter than cmdLen, makes arraycopy throw.
        System.arraycopy(cmd, 0, cbw, 15, cmdLen);

        LogUtils.v(TAG, "sendCbw , cbw [%s] ", HexStringUtils.bytesToHexString(cbw));
        // The wrapper gets a 300 ms timeout, and anything but a full 31-byte send triggers reset
        // and clears both halts.
        int result = usbConnection.bulkTransfer(outEndPoint, cbw, 31, 300);
        if (result != 31) {
            reset();
            clearHalt(outEndPoint.getAddress());
            clearHalt(inEndPoint.getAddress());
            return CODE_ERROR_CONNECTION;
        }
        return 0;
    }

    /**
     * Returns 0 when the device reports the command passed, otherwise one of the negative codes.
     */
    protected int receiveCsw() {
        String strCSW_head = CSW_HEAD;
        byte[] csw = new byte[13];
        int result = usbConnection.bulkTransfer(inEndPoint, csw, 13, 1000);
        LogUtils.v(TAG, "receiveCsw , csw [%s] ", HexStringUtils.bytesToHexString(csw));
        if (result != 13) {
            // A failed status read gets one retry after clearing the in-endpoint halt; a second
            // failure gets full reset recovery.
            clearHalt(inEndPoint.getAddress());
            result = usbConnection.bulkTransfer(inEndPoint, csw, 13, 1000);
            LogUtils.v(TAG, "receiveCsw , csw1 [%s] ", HexStringUtils.bytesToHexString(csw));
            if (result != 13) {
                reset();
                clearHalt(inEndPoint.getAddress());
                clearHalt(outEndPoint.getAddress());
                return CODE_ERROR_CONNECTION;
            }
        }

        // A wrong signature means host and device are out of step, so it resets and clears both
        // halts.
        if (!(new String(csw, 0, 4).equals(strCSW_head))) {
            reset();
            clearHalt(inEndPoint.getAddress());
            clearHalt(outEndPoint.getAddress());
            return CODE_ERROR_CSW;
        }

        // Status 1 means the command failed but the transport is still in step, so no reset is
        // sent.
        if (csw[12] == 1) {
            return CODE_ERROR_SCSI_FAIL;
        }

        // Status 2 is a phase error, which needs the reset and both halt clears before the next
        // command.
        if (csw[12] == 2) {
            reset();
            clearHalt(inEndPoint.getAddress());
            clearHalt(outEndPoint.getAddress());
            return CODE_ERROR_SCSI_ERROR;
        }

        return 0;
    }

    protected final void reset() {
        // Class request to interface 0: request type 0x21 with request 0xFF is the Bulk-Only Mass
        // Storage Reset.
        usbConnection.controlTransfer(0x21, 0xff, 0, 0, null, 0, 1000);
    }

    protected final void clearHalt(int epAdress) {
        // Standard CLEAR_FEATURE (request 1) with feature ENDPOINT_HALT (value 0), sent to the
        // endpoint whose address is in wIndex.
        usbConnection.controlTransfer(0x02, 1, 0, epAdress, null, 0, 1000);
    }

    @Override
    protected int getUsbInterfaceIndex() {
        return 0;
    }

    /**
     * Writes in chunks of the out endpoint's max packet size and returns the bytes written. It
     * stops when the timeout is spent or when a transfer returns fewer than 64: with packet size
     * 64 and length 150 it writes 64, 64, then 22 and stops.
     */
    public int onlyWrite(byte[] bytes, int offset, int length, int timeout) {
        int writeL = 0;
        LogUtils.d(TAG, "write , split [%s] ", bytes);
        int splitLength = this.getMaxWritePackageSize();
        long start = System.currentTimeMillis();
        while (writeL < length) {
            int lenToReceive = Math.min(length - writeL, splitLength);
            long now = System.currentTimeMillis();
            int timeRemaining = (int) (timeout - (now - start));
            if (timeRemaining <= 0) {
                break;
            }
            LogUtils.v(TAG, "write 1");
            int transfer = write(bytes, offset + writeL, lenToReceive, timeRemaining);
            LogUtils.v(TAG, "write 3 %d ", transfer);
            if (transfer > 0) {
                writeL = writeL + transfer;
            }
            if (transfer < 64) {
                break;
            }
        }
        return writeL;
    }

    /**
     * Requests at most one 64-byte packet per read under one overall timeout. With headPackageMode it
     * stops after the first packet shorter than 64 bytes; otherwise it continues until length
     * bytes are in. A negative transfer returns the count so far.
     */
    public int onlyRead(byte[] bytes, int offset, int length, int timeout, boolean headPackageMode) {
        int readL = 0;
        int splitLength = MSC_MAX_TRANSFER;
        long start = System.currentTimeMillis();
        while (readL < length) {
            int lenToReceive = Math.min(length - readL, splitLength);
            long now = System.currentTimeMillis();
            int timeRemaining = (int) (timeout - (now - start));
            if (timeRemaining <= 0) {
                break;
            }
            LogUtils.v(TAG, "read 1, offset: "+(offset + readL)+" lenToReceive: "+lenToReceive+" timeRemaining: "+timeRemaining);
            // The 64-byte cap is smaller than splitLength, so each request asks for at most 64
            // bytes.
            int transfer = read(bytes, offset + readL, Math.min(lenToReceive, 64), timeRemaining);
            LogUtils.v(TAG, "read 3 transfer : %d ", transfer);
            // A zero transfer adds nothing; in head mode it ends the loop (0 < 64), and otherwise
            // reading goes on until the timeout runs out.
            if (transfer > 0) {
                readL = readL + transfer;
            } else if (transfer < 0) {
                LogUtils.v(TAG, "read -4 read error transfer < 0 : %d ", transfer);
                return readL;
            }
            LogUtils.v(TAG, "read 4 readL : %d ", readL);
            boolean next = false;
            if (headPackageMode) {
                // Example in head mode: transfers of 64, 64 and 20 give readL 148 and stop at the
                // short one.
                if (transfer < 64) {
                    next = false;
                } else {
                    next = true;
                }
            } else {
                if (readL >= length) {
                    next = false;
                } else {
                    next = true;
                }
            }
            if (!next) {
                break;
            }
        }
        return readL;
    }
}
