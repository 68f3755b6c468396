/*
 * Adapts a fingerprint module on a serial port to the FingerApi and MxAlgHandshakeClient
 * interfaces, mostly by forwarding each call to one shared MxUartProtocolFPR220 object that talks
 * to the port. openDevice or openDeviceForUpgrade must succeed first: it opens the port and hands
 * the handle to the protocol object, and closeDevice releases it. Several capture and template
 * calls load an AES key and switch AES on in the protocol object for one command, then switch it
 * off. The signing methods chain a device hash, a software hash for long inputs, a DigestInfo
 * prefix and a device signature, then assemble base64url header.payload.signature tokens from the
 * results.
 */
package com.lanmelix.driver.uart.api;

import android.content.Context;
import android.util.Log;

import com.lanmelix.alg.handshake.AlgHandshake;
import com.lanmelix.alg.handshake.MxAlgHandshakeClient;
import com.lanmelix.bean.CaptureConfig;
import com.lanmelix.bean.CaptureDetail;
import com.lanmelix.bean.CaptureRequest;
import com.lanmelix.bean.MXDeviceInfo;
import com.lanmelix.bean.MXDigitalid;
import com.lanmelix.callback.DownloadProgressCallback;
import com.lanmelix.common.LogUtils;
import com.lanmelix.common.MxErrorCode;
import com.brivetec.finger.MxImage;
import com.lanmelix.common.MxResult;
import com.lanmelix.driver.FingerApi;
import com.lanmelix.driver.uart.connector.MxUartConnector;
import com.lanmelix.driver.uart.protocol.fpr220.MxUartProtocolFPR220;
import com.lanmelix.encryption.HashUtils;
import com.lanmelix.utils.CertParseUnit;
import com.lanmelix.utils.ImageProcess;
import com.ixtavex.fingerprint.ISOANSI;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.zz.jni.LFDResidualApi;

/**
 * Each instance keeps its own port settings, open port handle and cached template format, all read
 * and written without synchronisation.
 */
public class FPR220UartApi implements FingerApi, MxAlgHandshakeClient {
  /**
   * Size of every scratch buffer for certificates, base64 output, signatures and digital IDs, and
   * the capacity passed to each base64url call, so it bounds what those calls may write.
   */
  private static final int CIPER_CAPCITY = 5 * 1024;
  private static final String TAG = FPR220UartApi.class.getName();
  /**
   * Longest input the device is asked to hash in one command; for longer inputs only the first
   * 2048 bytes go to the device and a software hash then runs over the whole input.
   */
  public static final int MAX_DATA_LEN = 2048;
  /**
   * Marker used to split the capture JSON when the errorCode key appears twice; Replace_ErrorInfo
   * below is the errorInfo marker that may lack its leading comma.
   */
  private static final String Split_ErrorCode = "\"errorCode\":";
  private static final String Replace_ErrorInfo = "\"errorInfo\": \"";

  /**
   * Shared configuration used by every overload that takes no CaptureConfig.
   */
  private static final CaptureConfig DEFAULT_CONFIG = CaptureConfig.newInstance();
  // 串口名称
  private String mComPath = "/dev/ttyHSL2";
  // 波特率
  private int mBaudRate = 115200;
  // 串口端口号
  private long mPort = -1;
  // 当前特征类型
  private int mFeatureType = 0;

  /**
   * The single protocol object behind almost every device call; it only knows the port after
   * openDevice has passed it the handle.
   */
  private final MxUartProtocolFPR220 mMxUartProtocol = new MxUartProtocolFPR220();
  private final ImageProcess mMXImageProcess = new ImageProcess();

  public String getComPath() {
    return mComPath;
  }

  public void setComPath(String comPath) {
    this.mComPath = comPath;
  }

  public int getBaudRate() {
    return mBaudRate;
  }

  public void setBaudRate(int baudRate) {
    this.mBaudRate = baudRate;
  }

  /**
   * Changing the path or rate affects only the next openDevice call; a port that is already open
   * keeps its settings.
   */
  public void setComPathBaudRate(String comPath, int baudRate) {
    this.mComPath = comPath;
    this.mBaudRate = baudRate;
  }

  @Override
  public int create(Context context) {
    return 0;
  }

  @Override
  public int destroy() {
    return 0;
  }

  /**
   * 需调用此接口完成对串口的初始化，否则通讯接口将不可用
   *
   * @return 错误码
   */
  @Override
  public int openDevice() {
    // 串口设备文件需存在且可读写
    File checkInstance = new File(mComPath);
    if (!(checkInstance.exists() && checkInstance.canRead() && checkInstance.canWrite())) {
      return MxErrorCode.COM_PATH_ERROR.getCode();
    }
    // A negative value from the connector is returned unchanged as the error code, and mPort keeps
    // its previous value.
    int port = MxUartConnector.open(mComPath, mBaudRate);
    if (port < 0) {
      return port;
    }
    mPort = port;
    // Empties the port buffers right after opening so bytes left from earlier traffic are not
    // taken as the reply to the first command.
    MxUartConnector.clear(mPort);
    // Without this the protocol object would keep using whatever handle it held before, which is
    // -1 for a fresh instance.
    mMxUartProtocol.setPort(mPort);
    return 0;
  }

  /**
   * Runs exactly the checks and steps of openDevice; the firmware methods that follow only forward
   * to the protocol object and rely on the port opened here.
   */
  public int openDeviceForUpgrade() {
    File checkInstance = new File(mComPath);
    if (!(checkInstance.exists() && checkInstance.canRead() && checkInstance.canWrite())) {
      return MxErrorCode.COM_PATH_ERROR.getCode();
    }
    int port = MxUartConnector.open(mComPath, mBaudRate);
    if (port < 0) {
      return port;
    }
    mPort = port;
    MxUartConnector.clear(mPort);
    mMxUartProtocol.setPort(mPort);
    return 0;
  }

  public MxResult<Boolean> enterUpgradeMode() {
    return mMxUartProtocol.enterUpgradeMode();
  }

  public MxResult<String> getControllerVersion() {
    return mMxUartProtocol.getControllerVersion();
  }

  public MxResult<Boolean> sendFirmwareSize(int firmwareLength) {
    return mMxUartProtocol.sendFirmwareSize(firmwareLength);
  }

  public MxResult<Boolean> sendFirmware(byte[] firmwareData, DownloadProgressCallback callback) {
    return mMxUartProtocol.sendFirmware(firmwareData, callback);
  }

  public MxResult<Boolean> downloadFirmwareOver() {
    return mMxUartProtocol.downloadFirmwareOver();
  }

  /**
   * 关闭串口
   *
   * @return 错误码
   */
  @Override
  public int closeDevice() {
    // Only a positive handle is closed; when close reports an error it is returned before mPort is
    // reset, so the instance still holds the handle.
    if (mPort > 0) {
      // 关闭前清空缓冲区
      MxUartConnector.clear(mPort);
      int ret = MxUartConnector.close(mPort);
      if (ret < 0) {
        return ret;
      }
    }
    mPort = -1;
    return 0;
  }

