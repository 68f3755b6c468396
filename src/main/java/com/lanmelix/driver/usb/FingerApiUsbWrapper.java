/*
 * Implements FingerApi for USB fingerprint readers. When a device is opened, it picks a concrete
 * device API, and most later calls are forwarded to that API. create stores the Android Context.
 * openDevice scans UsbManager's device list and maps the first known vendor/product pair to a
 * model tag, then builds the matching driver and protocol. For the VC transport it also reads the
 * device's internal version to choose a series-specific API. Forwarding methods return null while
 * no API is selected. destroy tears the API down and clears it, and the extra non-interface
 * methods answer only when the selected API is an SM92MSVcApi. Calls must come in the order
 * create, openDevice, then device operations.
 */
package com.lanmelix.driver.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.lanmelix.bean.CaptureConfig;
import com.lanmelix.bean.CaptureDetail;
import com.lanmelix.bean.CaptureRequest;
import com.lanmelix.bean.MXDeviceInfo;
import com.lanmelix.bean.MXDigitalid;
import com.lanmelix.bean.PidOptions;
import com.lanmelix.bean.RdsInfo;
import com.lanmelix.callback.DownloadProgressCallback;
import com.lanmelix.common.LogUtils;
import com.lanmelix.common.MxErrorCode;
import com.brivetec.finger.MxImage;
import com.lanmelix.common.MxResult;
import com.lanmelix.driver.FingerApi;
import com.lanmelix.driver.usb.msc.api.SM92MMscApi;
import com.lanmelix.driver.usb.msc.connector.MxUsbScsiDriver;
import com.lanmelix.driver.usb.msc.protocol.MxMscProtocol;
import com.lanmelix.driver.usb.msc.protocol.MxMscProtocolImpl;
import com.lanmelix.driver.usb.vc.api.SM8YMVcApi;
import com.lanmelix.driver.usb.vc.api.SM92MSVcApi;
import com.lanmelix.driver.usb.vc.api.SM93MVcApi;
import com.lanmelix.driver.usb.vc.connector.MxUsbVcDriver;
import com.lanmelix.driver.usb.vc.protocol.MxVcProtocol;
import com.lanmelix.driver.usb.vc.protocol.MxVcProtocolImpl;

import java.util.HashMap;

/**
 * Holds at most one selected device API in mFingerApi and replaces it on each openDevice that
 * reaches a model branch, so every forwarding method reflects the most recent successful
 * selection.
 */
public class FingerApiUsbWrapper implements FingerApi {
    /**
     * Tags stored in mHardwareModel by openDevice. SM_92M_MSC and SM_92M_BOOT both lead to
     * SM92MMscApi over an MxUsbScsiDriver and differ only in the vendor/product ids given to the
     * driver, while SM_VC leads to one of the VC series APIs.
     */
    public final static String SM_92M_MSC = "SM_92M_MSC";
    public final static String SM_92M_BOOT="SM_92M_BOOT";
    public final static String SM_VC = "SM_VC";

    private static final String TAG = FingerApiUsbWrapper.class.getName();

    /**
     * Set only by create; openDevice reads it for USB_SERVICE and passes it to each driver, so
     * create has to run before openDevice.
     */
    private Context mContext;
    /**
     * The selected device API. It is null before openDevice has assigned one and after destroy,
     * and the forwarding methods below test it before delegating.
     */
    private FingerApi mFingerApi;
    /**
     * Empty means no known reader was found; openDevice resets it to empty before each scan so a
     * tag from an earlier scan cannot carry over.
     */
    private String mHardwareModel = "";
    /**
     * Written only in the VC branch of openDevice, from the version string that chose the series;
     * the MSC branches leave it unchanged.
     */
    private String mDeviceInternalVersion = "";



    @Override
    public int create(Context context) {
        // Only records the context and always returns 0; no USB access happens until openDevice.
        mContext = context;
        return 0;
    }

    @Override
    public int destroy() {
        // After the selected API is destroyed the reference is dropped, so every guarded
        // forwarding method returns null until openDevice selects a new API; calling destroy again
        // with nothing selected just returns 0.
        if(mFingerApi != null){
            mFingerApi.destroy();
        }
        mFingerApi = null;
        return 0;
    }

