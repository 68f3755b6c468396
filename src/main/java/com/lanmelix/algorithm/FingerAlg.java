/*
 * Declares the operations a fingerprint engine must provide. These cover building templates from
 * image buffers, comparing and searching templates, quality and area measures, finger
 * segmentation, raw and BMP conversion, WSQ and JPEG2000 compression, and packing images into FIR
 * records. Apart from errorInfo and getFpAlgVersion, every method returns an int. Larger results
 * go into caller-supplied arrays: byte[] buffers for images, templates and records, and int[]
 * parameters for lengths, dimensions and other scalars, because Java has no other out parameter.
 * The interface fixes no buffer sizes, so callers size output arrays themselves.
 */
package com.lanmelix.algorithm;

import android.content.Context;

/**
 * fingerprint algorithm interface
 */
public interface FingerAlg {

    /**
     * Maps an int error code, such as a status returned by the methods below, to a String.
     */
    String errorInfo(int errorCode);

    String getFpAlgVersion();

    /**
     * init, initDevice, initTMF20 and initSM861 all take an Android Context. Only init also takes
     * a String parameter, and the interface leaves its format open.
     */
    int init(Context context, String param);

    int free();

    /**
     * The three createTemplateANSI overloads differ only in what they accept. This one takes a dpi
     * value, a boolean flag and an int[] for the template length, the four-argument form takes
     * none of these, and the six-argument form omits only dpi. The ISO, ISO_OnCard and ISO2011
     * families below repeat the same pattern, while ANSI2009 and MIAIXS have a dpi form without
     * the flag and a four-argument form.
     */
    int createTemplateANSI(byte[] image, int width, int height, int dpi, byte[] template, boolean flag, int[] templateLen);

    int createTemplateANSI(byte[] image, int width, int height, byte[] template);

    int createTemplateANSI(byte[] image, int width, int height, byte[] template, boolean flag, int[] templateLen);

    /**
     * Comparison methods take two template buffers and return a single int; the interface leaves
     * the range of that int to the implementation.
     */
    int compareTemplatesANSI(byte[] template1, byte[] template2);

    int initDevice(Context context);

    int initTMF20(Context context);

    /**
     * compressWSQ takes the image with its width and height plus two int options, and writes the
     * compressed bytes into output with their count in outputLen. decompressWSQ goes the other way
     * and reports width, height and one further value through int arrays.
     */
    int compressWSQ(byte[] image, int width, int height, int option1, int option2, byte[] output, int[] outputLen);

    int decompressWSQ(byte[] input, int inputLen, byte[] image, int[] width, int[] height, int[] extra);

    int drawPointImg(byte[] image, int width, int height);

    /**
     * fingerSegment and singleFingerSegment write a processed image into an output buffer and
     * return extra results through int arrays; the interface does not say how many entries those
     * arrays need.
     */
    int fingerSegment(byte[] image, int width, int height, int option, int[] result, byte[] output);

    int getFingerprintArea(byte[] image, int width, int height);

    int getImageQuality(byte[] image, int width, int height);

    int getNFIQ(byte[] image, int width, int height);

    int singleFingerSegment(byte[] image, int width, int height, byte[] output, int[] result1, int[] result2);

    int convertBMPToRaw(byte[] bmp, int width, int height, byte[] raw);

    int convertRawToBMP(byte[] raw, int width, int height, byte[] bmp);

    int convertRawToBMPRGB(byte[] raw, int width, int height, byte[] bmp);

    /**
     * Methods with FIR in their name use a record buffer named fir. The make variants write it and
     * put its length into firLen, the createTemplateFMFIR variants read it with an explicit
     * length, and the unmake variants read it back into an image plus width and height.
     */
    int createTemplateFMFIRANSI2004(byte[] fir, int firLen, byte[] template);

    int makeFIR(byte[] image, int width, int height, int option1, int option2, byte[] fir, int[] firLen);

    int makeFIRANSI2004(byte[] image, int width, int height, int option1, int option2, byte[] fir, int[] firLen);

    /**
     * The FMMultiple variants take a count and a positions array on top of the single-image
     * arguments.
     */
    int makeFIRANSI2004FMMultiple(byte[] image, int width, int height, int count, int[] positions, int option1, int option2, byte[] fir, int[] firLen);

    /**
     * makeFIRBySize and makeFIRBySize2011 add a size argument just before the output buffer.
     */
    int makeFIRBySize(byte[] image, int width, int height, int option1, int option2, int size, byte[] fir, int[] firLen);