  /**
   * 修改设备的波特率
   *
   * @param baudRate 波特率
   * @return 执行结果
   */
  @Override
  public MxResult<Boolean> setDeviceBaudRate(int baudRate) {
    // Changes the rate on the module only; mBaudRate and the open port are left untouched, so the
    // host side keeps its old rate until the port is reopened with new settings.
    return mMxUartProtocol.setDeviceBaudRate(baudRate);
  }

  /**
   * 释放算法握手
   *
   * @return 释放成功、失败原因
   */
  @Override
  public MxResult<?> algHandshakeFree() {
    // Any code other than the native success code becomes a failure result carrying that code and
    // an empty message.
    int ret = AlgHandshake.AlgHandshakeFree();
    if (ret == AlgHandshake.Error_AlgHandshakeSuccess.Code) {
      return MxResult.CreateSuccess();
    } else {
      return MxResult.CreateFail(ret, "");
    }
  }

  /**
   * 验证残差算法授权
   *
   * @param context android上下文
   * @return 验证成功、失败原因
   */
  @Override
  public MxResult<?> authLFDResidualAlg(Context context) {
    // Zero is the only success value; every other return becomes the failure code.
    int ret = LFDResidualApi.authAlg(context);
    if (ret == 0) {
      return MxResult.CreateSuccess();
    } else {
      return MxResult.CreateFail(ret, "Algorithm error, please find the algorithm error table");
    }
  }

  /**
   * 释放残差算法
   *
   * @return 释放成功、失败原因
   */
  @Override
  public MxResult<?> freeLFDResidualAlg() {
    int ret = LFDResidualApi.free();
    if (ret == 0) {
      return MxResult.CreateSuccess();
    } else {
      return MxResult.CreateFail(ret, "Algorithm error, please find the algorithm error table");
    }
  }

  /**
   * 算法握手初始化
   *
   * @return 初始化是否成功
   */
  @Override
  public MxResult<?> algHandshakeInit() {
    // Passes this object as the handshake client; its AlgHandshake method is the one that carries
    // handshake bytes to the module.
    int ret = AlgHandshake.AlgHandshakeInit(this);
    if (ret == AlgHandshake.Error_AlgHandshakeSuccess.Code) {
      return MxResult.CreateSuccess();
    } else {
      return MxResult.CreateFail(ret, "");
    }
  }

  @Override
  public int AlgHandshake(byte[] respBuf, int respBufSize, byte[] reqBuf, int reqSize) {
    MxResult<byte[]> ret = mMxUartProtocol.algHandshake(respBuf, respBufSize, reqSize);
    Log.d(TAG, "AlgHandshake: response:" + ret);

    if (ret.isSuccess()) {
      // reqBuf must be at least as long as the reply, or System.arraycopy throws
      // IndexOutOfBoundsException.
      System.arraycopy(ret.getData(), 0, reqBuf, 0, ret.getData().length);
      return ret.getData().length;
    }
    return ret.getCode();
  }

  @Override
  public int AlgHandshakeForTMF20(byte[] reqBuf) {
    return 0;
  }

  @Override
  public int AlgHandshakeForSM861(byte[] reqBuf, byte[] respBuf) {
    return 0;
  }

  @Override
  public int AlgHandshakeForSM861Ex(byte[] reqBuf, byte[] respBuf) {
    return 0;
  }

  @Override
  public int AlgHandshakeForSM861V3(byte[] reqBuf, byte[] respBuf) {
    return 0;
  }

  /**
   * 返回SDK版本
   *
   * @return string格式版本号
   */
  @Override
  public String getSDKVersion() {
    return "2.1.5";
  }

  /**
   * 返回lfd算法版本
   *
   * @return string格式版本号，算法初始化失败时为null
   */
  @Override
  public String getLFDAlgVersion() {
    // Initialises the residual algorithm on first use; a failed init yields null rather than an
    // error code, so callers must null-check the version string.
    if (!LFDResidualApi.isInited()) {
      int ret = LFDResidualApi.init();
      if (ret != 0) {
        return null;
      }
    }
    return LFDResidualApi.getLFDAlgVersion();
  }

  @Override
  public String getRFDAlgVersion() {
    if (!LFDResidualApi.isInited()) {
      int ret = LFDResidualApi.init();
      if (ret != 0) {
        return null;
      }
    }
    return LFDResidualApi.getRFDAlgVersion();
  }

  /**
   * 获取设备信息
   *
   * @return 设备信息
   */
  @Override
  public MxResult<String> getDeviceInfo() {
    return mMxUartProtocol.getDeviceInfo();
  }

  @Override
  public MxResult<String[]> getDeviceFactoryInfo() {
    // Returns null instead of a failed MxResult, so a caller that calls isSuccess on the result
    // gets a NullPointerException.
    return null;
  }

  @Override
  public MxResult<String> getDeviceInternalVersion() {
    return null;
  }

  /**
   * 获取设备序列号
   *
   * @return 设备序列号
   */
  @Override
  public MxResult<String> getDeviceSerialNumber() {
    return mMxUartProtocol.getDeviceSerialNumber();
  }

  @Override
  public MxResult<Boolean> setDeviceSerialNumber(String deviceSerialNumber) {
    return mMxUartProtocol.setDeviceSerialNumber(deviceSerialNumber);
  }

  /**
   * 获取指纹模板库最大容量
   *
   * @return 最大容量
   */
  @Override
  public MxResult<String> getStoreMaxNumber() {
    return mMxUartProtocol.getStoreMaxNumber();
  }


  @Override
  public MxResult<int[]> getStoreMaxNumber(Integer channel) {
    return mMxUartProtocol.getStoreMaxNumber(null);
  }

  /**
   * 设置指纹灯状态
   *
   * @param ledNo    灯号
   * @param ctrlCode 控制码
   * @return 执行结果
   */
  @Override
  public MxResult<Boolean> lamp(int ledNo, int ctrlCode) {
    return mMxUartProtocol.lamp(ledNo, ctrlCode);
  }

  /**
   * 获取指纹图像
   *
   * @return 指纹图像数据
   */
  @Override
  public MxResult<MxImage> getFinalImage() {
    return mMxUartProtocol.getFinalImage();
  }

  /**
   * 基于算法的标准采集环节 分算法检测面积
   *
   * @return 执行结果 包括成功或者失败原因
   */
  @Override
  public MxResult<MxImage> getVideoImage() {
    // Reads one image and computes its finger area, with no finger wait and no area threshold; a
    // negative area is reported as an algorithm error, otherwise the area is stored in the image's
    // tag.
    MxResult<MxImage> result = mMxUartProtocol.getFinalImage();
    if (result.isSuccess()) {
      int code = ISOANSI.zzCalcFingerArea(
          result.getData().data, result.getData().width, result.getData().height);
      if (code < 0) {
        result = MxResult.CreateFail(
            code, "Algorithm error, please find the algorithm error table");
      } else {
        result.getData().tag = code;
      }
    }
    return result;
  }