    @Override
    public int openDevice() {
        UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        // The map comes from UsbManager and holds currently attached devices; an empty map leaves
        // mHardwareModel empty and ends in NO_DEVICE below.
        HashMap<String, UsbDevice> deviceMap = usbManager.getDeviceList();
        mHardwareModel = "";
        // Pick the hardware model from the first attached device with a known vendor/product id
        for (UsbDevice device:deviceMap.values()){
            if (1025 == device.getVendorId() && 21547 == device.getProductId()) {
                mHardwareModel = SM_92M_MSC;
                break;
            }else if (1046 == device.getVendorId() && 20497 == device.getProductId()) {
                mHardwareModel = SM_VC;
                break;
            }else if (8251==device.getVendorId() && 257==device.getProductId()) {
                mHardwareModel=SM_92M_BOOT;
                break;
            }
        }

        // Returns NO_DEVICE without touching mFingerApi, so an API selected by an earlier call
        // stays in place.
        if(mHardwareModel.isEmpty()){
            LogUtils.d(TAG,"No device found");
            return MxErrorCode.NO_DEVICE.getCode();
        }

        // For VC the wrapper opens the driver itself, because it has to query the device before it
        // can choose the API class. A negative open result is returned as is, and there is nothing
        // to close yet.
        if(mHardwareModel.equals(SM_VC)) {
            MxUsbVcDriver mFingerDriver = new MxUsbVcDriver(mContext, 1046, 20497);
            MxVcProtocol mFingerProtocol = new MxVcProtocolImpl(mFingerDriver);
            int ret = mFingerDriver.open(0);
            if (ret < 0) {
                return ret;
            }
            LogUtils.d(TAG,"start get internal version");
            MxResult<String> internalVersionResult = mFingerProtocol.getDeviceInternalVersion();
            // One retry only, and only when the first attempt failed with
            // FIRST_COMMUNICATION_ERROR. Any other failure, or a failed retry, is handled by the
            // check below.
            if(!internalVersionResult.isSuccess()
                    && internalVersionResult.getCode() == MxErrorCode.FIRST_COMMUNICATION_ERROR.getCode()){
                LogUtils.d(TAG,"FIRST COMMUNICATION ERROR try again");
                internalVersionResult = mFingerProtocol.getDeviceInternalVersion();
            }

            if (!internalVersionResult.isSuccess()) {
                // Closes the driver opened above so that a failed version query does not leave the
                // USB connection held open.
                mFingerDriver.close(0);
                return internalVersionResult.getCode();
            }
            mDeviceInternalVersion = internalVersionResult.getData();
            // The device series is derived from the internal version string
            if(internalVersionResult.getData().contains("93")){
                LogUtils.d(TAG,"This is a 93 series device");
                mFingerApi = new SM93MVcApi(mFingerDriver, mFingerProtocol);
            }else if(internalVersionResult.getData().contains("92")){
                LogUtils.d(TAG,"This is a 92 series device");
                // Passed to SM92MSVcApi. For example, a version containing "SM-92-L1-V3" also
                // contains "92", so it reaches this branch with isL1Device set to true.
                boolean isL1Device = false;
                if(internalVersionResult.getData().contains("SM-92-L1-V3")){
                    isL1Device = true;
                    LogUtils.d(TAG,"This is a SM-92-L1 device, so not supported capture image!");
                }
                mFingerApi = new SM92MSVcApi(mFingerDriver, mFingerProtocol,isL1Device);
            }else if(internalVersionResult.getData().contains("811")
                    ||internalVersionResult.getData().contains("812")
                    ||internalVersionResult.getData().contains("822")) {
                LogUtils.d(TAG,"This is a 8YM series device");
                mFingerApi = new SM8YMVcApi(mFingerDriver, mFingerProtocol);
            }else if(internalVersionResult.getData().contains("FPR-220K3-VCOM")){
                LogUtils.d(TAG,"This is a FPR-220K3-VCOM device");
                mFingerApi = new SM8YMVcApi(mFingerDriver, mFingerProtocol);
            }else{
                LogUtils.d(TAG,"Unknown equipment : " + internalVersionResult.getData());
                mFingerDriver.close(0);
                return MxErrorCode.COMPATIBILITY_ERROR.getCode();
            }

        }else if(mHardwareModel.equals(SM_92M_MSC)){
            MxUsbScsiDriver mFingerDriver = new MxUsbScsiDriver(mContext,1025,21547);
            MxMscProtocol mFingerProtocol = new MxMscProtocolImpl(mFingerDriver);
            mFingerApi = new SM92MMscApi(mFingerDriver,mFingerProtocol);
        }else if (mHardwareModel.equals(SM_92M_BOOT)){
            MxUsbScsiDriver mFingerDriver = new MxUsbScsiDriver(mContext,8251,257);
            MxMscProtocol mFingerProtocol = new MxMscProtocolImpl(mFingerDriver);
            mFingerApi = new SM92MMscApi(mFingerDriver,mFingerProtocol);
        }
        // Every path that reaches this line has assigned mFingerApi in one of the three branches.
        // For VC the driver is already open at this point. The result of the selected API's own
        // openDevice becomes this method's result.
        return mFingerApi.openDevice();
    }

