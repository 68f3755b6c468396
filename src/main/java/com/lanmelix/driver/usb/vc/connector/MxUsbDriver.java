/*
 * Opens a USB device whose vendor and product IDs match one of the VidPid pairs given at
 * construction, then offers raw bulk reads and writes on it. open(int) registers a broadcast
 * receiver and tries each pair in order. The private open scans UsbManager's device list, asks for
 * permission when needed, claims the interface chosen by getUsbInterfaceIndex and uses its
 * endpoints 0 and 1 as in and out. The receiver shares state with open: it wakes a thread waiting
 * on permissionLock, closes the connection when the open device detaches and reopens it on a
 * matching attach.
 */
package com.lanmelix.driver.usb.vc.connector;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Looper;

import com.lanmelix.common.LogUtils;

import java.util.HashMap;

public class MxUsbDriver implements MxFingerDriver {
    private static final String TAG = "MxUsbDriver";

    /**
     * The PendingIntent and the receiver's filter both use this action, so the permission answer
     * reaches mUsbReceiver.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    /** The longest wait, in ms, for the answer to a permission request. */
    private static final long PERMISSION_WAIT = 10000;

    /**
     * Set by the private open; close drops only the connection, and clears usbDevice only for flag
     * 0.
     */
    protected UsbInterface usbInterface;
    protected UsbEndpoint inEndPoint;
    protected UsbEndpoint outEndPoint;
    protected UsbDevice usbDevice;
    protected UsbDeviceConnection usbConnection;
    protected Context context;
    private VidPid[] vidPids;
    /**
     * Shared by open, which waits on it, and the receiver, which notifies it on a permission
     * answer.
     */
    private final Object permissionLock = new Object();

    /**
     * Guards against registering or unregistering the receiver twice.
     */
    private volatile boolean registered = false;

    public MxUsbDriver(Context context, VidPid... vidPids) {
        this.context = context;
        this.vidPids = vidPids;
        // Only a null array is rejected; calling with no pairs gives an empty array, and open then
        // returns -524005 without searching.
        if (this.vidPids == null) {
            throw new NullPointerException("please provide pid and vid !");
        }
    }

    public MxUsbDriver(Context context, int vid, int pid) {
        this(context, new VidPid(vid, pid));
    }

    @Override
    public synchronized int open(int flag) {
        if (context == null) {
            throw new NullPointerException("context is null !");
        }
        if (isOpen()) {
            return 0;
        }
        regUsbMonitor();
        for (VidPid vidPid : vidPids) {
            int result = open(vidPid.vid, vidPid.pid);
            // -524005: no matching device found, try the next vid/pid
            if (result != -524005) {
                return result;
            }
        }
        return -524005;
    }

    @Override
    public synchronized int close(int flag) {
        LogUtils.v(TAG, "close flag[%s]", flag);
        // Flag 0 forgets the device and unregisters the receiver. Other flags keep both, so a
        // later attach broadcast can reopen the same IDs.
        if (flag == 0) {
            usbDevice = null;
            unRegUsbMonitor();
        }
        if (usbConnection != null) {
            usbConnection.releaseInterface(usbInterface);
            usbConnection.close();
            usbConnection = null;
        }
        return 0;
    }

    @Override
    public boolean isOpen() {
        return usbConnection != null;
    }

    @Override
    public synchronized int write(byte[] bytes, int off, int length, long timeout) {
        if (!isOpen()) {
            return -1;
        }
        LogUtils.v(TAG, "write 2");
        return usbConnection.bulkTransfer(outEndPoint, bytes, off, length, (int) timeout);
    }

    @Override
    public synchronized int read(byte[] bytes, int offset, int length, long timeout) {
        if (!isOpen()) {
            return -1;
        }
        LogUtils.v(TAG, "read 2");
        return usbConnection.bulkTransfer(inEndPoint, bytes, offset, length, (int) timeout);
    }