  @Override
  public MxResult<MxImage> getVideoImage(CaptureConfig config) {
    // Applies two gates after reading an image: the finger area must reach config.getAreaScore(),
    // and when the NFIQ level is 1..5 the NFIQ score must be at most that level. With level 3, a
    // score of 2 passes and a score of 4 returns NFIQ_EXCEPTION. Elapsed time for each stage is
    // collected in msg, which goes into the success result.
    StringBuilder msg = new StringBuilder();
    long start = System.currentTimeMillis();
    MxResult<MxImage> result = mMxUartProtocol.getFinalImage();
    if (!result.isSuccess()) {
      return result;
    }
    long image = System.currentTimeMillis();
    msg.append("Image Time : ").append(image - start).append("ms");
    int code = ISOANSI.zzCalcFingerArea(
        result.getData().data, result.getData().width, result.getData().height);
    if (code < 0) {
      result = MxResult.CreateFail(code, "Algorithm error, please find the algorithm error table");
      return result;
    }
    long area = 0;
    if (code >= config.getAreaScore()) {
      result.getData().tag = code;
      area = System.currentTimeMillis();
      msg.append("\nArea Time : ").append(area - image).append("ms");
    } else {
      // The failing image and sw1 are still attached to the area failure, so a caller can inspect
      // what was captured.
      return MxResult.Create(
          MxErrorCode.AREA_EXCEPTION.getCode(),
          MxErrorCode.AREA_EXCEPTION.getMessage(),
          result.getSw1(), result.getData());
    }
    MxImage bmp = result.getData();
    long nfiqtime = 0;
    // A level of 0, a negative level or anything above 5 skips the NFIQ check entirely and leaves
    // nfiqtime at 0.
    if (config.getNfiqLevel() > 0 && config.getNfiqLevel() <= 5) {
      LogUtils.d(TAG, "Nfiq : width: %d , height: %d , NfiqLeve: %d", bmp.width, bmp.height, config.getNfiqLevel());
      code = ISOANSI.zzGetQualityNFIQScore(bmp.data, bmp.width, bmp.height);
      if (code < 0) {
        return MxResult.CreateFail(code,
            "Algorithm error, please find the algorithm error table");
      }
      LogUtils.d(TAG, "nfiq : %d nfiqNeed : %d", code, config.getNfiqLevel());
      if (code <= config.getNfiqLevel()) {
        nfiqtime = System.currentTimeMillis();
        msg.append("\nNFIQ Time : ").append(nfiqtime - area).append("ms");
      } else {
        return MxResult.Create(MxErrorCode.NFIQ_EXCEPTION.getCode(),
            MxErrorCode.NFIQ_EXCEPTION.getMessage(),
            result.getSw1(), result.getData());
      }
    }
    return MxResult.CreateSuccess(result, msg.toString());
  }

  /**
   * 使用默认配置采集指纹图像
   *
   * @return 指纹数据
   */
  @Override
  public MxResult<MxImage> getImage() {
    return getImage(DEFAULT_CONFIG);
  }

  /**
   * 按配置采集指纹图像，直到面积达标或超时
   *
   * @param config 采集配置
   * @return 指纹数据
   */
  @Override
  public MxResult<MxImage> getImage(CaptureConfig config) {
    // An AES status of 2 is the only value that turns encryption on; the key from the config is
    // loaded first, and a failure there returns before anything is captured.
    if (config.getAESStatus() == 2) {
      MxResult<Boolean> result = mMxUartProtocol.setAESKey(config.getAESConfig().getKey().getBytes());
      if (!result.isSuccess()) {
        return MxResult.CreateFail(result);
      }
    }
    mMxUartProtocol.setAESStatus(config.getAESStatus() == 2);
    // 等待超时时间点
    long timeOutTime = 0;
    // Turns the relative timeout into an absolute deadline: timeout 3000 at time 10000 gives
    // 13000. With timeout 0 the deadline is 0, so the first poll without a finger fails at once,
    // but a finger already present is still captured once.
    if (config.getTimeout() == -1) {
      // 永远不超时
      timeOutTime = Long.MAX_VALUE;
    } else if (config.getTimeout() == 0) {
      // 立即超时
      timeOutTime = 0;
    } else {
      timeOutTime = System.currentTimeMillis() + config.getTimeout();
    }
    try {
      // Created with the module's dimensions and null as the last argument; this method only sets
      // its tag to the captured area and never reads pixels into it.
      MxImage image = new MxImage(mMxUartProtocol.getImageWidth(), mMxUartProtocol.getImageHeight(), 0, null);

      // Polls the module back to back with no pause until an image passes, the deadline passes or
      // the module reports another error.
      while (true) {
        // 1. 等待手指到来
        MxResult<Boolean> fingerResult = mMxUartProtocol.detectFinger();
        // Only these two sw1 values count as "no finger yet" and keep the loop running; any other
        // failed detection ends the call with that failure.
        if (!fingerResult.isSuccess() && (fingerResult.getSw1() == 0x01 || fingerResult.getSw1() == 0x3C)) {
          // 未检测到手指，继续等待
          if (System.currentTimeMillis() > timeOutTime) {
            // 3. 获取图像超时
            return MxResult.CreateFail(MxErrorCode.ACQUISITION_TIMEOUT);
          }
        } else if (fingerResult.isSuccess()) {
          // 2. 采集图像
          MxResult<Integer> captureResult = mMxUartProtocol.captureImages();
          if (!captureResult.isSuccess()) {
            return MxResult.CreateFail(captureResult);
          } else {
            // An area below the threshold loops again until the deadline: with an area score of
            // 45, a capture of 30 retries and a capture of 50 ends the loop with tag 50.
            if (captureResult.getData() >= config.getAreaScore()) {
              image.tag = captureResult.getData();
              break;
            } else if (System.currentTimeMillis() > timeOutTime) {
              // 3. 获取图像超时
              return MxResult.CreateFail(MxErrorCode.ACQUISITION_TIMEOUT);
            }
          }
        } else {
          // 1. 等待手指失败
          return MxResult.CreateFail(fingerResult);
        }
      }
      return MxResult.CreateSuccess(image);
    } finally {
      // Runs on every exit from the try block, including an exception, so later calls on the
      // shared protocol object run without AES.
      mMxUartProtocol.setAESStatus(false);
    }
  }

  /**
   * 注册指纹模板到指定位置，该接口集合了获取指纹-生成模板的过程
   *
   * @param flag            存储区标识
   * @param position        位置号
   * @param checkDuplicates 是否检查重复指纹
   * @return 执行结果
   */
  @Override
  public MxResult<Boolean> enroll(int flag, int position, boolean checkDuplicates) {
    return enroll(flag, position, checkDuplicates, DEFAULT_CONFIG);
  }