    @Override
    public int closeDevice() {
        // With nothing selected this reports 0. It does not clear mFingerApi; only destroy does,
        // so the selected API stays in place after closing.
        if(mFingerApi == null){
            return 0;
        }
        return mFingerApi.closeDevice();
    }

    @Override
    public MxResult<Boolean> setDeviceBaudRate(int baudRate) {
        return null;
    }

    @Override
    public MxResult<?> algHandshakeInit() {
        // Null here means no device API is selected, which is different from an MxResult reporting
        // failure from the selected API. The same guard pattern repeats in the forwarding methods
        // below.
        if(mFingerApi == null){
            return null;
        }
        return mFingerApi.algHandshakeInit();
    }

    @Override
    public MxResult<?> algHandshakeFree() {
        if(mFingerApi == null){
            return null;
        }
        return mFingerApi.algHandshakeFree();
    }

    @Override
    public MxResult<?> authLFDResidualAlg(Context context) {
        if(mFingerApi == null){
            return null;
        }
        return mFingerApi.authLFDResidualAlg(context);
    }

    @Override
    public MxResult<?> freeLFDResidualAlg() {
        if(mFingerApi == null){
            return null;
        }
        return mFingerApi.freeLFDResidualAlg();
    }

    @Override
    public String getSDKVersion() {
        // The version strings also come from the selected API, so they stay null until openDevice
        // has succeeded in choosing one.
        if(mFingerApi == null){
            return null;
        }
        return mFingerApi.getSDKVersion();
    }

    @Override
    public String getLFDAlgVersion() {
        if(mFingerApi == null){
            return null;
        }
        return mFingerApi.getLFDAlgVersion();
    }

    @Override
    public String getRFDAlgVersion() {
        if(mFingerApi == null){
            return null;
        }
        return mFingerApi.getRFDAlgVersion();
    }

    @Override
    public MxResult<String> getDeviceInfo() {
        if(mFingerApi == null){
            return null;
        }
        return mFingerApi.getDeviceInfo();
    }

    @Override
    public MxResult<String[]> getDeviceFactoryInfo() {
        if(mFingerApi == null){
            return null;
        }
        return mFingerApi.getDeviceFactoryInfo();
    }


    @Override
    public MxResult<String> getDeviceInternalVersion() {
        // Asks the selected API again rather than returning mDeviceInternalVersion, so MSC devices
        // answer here too even though that field is only filled for VC.
        if(mFingerApi == null){
            return null;
        }
        return mFingerApi.getDeviceInternalVersion();
    }

    @Override
    public MxResult<String> getDeviceSerialNumber() {
        if(mFingerApi == null){
            return null;
        }
        return mFingerApi.getDeviceSerialNumber();
    }

    @Override
    public MxResult<Boolean> setDeviceSerialNumber(String newSerialNumber) {
        if(mFingerApi == null){
            return null;
        }
        return mFingerApi.setDeviceSerialNumber(newSerialNumber);
    }

    public MxResult<Boolean> setDeviceFactoryInfo(String newTradeMark, String newProductModel) {
        return null;
    }

