/*
 * Collects PID option values in fixed-size byte arrays and ints, and flattens them into one
 * 2766-byte buffer through getStructPoint. Byte-array setters copy their input into the start of
 * the preallocated field, and int setters assign directly. getStructPoint then lays the fields end
 * to end in declaration order, writing each int as four little-endian bytes. Setters and
 * getStructPoint can be called in any order, because the buffer is rebuilt from the fields on
 * every call.
 */
package com.lanmelix.bean;

public class PidOptions {

    /**
     * 2766 is exactly the sum of the parts: 16 + 4 + 16 + 16 + 16 + 16 + 64 + 1024 + 1024 + 32 + 4
     * + 16 + 514 + 4. Resizing or adding a field needs this size changed too, or getStructPoint
     * runs past the end.
     */
    private byte[] structPoint = new byte[2766];
    /**
     * Pid Option Version
     */
    private byte[] pidOptionVersion = new byte[16];
    /**
     * Finger Count
     */
    private int fCount = 0;
    /**
     * Finger Type
     */
    private byte[] fType = new byte[16];
    /**
     * Image Format
     */
    private byte[] format = new byte[16];
    /**
     * Position
     */
    private byte[] posh = new byte[16];
    /**
     * Pid Version
     */
    private byte[] pidVersion = new byte[16];
    /**
     * OTP
     */
    private byte[] otp = new byte[64];
    /**
     * Wadh Hash
     */
    private byte[] wadh = new byte[1024];
    /**
     * Demo
     */
    private byte[] demo = new byte[1024];
    /**
     * szTimeStamp
     */
    private byte[] szTimeStamp = new byte[32];
    /**
     * Timeout
     */
    private int timeout = 0;
    /**
     * CERTIFICATE
     */
    private byte[] ci = new byte[16];
    // utilised in session key exchange algorithm
    private byte[] rsaPublicKey514 = new byte[514];
    // utilised in session key exchange algorithm
    private int rsaPublicKey514Len = 0;

    public PidOptions() {
    }

    /**
     * Resulting offsets: pidOptionVersion 0, fCount 16, fType 20, format 36, posh 52, pidVersion
     * 68, otp 84, wadh 148, demo 1172, szTimeStamp 2196, timeout 2228, ci 2232, rsaPublicKey514
     * 2248 and its length 2762, ending at 2766. The returned array is the structPoint field
     * itself, so every call overwrites and hands back the same array.
     */
    public byte[] getStructPoint() {
        int offsize = 0;
        for (int i = 0; i < pidOptionVersion.length; i++) {
            structPoint[i + offsize] = pidOptionVersion[i];
        }
        offsize += pidOptionVersion.length;
        // Ints are split by SignedIntToByte, so an fCount of 2 becomes the bytes 02 00 00 00.
        byte[] bfCount = SignedIntToByte(fCount);
        for (int i = 0; i < bfCount.length; i++) {
            structPoint[i + offsize] = bfCount[i];
        }
        offsize += bfCount.length;
        for (int i = 0; i < fType.length; i++) {
            structPoint[i + offsize] = fType[i];
        }
        offsize += fType.length;
        for (int i = 0; i < format.length; i++) {
            structPoint[i + offsize] = format[i];
        }
        offsize += format.length;
        for (int i = 0; i < posh.length; i++) {
            structPoint[i + offsize] = posh[i];
        }
        offsize += posh.length;

        for (int i = 0; i < pidVersion.length; i++) {
            structPoint[i + offsize] = pidVersion[i];
        }
        offsize += pidVersion.length;

        for (int i = 0; i < otp.length; i++) {
            structPoint[i + offsize] = otp[i];
        }
        offsize += otp.length;
        for (int i = 0; i < wadh.length; i++) {
            structPoint[i + offsize] = wadh[i];
        }
        offsize += wadh.length;
        for (int i = 0; i < demo.length; i++) {
            structPoint[i + offsize] = demo[i];
        }
        offsize += demo.length;
        for (int i = 0; i < szTimeStamp.length; i++) {
            structPoint[i + offsize] = szTimeStamp[i];
        }
        offsize += szTimeStamp.length;
        byte[] btimeout = SignedIntToByte(timeout);
        for (int i = 0; i < btimeout.length; i++) {
            structPoint[i + offsize] = btimeout[i];
        }
        offsize += btimeout.length;
        for (int i = 0; i < ci.length; i++) {
            structPoint[i + offsize] = ci[i];
        }
        offsize += ci.length;

        for (int i = 0; i < rsaPublicKey514.length; i++) {
            structPoint[i + offsize] = rsaPublicKey514[i];
        }
        offsize += rsaPublicKey514.length;
        // The length is written as set, independent of how many key bytes were actually copied in.
        byte[] brsaPublicKey514Len = SignedIntToByte(rsaPublicKey514Len);
        for (int i = 0; i < brsaPublicKey514Len.length; i++) {
            structPoint[i + offsize] = brsaPublicKey514Len[i];
        }
        offsize += brsaPublicKey514Len.length;
        return structPoint;
    }