  @Override
  public MxResult<Boolean> enroll(int flag, int position, boolean checkDuplicates, CaptureConfig config) {
    // AES is switched on for this one enroll command and off again afterwards.
    if (config.getAESStatus() == 2) {
      MxResult<Boolean> result = mMxUartProtocol.setAESKey(config.getAESConfig().getKey().getBytes());
      if (!result.isSuccess()) {
        return MxResult.CreateFail(result);
      }
    }
    mMxUartProtocol.setAESStatus(config.getAESStatus() == 2);
    MxResult<Boolean> result = mMxUartProtocol.fingerEnroll(flag, position, checkDuplicates);
    mMxUartProtocol.setAESStatus(false);
    return result;
  }

  /**
   * 1:1指纹对比，该接口集合了获取指纹-获取模板-比对模板的过程
   *
   * @param flag     存储区标识
   * @param position 位置号
   * @return 比对结果
   */
  @Override
  public MxResult<Boolean> verify(int flag, int position) {
    // Generates a template from the live finger into flag 0, position 1 without a duplicate check,
    // then matches the stored template at flag/position against it; if enrollment fails, its
    // result is returned and no match is attempted.
    MxResult<Boolean> result = mMxUartProtocol.fingerEnroll(0, 1, false);
    if (result.isSuccess()) {
      result = mMxUartProtocol.match(flag, position, 0, 1);
    }
    return result;
  }

  /**
   * 1:N指纹搜索，该接口集合了获取指纹-获取模板-搜索模板的过程
   *
   * @param startPage 起始页码
   * @param pageNum   页数
   * @return 搜索结果
   */
  @Override
  public MxResult<Integer> search(int startPage, int pageNum) {
    // Uses the same flag 0, position 1 enrollment, then searches with template buffer 1; an
    // enrollment failure is copied into an Integer result with its sw1, code and message.
    MxResult<Boolean> result = mMxUartProtocol.fingerEnroll(0, 1, false);
    if (result.isSuccess()) {
      return mMxUartProtocol.fingerSearch(1, startPage, pageNum);
    } else {
      return MxResult.CreateFail(result.getSw1(), result.getCode(), result.getMsg());
    }
  }

  /**
   * 检测手指
   *
   * @return 检测结果
   */
  @Override
  public MxResult<Boolean> detectFinger() {
    return mMxUartProtocol.detectFinger();
  }

  /**
   * 采集指纹图像
   *
   * @return 指纹面积
   */
  @Override
  public MxResult<Integer> captureImages() {
    return mMxUartProtocol.captureImages();
  }

  /**
   * 上传指纹图像
   *
   * @return 指纹图像
   */
  @Override
  public MxResult<MxImage> uploadImage() {
    return mMxUartProtocol.uploadImage();
  }

  /**
   * 获取当前模组的模板格式
   *
   * @return 模板标识
   */
  @Override
  public MxResult<Integer> getFeatureType() {
    // mFeatureType is refreshed only on success, so a failed read leaves the previous cached
    // format in place.
    MxResult<Integer> featureTypeResult = mMxUartProtocol.getFeatureType();
    // 获取成功后，记录当前模组模板格式
    if (featureTypeResult.isSuccess()) {
      mFeatureType = featureTypeResult.getData();
    }
    return featureTypeResult;
  }

  /**
   * 设置模组模板格式
   *
   * @param featureType 模板标识
   * @return 设置结果
   */
  @Override
  public MxResult<Boolean> setFeatureType(int featureType) {
    // The cache follows the module only when the module accepts the new format.
    MxResult<Boolean> featureTypeTemp = mMxUartProtocol.setFeatureType(featureType);
    if (featureTypeTemp.isSuccess()) {
      mFeatureType = featureType;
    }
    return featureTypeTemp;
  }

  /**
   * 采集指纹图像并生成相应的特征(即指纹模板)
   *
   * @param flag            存储区标识
   * @param position        位置号
   * @param checkDuplicates 是否检查重复指纹
   * @return 执行结果
   */
  @Override
  public MxResult<Boolean> fingerEnroll(int flag, int position, boolean checkDuplicates) {
    return mMxUartProtocol.fingerEnroll(flag, position, checkDuplicates);
  }


  /**
   * 精确比对两处的特征
   *
   * @param flag         第一个特征的存储区标识
   * @param position     第一个特征的位置号
   * @param flagDest     第二个特征的存储区标识
   * @param positionDest 第二个特征的位置号
   * @return 执行结果
   */
  @Override
  public MxResult<Boolean> match(int flag, int position, int flagDest, int positionDest) {
    return mMxUartProtocol.match(flag, position, flagDest, positionDest);
  }

  /**
   * 以缓冲区中的特征搜索整个或部分指纹库
   *
   * @param mubanId   模板缓冲区号
   * @param startPage 起始页码
   * @param pageNum   页数
   * @return 搜索结果
   */
  @Override
  public MxResult<Integer> fingerSearch(int mubanId, int startPage, int pageNum) {
    return mMxUartProtocol.fingerSearch(mubanId, startPage, pageNum);
  }

  /**
   * 删除flash指纹库中的一个模板
   *
   * @param flag       存储区标识
   * @param PageNumber 页码
   * @return 删除结果
   */
  @Override
  public MxResult<Boolean> fingerDelete(int flag, int PageNumber) {
    return mMxUartProtocol.fingerDelete(flag, PageNumber);
  }

  /**
   * 删除flash指纹库中的所有指纹模板
   *
   * @return 执行结果
   */
  @Override
  public MxResult<Boolean> fingerErase() {
    return mMxUartProtocol.fingerErase();
  }

  /**
   * 将指定模板从模块上传
   *
   * @param flag        存储区标识
   * @param storagePage 模块内的（第几页）
   * @param featureType 特征值格式，需与当前模组模板格式一致
   * @return 模板数据
   */
  @Override
  public MxResult<byte[]> uploadFeature(int flag, int storagePage, int featureType) {
    return uploadFeature(flag, storagePage, featureType, DEFAULT_CONFIG);
  }

  @Override
  public MxResult<byte[]> uploadFeature(int flag, int storagePage, int featureType, CaptureConfig config) {
    // 判断模板
    if (mFeatureType != featureType) {
      return MxResult.Create(MxErrorCode.MOD_TEMPLATE_FORMAT_ERROR);
    }

    if (config.getAESStatus() == 2) {
      MxResult<Boolean> result =
          mMxUartProtocol.setAESKey(config.getAESConfig().getKey().getBytes());
      if (!result.isSuccess()) {
        return MxResult.CreateFail(result);
      }
    }
    mMxUartProtocol.setAESStatus(config.getAESStatus() == 2);
    MxResult<byte[]> ret = mMxUartProtocol.uploadFeature(flag, storagePage);
    mMxUartProtocol.setAESStatus(false);
    return ret;
  }

