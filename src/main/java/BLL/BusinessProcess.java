package BLL;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Conversions the screens need before data is stored or sent.
 */
public class BusinessProcess {

    /**
     * PNG of the bitmap, Base64 without line breaks. A null bitmap (nothing captured yet) gives an
     * empty string.
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        if (bitmap == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
