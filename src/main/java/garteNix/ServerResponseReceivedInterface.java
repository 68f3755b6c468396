/*
 * Callback contract for server replies: separate methods cover array and object responses, errors,
 * availability checks and a background image as a Bitmap. Note the argument order differs, since
 * the array callback takes resourceName first while the others take it last.
 */
package garteNix;

import android.graphics.Bitmap;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;

public  interface ServerResponseReceivedInterface {
    //Nos callbacks
    /**
     * Callback des methodes de reception de reponse
     */
    public void onServerArrayResponseReceived(String resourceName, String response);

    public void onServerObjectResponseReceived(String response, String resourceName) throws JSONException, UnsupportedEncodingException;

    public void onServerError(String message, String resourceName) throws UnsupportedEncodingException;


    public void onServerAvailable(boolean serverAvalaible, String port);

    public void onServerBgImageReceived(Bitmap serverImageBitmap, String port);
}
