/*
 * Drives a fingerprint device over SPI with a framed command/response protocol. Each operation
 * builds a body and calls request, which AES-encrypts it when aesStatus is on, frames it with
 * pack, expands every byte between the STX and ETX markers into two nibble bytes and writes it in
 * chunks. read then polls the device until it finds the 0x02 head, sizes and collects the whole
 * response, and request extracts the status and body. aesStatus and the ciphers are shared by
 * every call, so setAESKey must succeed before setAESStatus(true). The width and height fields
 * size returned images and let read recognise an unencoded image reply.
 */
package com.lanmelix.driver.spi.protocol;

import android.os.SystemClock;
import android.text.TextUtils;

import com.lanmelix.bean.CaptureDetail;
import com.lanmelix.bean.CaptureRequest;
import com.lanmelix.bean.MXDigitalid;
import com.lanmelix.cipher.RSAEncrypt;
import com.lanmelix.common.LogUtils;
import com.lanmelix.common.MxError;
import com.lanmelix.common.MxErrorCode;
import com.brivetec.finger.MxImage;
import com.lanmelix.common.MxResult;
import com.lanmelix.common.MxResultTransformUtils;
import com.lanmelix.driver.spi.connector.MxSpiDriver;
import com.lanmelix.utils.ArrayUtils;
import com.lanmelix.utils.BytesUtils;
import com.lanmelix.utils.HexStringUtils;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class MxSpiProtocolImpl implements MxSpiProtocol {

	private static final String TAG = "MxSpiProtocolImpl";

	/**
	 * Empty body for parameterless commands; request only encrypts non-empty bodies, so these stay
	 * empty in AES mode.
	 */
	private static final byte[] NULL_BYTES = new byte[]{};
	/**
	 * 要通信的SPI芯片
	 */
	protected final MxSpiDriver mFingerDriver;

	/**
	 * AES/ECB/PKCS5 ciphers built by setAESKey from the session key; both are null until that
	 * succeeds and are cleared again when AES is switched off or the key download fails.
	 */
	private Cipher encryptAesCipher;
	private Cipher decryptAesCipher;

	/**
	 * Expected image size in pixels; used as the MxImage dimensions and compared by read against
	 * the width (bytes 5-6) and height (bytes 7-8) of an unencoded reply to detect an image and
	 * compute its length. getImageWidthHeight does not change these, so callers set them through
	 * the setters.
	 */
	private int mImageWidth = 400;
	private int mImageHeight = 500;

	/**
	 * When true, request encrypts outgoing bodies and decrypts incoming ones, pack sets the first
	 * parameter byte to 0x02, and read pads the expected image length to a 16-byte multiple.
	 */
	private boolean aesStatus = false;

	public MxSpiProtocolImpl(MxSpiDriver usbDriver) {
		mFingerDriver = usbDriver;
	}

	public int getImageWidth() {
		return mImageWidth;
	}

	public void setImageWidth(int mImageWidth) {
		this.mImageWidth = mImageWidth;
	}

	public int getImageHeight() {
		return mImageHeight;
	}

	public void setImageHeight(int mImageHeight) {
		this.mImageHeight = mImageHeight;
	}

	/**
	 * 用设备RSA公钥加密AES会话密钥并下发到设备，成功后初始化AES加解密器
	 * @param AESKey AES会话密钥
	 */
	@Override
	public MxResult<Boolean> setAESKey(byte[] AESKey) {
		// The device's RSA public key is fetched first; like every exchange here it goes through
		// request, so it runs in whichever mode aesStatus currently selects.
		MxResult<byte[]> getPublicKey = getPublicKey();
		if (!getPublicKey.isSuccess()) {
			return MxResult.CreateFail(getPublicKey);
		}
		LogUtils.v(TAG, "getPublicKeyResult , PublicKeyLength [%d] ", getPublicKey.getData().length);
		RSAPublicKey deviceRSAPubKeyToJavaPubKey = RSAEncrypt.DeviceRSAPubKeyToJavaPubKey(getPublicKey.getData());
		byte[] encryptData = null;
		try {
			// The session key leaves the host only in RSA-encrypted form; any exception or a null
			// result becomes RSA_ENCRYPT_FAILED before anything is sent.
			encryptData = RSAEncrypt.encrypt(deviceRSAPubKeyToJavaPubKey, AESKey);
		} catch (Exception e) {
			e.printStackTrace();
			return MxResult.CreateFail(MxErrorCode.RSA_ENCRYPT_FAILED);
		}
		if (encryptData == null) {
			return MxResult.CreateFail(MxErrorCode.RSA_ENCRYPT_FAILED);
		}
		// Command 0x72 hands the encrypted key to the device; the ciphers are built only after the
		// device accepts it, so host and device switch keys together.
		MxResult<Boolean> downloadSession = downloadSession(encryptData);
		if (downloadSession.isSuccess()) {
			try {
				// Both ciphers use the same raw key; a key length AES does not accept raises
				// InvalidKeyException, reported as AES_INIT_FAILED even though the device has
				// already taken the key.
				encryptAesCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
				encryptAesCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AESKey, "AES"));
				decryptAesCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
				decryptAesCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AESKey, "AES"));
			} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException e) {
				e.printStackTrace();
				return MxResult.CreateFail(MxErrorCode.AES_INIT_FAILED);
			}
		}else{
			encryptAesCipher = null;
			decryptAesCipher = null;
		}
		// aesStatus is left unchanged here; encryption only starts once setAESStatus(true) is
		// called.
		return downloadSession;
	}

	/**
	 * Switching AES off drops the ciphers; switching it on keeps whatever setAESKey last built, so
	 * it must follow a successful setAESKey.
	 */
	@Override
	public void setAESStatus(boolean status) {
		this.aesStatus = status;
		if(!status){
			encryptAesCipher = null;
			decryptAesCipher = null;
		}
	}

	@Override
	public MxResult<String> getDeviceInfo() {
		// Command 9 returns a NUL-terminated text field; the mapper decodes bytes up to the first
		// zero, or the whole body if there is none, with the platform default charset.
		MxResult<byte[]> request = request(9, NULL_BYTES, 3000);
		if(request.isSuccess()) LogUtils.v(TAG, "getDeviceInfo , body [%s] ",HexStringUtils.bytesToHexString(request.getData()));
		return MxResultTransformUtils.map(request, data -> {
			int i = 0;
			for (; i < data.length && data[i] != 0; i++) {

			}
			return new String(data, 0, i);
		});
	}

	@Override
	public MxResult<String[]> getDeviceFactoryInfo() {
		// Command 0xA3 returns two 20-byte fields, manufacturer then device info, each trimmed of
		// surrounding whitespace; the body must hold at least 40 bytes or the String constructor
		// throws.
		MxResult<byte[]> request = request(0xA3, NULL_BYTES, 3000);
		if (request.isSuccess()) LogUtils.d(TAG, "getDeviceFactoryInfo , body [%s] ", request.getData());
		return MxResultTransformUtils.map(request, data -> {
			String manuInfo = new String(data, 0, 20).trim();
			String devInfo = new String(data, 20, 20).trim();
			return new String[]{manuInfo, devInfo};
		});
	}

	@Override
	public MxResult<Boolean> setDeviceFactoryInfo(String manufacture, String productInfo) {
		// Builds a 40-byte body of two zero-padded 20-byte slots; each string's default-charset
		// bytes are cut at 20, so "abcd" fills 4 bytes and leaves 16 zeros.
		byte[] bytes = new byte[40];
		byte[] bytesManufacture = manufacture.getBytes();
		byte[] bytesProductInfo = productInfo.getBytes();
		System.arraycopy(bytesManufacture,0,bytes,0,bytesManufacture.length<20?bytesManufacture.length:20);
		System.arraycopy(bytesProductInfo,0,bytes,20,bytesProductInfo.length<20?bytesProductInfo.length:20);
		MxResult<byte[]> request = request(0xA1, bytes, 3000);
		return MxResultTransformUtils.map(request, data -> true);
	}

	@Override
	public MxResult<String> getDeviceInternalVersion() {
		// Same NUL-terminated decoding as getDeviceInfo, for command 0xA6.
		MxResult<byte[]> request = request(0xA6, NULL_BYTES, 3000);
		if (request.isSuccess()) LogUtils.d(TAG, "getDeviceInternalVersion , body [%s] ", request.getData());
		return MxResultTransformUtils.map(request, data -> {
			int i = 0;
			for (; i < data.length && data[i] != 0; i++) {

			}
			return new String(data, 0, i);
		});
	}

	/**
	 * 获取图像宽高
	 *
	 * @return new int[] {width, height};
	 */
	@Override
	public MxResult<int[]> getImageWidthHeight() {
		// Command 153 body holds two big-endian ints at offsets 4 and 8; the first is returned as
		// width and the second as height, so the body needs at least 12 bytes.
		MxResult<byte[]> request = request(153, NULL_BYTES, 3000);
		if(request.isSuccess()) LogUtils.v(TAG, "getImageWidthHeight , body [%s] ",HexStringUtils.bytesToHexString(request.getData()));
		return MxResultTransformUtils.map(request, data -> {
			int[] imageWH = new int[2];
			int yLength = BytesUtils.bytesToIntHigh(data, 4);
			int xLength = BytesUtils.bytesToIntHigh(data, 8);
			LogUtils.v(TAG, "getImageWidthHeight , width [%d] , height [%d]", yLength, xLength);
			imageWH[0] = yLength;
			imageWH[1] = xLength;
			return imageWH;
		});
	}

	@Override
	public MxResult<String> getDeviceSerialNumber() {
		// Same NUL-terminated decoding as getDeviceInfo, for command 14.
		MxResult<byte[]> request = request(14, NULL_BYTES, 3000);
		if(request.isSuccess()) LogUtils.v(TAG, "getDeviceSerialNumber , body [%s] ",HexStringUtils.bytesToHexString(request.getData()));
		return MxResultTransformUtils.map(request, data -> {
			int i = 0;
			for (; i < data.length && data[i] != 0; i++) {

			}
			return new String(data, 0, i);
		});
	}

	@Override
	public MxResult<Boolean> setDeviceSerialNumber(String serialNumber) {
		// Serial numbers longer than 32 bytes are refused locally with NO_PERMISSION and never
		// sent.
		byte[] bytes = serialNumber.getBytes();
		if (bytes.length > 32) {
			return MxResult.CreateFail(MxErrorCode.NO_PERMISSION);
		}
		MxResult<byte[]> request = request(13, bytes, 3000);
		return MxResultTransformUtils.map(request, data -> true);
	}

	@Override
	public MxResult<Boolean> setDeviceBaudRate(int baudRate) {
		// The rate is narrowed to a short, so only its low 16 bits reach the device: 9600 fits
		// unchanged, while 115200 (0x1C200) is sent as 0xC200.
		byte[] bytes = BytesUtils.short2Bytes((short) baudRate);
		MxResult<byte[]> request = request(62, bytes, 3000);
		return MxResultTransformUtils.map(request, data -> true);
	}

	@Override
	public MxResult<String> getStoreMaxNumber() {
		// Command 110 body starts with two big-endian shorts, capacity then remaining free slots;
		// the string is used/capacity, e.g. 1000 and 990 give "10/1000".
		MxResult<byte[]> request = request(110, NULL_BYTES, 3000);
		if(request.isSuccess()) LogUtils.v(TAG, "getStoreMaxNumber , body [%s] ",HexStringUtils.bytesToHexString(request.getData()));
		return MxResultTransformUtils.map(request, data -> {
			int maxNumber = BytesUtils.bytes2ShortHigh(data);
			int residual = BytesUtils.bytes2ShortHigh(data, 2);
			return (maxNumber - residual) + "/" + maxNumber;
		});
	}

	@Override
	public MxResult<int[]> getStoreMaxNumber(Integer type) {
		// Same command and parsing as the no-argument overload, returning {used, capacity} as
		// ints; the type argument is not used.
		MxResult<byte[]> request = request(110, NULL_BYTES, 3000);
		if(request.isSuccess()) LogUtils.v(TAG, "getStoreMaxNumber , body [%s] ",HexStringUtils.bytesToHexString(request.getData()));
		return MxResultTransformUtils.map(request, data -> {
			int[] arr = new int[2];
			int maxNumber = BytesUtils.bytes2ShortHigh(data);
			int residual = BytesUtils.bytes2ShortHigh(data, 2);
			arr[0] = maxNumber - residual;
			arr[1] = maxNumber;
			return arr;
		});

	}

	@Override
	public MxResult<Boolean> lamp(int type, int valve) {
		// One-byte body: 0x00 unless valve is 1, then 0x01 for type 0 and 0x02 for any other type.
		byte[] bytes = new byte[1];
		if(valve==1){
			if(type==0) bytes[0] = 0x01;
			else bytes[0] = 0x02;
		}
		MxResult<byte[]> request = request(60, bytes, 3000);
		if(request.isSuccess()) LogUtils.v(TAG, "lamp , body [%s] ",HexStringUtils.bytesToHexString(request.getData()));
		return MxResultTransformUtils.map(request, data -> true);
	}

	@Override
	public MxResult<MxImage> getFinalImage() {
		// The image body is wrapped with the current width and height fields and depth 1; its
		// length is not compared with them.
		MxResult<byte[]> request = request(0x31, NULL_BYTES, 3000);
		return MxResultTransformUtils.map(request, data -> new MxImage(mImageWidth, mImageHeight, 1, data));
	}

	@Override
	public MxResult<Boolean> detectFinger() {
		MxResult<byte[]> request = request(0x21, NULL_BYTES, 3000);

		// A failure whose status is 0x3C is turned into success(false); any other failure is
		// passed on and any success maps to true.
		if (!request.isSuccess()) {
			if (request.getSw1() == 0x3C) {
				return MxResult.CreateSuccess(false);
			}
		}
		return MxResultTransformUtils.map(request, b -> true);
	}

	@Override
	public MxResult<Integer> captureImages() {
		// The result is the first body byte, sign-extended to int.
		MxResult<byte[]> request = request(34, NULL_BYTES, 3000);
		return MxResultTransformUtils.map(request, data -> (int) data[0]);
	}


	@Override
	public MxResult<MxImage> uploadImage() {
		// read only sizes this reply as a raw image when its header width and height equal the
		// fields used here.
		MxResult<byte[]> request = request(0x1F, NULL_BYTES, 3000);
		return MxResultTransformUtils.map(request, data -> new MxImage(mImageWidth, mImageHeight, 1, data));
	}


	@Override
	public MxResult<Integer> getFeatureType() {
		// The result is the first body byte, sign-extended to int.
		MxResult<byte[]> request = request(0x2d, NULL_BYTES, 3000);
		return MxResultTransformUtils.map(request, data -> (int) data[0]);
	}

	@Override
	public MxResult<Boolean> setFeatureType(int bytes) {
		// Only the low 8 bits of the argument are sent.
		byte[] bs = new byte[]{ (byte) bytes };
		MxResult<byte[]> request = request(0x3b, bs, 3000);
		return MxResultTransformUtils.map(request, data -> true);
	}

	@Override
	public MxResult<Boolean> fingerEnroll(int flag, int number, boolean overwrite) {
		// Body is 36 bytes: flag and number as big-endian shorts, one overwrite byte (1 or 0) and
		// 31 zero bytes.
		byte[] overwriteInits = new byte[]{ (byte) (overwrite?1:0) };
		byte[] bs = ArrayUtils.merge(BytesUtils.short2BytesHigh((short) flag), BytesUtils.short2BytesHigh((short) number), overwriteInits, new byte[31]);
		MxResult<byte[]> request = request(0x68, bs, 3000);
		return MxResultTransformUtils.map(request, data -> true);
	}

	@Override
	public MxResult<Boolean> match(int flag1, int id1, int flag2, int id2) {
		// Body is four big-endian shorts, 8 bytes: first flag and id, then second flag and id.
		byte[] bs = ArrayUtils.merge(
				BytesUtils.short2BytesHigh((short) flag1),
				BytesUtils.short2BytesHigh((short) id1),
				BytesUtils.short2BytesHigh((short) flag2),
				BytesUtils.short2BytesHigh((short) id2));
		MxResult<byte[]> request = request(0x62, bs, 3000);
		return MxResultTransformUtils.map(request, data -> true);
	}

	@Override
	public MxResult<Integer> fingerSearch(int number, int start, int stop) {
		// Six-byte body of big-endian shorts, sent with a 10-second timeout.
		byte[] bs = ArrayUtils.merge(
				BytesUtils.short2BytesHigh((short) number),
				BytesUtils.short2BytesHigh((short) start),
				BytesUtils.short2BytesHigh((short) stop));
		MxResult<byte[]> request = request(0x69, bs, 10000);
		// A successful reply shorter than 2 bytes cannot hold the result, so it is reported as a
		// failure with code 0x47; otherwise the first big-endian short of the body is the result.
		if (request.isSuccess()) {
			if (request.getData().length < 2) {
				MxError instruction_execution_exception = MxErrorCode.INSTRUCTION_EXECUTION_EXCEPTION;
				instruction_execution_exception.bindReason("SW1 RETURNS : " + 0x47);
				return MxResult.CreateFail(0x47, instruction_execution_exception);
			}
		}
		return MxResultTransformUtils.map(request, data -> (int) BytesUtils.bytes2ShortHigh(data));
	}

	@Override
	public MxResult<Boolean> fingerDelete(int start, int nums) {
		// Four-byte body: start and count as big-endian shorts.
		byte[] bs = ArrayUtils.merge(
				BytesUtils.short2BytesHigh((short) start),
				BytesUtils.short2BytesHigh((short) nums));
		MxResult<byte[]> request = request(0x6a, bs, 3000);
		return MxResultTransformUtils.map(request, data -> true);
	}

	@Override
	public MxResult<Boolean> fingerErase() {
		MxResult<byte[]> request = request(0x6b, NULL_BYTES, 3000);
		return MxResultTransformUtils.map(request, data -> true);
	}

	@Override
	public MxResult<byte[]> uploadFeature(int bufID, int isCompressed) {
		// bufID and isCompressed go out as big-endian shorts; the response body is returned
		// unchanged.
		byte[] bs = ArrayUtils.merge(
				BytesUtils.short2BytesHigh((short) bufID),
				BytesUtils.short2BytesHigh((short) isCompressed));
		MxResult<byte[]> request = request(0x6c, bs, 3000);
		return MxResultTransformUtils.map(request, data -> data);
	}

	@Override
	public MxResult<Boolean> downloadFeature(int bufID, int type, byte[] data) {
		// Four-byte header of bufID and type as big-endian shorts, followed by the whole data
		// array.
		byte[] bs = ArrayUtils.merge(
				BytesUtils.short2BytesHigh((short) bufID),
				BytesUtils.short2BytesHigh((short) type),
				data
		);
		MxResult<byte[]> request = request(0x6d, bs, 3000);
		return MxResultTransformUtils.map(request, data1 -> true);
	}

	@Override
	public MxResult<MxImage> getFinalImageAutomatically(int type) {
		// Type is encoded with int2Bytes rather than the big-endian helper used elsewhere, and the
		// command gets a 6-second timeout.
		byte[] bs = BytesUtils.int2Bytes(type);
		MxResult<byte[]> request = request(0x97, bs, 6000);
		return MxResultTransformUtils.map(request, data -> new MxImage(mImageWidth, mImageHeight, 1, data));
	}

	@Override
	public MxResult<byte[]> algHandshake(byte[] in, int inLen, int timeout) {
		// Only the first inLen bytes of in are sent; an inLen larger than in.length makes
		// arraycopy throw.
		LogUtils.v("MxSpiProtocolImpl", "request , sendLength [%d] , body [%s] ", inLen, HexStringUtils.bytesToHexString(in));
		byte[] data = new byte[inLen];
		System.arraycopy(in, 0, data, 0, inLen);
		MxResult<byte[]> request = request(0xA5, data, timeout);
		return MxResultTransformUtils.map(request, _in -> _in);
	}

	@Override
	public MxResult<Boolean> importCertificate(int certType, int certLen, byte[] certData) {
		// Body layout is [type][certLen as 4-byte big-endian][certLen bytes]; with null certData
		// the certificate area stays zero-filled.
		byte[] data = new byte[certLen + 1 + 4];
		data[0] = (byte) certType;
		byte[] lengths = BytesUtils.int2BytesHigh(certLen);
		System.arraycopy(lengths, 0, data, 1, lengths.length);
		if (certData != null) {
			System.arraycopy(certData, 0, data, 5, certLen);
		}
		MxResult<byte[]> request = request(0x42, data, 3000);
		return MxResultTransformUtils.map(request, _in -> true);
	}

	@Override
	public MxResult<byte[]> exportCertificate(int certType) {
		// The response body is a 4-byte big-endian length followed by that many bytes; only those
		// bytes are returned and anything after them is dropped.
		byte[] data = new byte[]{(byte) certType};
		MxResult<byte[]> request = request(0x43, data, 3000);
		return MxResultTransformUtils.map(request, _in -> {
			int len = BytesUtils.bytesToIntHigh(_in);
			byte[] bytesCer = new byte[len];
			System.arraycopy(_in, 4, bytesCer, 0, len);
			return bytesCer;
		});
	}

	@Override
	public MxResult<byte[]> digest(int type, int inLen, byte[] in) {
		LogUtils.v("MxSpiProtocolImpl", "digest , algorithmType [%d] ", type);
		// Same [type][4-byte big-endian length][data] layout as importCertificate; the reply is
		// parsed like exportCertificate, a length prefix followed by that many bytes.
		byte[] data = new byte[inLen + 1 + 4];
		data[0] = (byte) type;
		byte[] lengths = BytesUtils.int2BytesHigh(inLen);
		System.arraycopy(lengths, 0, data, 1, lengths.length);
		System.arraycopy(in, 0, data, 5, inLen);
		MxResult<byte[]> request = request(0x46, data, 3000);
		return MxResultTransformUtils.map(request, _in -> {
			int len = BytesUtils.bytesToIntHigh(_in);
			LogUtils.v("MxSpiProtocolImpl", "digest , KeyLength [%d] ", len);
			byte[] bys = new byte[len];
			System.arraycopy(_in, 4, bys, 0, len);
			return bys;
		});
	}

	@Override
	public MxResult<Boolean> genRSAKeyAir(int type) {
		byte[] data = new byte[]{(byte) type};
		// Command 0x47 gets the longest timeout here, 30 seconds.
		MxResult<byte[]> request = request(0x47, data, 30000);
		if (request.isSuccess()) {
			LogUtils.v("MxSpiProtocolImpl", "genRSAKeyAir , body [%s] ", HexStringUtils.bytesToHexString(request.getData()));
		}
		return MxResultTransformUtils.map(request, _in -> true);
	}

	@Override
	public MxResult<byte[]> outRSAKeyAir(int type) {
		byte[] bytes = new byte[]{(byte) type};
		// The reply is parsed as a 4-byte big-endian length and that many key bytes.
		MxResult<byte[]> request = request(0x48, bytes, 3000);
		if (request.isSuccess()) {
			LogUtils.v("MxSpiProtocolImpl", "genRSAKeyAir , body [%s] ", HexStringUtils.bytesToHexString(request.getData()));
		}
		return MxResultTransformUtils.map(request, _in -> {
			int len = BytesUtils.bytesToIntHigh(_in);
			byte[] bytesCer = new byte[len];
			System.arraycopy(_in, 4, bytesCer, 0, len);
			return bytesCer;
		});
	}

	@Override
	public MxResult<byte[]> signData(int famType, int inLen, byte[] indata) {
		LogUtils.v("MxSpiProtocolImpl", "signData , keyNumber [%d] ", famType);
		// Body is [famType][inLen as 4-byte big-endian][first inLen bytes of indata], allocated
		// from indata.length; the reply is a length prefix followed by that many bytes.
		byte[] data = new byte[indata.length + 1 + 4];
		data[0] = (byte) famType;
		byte[] lengths = BytesUtils.int2BytesHigh(inLen);
		System.arraycopy(lengths, 0, data, 1, lengths.length);
		System.arraycopy(indata, 0, data, 5, inLen);
		MxResult<byte[]> request = request(0x54, data, 3000);
		return MxResultTransformUtils.map(request, bytes -> {
			int len = BytesUtils.bytesToIntHigh(bytes);
			LogUtils.v("MxSpiProtocolImpl", "signData , KeyLength [%d] ", len);
			byte[] bys = new byte[len];
			System.arraycopy(bytes, 4, bys, 0, len);
			return bys;
		});
	}

	/**
	 * Appends one length-prefixed field: a 4-byte big-endian byte count, then the UTF-8 bytes,
	 * advancing rxIndex[0], which serves as a write cursor shared across calls. For "abc" it
	 * writes 00 00 00 03 61 62 63 and moves the cursor by 7; an empty string writes only four zero
	 * bytes.
	 */
	public void zzCommonSend(String encrypt, byte[] rxTemp, int[] rxIndex){
		byte[] encryptBytes = encrypt.getBytes(StandardCharsets.UTF_8);
		byte[] bytesEncryptLen = BytesUtils.int2BytesHigh(encryptBytes.length);
		for(int i = 0; i < 4; i++){
			rxTemp[rxIndex[0] + i] = bytesEncryptLen[i];
		}
		rxIndex[0] = rxIndex[0] + 4;
		System.arraycopy(encryptBytes, 0, rxTemp, rxIndex[0], encryptBytes.length);
		rxIndex[0] = rxIndex[0] + encryptBytes.length;
	}
	@Override
	public MxResult<byte[]> captureCompressEncryptAndSign(CaptureRequest cr,CaptureDetail cd,MXDigitalid mxDigitalid,
												   byte[] rsaBuf, int rsaLen,
												   byte[] thumbBuf, int thumbLen) {
		// Fixed 102400-byte scratch buffer; every field, including the RSA and thumbnail buffers,
		// must fit in it or the copies throw.
		byte[] rxTemp = new byte[102400];
		int[] rxIndex = new int[1];

		// The payload has no field tags; only the order of these writes separates the fields.
		zzCommonSend(cr.getEnv(), rxTemp, rxIndex);
		zzCommonSend(cr.getPurpose(), rxTemp, rxIndex);
		zzCommonSend(cr.getSpecVersion(), rxTemp, rxIndex);

		// timeout
		int timeOut = cr.getTimeOut();
		byte[] bytesTimeout = BytesUtils.int2BytesHigh(timeOut);
		byte[] bytesLenTimeout = BytesUtils.int2BytesHigh(4);
		for(int i = 0; i < 4;i++){
			rxTemp[rxIndex[0] + i] = bytesLenTimeout[i];
		}
		rxIndex[0] = rxIndex[0] + 4;
		System.arraycopy(bytesTimeout, 0, rxTemp, rxIndex[0], bytesTimeout.length);
		rxIndex[0] = rxIndex[0] + bytesTimeout.length;

		zzCommonSend(cr.getCaptureTime(), rxTemp, rxIndex);
		zzCommonSend(cr.getTransactionId(), rxTemp, rxIndex);
		zzCommonSend(cr.getDomainUri(), rxTemp, rxIndex);
		zzCommonSend(cr.getTimeStamp(), rxTemp, rxIndex);
		zzCommonSend(cr.getFtmCertHeader(), rxTemp, rxIndex);
		zzCommonSend(cr.getDeviceCertHeader(), rxTemp, rxIndex);
		zzCommonSend(cr.getMosipEncryptCert(), rxTemp, rxIndex);

		zzCommonSend(cd.getType(), rxTemp, rxIndex);
		zzCommonSend(cd.getBioSubType(), rxTemp, rxIndex);
		// RequestedScore
		int requestedScore = cd.getRequestedScore();
		byte[] bytesRequestedScore = BytesUtils.int2BytesHigh(requestedScore);
		byte[] bytesLenRequestedScore = BytesUtils.int2BytesHigh(4);
		for(int i = 0; i < 4;i++){
			rxTemp[rxIndex[0] + i] = bytesLenRequestedScore[i];
		}
		rxIndex[0] = rxIndex[0] + 4;
		System.arraycopy(bytesRequestedScore, 0, rxTemp, rxIndex[0], bytesRequestedScore.length);
		rxIndex[0] = rxIndex[0] + bytesRequestedScore.length;
		zzCommonSend(cd.getDeviceId(), rxTemp, rxIndex);
		zzCommonSend(cd.getDeviceSubId(), rxTemp, rxIndex);
		zzCommonSend(cd.getPreviousHash(), rxTemp, rxIndex);
		zzCommonSend(mxDigitalid.getTimeStamp(), rxTemp, rxIndex);
		zzCommonSend(mxDigitalid.getDeviceSubType(), rxTemp, rxIndex);
		zzCommonSend(mxDigitalid.getType(), rxTemp, rxIndex);
		zzCommonSend(mxDigitalid.getDeviceProvider(), rxTemp, rxIndex);
		zzCommonSend(mxDigitalid.getDeviceProviderID(), rxTemp, rxIndex);
		zzCommonSend(mxDigitalid.getDigitalIDHeader(), rxTemp, rxIndex);

		// RsaEncodeBuff
		byte[] bytesRsaLen = BytesUtils.int2BytesHigh(rsaLen);
		for(int i = 0; i < 4;i++){
			rxTemp[rxIndex[0] + i] = bytesRsaLen[i];
		}
		rxIndex[0] = rxIndex[0] + 4;
		System.arraycopy(rsaBuf, 0, rxTemp, rxIndex[0], rsaLen);
		rxIndex[0] = rxIndex[0] + rsaLen;

		// PrintBuf
		byte[] bytesPrintLen = BytesUtils.int2BytesHigh(thumbLen);
		for(int i = 0; i < 4;i++){
			rxTemp[rxIndex[0] + i] = bytesPrintLen[i];
		}
		rxIndex[0] = rxIndex[0] + 4;
		System.arraycopy(thumbBuf, 0, rxTemp, rxIndex[0], thumbLen);
		rxIndex[0] = rxIndex[0] + thumbLen;

		//DevServiceVersion
		if(!TextUtils.isEmpty(cr.getDeviceServiceVersion())){
			zzCommonSend(cr.getDeviceServiceVersion(), rxTemp, rxIndex);
		}else{
			zzCommonSend("", rxTemp, rxIndex);
		}

		if(!TextUtils.isEmpty(cr.getAdditionalParams())){
			zzCommonSend(cr.getAdditionalParams(), rxTemp, rxIndex);
		}else{
			zzCommonSend("", rxTemp, rxIndex);
		}

		if(!TextUtils.isEmpty(cd.getAdditionalParams())){
			zzCommonSend(cd.getAdditionalParams(), rxTemp, rxIndex);
		}else{
			zzCommonSend("", rxTemp, rxIndex);
		}

		if(!TextUtils.isEmpty(mxDigitalid.getAdditionalParams())){
			zzCommonSend(mxDigitalid.getAdditionalParams(), rxTemp, rxIndex);
		}else{
			zzCommonSend("", rxTemp, rxIndex);
		}
		LogUtils.v(TAG, "captureCompressEncryptAndSign , length [%d] ", rxIndex[0]);
		// Only the filled part of the scratch buffer is sent, with a 30-second timeout.
		byte[] data = new byte[rxIndex[0]];
		System.arraycopy(rxTemp, 0, data, 0, rxIndex[0]);
		MxResult<byte[]> request = request(0xAB, data, 30000);
		if(request.isSuccess()) LogUtils.v(TAG, "captureCompressEncryptAndSign , body [%s] ",HexStringUtils.bytesToHexString(request.getData()));
		return MxResultTransformUtils.map(request, v->v);
	}

	/**
	 * 获取设备UUID
	 */
	@Override
	public MxResult<String> getDevUUID() {
		// Same NUL-terminated decoding as getDeviceInfo, for command 64.
		MxResult<byte[]> request = request(64, NULL_BYTES, 3000);
		return MxResultTransformUtils.map(request, data -> {
			int i = 0;
			for (; i < data.length && data[i] != 0; i++) {

			}
			return new String(data, 0, i);
		});
	}

	@Override
	public MxResult<String[]> getManufacturerInfo() {
		// Same command 0xA3 as getDeviceFactoryInfo, but each 20-byte field ends at its first zero
		// byte instead of being trimmed; a field with no zero uses all 20 bytes.
		MxResult<byte[]> request =  request(0xA3, NULL_BYTES, 3000);
		if(request.isSuccess()) LogUtils.v(TAG, "getManufacturerInfo , body [%s] ",HexStringUtils.bytesToHexString(request.getData()));
		return MxResultTransformUtils.map(request, body -> {
			String[] info = new String[2];
			int i = 0;
			for(;i<20 && body[i]!=0;i++){

			}
			info[0] = new String(body, 0, i);

			for(i=20;i<40 && body[i]!=0;i++){

			}
			info[1] = new String(body, 20, i - 20);
			return info;
		});
	}

	@Override
	public MxResult<Boolean> enterUpgrade(int type, byte[] arr) {
		// The body is the type byte plus exactly the first 256 bytes of arr, so shorter arrays are
		// rejected and extra bytes are ignored.
		if(arr.length<256){
			return MxResult.Create(MxErrorCode.PARAMETER_ERROR);
		}
		byte[] bytes = new byte[257];
		bytes[0] = (byte) type;
		System.arraycopy(arr, 0, bytes, 1, 256);
		MxResult<byte[]> request = request(0x8F, bytes, 3000);
		return MxResultTransformUtils.map(request, v->true);
	}

	@Override
	public MxResult<Boolean> upgrade(int blockNum, byte[] blocks) {
		LogUtils.d(TAG, "upgrade index : %d", blockNum);
		// Each block is prefixed with its index as a big-endian short, which wraps above 32767.
		byte[] bytes = new byte[blocks.length+2];
		System.arraycopy(BytesUtils.short2BytesHigh((short) blockNum), 0, bytes, 0, 2);
		System.arraycopy(blocks, 0, bytes, 2, blocks.length);
		MxResult<byte[]> request = request(0x89, bytes, 3000);
		return MxResultTransformUtils.map(request, v->true);
	}

	public MxResult<byte[]> getPublicKey() {
		// Command 0x70; the body is returned raw, and setAESKey converts it to a Java public key.
		MxResult<byte[]> request = request(0x70, NULL_BYTES, 3000);
		if(request.isSuccess()) LogUtils.v(TAG, "getPublicKey , body [%s] ",HexStringUtils.bytesToHexString(request.getData()));
		return MxResultTransformUtils.map(request, body -> body);
	}

	public MxResult<Boolean> downloadSession(byte[] encryptAESKey) {
		// Command 0x72 carries the RSA-encrypted session key; any successful reply maps to true.
		MxResult<byte[]> request = request(0x72, encryptAESKey, 3000);
		if(request.isSuccess()) LogUtils.v(TAG, "downloadSession , body [%s] ",HexStringUtils.bytesToHexString(request.getData()));
		return MxResultTransformUtils.map(request, body -> true);
	}

	/**
	 * Sends one command and waits for its reply; write and read each get the full timeOut, so the
	 * total wait can reach about twice it.
	 */
	protected MxResult<byte[]> request(final int cmd, byte[] body,int timeOut) {
		LogUtils.v(TAG, "request , cmd [%02X] , bodyLength [%d] , body [%s] ", cmd, body.length, HexStringUtils.bytesToHexString(body));
		//AES通信模式,且body有数据，对body进行AES加密
		if(aesStatus && body.length>0){
			LogUtils.v(TAG, "request , body aes");
			try {
				body = encryptAesCipher.doFinal(body);
			} catch (Exception e) {
				e.printStackTrace();
				return MxResult.CreateFail(MxErrorCode.AES_ENCRYPT_FAILED);
			}
			if(body==null){
				return MxResult.CreateFail(MxErrorCode.AES_ENCRYPT_FAILED);
			}
			LogUtils.v(TAG, "request , AES cmd [%02X] , bodyLength [%d] , body [%s] ", cmd, body.length, HexStringUtils.bytesToHexString(body));
		}

		byte[] pack = pack(cmd, body);
		LogUtils.v(TAG, "request , cmd [%02X] , bodyLength [%d] , pack [%s] ", cmd, pack.length, HexStringUtils.bytesToHexString(pack));
		// Everything except the first STX and last ETX byte is split into nibble bytes in the
		// range 0x30-0x3F, so a 9-byte packet for an empty body goes out as 16 bytes and no byte
		// between the markers can equal 0x02 or 0x03.
		byte[] newPack = splitBytes(pack, 1, pack.length - 2, true);

		int writeResult = write(newPack, 0, newPack.length, timeOut);
		// A short or timed-out write yields a count below the packet length and fails the request
		// before any read.
		if (writeResult < 0) {
			MxError fail_to_write_data = MxErrorCode.FAILED_TO_WRITE_DATA;
			fail_to_write_data.bindReason("WRITE RETURNS : " + writeResult);
			return MxResult.CreateFail(fail_to_write_data);
		} else if (writeResult != newPack.length) {
			return MxResult.CreateFail(MxErrorCode.FAILED_TO_WRITE_DATA);
		}
		long startTime = System.currentTimeMillis();
		// 读取数据
		boolean[] needTrans = new boolean[1];
		// read reports through needTrans whether the reply was nibble-encoded; a null result means
		// no head arrived in time or the reply length came out as zero or less.
		byte[] read = read(needTrans, timeOut);
		if (read == null) {
			LogUtils.d(TAG, "cmd [%02X] is null", cmd);
			return MxResult.CreateFail(MxErrorCode.FAILED_TO_READ_DATA);
		} else {
			byte[] temp = null;
			int sw;
			LogUtils.v(TAG, "response needTrans [%s] ", needTrans[0] ? "true" : "false");
			LogUtils.v(TAG, "response responseAll , [%s] ", HexStringUtils.bytesToHexString(read));
			// Encoded reply: the status is decoded from bytes 5 and 6, and bytes 9 up to the final
			// raw byte (ETX) are merged back in pairs; the last decoded byte is the XOR and is
			// dropped. For a declared length of 2 the reply is 12 bytes, 2 bytes merge into 1 and
			// the body is empty.
			if (needTrans[0]) {
				sw = mergeByte(read[5], read[6]);//返回结果：0成功，其他失败。
				byte[] temp1 = mergeBytes(read, 9, read.length - 9 - 1);//解压
				LogUtils.v(TAG, "response merge , [%s] ", HexStringUtils.bytesToHexString(temp1));
				temp = Arrays.copyOf(temp1, temp1.length - 1);//丢弃最后一个字节的校验码

			} else {
				// Unencoded reply: status is byte 3 and the body runs from byte 9 up to, but not
				// including, the last two bytes; the 1024-byte slices only feed the logs.
				int sizeTemp = Math.min(1024, read.length);
				byte[] test = new byte[sizeTemp];
				System.arraycopy(read, read.length - sizeTemp, test, 0, sizeTemp);
				LogUtils.v(TAG, "response responseAllEnd , [%s] ", HexStringUtils.bytesToHexString(test));
				sw = read[3];
				temp = Arrays.copyOfRange(read, 9, read.length - 1 - 1);

				byte[] test1 = new byte[Math.min(sizeTemp, temp.length)];
				System.arraycopy(temp, temp.length - test1.length, test1, 0, test1.length);
				LogUtils.v(TAG, "response responseAllEnd getImage , [%s] ", HexStringUtils.bytesToHexString(test1));
			}

			// Any non-zero status becomes a failure carrying the status both as its code and in
			// the reason text.
			if (sw != 0) {
				MxError instruction_execution_exception = MxErrorCode.INSTRUCTION_EXECUTION_EXCEPTION;
				instruction_execution_exception.bindReason("SW1 RETURNS : " + sw);
				LogUtils.v(TAG, "response , sw1Error [%d] ", sw);
				return MxResult.CreateFail(sw, instruction_execution_exception);
			}

			LogUtils.v(TAG, "response responseBody , [%s] ", HexStringUtils.bytesToHexString(temp));
			//AES通信模式,且接收到的body有数据，对body进行AES解密
			if(aesStatus && temp.length>0){
				try {
					temp = decryptAesCipher.doFinal(temp);
				} catch (Exception e) {
					e.printStackTrace();
					return MxResult.CreateFail(MxErrorCode.AES_DECRYPT_FAILED);
				}
				if(temp==null){
					return MxResult.CreateFail(MxErrorCode.AES_DECRYPT_FAILED);
				}
				LogUtils.v(TAG, "response , AES bodyLength [%d] , body [%s] ", temp.length, HexStringUtils.bytesToHexString(temp));
			}

			LogUtils.v(TAG, "response Time : %d ms", System.currentTimeMillis() - startTime);
			return MxResult.CreateSuccess(temp);
		}
	}

	/**
	 * <p>将指令封装成固定格式的数据包。<p/>
	 * <p>组包格式如下：[STX : 1 byte][LEN-H : 1 byte][LEN-L : 1 byte][CMD : 1 byte][R1 : 1 byte][R2 : 1byte][R3 : 1 byte] [BODY : n bytes] [XOR : 1 byte][ETX : 1 byte]<p/>
	 * <p>其中首字节和末字节不参与异或校验（XOR）和转码。<p/>
	 *
	 * @param cmd  指令码
	 * @param body 指令体数据
	 * @return 组好的数据包
	 */
	protected byte[] pack(int cmd, byte[] body) {
		// Worked case: an empty body gives a 9-byte packet with length field 0x0004, since the
		// field counts the command and three parameter bytes plus the body.
		byte[] pack = new byte[body.length + 9];//比指令体长度多9个字节，分别为：[STX : 1 byte][LEN-H : 1 byte][LEN-L : 1 byte][CMD : 1 byte][R1 : 1 byte][R2 : 1byte][R3 : 1 byte] [XOR : 1 byte][ETX : 1 byte]
		int i = 0;
		pack[i++] = 0x02;// 指令头HEAD
		byte[] lens = BytesUtils.short2BytesHigh((short) (body.length + 4));//长度字段：指令体长度加4
		System.arraycopy(lens, 0, pack, i, lens.length);
		i += lens.length;
		pack[i++] = (byte) cmd; // 具体操作指令
		// The first parameter byte marks the body as AES-encrypted (0x02) or plain (0x00).
		pack[i++] = (byte) (!aesStatus?0x00:0x02); // 参数1
		pack[i++] = 0x00; // 参数2
		pack[i++] = 0x00; // 参数3
		System.arraycopy(body, 0, pack, i, body.length);//指令数据
		i += body.length;
		int xor = 0;
		// XOR covers everything after STX up to the end of the body: the length, command,
		// parameters and body.
		for (int x = 1; x < i; x++) {
			xor ^= pack[x];
		}
		pack[i++] = (byte) xor; // 校验码
		pack[i++] = 0x03; // 指令尾TAIL

		return pack;

	}

	/**
	 * Reverses one splitBytes pair: masking with 0xCF turns 0x30-0x3F back into 0x0-0xF, and the
	 * high byte supplies the upper nibble, so 0x33 and 0x3A give 0x3A.
	 */
	public final byte mergeByte(byte high, byte low) {
		return (byte) ((((high & 0xcf) << 4) + (low & 0xcf)));
	}

	/**
	 * Decodes length encoded bytes starting at fromIndex into length/2 bytes; an odd length or a
	 * range past the array end throws IllegalArgumentException.
	 */
	public final byte[] mergeBytes(byte[] bytes, int fromIndex, int length) {
		if (length % 2 != 0) {
			throw new IllegalArgumentException("length must be multiple of 2,current is " + length + ",byte length " + bytes.length + ",offset " + fromIndex);
		} else if (fromIndex + length > bytes.length) {
			throw new IllegalArgumentException("bytes's length is blow offset + length !");
		}
		byte[] MxResult = new byte[length / 2];
		for (int i = 0; i < length / 2; i++) {
			byte b = mergeByte(bytes[i * 2 + fromIndex], bytes[i * 2 + fromIndex + 1]);
			MxResult[i] = b;
		}
		return MxResult;
	}

	/**
	 * Turns each byte in the range into two bytes, high nibble then low nibble, each plus '0', so
	 * 0x3A becomes 0x33 0x3A. With filter, the bytes before and after the range are kept raw
	 * around the expanded range, growing the array by length; without it only the expanded range
	 * is returned.
	 */
	public final byte[] splitBytes(byte[] bytes, int fromIndex, int length, boolean filter) {
		if (fromIndex + length > bytes.length) {
			throw new IllegalArgumentException("bytes's length is blow offset + length !");
		}
		byte[] MxResult;
		int MxResultOff;
		if (filter) {
			MxResult = new byte[bytes.length + length];
			MxResultOff = fromIndex;
			// Copies fromIndex + 1 bytes, one more than the prefix; the extra byte is overwritten
			// by the expansion loop.
			System.arraycopy(bytes, 0, MxResult, 0, fromIndex + 1);
			int tailLen = bytes.length - (fromIndex + length);
			System.arraycopy(bytes, (fromIndex + length), MxResult, MxResult.length - tailLen, tailLen);
		} else {
			MxResult = new byte[length * 2];
			MxResultOff = 0;
		}

		for (int i = fromIndex; i < fromIndex + length; i++) {
			byte r = (byte) ((byte) ((bytes[i] >> 4) & 0xf) + '0');
			byte l = (byte) ((byte) (bytes[i] & 0xf) + '0');
			MxResult[(i - fromIndex) * 2 + MxResultOff] = r;
			MxResult[(i - fromIndex) * 2 + MxResultOff + 1] = l;
		}
		return MxResult;
	}

	/**
	 * Sends the packet in slices of up to 1024 bytes until all are sent, the time budget runs out
	 * or a slice transfers fewer than 64 bytes, and returns the count sent. A final slice shorter
	 * than 64 bytes is counted before the loop ends, so it does not shorten the result.
	 */
	protected int write(byte[] data, int off, int len, int timeOut) {
		LogUtils.v(TAG, "write , split [%s] ", HexStringUtils.bytesToHexString(data));
		int writeMaxSize = 1024;
		long startTime = System.currentTimeMillis();
		int write = 0;
		while (write < len) {
			int write_ = Math.min(len - write, writeMaxSize);
			long nowTime = System.currentTimeMillis();
			// The remaining budget is recomputed before each slice; a zero or negative timeOut
			// sends nothing and returns 0.
			int realTimeOut = (int) (timeOut - (nowTime - startTime));
			if (realTimeOut <= 0) {
				break;
			}
			LogUtils.v(TAG, "write 1");
			byte[] _tx = new byte[write_];
			byte[] _rx = new byte[write_];
			System.arraycopy(data, off + write, _tx, 0, write_);
			int transferResult = write(_tx, _rx, _tx.length);
			LogUtils.v(TAG, "write 2 %d ", transferResult);
			if (transferResult > 0) {
				write += transferResult;
			}
			if (transferResult < 64) {
				break;
			}
		}

		long endTime = System.currentTimeMillis();
		LogUtils.v(TAG, "write Time %d ms", endTime - startTime);
		return write;
	}

	/**
	 * Bytes received into rx during a write are not used.
	 */
	protected int write(byte[] tx, byte[] rx, int len) {
		return mFingerDriver.transfer(tx, rx, len);
	}

	/**
	 * Collects one whole reply in two phases under a single deadline: first until at least 5 bytes
	 * from the 0x02 head are buffered, enough to size the reply, then until realDataLen bytes are
	 * gathered or the deadline passes. A timeout in the first phase returns null; in the second it
	 * returns the array with its unfilled tail still zero.
	 */
	protected byte[] read(boolean[] needTrans, int timeOut) {
		long startTime = System.currentTimeMillis();
		int responseHeadLenMax = 1024;
		long overTime = timeOut + System.currentTimeMillis();
		//响应头缓冲区，前5个字节为STX + LEN-H + LEN-L（转码后）
		byte[] responseHead = new byte[responseHeadLenMax * 2];
		int responseHeadLen = 0;
		int realDataLen = 0;
		while (System.currentTimeMillis() < overTime) {
			byte[] tx = new byte[responseHeadLenMax];
			byte[] rx = new byte[responseHeadLenMax];
			int receive = read((int) (overTime - System.currentTimeMillis()),tx,rx);
			LogUtils.i(TAG, "transferSpi receive RX : [%s] , TX : [%s]", HexStringUtils.bytesToHexString(rx), HexStringUtils.bytesToHexString(tx));
			LogUtils.i(TAG, "transferSpi receive result [%d]", receive);
			int index = -1;
			// Chunks are discarded until one contains 0x02; after that whole chunks are appended
			// without searching again.
			if (responseHeadLen == 0) {
				for (int i = 0; i < receive; i++) {
					if (rx[i]==0x02) {
						index = i;
						LogUtils.v(TAG, "response , headIndex [%d]", index);
						break;
					}
				}
			}
			if (index != -1) {
				System.arraycopy(rx, index, responseHead, 0, receive - index);
				responseHeadLen = receive - index;
			} else if (responseHeadLen != 0) {
				System.arraycopy(rx, 0, responseHead, responseHeadLen, receive);
				responseHeadLen = responseHeadLen + receive;
			}

			// Too few bytes to size the reply, so wait 10 ms before polling again.
			if (responseHeadLen < 5) {
				SystemClock.sleep(10);
			} else {
				LogUtils.i(TAG, "transferSpi receive responseHead : [%s]", HexStringUtils.bytesToHexString(responseHead));

				// 长度字段为0xFF 0xFF或0xFF 0xFE时，回包未转码
				needTrans[0] = (responseHead[1] != (byte) 0xFF) || (responseHead[2] != (byte) 0xFF && responseHead[2] != (byte) 0xFE);

				// Encoded bytes are always 0x30-0x3F, so the 0xFF marker can only appear in an
				// unencoded reply. Here the length is decoded from encoded bytes 1-4 and the whole
				// reply holds length*2 + 8 bytes, e.g. a length of 0x0010 gives 40.
				if (needTrans[0]) {
					byte[] header = new byte[]{mergeByte(responseHead[1], responseHead[2]), mergeByte(responseHead[3], responseHead[4])};
					LogUtils.v(TAG, "response , lenHigh [0x%02X]", header[0]);
					LogUtils.v(TAG, "response , lenLow [0x%02X]", header[1]);
					int length = (int) BytesUtils.bytes2ShortHigh(header);
					LogUtils.v(TAG, "response , length [0x%02X] %d", length, length);

					realDataLen = length * 2 + 8;
				} else {
					// An unencoded reply whose header width and height match the configured size
					// is taken as an image; in AES mode its length is rounded up past the next
					// 16-byte boundary to match PKCS5 padding, so 400x500 = 200000 becomes 200016.
					if (mImageHeight == BytesUtils.bytes2ShortHigh(responseHead, 7)&&(mImageWidth == BytesUtils.bytes2ShortHigh(responseHead, 5))) {
						int imageLength = 0;
						if(aesStatus){
							imageLength = ((mImageHeight * mImageWidth) / 16 + 1) * 16;
						}else{
							imageLength = mImageHeight * mImageWidth;
						}
						realDataLen = 9 + 1 + 1 + imageLength;//原始回包数据中 [5]到[8]为宽高标识位，[9]到[{9+宽*高}]为图像的原始数据，1 + {9+宽*高} + 1为ETX + 校验码
						LogUtils.v(TAG, "response , realDataLen getImage : %d", realDataLen);
					}else{
						// Otherwise bytes 5-8 hold the body length as a big-endian int, and 11
						// framing bytes are added around it.
						realDataLen = BytesUtils.bytesToIntHigh(responseHead, 5);
						LogUtils.v(TAG, "response , realDataLen wsq\u30010xAB : %d", realDataLen);
						realDataLen += 11;
					}
				}

				LogUtils.v(TAG, "response , realDataLen : %d", realDataLen);
				break;
			}
		}

		// No head before the deadline leaves realDataLen at 0; a computed length of zero or less
		// is rejected the same way.
		if (realDataLen <= 0) {
			return null;
		}

		byte[] responseAll = new byte[realDataLen];

		// The head chunk can already hold more than the whole reply; anything past realDataLen is
		// dropped.
		int tempLength = Math.min(realDataLen, responseHeadLen);

		System.arraycopy(responseHead, 0, responseAll, 0, tempLength);

		LogUtils.i(TAG, "transferSpi receive tempLength start [%d]", tempLength);

		int remainLength = realDataLen - tempLength;

		int receiveDataMaxSize = 4096;
		if (needTrans[0]) {
			receiveDataMaxSize = 1024;
		}

		while (remainLength > 0 && System.currentTimeMillis() < overTime) {
			byte[] tx = new byte[receiveDataMaxSize];
			byte[] rx = new byte[receiveDataMaxSize];

			LogUtils.i(TAG, "transferSpi receive remainLength [%d]", remainLength);

			int receive = read((int) (overTime - System.currentTimeMillis()),tx,rx);
			LogUtils.i(TAG, "transferSpi receive RX : [%s] , TX : [%s]", HexStringUtils.bytesToHexString(rx), HexStringUtils.bytesToHexString(tx));
			LogUtils.i(TAG, "transferSpi receive result [%d]", receive);

			// Bytes beyond the expected length in the final chunk are discarded.
			int receiveDataMax = Math.min(remainLength, receive);

			LogUtils.i(TAG, "transferSpi receive copyLength [%d]", receiveDataMax);
			LogUtils.i(TAG, "transferSpi receive copy destPos tempLength [%d]", tempLength);

			System.arraycopy(rx, 0, responseAll, tempLength, receiveDataMax);
			tempLength = tempLength + receiveDataMax;
			remainLength = remainLength - receiveDataMax;
		}

		LogUtils.i(TAG, "transferSpi receive remainLength end [%d]", remainLength);

		long endTime = System.currentTimeMillis();
		LogUtils.v(TAG, "read Time %d ms", endTime - startTime);
		return responseAll;
	}

	/**
	 * Fills rx by clocking one byte at a time and dropping zero bytes; it stops after storing
	 * 0x03, when rx is full, when a transfer does not return exactly 1, or at the deadline, and
	 * returns the number of bytes stored. tx is not used.
	 */
	private int read(int timeOut,byte[] tx, byte[] rx){
		long overTime = timeOut + System.currentTimeMillis();
		int rxIndex = 0;
		while (System.currentTimeMillis() < overTime) {
			byte[] _tx = new byte[1];
			byte[] _rx = new byte[1];
			int receive = mFingerDriver.transfer(_tx, _rx, _tx.length);
			if (receive != 1) {
				break;
			}
			LogUtils.i(TAG, "transferSpi receive RX : [%s] , TX : [%s]", HexStringUtils.bytesToHexString(_rx), HexStringUtils.bytesToHexString(_tx));
			// 跳过空字节
			if (_rx[0] == 0) {
				continue;
			} else {
				rx[rxIndex] = _rx[0];
				rxIndex++;
			}
			if (_rx[0] == 0x03) {
				break;
			}
			if (rxIndex == rx.length) {
				break;
			}

		}
		return rxIndex;
	}

}
