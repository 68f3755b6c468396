/*
 * Central table of error constants: plain int codes, plus shared MxError instances that pair a
 * negative code with an English message. Serial-port errors use the -522xxx range, and the rest
 * use the -524xxx range, counting from -524001. Each MxError here is a single static object shared
 * by all callers, so calling bindReason on one alters the reason seen everywhere, and
 * MxResult.Create folds that reason into the result message. Callers compare codes as ints, so
 * changing a value breaks any caller or stored record keyed on the old number.
 */
package com.lanmelix.common;

/**
 * Compare getCode() against these values rather than matching messages. A message built by
 * MxResult.Create can carry a bound reason appended after a comma.
 */
public class MxErrorCode {
    /**
     * Fixed message text used when a failure carries an algorithm-specific code instead of one of
     * the codes below; the text refers the reader to a separate algorithm table.
     */
    public static final String ALG_ERROR_VALUE="Algorithm error, please find the algorithm error table";
    /**
     * Same value as MxError.Success.getCode(), so comparing against it agrees with
     * MxResult.isSuccess.
     */
    public static final int SUCCESS_CODE=0;
    /**
     * Plain int copy of NO_DEVICE's code, usable where a compile-time constant is needed, such as
     * a switch case label. It must stay equal to the code inside NO_DEVICE.
     */
    public static final int NO_DEVICE_CODE=-524005;
    /**
     * Plain int copy of NO_PERMISSION's code, so the two must be changed together.
     */
    public static final int NO_PERMISSION_CODE=-524006;

    /*************************串口协议模式错误码***********>*/
    /**
     * 不是可支持的波特率
     */
    public static final MxError UNSUPPORTED_BAUD_RATE = new MxError(-522001, "Unsupported baud rate");

    /**
     * 打开串口失败
     */
    public static final MxError COM_PATH_ERROR = new MxError(-522002, "Failed to open serial port");
    /*************************串口协议模式错误码***********<*/