    @Override
    public MxResult<String> getStoreMaxNumber() {
        if(mFingerApi == null){
            return null;
        }
        return mFingerApi.getStoreMaxNumber();
    }

    @Override
    public MxResult<int[]> getStoreMaxNumber(Integer idCode) {
        if(mFingerApi == null){
            return null;
        }
        return mFingerApi.getStoreMaxNumber(idCode);
    }

    @Override
    public MxResult<Boolean> lamp(int number, int state) {
        if(mFingerApi == null){
            return null;
        }
        // The number and state pair is passed straight through; no range checks are done in the
        // wrapper.
        return mFingerApi.lamp(number,state);
    }

    @Override
    public MxResult<MxImage> getFinalImage() {
        if(mFingerApi == null){
            return null;
        }
        return mFingerApi.getFinalImage();
    }

    @Override
    public MxResult<MxImage> getVideoImage() {
        if(mFingerApi == null){
            return null;
        }
        return mFingerApi.getVideoImage();
    }

    @Override
    public MxResult<MxImage> getVideoImage(CaptureConfig captureConfig) {
        if(mFingerApi == null){
            return null;
        }
        // The CaptureConfig overloads forward the config object as given. The wrapper adds no
        // defaults, so a null config reaches the selected API unchanged.
        return mFingerApi.getVideoImage(captureConfig);
    }

    @Override
    public MxResult<MxImage> getImage() {
        if(mFingerApi == null){
            return null;
        }
        return mFingerApi.getImage();
    }

    @Override
    public MxResult<MxImage> getImage(CaptureConfig captureConfig) {
        if(mFingerApi == null){
            return null;
        }
        return mFingerApi.getImage(captureConfig);
    }

    @Override
    public MxResult<Boolean> enroll(int id, int bufIndex, boolean isOverwrite) {
        if(mFingerApi == null){
            return null;
        }
        // Both enroll overloads pass id, bufIndex and isOverwrite through in the same order; only
        // the second adds the capture config.
        return mFingerApi.enroll(id, bufIndex, isOverwrite);
    }

    @Override
    public MxResult<Boolean> enroll(int id, int bufIndex, boolean isOverwrite, CaptureConfig captureConfig) {
        if(mFingerApi == null){
            return null;
        }
        return mFingerApi.enroll(id, bufIndex, isOverwrite, captureConfig);
    }

    @Override
    public MxResult<Boolean> verify(int id, int bufIndex) {
        if(mFingerApi == null){
            return null;
        }
        return mFingerApi.verify(id, bufIndex);
    }

    @Override
    public MxResult<Integer> search(int num, int nums) {
        if(mFingerApi == null){
            return null;
        }
        return mFingerApi.search(num, nums);
    }

    @Override
    public MxResult<Boolean> detectFinger() {
        if(mFingerApi == null){
            return null;
        }
        return mFingerApi.detectFinger();
    }

    @Override
    public MxResult<Integer> captureImages() {
        if(mFingerApi == null){
            return null;
        }
        return mFingerApi.captureImages();
    }

    @Override
    public MxResult<MxImage> uploadImage() {
        if(mFingerApi == null){
            return null;
        }
        return mFingerApi.uploadImage();
    }

    @Override
    public MxResult<Integer> getFeatureType() {
        if(mFingerApi == null){
            return null;
        }
        return mFingerApi.getFeatureType();
    }

    @Override
    public MxResult<Boolean> setFeatureType(int featureType) {
        if(mFingerApi == null){
            return null;
        }
        return mFingerApi.setFeatureType(featureType);
    }

    @Override
    public MxResult<Boolean> fingerEnroll(int featureType, int featureTypeIdx, boolean f) {
        if(mFingerApi == null){
            return null;
        }
        return mFingerApi.fingerEnroll(featureType, featureTypeIdx, f);
    }

    @Override
    public MxResult<Boolean> match(int featureType1, int featureTypeIdx1, int tpyefeatureType2, int featureTypeIdx2) {
        if(mFingerApi == null){
            return null;
        }
        // The four feature-type and index arguments are forwarded in their declared order, so
        // swapping the pairs changes which stored features the selected API compares.
        return mFingerApi.match(featureType1,featureTypeIdx1,tpyefeatureType2,featureTypeIdx2);
    }

