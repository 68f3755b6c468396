package com.ixtavex.fingerprint;

import com.github.jaiimageio.jpeg2000.J2KImageWriteParam;
import com.github.jaiimageio.jpeg2000.impl.J2KImageReader;
import com.github.jaiimageio.jpeg2000.impl.J2KImageReaderSpi;
import com.github.jaiimageio.jpeg2000.impl.J2KImageWriter;
import com.github.jaiimageio.jpeg2000.impl.J2KImageWriterSpi;

import org.jnbis.api.Jnbis;
import org.jnbis.api.model.Bitmap;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

/**
 * Stand-in for the image codecs inside the vendor's native libraries (fingerprint-isoansi-lib's
 * zzCompress / zzDecompress, libFingerprintImage's conversions), shared by ShadowISOANSI and
 * ShadowFingerprintImage. Format codes are FingerprintImage's (1 BMP, 2 WSQ, 3 JPEG, 4 JPEG 2000,
 * 5 PNG), which are also ISOANSI's TYPE_WSQ / TYPE_J2K and the FIR compression codes.
 * BMP, JPEG and PNG go through javax.imageio, JPEG 2000 (JP2 file) through jai-imageio-jpeg2000.
 * No served package encodes WSQ (jnbis only decodes it), so WSQ is written as a plain stand-in
 * container: SOI (FF A0), a comment segment (FF A8) holding "RAW8", width, height, dpi and the grey
 * step, the grey pixels (rounded to that step, deflated), EOI (FF A1). WSQ that is not this
 * container is handed to jnbis' decoder.
 */
public final class ImageCodecs {

    public static final int BMP = 1, WSQ = 2, JPEG = 3, JPEG2000 = 4, PNG = 5;
    private static final byte[] WSQ_HEAD = {(byte) 0xFF, (byte) 0xA0, (byte) 0xFF, (byte) 0xA8, 0, 14, 'R', 'A', 'W', '8'};
    /** Grey steps the WSQ container rounds pixels to, tried in order until the data is small enough. */
    private static final int[] WSQ_STEPS = {1, 2, 4, 8, 16, 32};

    /** A decoded image: 8-bit grey pixels, row by row. */
    public static final class Image {
        public final byte[] raw;
        public final int width, height, dpi;

        Image(byte[] raw, int width, int height, int dpi) {
            this.raw = raw;
            this.width = width;
            this.height = height;
            this.dpi = dpi;
        }
    }

    private ImageCodecs() {
    }

