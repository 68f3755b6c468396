/*
 * Keeps one registered handshake client in a static soft reference and forwards each
 * key-negotiation call to it, turning missing or reclaimed clients and thrown exceptions into
 * negative int codes. Callers must call AlgHandshakeInit first, then any forwarding method, and
 * AlgHandshakeFree before a new Init can succeed. Every Java-side method is static synchronized on
 * the class, so these calls run one at a time. GetVersion and mxTest are answered by the native
 * library, which the class loads when it is first initialized.
 */
package com.lanmelix.alg.handshake;

import java.lang.ref.SoftReference;

public class AlgHandshake {
    static {
        System.loadLibrary("AlgHandshake");
    }

    /**
     * Pairs a numeric code with a text; the methods return only Code, so callers compare the
     * returned int with these constants' Code values.
     */
    public static class Error{
        public final int Code;
        public final String Message;

        public Error(int code, String message) {
            Code = code;
            Message = message;
        }

        @Override
        public String toString() {
            return "Error{" +
                    "Code=" + Code +
                    ", Message='" + Message + '\'' +
                    '}';
        }
    }

    /**
     * Zero means success and failures use -521001 to -521005, so a negative result from a method
     * here is one of these or a value the client itself returned.
     */
    public static Error Error_AlgHandshakeSuccess = new Error( 0, "Success");
    public static Error Error_AlgHandshakeInit = new Error( -521001, "AlgHandshake can not be null");  //输入参数错误
    public static Error Error_AlgHandshakeNoInit = new Error( -521002, "Uninitialized");   //未初始化
    public static Error Error_AlgHandshakeInvalid = new Error( -521003, "AlgHandshake is invalid");  //指针已失效
    public static Error Error_AlgHandshakeIsInit = new Error( -521004, "Already initialized");    //已经初始化
    public static Error Error_AlgHandshakeError = new Error( -521005, "AlgHandshake Error");    //AlgHandshake函数处理异常

    /**
     * Null means not initialized. A SoftReference lets the garbage collector reclaim the client
     * when nothing else holds it strongly, after which get() returns null.
     */
    private static SoftReference<MxAlgHandshakeClient> CurrentHandshakeReference = null;

    /**
     * 初始化握手回调(密钥交换)
     * 参数:  Handshake [in] 密钥交换回调指针
     * 返回值：Success 	初始化成功
     * Error_AlgHandshakeInit 	输入参数错误
     * Error_AlgHandshakeIsInit 	已经初始化
     */
    public static synchronized int AlgHandshakeInit(MxAlgHandshakeClient Handshake)
    {
        // The initialized check runs before the null check, so a second Init passing null returns
        // -521004 rather than -521001.
        if (CurrentHandshakeReference != null)
        {
            return Error_AlgHandshakeIsInit.Code;
        }
        if (Handshake == null)
        {
            return Error_AlgHandshakeInit.Code;
        }
        // Only a soft reference is stored, so the caller has to keep its own strong reference for
        // later calls to reach the client.
        AlgHandshake.CurrentHandshakeReference = new SoftReference<MxAlgHandshakeClient>(Handshake);
        return Error_AlgHandshakeSuccess.Code;
    }

    /**
     * 协商密钥
     * 参数:	SendBuffer [IN] 发送数据缓冲区缓冲区
     *          SendLength [IN] 发送长度，必须小于缓冲区大小
     *          ReceiveBuffer [OUT] 接收数据缓冲区缓冲区
     *          TimeOut [IN] 超时时间
     * 返回值：Success 	成功
     * Error_AlgHandshakeNoInit 	未初始化
     * Error_AlgHandshakeInvalid 	指针已失效
     * Error_AlgHandshakeError 	AlgHandshake函数处理异常 。或其它错误，见参数
     */
    public static synchronized int AlgHandshake(byte[] SendBuffer, int SendLength,  byte[] ReceiveBuffer, int TimeOut)
    {
        // Each forwarding method runs the same three steps: -521002 if never initialized, -521003
        // if the client was reclaimed, otherwise delegate.
        if (CurrentHandshakeReference == null)
        {
            return Error_AlgHandshakeNoInit.Code;
        }

        // get() is read once into a local so the null check and the call below act on the same
        // object.
        MxAlgHandshakeClient Handshake = CurrentHandshakeReference.get();

        if (Handshake == null)
        {
            return Error_AlgHandshakeInvalid.Code;
        }
        try
        {
            // The client's return value is passed back unchanged, so codes other than the
            // constants above can reach the caller; because the lock is held, a slow call blocks
            // Init, Free and the other methods.
            return Handshake.AlgHandshake(SendBuffer, SendLength, ReceiveBuffer, TimeOut);
        }
        catch (Exception e)
        {
            // Only Exception subclasses are caught here and turned into -521005; an Error thrown
            // by the client still propagates.
            e.printStackTrace();
            return Error_AlgHandshakeError.Code;
        }
    }