    int unmakeFIR(byte[] fir, byte[] image, int[] width, int[] height, int[] value1, int[] value2);

    int unmakeFIRANSI2004(byte[] fir, byte[] image, int[] width, int[] height, int[] value1, int[] value2);

    int createTemplateFMFIRANSI2009(byte[] fir, int firLen, byte[] template);

    int makeFIRANSI2009(byte[] image, int width, int height, int option1, int option2, byte[] fir, int[] firLen);

    int makeFIRANSI2009FMMultiple(byte[] image, int width, int height, int count, int[] positions, int option1, int option2, byte[] fir, int[] firLen);

    int unmakeFIRANSI2009(byte[] fir, byte[] image, int[] width, int[] height, int[] value1, int[] value2);

    int createTemplateFMFIRISO2005(byte[] fir, int firLen, byte[] template);

    int makeFIRISO2005FMMultiple(byte[] image, int width, int height, int count, int[] positions, int option1, int option2, byte[] fir, int[] firLen);

    int createTemplateANSI2009(byte[] image, int width, int height, int dpi, byte[] template, int[] templateLen);

    int createTemplateANSI2009(byte[] image, int width, int height, byte[] template);

    int compareTemplatesANSI2009(byte[] template1, byte[] template2);

    /**
     * Search methods receive all candidate templates packed into one byte array with a count,
     * rather than an array of arrays, and return one int. The layout inside the packed buffer is
     * therefore fixed by the implementation, not by this signature.
     */
    int searchTemplatesANSI2009(byte[] templates, int count, byte[] template);

    int initSM861(Context context);

    int compressJPEG2000(byte[] image, int width, int height, int option1, int option2, byte[] output, int[] outputLen);

    int decompressJPEG2000(byte[] input, int inputLen, byte[] image, int[] width, int[] height, int[] extra);

    int compareTemplatesMIAIXS(byte[] template1, byte[] template2);

    int createTemplateMIAIXS(byte[] image, int width, int height, int dpi, byte[] template, int[] templateLen);

    int createTemplateMIAIXS(byte[] image, int width, int height, byte[] template);

    int searchTemplatesMIAIXS(byte[] templates, int count, byte[] template);

    int makeFIRBySize2011(byte[] image, int width, int height, int option1, int option2, int size, byte[] fir, int[] firLen);

    int createTemplateFMFIRISO2011(byte[] fir, int firLen, byte[] template);

    int createTemplateISO(byte[] image, int width, int height, int dpi, byte[] template, boolean flag, int[] templateLen);

    int createTemplateISO(byte[] image, int width, int height, byte[] template);

    int createTemplateISO(byte[] image, int width, int height, byte[] template, boolean flag, int[] templateLen);

    int createTemplateISO_OnCard(byte[] image, int width, int height, int dpi, byte[] template, boolean flag, int[] templateLen);

    int createTemplateISO_OnCard(byte[] image, int width, int height, byte[] template);

    int createTemplateISO_OnCard(byte[] image, int width, int height, byte[] template, boolean flag, int[] templateLen);

    int createTemplateISO2011(byte[] image, int width, int height, int dpi, byte[] template, boolean flag, int[] templateLen);

    int createTemplateISO2011(byte[] image, int width, int height, byte[] template);

    int createTemplateISO2011(byte[] image, int width, int height, byte[] template, boolean flag, int[] templateLen);

    int compareTemplatesISO(byte[] template1, byte[] template2);

    int compareTemplatesISO_OnCard(byte[] template1, byte[] template2);

    int compareTemplatesISO2011(byte[] template1, byte[] template2);

    /**
     * Unlike the other compare methods, this one selects its feature format through the int type
     * argument.
     */
    int compareTemplatesMultipleFeature(int type, byte[] template1, byte[] template2);

    int searchTemplatesANSI(byte[] templates, int count, byte[] template);

    int searchTemplatesISO(byte[] templates, int count, byte[] template);

    int searchTemplatesISO_OnCard(byte[] templates, int count, byte[] template);

    int searchTemplatesISO2011(byte[] templates, int count, byte[] template);

    int makeFIR2011(byte[] image, int width, int height, int option1, int option2, byte[] fir, int[] firLen);

    int makeFIRISO2011FMMultiple(byte[] image, int width, int height, int count, int[] positions, int option1, int option2, byte[] fir, int[] firLen);

    int unmakeFIR2011(byte[] fir, byte[] image, int[] width, int[] height, int[] value1, int[] value2);
}