  /**
   * 将模板下载到模块上
   *
   * @param flag           存储区标识
   * @param storagePage    模块内的（第几页）
   * @param featureType    特征值格式，需与当前模组模板格式一致
   * @param featureContent 模板数据
   * @return 下载结果
   */
  @Override
  public MxResult<Boolean> downloadFeature(int flag, int storagePage, int featureType, byte[] featureContent) {
    return downloadFeature(flag, storagePage, featureType, featureContent, DEFAULT_CONFIG);
  }

  @Override
  public MxResult<Boolean> downloadFeature(
      int flag, int storagePage, int featureType, byte[] featureContent, CaptureConfig config) {
    // 判断模板
    if (mFeatureType != featureType) {
      return MxResult.Create(MxErrorCode.MOD_TEMPLATE_FORMAT_ERROR);
    }
    if (config.getAESStatus() == 2) {
      MxResult<Boolean> result =
          mMxUartProtocol.setAESKey(config.getAESConfig().getKey().getBytes());
      if (!result.isSuccess()) {
        return MxResult.CreateFail(result);
      }
    }
    mMxUartProtocol.setAESStatus(config.getAESStatus() == 2);
    MxResult<Boolean> result =
        mMxUartProtocol.downloadFeature(flag, storagePage, featureContent);
    mMxUartProtocol.setAESStatus(false);
    return result;
  }

  /**
   * 指纹自动采图
   *
   * @param timeout 超时时间
   * @return 指纹图像
   */
  @Override
  public MxResult<MxImage> getFinalImageAutomatically(int timeout) {
    return mMxUartProtocol.getFinalImageAutomatically(timeout);
  }

  /**
   * 将证书写入设备指定位置
   *
   * @param type 位置号，0x00-0x08
   * @return 执行结果
   */
  @Override
  public MxResult<Boolean> writeFileToDevice(int type, int lengthFTMContent, byte[] FTMContent) {
    // Only slots 0x00 through 0x08 are writable; 0x09, which readFTM reads, is outside this range
    // and gets PARAMETER_ERROR.
    if (type >= 0x00 && type <= 0x08) {
      return mMxUartProtocol.importCertificate(type, lengthFTMContent, FTMContent);
    }
    return MxResult.CreateFail(MxErrorCode.PARAMETER_ERROR);
  }

  /**
   * 删除设备中指定位置的证书
   *
   * @param type 位置号，0x00-0x08
   * @return 执行结果
   */
  @Override
  public MxResult<Boolean> deleteFileFromDevice(int type) {
    if (type >= 0x00 && type <= 0x08) {
      // Deletion is sent as an import of zero length with null content to the same slot.
      return mMxUartProtocol.importCertificate(type, 0, null);
    }
    return MxResult.CreateFail(MxErrorCode.PARAMETER_ERROR);
  }

  /**
   * 读取设备中指定位置的证书文件
   *
   * @param type 位置号
   * @return 文件内容
   */
  @Override
  public MxResult<byte[]> readFileFromDevice(int type) {
    // No range check here, so any slot number, 0x09 included, is sent to the module.
    return mMxUartProtocol.exportCertificate(type);
  }

  /**
   * 读取FTM证书
   *
   * @return 证书内容
   */
  @Override
  public MxResult<byte[]> readFTM() {
    return readFileFromDevice(0x09);
  }

  /**
   * 对数据做hash运算
   *
   * @param hashType      哈希类型
   * @param inDataLen     数据长度
   * @param inDataContent 数据内容
   * @return 对data做hash运算结果
   */
  @Override
  public MxResult<byte[]> digest(int hashType, int inDataLen, byte[] inDataContent) {
    return mMxUartProtocol.digest(hashType, inDataLen, inDataContent);
  }

  /**
   * 生成rsa秘钥对
   *
   * @param type 密钥号
   * @return 执行结果
   */
  @Override
  public MxResult<Boolean> genRSAKeyAir(int type) {
    // genRSAKeyPair and outRSAKeyPair below are aliases that reach the same protocol commands.
    return mMxUartProtocol.genRSAKeyAir(type);
  }

  @Override
  public MxResult<Boolean> genRSAKeyPair(int type) {
    return genRSAKeyAir(type);
  }

  /**
   * 读出rsa密钥对
   *
   * @param type 密钥号
   * @return RSA密钥对
   */
  @Override
  public MxResult<byte[]> outRSAKeyAir(int type) {
    return mMxUartProtocol.outRSAKeyAir(type);
  }

  @Override
  public MxResult<byte[]> outRSAKeyPair(int type) {
    return outRSAKeyAir(type);
  }

  @Override
  public MxResult<byte[]> outRSAPublicKey(int type) {
    // Returns null rather than a failed result; callers must check for null.
    return null;
  }

  /**
   * 签署摘要指令
   *
   * @param type          密钥号
   * @param inDataLen     摘要大小
   * @param inDataContent 摘要
   * @return 签名结果
   */
  @Override
  public MxResult<byte[]> signData(int type, int inDataLen, byte[] inDataContent) {
    // Signs the caller's bytes exactly as given; unlike
    // tmfDigitalSignatureRSA2048withSHA256WithOpenSSL, nothing is hashed or prefixed first.
    return mMxUartProtocol.signData(type, inDataLen, inDataContent);
  }