    @Override
    public MxResult<Integer> fingerSearch(int featureType, int id, int nums) {
        if(mFingerApi == null){
            return null;
        }
        return mFingerApi.fingerSearch(featureType,id,nums);
    }

    @Override
    public MxResult<Boolean> fingerDelete(int id, int nums) {
        if(mFingerApi == null){
            return null;
        }
        return mFingerApi.fingerDelete(id,nums);
    }

    @Override
    public MxResult<Boolean> fingerErase() {
        if(mFingerApi == null){
            return null;
        }
        return mFingerApi.fingerErase();
    }

    @Override
    public MxResult<byte[]> uploadFeature(int featureType, int featureTypeIdx, int frameType) {
        if(mFingerApi == null){
            return null;
        }
        // The upload and download feature overloads share the featureType, featureTypeIdx and
        // frameType triple; the download forms add the byte array to send.
        return mFingerApi.uploadFeature(featureType,featureTypeIdx,frameType);
    }

    @Override
    public MxResult<byte[]> uploadFeature(int featureType, int featureTypeIdx, int frameType, CaptureConfig captureConfig) {
        if(mFingerApi == null){
            return null;
        }
        return mFingerApi.uploadFeature(featureType,featureTypeIdx,frameType,captureConfig);
    }

    @Override
    public MxResult<Boolean> downloadFeature(int featureType, int featureTypeIdx, int frameType, byte[] sourceData) {
        if(mFingerApi == null){
            return null;
        }
        return mFingerApi.downloadFeature(featureType,featureTypeIdx,frameType,sourceData);
    }

    @Override
    public MxResult<Boolean> downloadFeature(int featureType, int featureTypeIdx, int frameType, byte[] sourceData, CaptureConfig captureConfig) {
        if(mFingerApi == null){
            return null;
        }
        return mFingerApi.downloadFeature(featureType,featureTypeIdx,frameType,sourceData,captureConfig);
    }

    @Override
    public MxResult<MxImage> getFinalImageAutomatically(int timeoutMs) {
        if(mFingerApi == null){
            return null;
        }
        // timeoutMs is passed through untouched; any waiting happens inside the selected API, not
        // in this wrapper.
        return mFingerApi.getFinalImageAutomatically(timeoutMs);
    }

    @Override
    public MxResult<Boolean> writeFileToDevice(int certificateNumber, int certificateLength, byte[] sourceData) {
        if(mFingerApi == null){
            return null;
        }
        // certificateNumber identifies the slot for the write, delete and read file methods that
        // follow, each forwarded with its arguments unchanged.
        return mFingerApi.writeFileToDevice(certificateNumber,certificateLength,sourceData);
    }

    @Override
    public MxResult<Boolean> deleteFileFromDevice(int certificateNumber) {
        if(mFingerApi == null){
            return null;
        }
        return mFingerApi.deleteFileFromDevice(certificateNumber);
    }

    @Override
    public MxResult<byte[]> readFileFromDevice(int certificateNumber) {
        if(mFingerApi == null){
            return null;
        }
        return mFingerApi.readFileFromDevice(certificateNumber);
    }

    @Override
    public MxResult<byte[]> readFTM() {
        if(mFingerApi == null){
            return null;
        }
        return mFingerApi.readFTM();
    }

    @Override
    public MxResult<byte[]> digest(int algType, int sourceDataLength, byte[] sourceData) {
        if(mFingerApi == null){
            return null;
        }
        // sourceDataLength travels separately from sourceData, and the wrapper does not compare it
        // with the array length.
        return mFingerApi.digest(algType,sourceDataLength,sourceData);
    }

    @Override
    public MxResult<Boolean> genRSAKeyAir(int rsaAirNumber) {
        if(mFingerApi == null){
            return null;
        }
        // genRSAKeyAir and genRSAKeyPair, like the outRSA methods below, are separate forwards
        // keyed by different parameters; the wrapper does not map one onto the other.
        return mFingerApi.genRSAKeyAir(rsaAirNumber);
    }