    /**
     * Encodes 8-bit grey pixels as WSQ, JPEG, JPEG 2000 or PNG. ratio: the compression ratio for WSQ and JPEG 2000 (1 or less:
     * lossless), the quality 1..100 for JPEG. maxBytes > 0: WSQ and JPEG 2000 are compressed further
     * until they fit, null if they can't. Null for an unknown format or pixels that don't fill w*h.
     */
    public static byte[] encode(int format, byte[] raw, int w, int h, int dpi, double ratio, int maxBytes) {
        if (raw == null || w <= 0 || h <= 0 || raw.length < w * h) return null;
        try {
            byte[] out;
            switch (format) {
                case WSQ:
                    out = null;
                    for (int step : WSQ_STEPS) {
                        out = wsq(raw, w, h, dpi, step);
                        if (maxBytes > 0 ? out.length <= maxBytes : ratio <= 1 || out.length * ratio <= w * h) break;
                    }
                    break;
                case JPEG2000:
                    double bitsPerPixel = ratio <= 1 ? 0 : 8 / ratio;
                    BufferedImage img = grey(raw, w, h);
                    out = jp2(img, dpi, bitsPerPixel);
                    while (maxBytes > 0 && out.length > maxBytes && bitsPerPixel != 0.01) {
                        bitsPerPixel = Math.max(0.01, (bitsPerPixel == 0 ? 8 : bitsPerPixel) * maxBytes / out.length * 0.9);
                        out = jp2(img, dpi, bitsPerPixel);
                    }
                    break;
                case JPEG:
                    out = write(ImageIO.getImageWritersByFormatName("jpeg").next(), grey(raw, w, h), dpi,
                            (float) Math.max(1, Math.min(100, ratio)) / 100);
                    break;
                case PNG:
                    out = write(ImageIO.getImageWritersByFormatName("png").next(), grey(raw, w, h), dpi, 0);
                    break;
                default:
                    return null;
            }
            return maxBytes > 0 && out.length > maxBytes ? null : out;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Decodes the first length bytes of data; null when they are not a whole image of that format. */
    public static Image decode(int format, byte[] data, int length) {
        if (data == null || length <= 0 || length > data.length) return null;
        byte[] in = Arrays.copyOf(data, length);
        try {
            switch (format) {
                case WSQ:
                    if (startsWith(in, WSQ_HEAD)) return wsq(in);
                    Bitmap b = Jnbis.wsq().decode(in).asBitmap();
                    return new Image(b.getPixels(), b.getWidth(), b.getHeight(), b.getPpi() > 0 ? b.getPpi() : 500);
                case JPEG2000:
                    return read(new J2KImageReader(new J2KImageReaderSpi()), in);
                case JPEG:
                case PNG:
                case BMP:
                    return read(ImageIO.getImageReadersByFormatName(format == JPEG ? "jpeg" : format == PNG ? "png" : "bmp").next(), in);
                default:
                    return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** The pixels of box {x, y, width, height} of an image w pixels wide. */
    public static Image crop(byte[] raw, int w, int[] box, int dpi) {
        byte[] out = new byte[box[2] * box[3]];
        for (int y = 0; y < box[3]; y++) System.arraycopy(raw, (box[1] + y) * w + box[0], out, y * box[2], box[2]);
        return new Image(out, box[2], box[3], dpi);
    }

    private static byte[] wsq(byte[] raw, int w, int h, int dpi, int step) {
        byte[] pixels = new byte[w * h];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (byte) Math.min(255, ((raw[i] & 0xff) + step / 2) / step * step);
        }
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(pixels);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(WSQ_HEAD, 0, WSQ_HEAD.length);
        for (int v : new int[]{w, h, dpi, step}) {
            out.write(v >> 8);
            out.write(v);
        }
        byte[] buf = new byte[8192];
        while (!deflater.finished()) out.write(buf, 0, deflater.deflate(buf));
        out.write(0xFF);
        out.write(0xA1);
        return out.toByteArray();
    }

    private static Image wsq(byte[] in) throws DataFormatException {
        int head = WSQ_HEAD.length;
        if (in.length < head + 10 || (in[in.length - 2] & 0xff) != 0xFF || (in[in.length - 1] & 0xff) != 0xA1) return null;
        int w = u16(in, head), h = u16(in, head + 2), dpi = u16(in, head + 4);
        Inflater inflater = new Inflater();
        inflater.setInput(in, head + 8, in.length - head - 10);
        byte[] raw = new byte[w * h];
        int n = 0;
        while (n < raw.length && !inflater.finished()) {
            int got = inflater.inflate(raw, n, raw.length - n);
            if (got == 0 && (inflater.needsInput() || inflater.needsDictionary())) break;
            n += got;
        }
        return n == raw.length && inflater.finished() && w > 0 && h > 0 ? new Image(raw, w, h, dpi) : null;
    }

    private static byte[] jp2(BufferedImage img, int dpi, double bitsPerPixel) throws IOException {
        J2KImageWriter writer = new J2KImageWriter(new J2KImageWriterSpi());
        J2KImageWriteParam param = (J2KImageWriteParam) writer.getDefaultWriteParam();
        param.setLossless(bitsPerPixel == 0);
        if (bitsPerPixel != 0) {
            param.setFilter(J2KImageWriteParam.FILTER_97);
            param.setEncodingRate(bitsPerPixel);
        }
        return write(writer, img, dpi, param);
    }

    private static byte[] write(ImageWriter writer, BufferedImage img, int dpi, float quality) throws IOException {
        ImageWriteParam param = writer.getDefaultWriteParam();
        if (quality > 0) {
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(quality);
        }
        return write(writer, img, dpi, param);
    }

    /** Writes img with its resolution (the standard metadata's pixel size in millimetres). */
    private static byte[] write(ImageWriter writer, BufferedImage img, int dpi, ImageWriteParam param) throws IOException {
        IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(img), param);
        String format = meta == null ? null : meta.getNativeMetadataFormatName();
        if (dpi > 0 && "javax_imageio_jpeg_image_1.0".equals(format)) {
            // JFIF's density, in dots per inch
            IIOMetadataNode tree = (IIOMetadataNode) meta.getAsTree(format);
            IIOMetadataNode jfif = (IIOMetadataNode) tree.getElementsByTagName("app0JFIF").item(0);
            jfif.setAttribute("resUnits", "1");
            jfif.setAttribute("Xdensity", Integer.toString(dpi));
            jfif.setAttribute("Ydensity", Integer.toString(dpi));
            meta.setFromTree(format, tree);
        } else if (dpi > 0 && "javax_imageio_png_1.0".equals(format)) {
            // pHYs, in pixels per metre
            IIOMetadataNode phys = new IIOMetadataNode("pHYs");
            String perMetre = Long.toString(Math.round(dpi / 0.0254));
            phys.setAttribute("pixelsPerUnitXAxis", perMetre);
            phys.setAttribute("pixelsPerUnitYAxis", perMetre);
            phys.setAttribute("unitSpecifier", "meter");
            IIOMetadataNode root = new IIOMetadataNode(format);
            root.appendChild(phys);
            meta.mergeTree(format, root);
        } else if (dpi > 0 && meta != null && meta.isStandardMetadataFormatSupported()) {
            IIOMetadataNode dimension = new IIOMetadataNode("Dimension");
            for (String name : new String[]{"HorizontalPixelSize", "VerticalPixelSize"}) {
                IIOMetadataNode size = new IIOMetadataNode(name);
                size.setAttribute("value", Double.toString(25.4 / dpi));
                dimension.appendChild(size);
            }
            IIOMetadataNode root = new IIOMetadataNode("javax_imageio_1.0");
            root.appendChild(dimension);
            meta.mergeTree("javax_imageio_1.0", root);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
            writer.setOutput(out);
            writer.write(null, new IIOImage(img, null, meta), param);
        } finally {
            writer.dispose();
        }
        return bytes.toByteArray();
    }

    /** Reads the first image as grey (palette and colour images: the mean of red, green and blue); 500 dpi when none is given. */
    private static Image read(ImageReader reader, byte[] in) throws IOException {
        try {
            reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(in)));
            BufferedImage img = reader.read(0);
            int w = img.getWidth(), h = img.getHeight(), dpi = 500;
            byte[] raw = new byte[w * h];
            boolean grey = img.getColorModel().getNumComponents() == 1 && !(img.getColorModel() instanceof IndexColorModel);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int rgb = grey ? 0 : img.getRGB(x, y);
                    raw[y * w + x] = (byte) (grey ? img.getRaster().getSample(x, y, 0) * 255 / ((1 << img.getColorModel().getComponentSize(0)) - 1)
                            : ((rgb >> 16 & 0xff) + (rgb >> 8 & 0xff) + (rgb & 0xff)) / 3);
                }
            }
            IIOMetadata meta = reader.getImageMetadata(0);
            if (meta != null && meta.isStandardMetadataFormatSupported()) {
                NodeList sizes = ((Element) meta.getAsTree("javax_imageio_1.0")).getElementsByTagName("HorizontalPixelSize");
                if (sizes.getLength() > 0) {
                    double mm = Double.parseDouble(((Element) sizes.item(0)).getAttribute("value"));
                    if (mm > 0) dpi = (int) Math.round(25.4 / mm);
                }
            }
            return new Image(raw, w, h, dpi);
        } finally {
            reader.dispose();
        }
    }

    private static BufferedImage grey(byte[] raw, int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
        img.getRaster().setDataElements(0, 0, w, h, Arrays.copyOf(raw, w * h));
        return img;
    }

    private static boolean startsWith(byte[] in, byte[] head) {
        return in.length >= head.length && Arrays.equals(Arrays.copyOf(in, head.length), head);
    }

    private static int u16(byte[] b, int offset) {
        return (b[offset] & 0xff) << 8 | (b[offset + 1] & 0xff);
    }
}
