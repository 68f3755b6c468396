package com.lanmelix.alg.handshake;

/**
 * Implemented by the application and registered through AlgHandshake.AlgHandshakeInit. Each
 * method's int goes back unchanged to the caller of the matching static method, with 0 meaning
 * Success. Calls run while the AlgHandshake class lock is held, and any exception thrown here is
 * turned into Error_AlgHandshakeError.
 */
public interface MxAlgHandshakeClient {
    /**
     * 协商密钥
     * 参数:	SendBuffer [IN] 发送数据缓冲区缓冲区
     *          SendLength [IN] 发送长度，必须小于缓冲区大小
     *        ReceiveBuffer [OUT] 接收数据缓冲区缓冲区
     *        TimeOut [IN] 超时时间
     * 返回值：
     * Success 成功
     * Error_AlgHandshakeNoInit 未初始化
     * Error_AlgHandshakeInvalid 指针已失效
     * Error_AlgHandshakeError AlgHandshake函数处理异常 。或其它错误，见参数
     */
    public int AlgHandshake(byte[] SendBuffer, int SendLength,  byte[] ReceiveBuffer, int TimeOut);

    /**
     * 协商密钥(TMF20)
     * 参数:	ReceiveBuffer [OUT] 接收数据缓冲区缓冲区
     * 返回值：
     * Success 成功
     * Error_AlgHandshakeNoInit 未初始化
     * Error_AlgHandshakeInvalid 指针已失效
     * Error_AlgHandshakeError AlgHandshake函数处理异常 。或其它错误，见参数
     */
    public int AlgHandshakeForTMF20(byte[] ReceiveBuffer);

    /**
     * 协商密钥(SM861)
     * 参数:	UUIDBuffer [OUT] UUID数据缓冲区(长度32)
     *          ReceiveBuffer [IN] 接收数据缓冲区缓冲区
     * 返回值：
     * Success 成功
     * Error_AlgHandshakeNoInit 未初始化
     * Error_AlgHandshakeInvalid 指针已失效
     * Error_AlgHandshakeError AlgHandshake函数处理异常 。或其它错误，见参数
     */
    public int AlgHandshakeForSM861( byte[] UUIDBuffer, byte[] ReceiveBuffer);


    /**
     * 协商密钥(SM861)
     * 参数:	Random [OUT] 随机数数据缓冲区(长度32)
     *        ReceiveBuffer [IN] 接收数据缓冲区缓冲区
     * 返回值：
     * Success 成功
     * Error_AlgHandshakeNoInit 未初始化
     * Error_AlgHandshakeInvalid 指针已失效
     * Error_AlgHandshakeError AlgHandshake函数处理异常 。或其它错误，见参数
     */
    public int AlgHandshakeForSM861Ex(byte[] Random, byte[] ReceiveBuffer);

    /**
     * 协商密钥(SM861V3)
     * 参数:	EncryptedBuffer [OUT] 加密数据缓冲区(长度32)
     *        Random [IN] 随机数缓冲区
     * 返回值：
     * Success 成功
     * Error_AlgHandshakeNoInit 未初始化
     * Error_AlgHandshakeInvalid 指针已失效
     * Error_AlgHandshakeError AlgHandshake函数处理异常 。或其它错误，见参数
     */
    public int AlgHandshakeForSM861V3(byte[] EncryptedBuffer, byte[] Random);

}
