/*
 * Stand-in for the USB link to the fingerprint module (android.hardware.usb under Robolectric).
 * plugIn registers the module with ShadowUsbManager, permission granted: as a VC device
 * (VID 0x0416 / PID 0x5011, interface 1) or an SM92M mass-storage device (VID 0x0401 / PID 0x542B,
 * interface 0), each interface holding endpoint 0 IN and endpoint 1 OUT. This UsbDeviceConnection
 * shadow hands what the driver writes to OUT to the module and answers reads from IN: VC bytes
 * as they are (MxUsbDriver); for mass storage the Bulk-Only Transport of MxUsbScsiDriver, a
 * 31-byte CBW ("USBC", data length LE at 8, direction at 12, CDB from 15), the data stage, then a
 * 13-byte CSW ("USBS", status at 12), with CDB 0x71 carrying a request and 0x72 its answer (CDB byte 1 = 01
 * marks them encrypted), and CDB 0x70 reading the sensor's frame (piece at CDB byte 2).
 */
package com.lanmelix.driver.usb.vc.connector;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.lanmelix.driver.FingerApiFactory;
import com.lanmelix.driver.FingerModule;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@Implements(UsbDeviceConnection.class)
public class ShadowModuleUsbConnection extends ShadowUsbDeviceConnection {

    private static final String DEVICE_NAME = "/dev/bus/usb/001/002";

    @RealObject
    private UsbDeviceConnection realConnection;
    /** Mass storage: the OUT data stage the last CBW announced, and what waits to be read from IN. */
    private int outLength;
    private boolean outSealed;
    private final ByteArrayOutputStream outData = new ByteArrayOutputStream();
    private byte[] in = new byte[0];

    /** Plugs the module into the USB host as a VC device, or as an SM92M mass-storage device. */
    public static void plugIn(Context context, FingerModule module, boolean massStorage) {
        UsbInterface data = massStorage
                ? new UsbInterface(0, 0, "msc", UsbConstants.USB_CLASS_MASS_STORAGE, 6, 0x50)
                : new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "module", 0x80, 50);
        configuration.setInterfaces(massStorage ? new Parcelable[]{data}
                : new Parcelable[]{new UsbInterface(0, 0, "control", UsbConstants.USB_CLASS_COMM, 2, 1), data});
        UsbDevice device = new UsbDevice.Builder(DEVICE_NAME,
                massStorage ? FingerApiFactory.MSC_VID : FingerApiFactory.VC_VID,
                massStorage ? FingerApiFactory.MSC_PID : FingerApiFactory.VC_PID,
                0, 0, 0, "module", "fingerprint module", "1.0", new UsbConfiguration[]{configuration},
                null, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "";
                    }
                });
        module.plugInto(DEVICE_NAME);
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        ((ShadowUsbManager) Shadow.extract(usbManager)).addOrUpdateUsbDevice(device, true);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
        FingerModule module = FingerModule.BUS.get(device.getDeviceName());
        boolean fromDevice = endpoint.getDirection() == UsbConstants.USB_DIR_IN;
        if (module == null) {
            return -1;
        }
        if (device.getProductId() != FingerApiFactory.MSC_PID) {
            if (fromDevice) {
                int read = module.read(buffer, offset, length);
                return read > 0 ? read : -1;
            }
            module.write(buffer, offset, length);
            return length;
        }
        if (fromDevice) {
            int read = Math.min(length, in.length);
            System.arraycopy(in, 0, buffer, offset, read);
            in = Arrays.copyOfRange(in, read, in.length);
            return read > 0 ? read : -1;
        }
        boolean isCbw = length == 31 && new String(buffer, offset, 4, StandardCharsets.US_ASCII).equals("USBC");
        if (outLength == 0 && isCbw) {
            ByteBuffer cbw = ByteBuffer.wrap(buffer, offset, 31).slice().order(ByteOrder.LITTLE_ENDIAN);
            int cdb = cbw.get(15) & 0xFF;
            int dataLength = cbw.getInt(8);
            if (cdb == 0x72) {
                in = module.mscResponse(dataLength);
                status(0);
            } else if (cdb == 0x71 && dataLength > 0) {
                outLength = dataLength;
                outSealed = cbw.get(16) == 0x01;
            } else if (cdb == 0x70) {
                in = module.mscFrame(cbw.get(17) & 0xFF, dataLength);
                status(0);
            } else {
                status(1);
            }
            return length;
        }
        outData.write(buffer, offset, length);
        if (outData.size() >= outLength) {
            module.mscRequest(outData.toByteArray(), outSealed);
            outData.reset();
            outLength = 0;
            status(0);
        }
        return length;
    }

    /** Queues the CSW after what waits on IN: 0 passed, 1 failed. */
    private void status(int status) {
        byte[] csw = ByteBuffer.allocate(13).put("USBS".getBytes(StandardCharsets.US_ASCII)).put(12, (byte) status)
                .array();
        byte[] queued = Arrays.copyOf(in, in.length + csw.length);
        System.arraycopy(csw, 0, queued, in.length, csw.length);
        in = queued;
    }
}
