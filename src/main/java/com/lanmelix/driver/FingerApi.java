package com.lanmelix.driver;

import android.content.Context;

import com.lanmelix.bean.CaptureConfig;
import com.lanmelix.bean.CaptureDetail;
import com.lanmelix.bean.CaptureRequest;
import com.lanmelix.bean.MXDeviceInfo;
import com.lanmelix.bean.MXDigitalid;
import com.lanmelix.callback.DownloadProgressCallback;
import com.brivetec.finger.MxImage;
import com.lanmelix.common.MxResult;

/**
 * Transport-independent contract for a fingerprint module; FingerApiFactory hands out one
 * implementation each for USB, UART and SPI. Lifecycle calls return plain int codes, and the other
 * calls wrap a status and data in MxResult. create() is called by the factory, and the existing
 * notes require algHandshakeInit() to run before the other algorithm calls.
 */
public interface FingerApi {

    /**
     * 创建FingerApi对象的实体。
     */
    int create(Context context);

    /**
     * 释放FingerApi对象的实体。
     */
    int destroy();

    /**
     * 打开设备。
     */
    int openDevice();

    /**
     * 关闭设备。
     */
    int closeDevice();

    /**
     * 设置设备的通信波特率。
     * 仅USB的指纹模块可使用该功能。
     */

    MxResult<Boolean> setDeviceBaudRate(int baudRate);

    /**
     * 安全算法初始化，此接口必须首先被执行，算法联动校验
     */
    MxResult<?> algHandshakeInit();

    /**
     * 安全算法卸载，锁定算法资源
     */
    MxResult<?> algHandshakeFree();

    /**
     * 加载安全算法残留库。
     */
    MxResult<?> authLFDResidualAlg(Context context);

    /**
     * 卸载安全算法残留库。
     */
    MxResult<?> freeLFDResidualAlg();

    /**
     * 获取本地SDK版本。
     */
    String getSDKVersion();

    /**
     * 获取LFD SDK版本。
     */
    String getLFDAlgVersion();

    /**
     * 获取RFD SDK版本。
     */
    String getRFDAlgVersion();

    /**
     * 获取设备信息。
     */
    MxResult<String> getDeviceInfo();

    /**
     * 获取设备的工厂关键信息。
     */
    MxResult<String[]> getDeviceFactoryInfo();

    /**
     * 获取设备的内部版本号。
     */
    MxResult<String> getDeviceInternalVersion();

    /**
     * 获取设备的序列号。
     */
    MxResult<String> getDeviceSerialNumber();

    /**
     * 设置设备的序列号。
     * <p>
     * 该序列号是指纹模块OTP中的一块用户区数据(64Byte),重要程度相当于“身份证号”。请妥善保存，不要丢失！
     * 若丢失该序列号，将无法正常与设备交互指纹及AIR数据，请谨慎操作！
     * <p>
     * 仅USB的指纹模块可使用该功能。
     */
    MxResult<Boolean> setDeviceSerialNumber(String serialNumber);

    /**
     * 获取设备的存储的最大指纹模板数目和硬件状态。
     */
    MxResult<String> getStoreMaxNumber();

    /**
     * Variant of getStoreMaxNumber() that returns the values as an int array instead of a string.
     * The flag is a boxed Integer, so a null can reach implementations; the SPI wrapper forwards
     * it unchanged.
     */
    MxResult<int[]> getStoreMaxNumber(Integer flag);

    /**
     * 设置采指纹时LED灯的开关。
     *
     * @param no      灯号
     * @param control LED状态：1为开，0位关。
     * @return 是否成功
     */
    MxResult<Boolean> lamp(int no, int control);

    /**
     * 采一个图像，并通过监测指纹得到最佳的指纹图像。
     */
    MxResult<MxImage> getFinalImage();

    /**
     * 采视频流的方式采一幅图像，并直接获取最佳的指纹图像。
     */
    MxResult<MxImage> getVideoImage();

    /**
     * Same capture as getVideoImage(), but using the capture settings supplied in config.
     */
    MxResult<MxImage> getVideoImage(CaptureConfig config);
    /**
     * 采单幅图像，并直接获取对应的指纹图像。
     */
    MxResult<MxImage> getImage();

    /**
     * Single-frame capture like getImage(), with the capture settings taken from config.
     */
    MxResult<MxImage> getImage(CaptureConfig config);

    /**
     * 录入某目标模板到指定的缓存中。
     *
     * @param flag           模板类型
     * @param bufferId       图像缓存号或模板缓存号
     * @param checkDuplicate 录入时是否检验指纹重复，是为true，否为false。
     * @return 是否成功
     */
    MxResult<Boolean> enroll(int flag, int bufferId, boolean checkDuplicate);

    /**
     * Enrollment as in the three-argument form, with the capture settings taken from config.
     */
    MxResult<Boolean> enroll(int flag, int bufferId, boolean checkDuplicate, CaptureConfig config);