    /**
     * 协商密钥(TMF20)
     * 参数:	ReceiveBuffer [OUT] 接收数据缓冲区缓冲区
     * 返回值：Success 	成功
     * Error_AlgHandshakeNoInit 	未初始化
     * Error_AlgHandshakeInvalid 	指针已失效
     * Error_AlgHandshakeError 	AlgHandshake函数处理异常 。或其它错误，见参数
     */
    public static synchronized int AlgHandshakeForTMF20( byte[] ReceiveBuffer)
    {
        if (CurrentHandshakeReference == null)
        {
            return Error_AlgHandshakeNoInit.Code;
        }

        MxAlgHandshakeClient Handshake = CurrentHandshakeReference.get();

        if (Handshake == null)
        {
            return Error_AlgHandshakeInvalid.Code;
        }
        try
        {
            // Only the receive buffer is passed; no send length or timeout reaches the client for
            // this variant.
            return Handshake.AlgHandshakeForTMF20( ReceiveBuffer);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return Error_AlgHandshakeError.Code;
        }
    }

    /**
     * 协商密钥(SM861)
     * 参数:	UUIDBuffer [OUT] UUID数据缓冲区(长度32)
     *        ReceiveBuffer [IN] 接收数据缓冲区缓冲区
     * 返回值：Success 	成功
     * Error_AlgHandshakeNoInit 	未初始化
     * Error_AlgHandshakeInvalid 	指针已失效
     * Error_AlgHandshakeError 	AlgHandshake函数处理异常 。或其它错误，见参数
     */
    public static synchronized int AlgHandshakeForSM861(byte[] UUIDBuffer, byte[] ReceiveBuffer)
    {
        if (CurrentHandshakeReference == null)
        {
            return Error_AlgHandshakeNoInit.Code;
        }

        MxAlgHandshakeClient Handshake = CurrentHandshakeReference.get();

        if (Handshake == null)
        {
            return Error_AlgHandshakeInvalid.Code;
        }
        try
        {
            // Buffers go to the client as-is with no length check, so the 32-byte UUID size in the
            // Javadoc is left to the caller and the client.
            return Handshake.AlgHandshakeForSM861(UUIDBuffer, ReceiveBuffer);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return Error_AlgHandshakeError.Code;
        }
    }

    /**
     * 协商密钥(SM861)
     * 参数:	Random [OUT] 随机数数据缓冲区(长度32)
     *        ReceiveBuffer [IN] 接收数据缓冲区缓冲区
     * 返回值：Success 	成功
     * Error_AlgHandshakeNoInit 	未初始化
     * Error_AlgHandshakeInvalid 	指针已失效
     * Error_AlgHandshakeError 	AlgHandshake函数处理异常 。或其它错误，见参数
     */
    public static synchronized int AlgHandshakeForSM861Ex(byte[] Random, byte[] ReceiveBuffer)
    {
        if (CurrentHandshakeReference == null)
        {
            return Error_AlgHandshakeNoInit.Code;
        }

        MxAlgHandshakeClient Handshake = CurrentHandshakeReference.get();

        if (Handshake == null)
        {
            return Error_AlgHandshakeInvalid.Code;
        }
        try
        {
            return Handshake.AlgHandshakeForSM861Ex(Random, ReceiveBuffer);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return Error_AlgHandshakeError.Code;
        }
    }

    /**
     * 协商密钥(SM861V3)
     * 参数:	EncryptedBuffer [OUT] 加密数据缓冲区(长度32)
     *        Random [IN] 随机数缓冲区
     * 返回值：Success 	成功
     * Error_AlgHandshakeNoInit 	未初始化
     * Error_AlgHandshakeInvalid 	指针已失效
     * Error_AlgHandshakeError 	AlgHandshake函数处理异常 。或其它错误，见参数
     */
    public static synchronized int AlgHandshakeForSM861V3(byte[] EncryptedBuffer, byte[] Random)
    {
        if (CurrentHandshakeReference == null)
        {
            return Error_AlgHandshakeNoInit.Code;
        }

        MxAlgHandshakeClient Handshake = CurrentHandshakeReference.get();

        if (Handshake == null)
        {
            return Error_AlgHandshakeInvalid.Code;
        }
        try
        {
            return Handshake.AlgHandshakeForSM861V3(EncryptedBuffer, Random);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return Error_AlgHandshakeError.Code;
        }
    }

    /**
     * 释放协商密钥初始化时分配的内存、资源。
     */
    public static synchronized int AlgHandshakeFree()
    {
        // Calling Free when not initialized still returns 0. Afterwards forwarding methods return
        // -521002 and Init can register a new client.
        if (CurrentHandshakeReference != null)
        {
            CurrentHandshakeReference.clear();
            CurrentHandshakeReference = null;
        }
        return Error_AlgHandshakeSuccess.Code;
    }

    /**
     * 获取安全内核版本信息。建议应用层作为日志信息记录，以便软件升级或更换算法时更方便定位问题。
     * 返回值: 返回版本信息。
     */
    public static native String GetVersion();


    /**
     * Declared native and not synchronized, so it neither takes the class lock nor goes through
     * the registered client.
     */
    public static native int mxTest(byte[] SendBuffer, int SendLength, byte[] ReceiveBuffer, int TimeOut);


}