    @Override
    public MxResult<Boolean> genRSAKeyPair(int certificateLength) {
        if(mFingerApi == null){
            return null;
        }
        return mFingerApi.genRSAKeyPair(certificateLength);
    }

    @Override
    public MxResult<byte[]> outRSAKeyAir(int rsaAirNumber) {
        if(mFingerApi == null){
            return null;
        }
        return mFingerApi.outRSAKeyAir(rsaAirNumber);
    }

    @Override
    public MxResult<byte[]> outRSAKeyPair(int certificateLength) {
        if(mFingerApi == null){
            return null;
        }
        return mFingerApi.outRSAKeyPair(certificateLength);
    }

    @Override
    public MxResult<byte[]> outRSAPublicKey(int certificateLength) {
        if(mFingerApi == null){
            return null;
        }
        return mFingerApi.outRSAPublicKey(certificateLength);
    }

    @Override
    public MxResult<byte[]> signData(int signType, int sourceDataLength, byte[] sourceData) {
        if(mFingerApi == null){
            return null;
        }
        return mFingerApi.signData(signType,sourceDataLength,sourceData);
    }

    @Override
    public MxResult<byte[]> mxGetDeviceInfo(MXDeviceInfo mxDeviceInfo, MXDigitalid mxDigitalid) {
        if(mFingerApi == null){
            return null;
        }
        // The caller's MXDeviceInfo and MXDigitalid objects go to the selected API unchanged.
        return mFingerApi.mxGetDeviceInfo(mxDeviceInfo,mxDigitalid);
    }

    @Override
    public MxResult<byte[]> mxCaptureCompressEncryptAndSign(Context context, CaptureRequest captureRequest, CaptureDetail captureDetail, MXDigitalid mxDigitalid) {
        if(mFingerApi == null){
            return null;
        }
        // The context given here is passed on as is and is separate from mContext stored by
        // create.
        return mFingerApi.mxCaptureCompressEncryptAndSign(context,captureRequest,captureDetail,mxDigitalid);
    }

    @Override
    public int tmfGenerateDigestForJni(byte bAlgType, byte[] bDataBuf, int iDataLen, byte[] bDigestContent, int[] iDigestLen) {
        return mFingerApi.tmfGenerateDigestForJni(bAlgType, bDataBuf, iDataLen, bDigestContent, iDigestLen);
    }

    @Override
    public MxResult<Boolean> enterUpgrade(int upgradeType, byte[] firmwareDataHead) {
        return null;
    }

    @Override
    public int upgradeOpen(String path) {
        return -1;
    }

    @Override
    public MxResult<Boolean> upgrade(byte[] sourceData, DownloadProgressCallback callback) {
        return null;
    }


    public MxResult<byte[]> captureExtractSignEncrypt(PidOptions pidOptions, RdsInfo rdsInfo){
        // instanceof is false for null, so this returns null both when no API is selected and when
        // the selected API is not SM92MSVcApi. That API is chosen only for a VC device whose
        // version contains "92" but not "93".
        if (mFingerApi instanceof SM92MSVcApi) {
            return ((SM92MSVcApi) mFingerApi).captureExtractSignEncrypt(pidOptions,  rdsInfo);
        }else{
            return null;
        }
    }

    public MxResult<Boolean> cancelCapture() {
        // Same SM92MSVcApi gate as above; other device types get null rather than a failed
        // MxResult.
        if (mFingerApi instanceof SM92MSVcApi) {
            return ((SM92MSVcApi) mFingerApi).cancelCapture();
        }else{
            return null;
        }
    }

    public  MxResult<byte[]> getDeviceUUID(){
        // The UUID comes only from an SM92MSVcApi; MSC and other VC series yield null.
        if (mFingerApi instanceof SM92MSVcApi) {
            return ((SM92MSVcApi) mFingerApi).getDeviceUUID();
        }else {
            return null;
        }
    }


    public MxResult<Boolean> writeData(int storeLocation,byte[] writeData,int writeDataLength){
        // writeData, deleteData and readData share the storeLocation argument and the same
        // SM92MSVcApi gate, each forwarded without changes.
        if (mFingerApi instanceof SM92MSVcApi) {
            return ((SM92MSVcApi) mFingerApi).writeData(storeLocation, writeData, writeDataLength);
        }else {
            return null;
        }
    }