    /**
     * Only the first listed device with matching IDs is used, and it returns on every path once
     * one matches.
     */
    private synchronized int open(int vid, int pid) {
        LogUtils.v(TAG, "open vid 1 [0x%s],pid[0x%s]", Integer.toHexString(vid), Integer.toHexString(pid));
        LogUtils.v(TAG, "open vid 2 [%d],pid[%d]", vid, pid);
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        for (UsbDevice device : deviceList.values()) {
            if (vid == device.getVendorId() && pid == device.getProductId()) {
                if (!usbManager.hasPermission(device)) {
                    PendingIntent pi;
                    // From API 31 the PendingIntent gets an explicit mutability flag, immutable
                    // here.
                    if (Build.VERSION.SDK_INT >= 31) {
                        pi = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE);
                    } else {
                        pi = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_MUTABLE);
                    }
                    usbManager.requestPermission(device, pi);
                    LogUtils.v(TAG, "wait permission");
                    // On the main thread the permission broadcast would arrive on this same
                    // blocked thread, so there is no wait. The check below then returns -524006
                    // unless permission was already granted, and the caller must retry. Elsewhere
                    // the wait is bounded: an answer that came before it, or a main thread held up
                    // on this driver's lock, would otherwise leave it waiting for ever.
                    if (!isMainThread()) {
                        synchronized (permissionLock) {
                            try {
                                permissionLock.wait(PERMISSION_WAIT);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (!usbManager.hasPermission(device)) {
                        return -524006;
                    }
                }
                usbDevice = device;
                usbInterface = usbDevice.getInterface(getUsbInterfaceIndex());
                // Assumes the interface lists its in endpoint at index 0 and its out endpoint at
                // index 1.
                inEndPoint = usbInterface.getEndpoint(0);
                outEndPoint = usbInterface.getEndpoint(1);
                usbConnection = usbManager.openDevice(usbDevice);
                // When the device cannot be opened, the device, interface and endpoints stay set
                // but isOpen stays false.
                if (usbConnection == null) {
                    return -1;
                }
                // Forcing the claim detaches any kernel driver bound to the interface.
                usbConnection.claimInterface(usbInterface, true);

                int fd = usbConnection.getFileDescriptor();

                LogUtils.v(TAG, "open vid 3 [0x%x],pid[0x%x] success , fd = %d", device.getVendorId(), device.getProductId(), fd);
                // The file descriptor is the success value, so a caller sees a value of zero or
                // more on success.
                return fd;
            }
        }
        return -524005;
    }

    protected int getUsbInterfaceIndex() {
        return 0;
    }

    /**
     * Both return -1 before any device has been opened, as the endpoints are still null.
     */
    public final int getMaxReadPackageSize() {
        return inEndPoint == null ? -1 : inEndPoint.getMaxPacketSize();
    }

    public final int getMaxWritePackageSize() {
        return outEndPoint == null ? -1 : outEndPoint.getMaxPacketSize();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        unRegUsbMonitor();
    }

    private void regUsbMonitor() {
        if (context != null && !registered) {
            // One receiver handles permission answers, attaches and detaches.
            IntentFilter intent = new IntentFilter(ACTION_USB_PERMISSION);
            intent.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            intent.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            context.registerReceiver(mUsbReceiver, intent);
            registered = true;
        }
    }

    private void unRegUsbMonitor() {
        if (context != null && registered) {
            context.unregisterReceiver(mUsbReceiver);
            registered = false;
        }
    }

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtils.v(TAG, "mUsbReceiver action : %s", action);
            if (ACTION_USB_PERMISSION.equals(action)) {
                // This locks the receiver object, not the driver, so it does not wait on the
                // driver's synchronized methods.
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    int vid = 0xFF, pid = 0xFF;
                    if (device != null) {
                        vid = device.getVendorId();
                        pid = device.getProductId();
                    }
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        LogUtils.v(TAG, "Permission granted : vid[0x%x], pid[0x%x] ", vid, pid);
                    } else {
                        LogUtils.v(TAG, "Permission denied : vid[0x%x], pid[0x%x]", vid, pid);
                    }
                    synchronized (permissionLock) {
                        // notify wakes a single waiting open; an answer that comes when no thread
                        // waits is lost, and open's timed wait covers that.
                        permissionLock.notify();
                    }
                }
            }
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // Only the device this driver opened counts, compared with equals.
                if (usbDevice == null || !usbDevice.equals(MxUsbDriver.this.usbDevice)) {
                    return;
                }
                LogUtils.v(TAG, "Device detached: vid[0x%x],pid[0x%x] \r\n Connection close .", usbDevice.getVendorId(), usbDevice.getProductId());
                // Flag 1 keeps usbDevice and the receiver, which the attach branch needs to
                // reopen.
                close(1);
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // A reattached device arrives as a new UsbDevice, so it is matched on vendor and
                // product ID instead.
                if (usbDevice == null || MxUsbDriver.this.usbDevice == null
                        || usbDevice.getVendorId() != MxUsbDriver.this.usbDevice.getVendorId()
                        || usbDevice.getProductId() != MxUsbDriver.this.usbDevice.getProductId()) {
                    return;
                }
                LogUtils.v(TAG, "Device attached: vid[0x%x],pid[0x%x] \r\n Connection open .", usbDevice.getVendorId(), usbDevice.getProductId());
                // This calls the private open directly, so permission is checked again and the
                // receiver is not registered a second time.
                open(usbDevice.getVendorId(), usbDevice.getProductId());
            }
        }
    };

    private boolean isMainThread() {
        // True when the current thread's looper is the main looper; a thread with no looper gives
        // null and counts as not main.
        return Looper.getMainLooper() == Looper.myLooper();
    }

    /**
     * The pair one constructor is given, then tried in order by open.
     */
    public static class VidPid {
        public VidPid(int vid, int pid) {
            this.pid = pid;
            this.vid = vid;
        }

        int pid;
        int vid;
    }
}