    /**
     * 采集指纹并与指定的模板进行比对。
     *
     * @param flag     特征类型
     * @param bufferId 模板缓存号
     * @return 是否比对成功
     */
    MxResult<Boolean> verify(int flag, int bufferId);

    /**
     * 搜索一枚指纹，并获取识别的结果。
     *
     * @param startPage 模板开始页
     * @param pageNum   模板结束页
     * @return 匹配的指纹库模板号，失败时返回-1.
     */
    MxResult<Integer> search(int startPage, int pageNum);

    /**
     * 探测指纹，检测是否有手指。
     *
     * @return 传感器上是否有手指，是为true，否为false。
     */
    MxResult<Boolean> detectFinger();

    /**
     * 采一个图像，但不获取指纹图像，主要针对低内存占用的方式进行指纹图像的获取(<2K)。
     *
     * @return 是图像的失败信息
     */
    MxResult<Integer> captureImages();

    /**
     * 获取指纹图像，和采图接口{@link #captureImages()}相配合。
     */
    MxResult<MxImage> uploadImage();

    /**
     * 获取指纹模板的算法类型，需要在录入、验证和搜索之前进行该动作。
     *
     * @return 特征类型，FEATURE_TYPE_ZZ为中正算法，FEATURE_TYPE_IDFP为亿欣算法，FEATURE_TYPE_ZZZOOM为放大的中正算法，FEATURE_TYPE_MCV为指静脉算法。
     */
    MxResult<Integer> getFeatureType();

    /**
     * 设置指纹模板的算法类型，需要在录入、验证和搜索之前进行该动作。
     * <p>
     * 事实上，部分指纹模块支持多算法，这里通过设置模板类型来指定使用的算法。与此同时，也影响capture、uploadImage等接口生成
     * 指纹模板时所使用的算法。
     * <p>
     * 指纹模块支持的指纹算法有：
     * <li>中正算法：FEATURE_TYPE_ZZ
     * <li>亿欣算法：FEATURE_TYPE_IDFP
     * <li>中正算法放大：FEATURE_TYPE_ZZZOOM
     * 仅USB的指纹模块可使用该功能。
     *
     * @param featureType 特征类型，FEATURE_TYPE_ZZ为中正算法，FEATURE_TYPE_IDFP为亿欣算法，FEATURE_TYPE_ZZZOOM为放大的中正算法
     */
    MxResult<Boolean> setFeatureType(int featureType);

    /**
     * 保存指纹校验模板，并返回模板到指定的缓存中。
     *
     * @param flag           模板类型
     * @param bufferId       模板缓存号
     * @param checkDuplicate 录入时是否检验指纹重复，是为true，否为false。
     * @return 录入指纹操作是否成功
     */
    MxResult<Boolean> fingerEnroll(int flag, int bufferId, boolean checkDuplicate);

    /**
     * 比对两个缓存中的模板。
     *
     * @param refTemplateFlag 参考模板缓存类型
     * @param refTemplateId   参考模板缓存号
     * @param verTemplateFlag 校验模板缓存类型
     * @param verTemplateId   校验模板缓存号
     * @return 是否匹配
     */
    MxResult<Boolean> match(int refTemplateFlag, int refTemplateId, int verTemplateFlag, int verTemplateId);

    /**
     * 搜索一枚指纹，并获取识别的结果。
     *
     * @param bufferId  模板缓存号
     * @param startPage 模板开始页
     * @param pageNum   模板结束页
     * @return 匹配的指纹库模板号，失败时返回-1.
     */
    MxResult<Integer> fingerSearch(int bufferId, int startPage, int pageNum);

    /**
     * 删除指定指纹库模板
     *
     * @param flag     模板类型
     * @param bufferId 模板缓存号
     * @return 是否删除成功
     */
    MxResult<Boolean> fingerDelete(int flag, int bufferId);

    /**
     * 清空指定指纹库所有指纹模板
     *
     * @return 是否删除成功
     */
    MxResult<Boolean> fingerErase();

    /**
     * 上传特征数据到缓存中。
     *
     * @param featureFlag 特征数据的类型
     * @param bufferId    特征数据的缓存号
     * @param featureType 特征的算法类型
     * @return 特征数据
     */
    MxResult<byte[]> uploadFeature(int featureFlag, int bufferId, int featureType);

    /**
     * Same as the three-argument uploadFeature, but capturing with the given config.
     */
    MxResult<byte[]> uploadFeature(int featureFlag, int bufferId, int featureType, CaptureConfig config);

    /**
     * 下载特征数据到缓存中。
     *
     * @param featureFlag    特征数据的类型
     * @param bufferId       特征数据的缓存号
     * @param featureType    特征的算法类型
     * @param featureContent 特征数据的内容
     * @return 是否成功
     */
    MxResult<Boolean> downloadFeature(int featureFlag, int bufferId, int featureType, byte[] featureContent);

