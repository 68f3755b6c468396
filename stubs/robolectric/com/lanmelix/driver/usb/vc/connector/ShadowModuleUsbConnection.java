/*
 * Stand-in for the USB-VC link to the fingerprint module (android.hardware.usb under Robolectric):
 * plugIn registers the module with ShadowUsbManager as VID 0x0416 / PID 0x5011 with permission,
 * interface 1 holding endpoint 0 IN and endpoint 1 OUT; this UsbDeviceConnection shadow hands what
 * MxUsbDriver writes to OUT to the module and answers reads from IN with its reply.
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

@Implements(UsbDeviceConnection.class)
public class ShadowModuleUsbConnection extends ShadowUsbDeviceConnection {

    private static final String DEVICE_NAME = "/dev/bus/usb/001/002";

    @RealObject
    private UsbDeviceConnection realConnection;

    /** Plugs the module into the USB host as a VC device whose endpoints take maxPacket bytes. */
    public static void plugIn(Context context, FingerModule module, int maxPacket) {
        UsbInterface control = new UsbInterface(0, 0, "control", UsbConstants.USB_CLASS_COMM, 2, 1);
        UsbInterface data = new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, maxPacket, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, maxPacket, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "vc", 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{control, data});
        UsbDevice device = new UsbDevice.Builder(DEVICE_NAME, FingerApiFactory.VC_VID, FingerApiFactory.VC_PID,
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
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
        FingerModule module = FingerModule.BUS.get(device.getDeviceName());
        if (module == null) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            int read = module.read(buffer, offset, length);
            return read > 0 ? read : -1;
        }
        module.write(buffer, offset, length);
        return length;
    }
}
