package com.lanmelix.utils;

public class SM92MImageUtils {
    /**
     * These natives are static, so no instance is needed.
     */
    public native static String  version();
    //Export image
    public native static int  convertImage(byte[] srcByte, int wid, int hei, int fFpType, int fEncodingType, int wbuffer, int hbuffer, int nTransType);
//  返回0，可导出 //返回非0，则不能导出;
//    srcByte:  20480B图像数据
//    wid：   = 0;    宽
//    hei：   = 0;    高
//    fFpType：指纹格式，=0：   512B数据，=1：   Bmp图像数据，=2：   20480B数据，=3：   Raw图像数据
//    fEncodingType：   编码种类，=0：原始数据，=1：UUencode编码，=2：BASE64编码
//    wbuffer,hbuffer：   大小和存放的数据
//    nTransType：   翻转（去掉，只预留接口），=0：不调用图像处理，=1：采集的原始图像->TCIS1300，=2：采集的原始图像->TCL600图像，=3：图像上下翻转一次，=4：图像左右翻一次，=5：图像左右上下翻转一次。

    public native static int imageArea(byte[] byMemBmp, int nWidth, int nHeight);
//byMemBmp：图像数据
//nWidth：宽
//nHeight：高
//返回值：图像的有效面积：minutiaeArea

    static {
        // Loaded at class initialization, and a missing library throws UnsatisfiedLinkError.
        System.loadLibrary("SM92M");
    }

}