    /**
     * Same as the four-argument downloadFeature, with the capture settings taken from config.
     */
    MxResult<Boolean> downloadFeature(int featureFlag, int bufferId, int featureType, byte[] featureContent, CaptureConfig config);

    /**
     * 自动探测指纹，并采一个图像获取最佳的指纹图像。
     *
     * @param waitTime 探测指纹的超时时间
     * @return 最佳的指纹图像
     */
    MxResult<MxImage> getFinalImageAutomatically(int waitTime);

    /**
     * 将证书保存到设备上。
     *
     * @param fileId   证书序号，只能在MX_CERTFICATE_NUM_1和MX_CERTFICATE_NUM_2中选择。
     * @param fileLen  证书长度，最大为4K.
     * @param fileData 证书数据。
     * @return 是否成功
     */
    MxResult<Boolean> writeFileToDevice(int fileId, int fileLen, byte[] fileData);

    /**
     * 从设备中删除证书。
     *
     * @param fileId 证书序号，只能在MX_CERTFICATE_NUM_1和MX_CERTFICATE_NUM_2中选择。
     * @return 是否成功
     */
    MxResult<Boolean> deleteFileFromDevice(int fileId);

    /**
     * 从设备中读取证书。
     *
     * @param fileId 证书序号，只能在MX_CERTFICATE_NUM_1和MX_CERTFICATE_NUM_2中选择。
     * @return 证书内容;
     */
    MxResult<byte[]> readFileFromDevice(int fileId);

    /**
     * 读取ftm数据。
     *
     * @return ftm文本
     */

    MxResult<byte[]> readFTM();

    /**
     * 生成digest值。
     *
     * @param algorithmType 算法类型
     * @param dataLength    数据长度
     * @param data          内容
     * @return digest值
     */
    MxResult<byte[]> digest(int algorithmType, int dataLength, byte[] data);

    /**
     * 生成本地RSA密钥对。
     *
     * @param keyType 密钥类型
     * @return 是否成功
     */
    MxResult<Boolean> genRSAKeyAir(int keyType);

    /**
     * 在ARM端生成RSA密钥对。
     *
     * @param keyType 密钥类型
     * @return 是否成功
     */
    MxResult<Boolean> genRSAKeyPair(int keyType);

    /**
     * 导出本地RSA密钥对。
     *
     * @param keyType 密钥类型
     * @return pri_mod
     * pri_pe
     * relative
     */
    MxResult<byte[]> outRSAKeyAir(int keyType);

    /**
     * 导出ARM端RSA密钥对。
     *
     * @param keyType 密钥类型
     * @return pri_huff
     * pri_et
     * pri_ep
     * pri_dq
     * pri_dp
     * pri_qp
     * relative
     */
    MxResult<byte[]> outRSAKeyPair(int keyType);

    /**
     * 导出RSA公钥。
     *
     * @param keyType 密钥类型
     * @return mod
     * pe
     */

    MxResult<byte[]> outRSAPublicKey(int keyType);

    /**
     * 对数据进行签名。
     *
     * @param keyNumber  签名使用的密钥编号
     * @param dataLength 待签名的数据长度
     * @param data       待签名的数据内容
     * @return 签名
     */
    MxResult<byte[]> signData(int keyNumber, int dataLength, byte[] data);

    /**
     * 获取指纹模块设备信息
     * 例如机构名称、SN码、模块信息、算法相关信息
     */
    MxResult<byte[]> mxGetDeviceInfo(MXDeviceInfo deviceInfoParams, MXDigitalid digitalIDParams);

    /**
     * 指纹采集、压缩后对数据加密后对数据签名返回数据包
     *
     * @param captureRequest 调用者使用填写—每个字段在函数里面都有描述
     */
    MxResult<byte[]> mxCaptureCompressEncryptAndSign(Context context, CaptureRequest captureRequest, CaptureDetail captureDetail, MXDigitalid digitalIDParams);

    /**
     * Array form of digest(): only a status code comes back, and results are written into
     * caller-owned arrays. bDigestContent and iDigestLen must therefore be allocated before the
     * call.
     */
    int tmfGenerateDigestForJni(byte bAlgType, byte[] bDataBuf, int iDataLen, byte[] bDigestContent, int[] iDigestLen);

    /**
     * Starts a firmware upgrade and returns an int status instead of an MxResult. The SPI
     * transport offers no upgrade and returns -1 here.
     */
    int upgradeOpen(String firmwareFileHead);

    /**
     * Takes a sector index with its firmware data. Transports without upgrade support, such as
     * SPI, return null here instead of an MxResult.
     */
    MxResult<Boolean> enterUpgrade(int sectorsIndex, byte[] firmwareData);

    /**
     * Reports progress through the callback. Like enterUpgrade, it returns null on transports
     * without upgrade support, such as SPI.
     */
    MxResult<Boolean> upgrade(byte[] encodeFirmwareData, DownloadProgressCallback downloadProgressCallback);
}
