package com.lanmelix.utils;

import android.content.Context;

public class ImageProcess {
    /**
     * These are instance methods, so they need an ImageProcess object. To size the output, call
     * once with null pDer to get the length in pOutLen, then allocate and call again.
     */
    public native int transPemToDer(Context context, byte[] pPem, int nPemSize, byte[] pDer, int nDerSize, int[] pOutLen, int subMode);
//pPem ：传入的PEM证书字节数组
//nPemSize ：传入的PEM证书字节长度
//pDer：输出der证书字节数组，首次请传入null测算缓冲区的大小
//nDerSize：输出der证书缓冲区的大小
//pOutLen：如果成功转换，会输出der证书的长度，可用此长度将输出的pDer转成byte数组，否则输出0
//subMode：子模式
//返回值：返回0，成功，返回非0，转换失败，pOutLen可能是0，或正确的长度，调用者可分配缓冲区大小再调用一次本函数，下次调用一定会成功

    public native int B64Encode(byte[] pInput, int nInLen, byte[] pOutCode, int bufferLen);
//pInput：输入字节数组
//nInLen：输入字节数组的长度
//pOutCode：输出字节数组，如果未传入，将只计算输出字节数组的长度，为多少分配缓存区
//bufferLen：缓冲区的长度
//返回值：r<=0：返回调用者分配缓存的大小，r>0:原Base64算法的正常返回值（解码长度）,pOutCode只在两个都非0时填充。

    public native int B64Decode(byte[] pCode, int nCodeLen, byte[] pRoutput);
//pCode：输入字节数组
//nCodeLen：输入字节数组的长度
//pRoutput：输出字节数组，如果未传入，将只计算输出字节数组的长度，为多少分配缓存区
//返回值：r<=0：返回调用者分配缓存的大小，r>0:原Base64算法的正常返回值（解码长度）,pRoutput只在两个都非0时填充。

    public native int B64UrlEncode(byte[] pInput, int nInLen, byte[] pOutCode, int nBufferLen);
//pInput：输入字节数组
//nInLen：输入字节数组的长度
//pOutCode：输出字节数组，如果未传入，将只计算输出字节数组的长度，为多少分配缓存区
//nBufferLen：缓冲区的长度
//返回值：r<=0：返回调用者分配缓存的大小，r>0:Base64URL算法的正常返回值（解码长度）,pOutCode只在两个都非0时填充。

    public native int digest(byte[] pInput, int[] nInLen, byte[] pSignature, int nBufferLen, int nMdlng);
//返回值：大于0计算成功，则表示输出的签名值pSignature，非负数，如果0则是转结构错误或不支持的签名算法。
//pInput  ：需签名的文件原始数据
//nInLen  ：原始文件的长度，即原数组的长度
//pSignature：输出签名值，如果没有传输此缓冲区，表示只需要知道它的长度，可根据返回值分配相应空间
//nBufferLen：缓冲区的长度，等于或大于签名值的长度
//nMdlng：签名算法：0=dsaWithMD5；1=dsaWithSHA1；2=rsaEncryption(MD5)；3=rsaEncryption (SHA1)；
//        4=rsaEncryption(SHA256)；5=rsaEncryption(SHA512)；6=rsaEncryption(SHA384)  7=SM2 签名

    static {
        // Runs on first use of the class, before any native call. If the library is missing, class
        // initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("ImageProcess");
    }
}