  /**
   * 生成签名后的设备信息
   *
   * @param deviceInfoParams 设备信息参数
   * @param digitalIDParams  数字ID参数
   * @return header.payload.signature 格式的设备信息
   */
  @Override
  public MxResult<byte[]> mxGetDeviceInfo(MXDeviceInfo deviceInfoParams, MXDigitalid digitalIDParams) {
    // Builds a signed device-info token: reads the UUID and serial number, creates a digital ID,
    // fills the JSON template, base64url-encodes it, signs "header.payload" with key 0x01 and
    // appends the base64url signature. Any failing step returns its code before later steps run.
    MxResult<String> devUUID = mMxUartProtocol.getDevUUID();
    if (!devUUID.isSuccess()) {
      return MxResult.CreateFail(devUUID);
    }
    MxResult<String> serialNo = mMxUartProtocol.getDeviceSerialNumber();
    if (!serialNo.isSuccess()) {
      return MxResult.CreateFail(serialNo);
    }
    // The digital ID is written into this zero-filled buffer without a terminator; removeSurplus
    // later cuts the string at the first NUL, so a 700-byte ID becomes a 700-character value
    // instead of 5120.
    byte[] digitalID = new byte[CIPER_CAPCITY];
    int lRV = mxGetDigitalID(digitalIDParams, digitalID);
    if (lRV != 0) {
      return MxResult.CreateFail(lRV, "get digital id fail");
    }
    // The serial number fills serialNo, deviceCode and deviceId, and the digital ID is already a
    // complete header.payload.signature token.
    String strDeviceInfoData = String.format(
        "{\"specVersion\": [\"%s\"]," +
            "\"digitalId\": \"%s\"," +
            "\"serialNo\": \"%s\"," +
            "\"deviceCode\": \"%s\"," +
            "\"deviceId\": \"%s\"," +
            "\"env\": \"%s\"," +
            "\"purpose\": \"%s\"," +
            "\"serviceVersion\": \"%s\"," +
            "\"deviceStatus\": \"%s\"," +
            "\"firmware\": \"%s\"," +
            "\"certification\": \"%s\"," +
            "\"deviceSubId\": [\"%s\"]," +
            "\"callbackId\": \"%s\"}",
        deviceInfoParams.getSpecVersion(),
        removeSurplus(new String(digitalID)),
        removeSurplus(serialNo.getData()),
        removeSurplus(serialNo.getData()),
        removeSurplus(serialNo.getData()),
        deviceInfoParams.getEnvironment(),
        deviceInfoParams.getPurpose(),
        deviceInfoParams.getMdsVersion(),
        deviceInfoParams.getServiceStatus(),
        deviceInfoParams.getFwVersion(),
        deviceInfoParams.getCertificationLevel(),
        deviceInfoParams.getDeviceSubId(),
        deviceInfoParams.getRequestType());
    // 使用base 64 url编码进行编码
    byte[] enCodedPayLoad = new byte[CIPER_CAPCITY];
    int lRV1 = mMXImageProcess.B64UrlEncode(strDeviceInfoData.getBytes(StandardCharsets.UTF_8),
        strDeviceInfoData.getBytes(StandardCharsets.UTF_8).length, enCodedPayLoad, CIPER_CAPCITY);
    if (lRV1 <= 0) {
      return MxResult.CreateFail(lRV1, "base 64 url encode fail");
    }
    // The payload buffer still has trailing NULs at this point; removeSurplus strips them before
    // the string is signed and before the final token is assembled.
    String strInSignString = String.format("%s.%s", deviceInfoParams.getDeviceInfoHeader(), new String(enCodedPayLoad));
    byte[] signData = new byte[CIPER_CAPCITY];
    int[] OutputSigneddatalen = new int[1];
    // Key 0x01 signs device info while mxGetDigitalID uses 0x00; the length passed is the
    // character count, which equals the UTF-8 byte count only while the header is ASCII.
    lRV = tmfDigitalSignatureRSA2048withSHA256WithOpenSSL((byte) 0x01,
        removeSurplus(strInSignString).getBytes(StandardCharsets.UTF_8),
        removeSurplus(strInSignString).length(), signData, OutputSigneddatalen);
    if (lRV != 0) {
      return MxResult.CreateFail(lRV, "digital signature RSA2048 with SHA256 With OpenSSL fail");
    }
    byte[] enCodedSignature = new byte[CIPER_CAPCITY];
    lRV = mMXImageProcess.B64UrlEncode(signData, OutputSigneddatalen[0], enCodedSignature, CIPER_CAPCITY);
    if (lRV <= 0) {
      return MxResult.CreateFail(lRV, "base 64 url encode fail");
    }
    // 需要将enCodedSignature的+/替换成-_
    String strEnCodedSignature = new String(enCodedSignature).replace("+", "-").replace("/", "_");
    // Every part goes through removeSurplus, so buffer padding never reaches the returned token.
    String finalDeviceInfoData = String.format("%s.%s.%s",
        removeSurplus(deviceInfoParams.getDeviceInfoHeader()),
        removeSurplus(new String(enCodedPayLoad)),
        removeSurplus(strEnCodedSignature)
    );
    final byte[] deviceInfoBytes = finalDeviceInfoData.getBytes(StandardCharsets.UTF_8);
    return MxResult.CreateSuccess(deviceInfoBytes);
  }

  /**
   * Fills mxDigitalid with a signed header.payload.signature token and returns 0, a protocol or
   * signing error code, -1 when the payload cannot be encoded, or -2 when the signature cannot be
   * encoded.
   */
  public int mxGetDigitalID(MXDigitalid digitalIDParams, byte[] mxDigitalid) {
    MxResult<String> serialNo = mMxUartProtocol.getDeviceSerialNumber();
    if (!serialNo.isSuccess()) {
      return serialNo.getCode();
    }
    MxResult<String[]> makeAndModel = mMxUartProtocol.getManufacturerInfo();
    if (!makeAndModel.isSuccess()) {
      return makeAndModel.getCode();
    }
    // getManufacturerInfo is read as make at index 0 and model at index 1; an array with fewer
    // than two elements throws ArrayIndexOutOfBoundsException.
    LogUtils.d(TAG, "model: [%s]  make: [%s]", makeAndModel.getData()[1], makeAndModel.getData()[0]);
    String payLoad = "{\"dateTime\": \"" + digitalIDParams.getTimeStamp() + "\"," +
        "\"deviceSubType\": \"" + digitalIDParams.getDeviceSubType() + "\"," +
        "\"model\": \"" + makeAndModel.getData()[1] + "\"," +
        "\"type\": \"" + digitalIDParams.getType() + "\"," +
        "\"make\": \"" + makeAndModel.getData()[0] + "\"," +
        "\"serialNo\": \"" + serialNo.getData() + "\"," +
        "\"deviceProvider\": \"" + digitalIDParams.getDeviceProvider() + "\"," +
        "\"deviceProviderId\": \"" + digitalIDParams.getDeviceProviderID() + "\"}";
    // 使用base 64 url编码进行编码
    byte[] enCodedPayLoadBe64 = new byte[CIPER_CAPCITY];
    int lRV = mMXImageProcess.B64UrlEncode(payLoad.getBytes(StandardCharsets.UTF_8),
        payLoad.getBytes(StandardCharsets.UTF_8).length, enCodedPayLoadBe64, CIPER_CAPCITY);
    if (lRV <= 0) {
      return -1;
    }
    String inSignString = String.format("%s.%s", digitalIDParams.getDigitalIDHeader(), new String(enCodedPayLoadBe64));
    byte[] signData = new byte[CIPER_CAPCITY];
    int[] OutputSigneddatalen = new int[1];
    lRV = tmfDigitalSignatureRSA2048withSHA256WithOpenSSL((byte) 0x00,
        removeSurplus(inSignString).getBytes(StandardCharsets.UTF_8),
        removeSurplus(inSignString).length(), signData, OutputSigneddatalen);
    if (lRV != 0) {
      return lRV;
    }
    byte[] enCodedSignature = new byte[CIPER_CAPCITY];
    lRV = mMXImageProcess.B64UrlEncode(signData, OutputSigneddatalen[0], enCodedSignature, CIPER_CAPCITY);
    if (lRV <= 0) {
      return -2;
    }
    // 需要将enCodedSignature的+/替换成-_
    String strEnCodedSignature = new String(enCodedSignature).replace("+", "-").replace("/", "_");
    String strDigitalId = String.format("%s.%s.%s",
        removeSurplus(digitalIDParams.getDigitalIDHeader()),
        removeSurplus(new String(enCodedPayLoadBe64)),
        removeSurplus(strEnCodedSignature)
    );
    final byte[] digitalIdBytes = strDigitalId.getBytes(StandardCharsets.UTF_8);
    // Throws if the token is longer than mxDigitalid; no terminator is written, so the bytes after
    // the token stay as the caller left them, which is zero for a fresh array.
    System.arraycopy(digitalIdBytes, 0, mxDigitalid, 0, digitalIdBytes.length);
    return 0;
  }

