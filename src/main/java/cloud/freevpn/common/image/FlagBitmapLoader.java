/*
 * Downloads a flag image with one blocking HTTP GET and decodes it; getInstance returns one shared
 * instance to every caller.
 */
package cloud.freevpn.common.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads flag images over HTTP. load blocks: call it off the main thread.
 */
public class FlagBitmapLoader {

    private static final FlagBitmapLoader INSTANCE = new FlagBitmapLoader();

    public static FlagBitmapLoader getInstance(Context context) {
        return INSTANCE;
    }

    /** The image, or null when the url is missing or the fetch fails. */
    public Bitmap load(String url) {
        // A malformed url throws MalformedURLException, which is an IOException, and so gives null
        // like a failed fetch.
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            // decodeStream returns null when the bytes are not an image.
            return BitmapFactory.decodeStream(connection.getInputStream());
        } catch (IOException e) {
            return null;
        }
    }
}
