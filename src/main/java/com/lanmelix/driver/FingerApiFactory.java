/*
 * Keeps one process-wide FingerApi for the transport the caller picks: USB, UART or SPI.
 * getInstance works under a class lock. When the requested type matches the remembered one, it
 * returns the held instance. Otherwise it destroys the old instance, builds and creates the
 * wrapper for the new type, and then records the type. getFingerApi returns whatever instance is
 * held, without locking, so it gives null until getInstance has succeeded once.
 */
package com.lanmelix.driver;

import android.content.Context;
import android.util.Log;

import com.lanmelix.driver.spi.FingerApiSpiWrapper;
import com.lanmelix.driver.uart.FingerApiUartWrapper;
import com.lanmelix.driver.usb.FingerApiUsbWrapper;

/**
 * Sensor工厂，用于在USB、UART和SPI的Sensor之间切换。
 * 切换硬件类型会销毁原有Sensor对象。
 */
public class FingerApiFactory {

    /**
     * 与USB绑定时
     */
    public static final int USB = 0XFF01;

    /**
     * 与UART绑定时
     */
    public static final int UART = 0XFF02;

    /**
     * 与SPI绑定时
     */
    public static final int SPI = 0XFF03;


    /**
     * USB模组引导区PID
     */
    public static final int SM92M_BOOT_PID = 0X0101;

    /**
     * USB模组引导区VID
     */
    public static final int SM92M_BOOT_VID = 0X203B;

    /**
     * 目前支持的VC模组的VID
     */
    public static final int VC_VID = 0X0416;
    /**
     * 目前支持的VC模组的PID
     */
    public static final int VC_PID = 0X5011;

    /**
     * 目前支持的msc模组的VID
     */
    public static final int MSC_VID = 0X0401;
    /**
     * 目前支持的msc模组的PID
     */
    public static final int MSC_PID = 0X542B;


    /**
     * 当前的通信类型
     */
    public static int mHardwareType = 0;

    /**
     * 本单例类实例
     */
    private volatile static FingerApi sensor;

    /**
     * Not instantiable; all access goes through the static methods.
     */
    private FingerApiFactory() {

    }

    /**
     * 获取指定硬件类型的FingerApi对象实例，包含三种类型USB、UART和SPI。
     *
     * @param hardwareType : 硬件类型，USB、UART和SPI
     * @return FingerApi，硬件类型不支持时返回null
     */
    public static FingerApi getInstance(Context context, int hardwareType) {
        // The class lock makes the compare, destroy, replace and type update one step for
        // concurrent callers.
        synchronized (FingerApiFactory.class) {
            // mHardwareType starts at 0, which matches none of the three constants, so the first
            // call with a supported type always builds a wrapper.
            if (hardwareType == mHardwareType) {
                return sensor;
            }
            if (hardwareType == USB) {
                if (sensor != null) {
                    sensor.destroy();
                }
                sensor = new FingerApiUsbWrapper();
                sensor.create(context);
            } else if (hardwareType == UART) {
                if (sensor != null) {
                    sensor.destroy();
                }
                sensor = new FingerApiUartWrapper();
                sensor.create(context);
            } else if (hardwareType == SPI) {
                if (sensor != null) {
                    sensor.destroy();
                }
                sensor = new FingerApiSpiWrapper();
                sensor.create(context);
            } else {
                // An unsupported type returns null here before anything is destroyed, so the held
                // instance and mHardwareType stay as they were.
                return null;
            }
            mHardwareType = hardwareType;
            return sensor;
        }
    }

    /**
     * 获取当前的FingerApi实例。
     */
    public static FingerApi getFingerApi() {
        Log.d("FingerApiFactory", "AlgHandshake getFingerApi");
        return sensor;
    }

}