  /**
   * 截取数据中第一个'\0'之前的内容
   *
   * @param obj 数据
   * @return 去掉'\0'及其后内容的数据
   */
  private String removeSurplus(String obj) {
    // find(0) starts at index 0 and the star also matches nothing, so the group is the text before
    // the first NUL: "AB\0\0" gives "AB" and "\0X" gives "". A null argument makes matcher throw
    // NullPointerException.
    Pattern pattern = Pattern.compile("([^\0]*)");
    Matcher matcher = pattern.matcher(obj);
    if (matcher.find(0)) {
      return new String(matcher.group(1).getBytes(StandardCharsets.UTF_8));
    }
    return obj;
  }

  /**
   * 生成符合PKCS 1.5的RSA2048的摘要并由模组签名
   *
   * @param bAlgType            摘要算法
   * @param inputData           数据
   * @param inputDataLen        数据长度  输入的数据长度
   * @param OutputSignedddata   输出的签名数据
   * @param OutputSigneddatalen 输出的数据长度  该数组保存的输出的数据的有效长度
   */
  public int tmfDigitalSignatureRSA2048withSHA256WithOpenSSL(byte bAlgType, byte[] inputData, int inputDataLen, byte[] OutputSignedddata, int[] OutputSigneddatalen) {
    // bAlgType is both the digest type sent to the device and the key number used for signing, so
    // one value selects both. The signature is copied into OutputSignedddata and its length into
    // OutputSigneddatalen[0]; any nonzero return is an error code.
    int nRet;

    // digest buffer 输出，最多256个字节
    byte[] szDigest = new byte[256];
    // digest buffer 输出长度，最多256个字节
    int[] iDigestLen = new int[1];
    // For long inputs the device hashes only the first 2048 bytes; that result fills szDigest and
    // zzDigest then writes a digest over the full input into the same buffer.
    if (inputDataLen > MAX_DATA_LEN) {
      // 计算摘要,digest 摘要
      MxResult<byte[]> digestResult = mMxUartProtocol.digest(bAlgType, MAX_DATA_LEN, inputData);
      if (!digestResult.isSuccess()) {
        return digestResult.getCode();
      }
      // The device digest is capped at 256 bytes, the size of szDigest.
      iDigestLen[0] = digestResult.getData().length >= 256 ? 256 : digestResult.getData().length;
      for (int i = 0; i < iDigestLen[0]; i++) {
        szDigest[i] = digestResult.getData()[i];
      }
      // 对整个数据重新计算摘要
      nRet = zzDigest(szDigest, iDigestLen, inputData, inputDataLen, 41);
      if (nRet != 0) {
        return nRet;
      }
    } else {
      // 计算摘要,digest 摘要
      MxResult<byte[]> digestResult = mMxUartProtocol.digest(bAlgType, inputDataLen, inputData);
      if (!digestResult.isSuccess()) {
        return digestResult.getCode();
      }
      iDigestLen[0] = digestResult.getData().length >= 256 ? 256 : digestResult.getData().length;
      for (int i = 0; i < iDigestLen[0]; i++) {
        szDigest[i] = digestResult.getData()[i];
      }
    }
    // SHA-256 的 DigestInfo 前缀
    byte[] OIDSHA_256 = {0x30, 0x31, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20};
    byte[] PreSignData = new byte[256];
    // The prefix is 19 bytes, so a 32-byte digest gives 51 bytes to sign.
    int iPreSignDatalen = OIDSHA_256.length + iDigestLen[0];
    for (int i = 0; i < OIDSHA_256.length; i++) {
      PreSignData[i] = OIDSHA_256[i];
    }
    for (int i = 0; i < iDigestLen[0]; i++) {
      PreSignData[i + OIDSHA_256.length] = szDigest[i];
    }
    // 调用模组 做一次性签名
    MxResult<byte[]> digestResult = mMxUartProtocol.signData(bAlgType, iPreSignDatalen, PreSignData);
    if (digestResult.isSuccess()) {
      OutputSigneddatalen[0] = digestResult.getData().length;
      // OutputSignedddata must be at least as long as the signature the module returns, or the
      // copy throws ArrayIndexOutOfBoundsException.
      for (int i = 0; i < OutputSigneddatalen[0]; i++) {
        OutputSignedddata[i] = digestResult.getData()[i];
      }
      return 0;
    }
    return digestResult.getCode();
  }

  /**
   * 软件计算摘要
   *
   * @param DigestContent          输出的摘要
   * @param DigestContentLen       摘要长度
   * @param mosipEncryptPublicData 要摘要的数据
   * @param mosipEncryptPublicLen  要摘要的数据的长度
   * @param algId                  摘要类型
   * @return 是否成功
   */
  private int zzDigest(
      byte[] DigestContent, int[] DigestContentLen, byte[] mosipEncryptPublicData, int mosipEncryptPublicLen, int algId
  ) {
    // Returns HashUtils.digest's code unchanged; callers treat only 0 as success.
    return HashUtils.digest(DigestContent, DigestContentLen, mosipEncryptPublicData, mosipEncryptPublicLen, algId);
  }