    /**
     * SDK未初始化
     */
    public static final MxError SDK_NOT_INITIALIZED = new MxError(-524001, "SDK NOT INITIALIZED");
    /**
     * 设备未连接
     */
    public static final MxError DEVICE_NOT_CONNECTED = new MxError(-524002, "DEVICE NOT CONNECTED");
    /**
     * 读取、写入超时
     */
    public static final MxError READ_OR_WRITE_TIMEOUT = new MxError(-524003, "READ OR WRITE TIMEOUT");
    /**
     * 采集超时
     */
    public static final MxError ACQUISITION_TIMEOUT = new MxError(-524004, "ACQUISITION TIMEOUT");
    /**
     * 无设备
     */
    public static final MxError NO_DEVICE = new MxError(-524005, "NO DEVICE");
    /**
     * 无权限
     */
    public static final MxError NO_PERMISSION = new MxError(-524006, "NO PERMISSION");
    /**
     * 写入或读取数据失败
     */
    public static final MxError FAILED_TO_WRITE_OR_READ_DATA = new MxError(-524007, "FAILED TO WRITE OR READ DATA");
    /**
     * 写入数据失败
     */
    public static final MxError FAILED_TO_WRITE_DATA = new MxError(-524008, "FAILED TO WRITE DATA");
    /**
     * 读取数据失败
     */
    public static final MxError FAILED_TO_READ_DATA = new MxError(-524009, "FAILED TO READ DATA");
    /**
     * CSW格式错误
     */
    public static final MxError CSW_FORMAT_ERROR = new MxError(-524010, "CSW FORMAT ERROR");
    /**
     * SCSI执行命令失败
     */
    public static final MxError SCSI_COMMAND_EXECUTION_FAILED = new MxError(-524011, "SCSI COMMAND EXECUTION FAILED");
    /**
     * SCSI出现错误，需要重置
     */
    public static final MxError SCSI_ERROR_NEED_RE = new MxError(-524012, "SCSI ERROR OCCURS AND NEEDS TO BE RESET");
    /**
     * 指令执行异常
     */
    public static final MxError INSTRUCTION_EXECUTION_EXCEPTION = new MxError(-524013, "INSTRUCTION EXECUTION EXCEPTION");
    /**
     * MOD模板格式错误
     */
    public static final MxError MOD_TEMPLATE_FORMAT_ERROR = new MxError(-524014, "MOD TEMPLATE FORMAT ERROR");
    /**
     * 潜指纹算法初始化异常
     */
    public static final MxError LATENT_INITIALIZATION_EXCEPTION = new MxError(-524015, "LATENT INITIALIZATION EXCEPTION");
    /**
     * 潜指纹算法异常
     */
    public static final MxError LATENT_EXCEPTION = new MxError(-524016, "LATENT EXCEPTION");
    /**
     * NFIQ算法异常
     */
    public static final MxError NFIQ_EXCEPTION = new MxError(-524017, "NFIQ EXCEPTION");
    /**
     * LFD算法初始化异常
     */
    public static final MxError LFD_INITIALIZATION_EXCEPTION = new MxError(-524018, "LFD INITIALIZATION EXCEPTION");
    /**
     * LFD算法异常
     */
    public static final MxError LFD_EXCEPTION = new MxError(-524019, "LFD EXCEPTION");
    /**
     * AREA算法异常
     */
    public static final MxError AREA_EXCEPTION = new MxError(-524020, "AREA EXCEPTION");
    /**
     * X509格式错误
     */
    public static final MxError X509_EXCEPTION = new MxError(-524021, "X509 EXCEPTION");
    /**
     * RSA公钥加密失败
     */
    public static final MxError RSA_PUBLIC_KEY_ENCRYPTION_FAILED = new MxError(-524022, "RSA PUBLIC KEY ENCRYPTION FAILED");
    /**
     * Base64解码失败
     */
    public static final MxError BASE64_DECODE_FAILED = new MxError(-524023, "BASE64 DECODE FAILED");
    /**
     * RSA加密失败
     */
    public static final MxError RSA_ENCRYPT_FAILED = new MxError(-524024, "RSA ENCRYPT FAILED");
    /**
     * DES加密失败
     */
    public static final MxError DES_ENCRYPT_FAILED = new MxError(-524025, "DES ENCRYPT FAILED");
    /**
     * DES解密失败
     */
    public static final MxError DES_DECRYPT_FAILED = new MxError(-524026, "DES DECRYPT FAILED");
    /**
     * AES初始化失败
     */
    public static final MxError AES_INIT_FAILED = new MxError(-524027, "AES INIT FAILED");
    /**
     * AES加密失败
     */
    public static final MxError AES_ENCRYPT_FAILED = new MxError(-524028, "AES ENCRYPT FAILED");
    /**
     * AES解密失败
     */
    public static final MxError AES_DECRYPT_FAILED = new MxError(-524029, "AES DECRYPT FAILED");
    /**
     * 参数错误
     */
    public static final MxError PARAMETER_ERROR = new MxError(-524030, "PARAMETER ERROR");
    /**
     * 超过最大长度
     */
    public static final MxError MAXIMUM_LENGTH_ERROR = new MxError(-524031, "MAXIMUM LENGTH ERROR");
    /**
     * L1模式错误
     */
    public static final MxError L1_MODE_ERROR = new MxError(-524032, "L1 MODE ERROR");
    /**
     * 取消采集操作
     */
    public static final MxError CANCEL_CAPTURE_ERROR = new MxError(-524033, "CANCEL CAPTURE ERROR");
    /**
     * 图片检查错误
     */
    public static final MxError IMAGE_CHECK_ERROR = new MxError(-524034, "IMAGE CHECK ERROR");
    /**
     * 区域剔除
     */
    public static final MxError AREA_REJECTION = new MxError(-524034, "area rejection, Please don't lift your finger quickly");
    /**
     * CRC校验异常
     */
    public static final MxError CRC_CHECK_ERROR = new MxError(-524035, "CRC check exception");
    /**
     * 与该设备型号不兼容
     */
    public static final MxError COMPATIBILITY_ERROR = new MxError(-524036, "Not compatible with this device model");

    /**
     * 首次通信异常
     */
    public static final MxError FIRST_COMMUNICATION_ERROR = new MxError(-524037, "First communication exception");

    /**
     * SHA256加密失败
     */
    public static final MxError SHA256_ENCRYPT_FAILED = new MxError(-524038, "SHA256 ENCRYPT FAILED");
    /**
     * 获取X509Encode失败
     */
    public static final MxError X509_ENCODE_FAILED = new MxError(-524039, "get X509 encode failed");

    /**
     * 不支持该功能
     */
    public static final MxError NOT_SUPPORTED_THIS_FUNCTION = new MxError(-524040, "This function is not supported");
}