    public MxResult<Boolean> deleteData(int storeLocation) {
        if (mFingerApi instanceof SM92MSVcApi) {
            return ((SM92MSVcApi) mFingerApi).deleteData(storeLocation);
        }else {
            return null;
        }
    }

    public MxResult<byte[]> readData(int storeLocation) {
        if (mFingerApi instanceof SM92MSVcApi) {
            return ((SM92MSVcApi) mFingerApi).readData(storeLocation);
        }else {
            return null;
        }
    }

    public MxResult<byte[]> base64Encode(byte[] input, int inputLen) {
        // Encoding goes through the selected SM92MSVcApi rather than a platform encoder, so it
        // returns null when no such API is selected.
        if (mFingerApi instanceof SM92MSVcApi) {
            return ((SM92MSVcApi) mFingerApi).base64Encode(input, inputLen);
        }else {
            return null;
        }
    }

    public MxResult<byte[]> generateDigest(byte algType, byte[] input, int inputLen) {
        // algType is forwarded as a byte; the wrapper does not check which values the device
        // accepts.
        if (mFingerApi instanceof SM92MSVcApi) {
            return ((SM92MSVcApi) mFingerApi).generateDigest(algType, input, inputLen);
        }else {
            return null;
        }
    }

    public MxResult<byte[]> digitalSignatureRSA2048withSHA256(byte algType, byte[] input, int inputLen) {
        if (mFingerApi instanceof SM92MSVcApi) {
            return ((SM92MSVcApi) mFingerApi).digitalSignatureRSA2048withSHA256(algType, input, inputLen);
        }else {
            return null;
        }
    }

    public MxResult<byte[]> aesGcmNoPaddingEncryption(byte[] key, int keyLen, byte[] inputData, int inputDataLen, byte[] initializationVector, int initializationVectorLen, byte[] addData, int addDataLen) {
        // Each array travels with its own length argument, all forwarded unchanged; the wrapper
        // does not check that the lengths fit the arrays.
        if (mFingerApi instanceof SM92MSVcApi) {
            return ((SM92MSVcApi) mFingerApi).aesGcmNoPaddingEncryption(key, keyLen, inputData, inputDataLen, initializationVector, initializationVectorLen, addData, addDataLen);
        }else {
            return null;
        }
    }

    public MxResult<byte[]> aesGcmNoPaddingDecryption(byte[] key, int keyLen, byte[] encryptedData, int encryptedDataLen, byte[] initializationVector, int initializationVectorLen, byte[] addData, int addDataLen) {
        // Mirrors the encryption call with encryptedData in place of inputData, under the same
        // SM92MSVcApi gate.
        if (mFingerApi instanceof SM92MSVcApi) {
            return ((SM92MSVcApi) mFingerApi).aesGcmNoPaddingDecryption(key, keyLen, encryptedData, encryptedDataLen, initializationVector, initializationVectorLen, addData, addDataLen);
        }else {
            return null;
        }
    }

    public MxResult<byte[]> getRandomData(int randomDataLen, boolean aesDevice) {
        // randomDataLen and the aesDevice flag are passed through unchanged; a non-SM92MSVcApi
        // selection returns null.
        if (mFingerApi instanceof SM92MSVcApi) {
            return ((SM92MSVcApi) mFingerApi).getRandomData(randomDataLen, aesDevice);
        }else {
            return null;
        }
    }

    public MxResult<byte[]> asymmetricEncryptionX509(byte[] encryptRSAPublicKeyCertificate, int encryptRSAPublicKeyCertificateLen, byte[] input, int inputLen) {
        // The certificate bytes and their length are forwarded together with the input, unchanged,
        // to SM92MSVcApi.
        if (mFingerApi instanceof SM92MSVcApi) {
            return ((SM92MSVcApi) mFingerApi).asymmetricEncryptionX509(encryptRSAPublicKeyCertificate, encryptRSAPublicKeyCertificateLen, input, inputLen);
        }else {
            return null;
        }
    }
}