  /**
   * 指纹采集，压缩，加密，签名
   *
   * @param captureRequest Mosip Captcha信息
   * @param captureDetails IDTA_Capture_Details信息
   * @return 采集结果数据
   */
  @Override
  public MxResult<byte[]> mxCaptureCompressEncryptAndSign(
      Context context, CaptureRequest captureRequest, CaptureDetail captureDetails, MXDigitalid digitalIDParams) {
    // Repairs the JSON the module returns before handing it back. If the text holds exactly two
    // "errorCode": markers, splitting yields three pieces and rejoining keeps only the first
    // marker. A missing comma before errorInfo is added. The first biometrics entry's error object
    // is then read, spaces are removed from its errorCode, and a code containing 502 gets the
    // errorInfo "Capture Failed".
    MxResult<byte[]> byteMxResult = captureCompressEncryptAndSign(context, captureRequest, captureDetails, digitalIDParams);
    try {
      if (byteMxResult.isSuccess()) {
        String strResult = new String(byteMxResult.getData()).trim();
        // 重复的errorCode键合并为一个
        String[] errorCodeInfo = strResult.split(Split_ErrorCode);
        if (errorCodeInfo.length == 3) {
          strResult = errorCodeInfo[0] + Split_ErrorCode + errorCodeInfo[1] + errorCodeInfo[2];
        }
        // errorInfo前补上缺失的逗号
        if (strResult.contains(Replace_ErrorInfo) && !strResult.contains(",\"errorInfo\": \"")) {
          strResult = strResult.replace(Replace_ErrorInfo, ",\"errorInfo\": \"");
        }
        JSONObject sResult1 = new JSONObject(strResult);
        JSONArray array = sResult1.getJSONArray("biometrics");
        JSONObject objectError = array.getJSONObject(0).getJSONObject("error");
        String errorCode = objectError.getString("errorCode");
        String errorInfo = objectError.getString("errorInfo");
        boolean isUpdate = false;
        // 错误码中间加空格->去除
        if (errorCode.contains(" ")) {
          objectError.remove(errorInfo);
          objectError.put("errorCode", errorCode.replace(" ", ""));
          isUpdate = true;
        }
        // 错误码 502，指纹采集失败
        if (errorCode.contains("502")) {
          objectError.remove(errorInfo);
          objectError.put("errorInfo", "Capture Failed");
          isUpdate = true;
        }
        // The JSON is reserialised only after an edit, so unchanged output keeps the module's own
        // text apart from the earlier string repairs.
        if (isUpdate) {
          strResult = sResult1.toString();
        }
        final byte[] cipherData = strResult.getBytes(StandardCharsets.UTF_8);
        return MxResult.CreateSuccess(cipherData);
      }
      return MxResult.CreateFail(byteMxResult);
    } catch (Exception ex) {
      ex.printStackTrace();
      return MxResult.CreateFail(byteMxResult.getCode(), ex.toString());
    }
  }

  /**
   * Prepares what the module needs to encrypt a capture: the certificate is base64-decoded, its
   * RSA public key extracted, the certificate re-encoded and hashed with type 0x00, and the hash
   * base64-encoded. All of these go to the module in one call.
   */
  private MxResult<byte[]> captureCompressEncryptAndSign(
      Context context, CaptureRequest captureRequest, CaptureDetail captureDetails, MXDigitalid digitalIDParams) {
    byte[] mosipX509Data = new byte[CIPER_CAPCITY];
    byte[] mosipX509Pub = new byte[CIPER_CAPCITY];
    // 仅仅解码
    int mosipX509DataLen = mMXImageProcess.B64Decode(
        captureRequest.getMosipEncryptCert().getBytes(StandardCharsets.UTF_8),
        captureRequest.getMosipEncryptCert().length(),
        mosipX509Data);
    if (mosipX509DataLen <= 0) {
      return MxResult.CreateFail(MxErrorCode.BASE64_DECODE_FAILED);
    }
    // 解析X509获取RSA公钥
    int[] mosipX509PubLen = new int[1];
    int lRV = CertParseUnit.X509Certificate2RsaPublicKey(mosipX509Data, mosipX509Pub, mosipX509PubLen);
    if (lRV != 0) {
      return MxResult.CreateFail(lRV, "X509 Certificate to Rsa Public Key fail");
    }
    // 创建 digest
    byte[] DigestContent = new byte[100];
    int[] DigestContentLen = new int[1];
    // 编码
    byte[] encoded = CertParseUnit.getEncoded(mosipX509Data, mosipX509DataLen);
    if (encoded == null) {
      return MxResult.CreateFail(MxErrorCode.X509_ENCODE_FAILED);
    }
    lRV = tmfGenerateDigestForJni((byte) 0x00, encoded, encoded.length, DigestContent, DigestContentLen);
    if (lRV != 0) {
      return MxResult.CreateFail(lRV, "X509 generate digest fail");
    }
    byte[] DigestContentB64 = new byte[100];
    int DigestContentB64Len = 0;
    // Standard base64, not the url variant; a 32-byte digest encodes to 11 groups of 4, or 44
    // characters, well within the 100-byte buffer.
    lRV = mMXImageProcess.B64Encode(DigestContent, DigestContentLen[0], DigestContentB64, DigestContentB64.length);
    if (lRV <= 0) {
      return MxResult.CreateFail(lRV, "base 64 encode fail");
    }
    DigestContentB64Len = lRV;
    return mMxUartProtocol.captureCompressEncryptAndSign(captureRequest,
        captureDetails,
        digitalIDParams,
        mosipX509Pub,
        mosipX509PubLen[0],
        DigestContentB64,
        DigestContentB64Len);
  }

  /**
   * 计算数据摘要
   *
   * @param DigestContent    输出的摘要
   * @param DigestContentLen 输出的摘要长度
   * @param inputData        要摘要的数据
   * @param inputDataLen     要摘要的数据的长度
   * @param bAlgType         摘要类型
   * @return 是否成功
   */
  @Override
  public int tmfGenerateDigestForJni(byte bAlgType, byte[] inputData, int inputDataLen, byte[] DigestContent, int[] DigestContentLen) {
    int nRet;
    // Same two paths as the signing method, but without the 256-byte cap: the full device result
    // is copied into DigestContent, so that buffer must be large enough for it. For long inputs
    // the return value is zzDigest's code.
    if (inputDataLen > MAX_DATA_LEN) {
      // 计算摘要,digest 摘要
      MxResult<byte[]> digestResult = mMxUartProtocol.digest(bAlgType, MAX_DATA_LEN, inputData);
      if (!digestResult.isSuccess()) {
        return digestResult.getCode();
      }
      DigestContentLen[0] = digestResult.getData().length;
      for (int i = 0; i < DigestContentLen[0]; i++) {
        DigestContent[i] = digestResult.getData()[i];
      }
      // 对整个数据重新计算摘要
      nRet = zzDigest(DigestContent, DigestContentLen, inputData, inputDataLen, 41);
    } else {
      MxResult<byte[]> digestResult = mMxUartProtocol.digest(bAlgType, inputDataLen, inputData);
      if (!digestResult.isSuccess()) {
        return digestResult.getCode();
      }
      nRet = 0;
      DigestContentLen[0] = digestResult.getData().length;
      for (int i = 0; i < DigestContentLen[0]; i++) {
        DigestContent[i] = digestResult.getData()[i];
      }
    }
    return nRet;
  }

  @Override
  public MxResult<Boolean> enterUpgrade(int upgradeType, byte[] firmwareDataHead) {
    // Returns null; this class's upgrade commands are openDeviceForUpgrade and the firmware
    // methods near the top.
    return null;
  }

  @Override
  public int upgradeOpen(String deviceInternalVersion) {
    return 0;
  }

  @Override
  public MxResult<Boolean> upgrade(byte[] firmwareData, DownloadProgressCallback callback) {
    return null;
  }
}