    public int getFCount() {
        return fCount;
    }

    public int getTimeout() {
        return timeout;
    }

    /**
     * Copies into offset 0 of the 16-byte field. Null or empty input leaves the old contents, and
     * a shorter array leaves earlier trailing bytes in place. An array longer than 16 makes
     * System.arraycopy throw IndexOutOfBoundsException. The other byte-array setters follow the
     * same rule with their own capacities.
     */
    public void setPidOptionVersion(byte[] pidOptionVersion) {
        if (pidOptionVersion != null && pidOptionVersion.length > 0) {
            System.arraycopy(pidOptionVersion, 0, this.pidOptionVersion, 0, pidOptionVersion.length);
        }

    }

    public void setfCount(int fCount) {
        this.fCount = fCount;
    }

    public void setfType(byte[] fType) {
        if (fType != null && fType.length > 0) {
            System.arraycopy(fType, 0, this.fType, 0, fType.length);
        }

    }

    public void setFormat(byte[] format) {
        if (format != null && format.length > 0) {
            System.arraycopy(format, 0, this.format, 0, format.length);
        }

    }

    public void setPosh(byte[] posh) {
        if (posh != null && posh.length > 0) {
            System.arraycopy(posh, 0, this.posh, 0, posh.length);
        }

    }

    public void setPidVersion(byte[] pidVersion) {
        if (pidVersion != null && pidVersion.length > 0) {
            System.arraycopy(pidVersion, 0, this.pidVersion, 0, pidVersion.length);
        }

    }

    public void setOtp(byte[] otp) {
        if (otp != null && otp.length > 0) {
            System.arraycopy(otp, 0, this.otp, 0, otp.length);
        }

    }

    /**
     * wadh and demo each hold up to 1024 bytes; unused bytes stay zero unless an earlier call
     * filled them.
     */
    public void setWadh(byte[] wadh) {
        if (wadh != null && wadh.length > 0) {
            System.arraycopy(wadh, 0, this.wadh, 0, wadh.length);
        }

    }

    public void setDemo(byte[] demo) {
        if (demo != null && demo.length > 0) {
            System.arraycopy(demo, 0, this.demo, 0, demo.length);
        }

    }

    public void setSzTimeStamp(byte[] szTimeStamp) {
        if (szTimeStamp != null && szTimeStamp.length > 0) {
            System.arraycopy(szTimeStamp, 0, this.szTimeStamp, 0, szTimeStamp.length);
        }

    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setCi(byte[] ci) {
        if (ci != null && ci.length > 0) {
            System.arraycopy(ci, 0, this.ci, 0, ci.length);
        }

    }

    /**
     * Capacity here is 514 bytes.
     */
    public void setRsaPublicKey514(byte[] rsaPublicKey514) {
        if (rsaPublicKey514 != null && rsaPublicKey514.length > 0) {
            System.arraycopy(rsaPublicKey514, 0, this.rsaPublicKey514, 0, rsaPublicKey514.length);
        }

    }

    /**
     * Stored unchecked; nothing compares it with the 514-byte capacity or the bytes copied.
     */
    public void setRsaPublicKey514Len(int rsaPublicKey514Len) {
        this.rsaPublicKey514Len = rsaPublicKey514Len;
    }

    // little-endian 4-byte encoding
    private byte[] SignedIntToByte(int test) {
        // Example: 300 (0x0000012C) yields {0x2C, 0x01, 0x00, 0x00}, and -1 yields four 0xFF
        // bytes, since the shifts are arithmetic and each cast keeps only the low eight bits.
        byte[] bytes = new byte[4];
        bytes[3] = (byte) (test >> 24);
        bytes[2] = (byte) (test >> 16);
        bytes[1] = (byte) (test >> 8);
        bytes[0] = (byte) test;
        return bytes;
    }


}
