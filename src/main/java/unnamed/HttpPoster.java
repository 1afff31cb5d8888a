/*
 * Sends a URL-encoded form POST with OkHttp and returns the response text, undoing gzip and then
 * CryptoUtil.decrypt where each applies. Before each call, postForm asks buildUserToken for a
 * device and version string and passes it through CryptoUtil.sign to fill the Authorization
 * header. encodeParams turns the ContentValues into the request body. getPreferences supplies the
 * stored device identifier that goes into the token. Every failure inside the call, including a
 * non-200 status, is rethrown as an IOException whose message starts with "okHttp ".
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import com.fentetro.bapp.MyApplication;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.GzipSource;
import okio.Okio;

public class HttpPoster {

    public static final String TAG = HttpPoster.class.getSimpleName();

    public static String postForm(String urlString, ContentValues params, Integer timeout, Context context, String work) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
        String body;
        String decrypted = null;
        String authorization = null;

            Log.d(TAG, "executeOkHttpPost");


        OkHttpClient client;
        // The timeout unit depends on its size: 5 gives a 5-second connect timeout, while 3000
        // gives 3000 milliseconds. Only the connect timeout is set. The Integer is unboxed here,
        // so it must not be null.
        if (timeout > 100) {
            client = new OkHttpClient.Builder().retryOnConnectionFailure(false).connectTimeout(timeout, TimeUnit.MILLISECONDS).build();
        } else {
            client = new OkHttpClient.Builder().retryOnConnectionFailure(false).connectTimeout(timeout, TimeUnit.SECONDS).build();
        }

        final MediaType FORM = MediaType.parse("application/x-www-form-urlencoded; charset=UTF-8");


        // The token is rebuilt on every call, so it carries the current time. If buildUserToken
        // fails it returns null, and String.valueOf below then sends the text "null".
        String userToken=HttpPoster.buildUserToken(context, work);
        authorization = CryptoUtil.sign(userToken, "<passphrase>");

        // Because gzip is requested explicitly in Accept-Encoding, OkHttp leaves the body
        // compressed, and the code below must inflate it itself. Each request gets a fresh random
        // X-Request-ID.
        Request request = new Request.Builder()
                .url(urlString)
                .header("Authorization", String.valueOf(authorization))
                .addHeader("Accept-Charset", "UTF-8")
                .addHeader("Accept-Encoding", "gzip, deflate, sdch")
                .addHeader("X-Request-ID", UUID.randomUUID().toString())
                .post(RequestBody.create(FORM, HttpPoster.encodeParams(params)))
                .build();

        Response response = null;
        try
        {
            response = client.newCall(request).execute();
        // This IOException is caught by the catch block below and wrapped again, so callers see
        // the "okHttp " prefix.
        if (response.code() != 200)
        {
            throw new IOException("Unexpected code " + response);
        }

                body = "";
                if (response.body() != null) {
                    // Only a Content-Encoding of exactly "gzip" is inflated. Any other or missing
                    // encoding is read as plain text.
                    if ((response.header("Content-Encoding") != null) && (response.header("Content-Encoding").equals("gzip"))) {
                        body = Okio.buffer(new GzipSource(response.body().source())).readUtf8();
                        Log.d("SINCRONIZZA", "GZIPInputStream ");
                    } else {
                        body = response.body().string();
                    }
                }
                // Decryption is tried on every body. A body that fails to decrypt, or decrypts to
                // null, is returned as received.
                try {
                    decrypted = CryptoUtil.decrypt(body, "<passphrase>");
                } catch (Exception e) {
                    // left null, so the raw body is returned
                }
                Log.d("SINCRONIZZA", "GZIPInputStream 2");
                if (decrypted != null) {
                    return decrypted;
                } else {
                    return body;
                }


    }
        catch (Exception e)
    {
        throw new IOException("okHttp " +e.toString());
    }
        finally
    {
        // Closing the body in finally releases the connection on every path, including the early
        // return above.
        if (response != null)
            response.body().close();
    }
    }




    /**
     * Builds key=value pairs joined by "&". Only values are URL-encoded in UTF-8, so {a: "x y"}
     * becomes "a=x+y". Keys are copied as given. Pairs follow the iteration order of valueSet, and
     * an empty ContentValues gives an empty string.
     */
    public static String encodeParams(ContentValues params){
        StringBuilder sb = new StringBuilder();

        for (Map.Entry<String, Object> entry : params.valueSet())
        {
            String key = entry.getKey();
            String value = entry.getValue().toString();
            String valueAdjusted = null;
            try {
                valueAdjusted = URLEncoder.encode(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(key + "=" + valueAdjusted);
        }

        return sb.toString();
    }


    /**
     * The application context must be a MyApplication, otherwise the cast throws.
     */
    public static SharedPreferences getPreferences(Context context) {
        return ((MyApplication) context.getApplicationContext()).getEncryptedPreferences();
    }

    // Builds the client identity string that postForm encrypts into the Authorization header.
    public static String buildUserToken(Context context, String work) {
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String versionName = pinfo.versionName;
            // versionName needs at least two dot-separated numeric parts. Otherwise an exception
            // is thrown and the method returns null.
            String[] versionNameSplit = versionName.split("\\.");
            new Random().nextInt(100000000);
            String time = Long.toString(Calendar.getInstance().getTimeInMillis());
            // Version parts and versionCode are zero-padded to three digits, so "2.5.1" with code
            // 42 gives "002.005-A042". A fixed locale keeps this independent of device settings.
            // Only the last 8 digits of the millisecond clock are kept. A missing stored
            // identifier becomes an empty field.
            String userToken = "<token-prefix>-" + String.format(Locale.ITALY, "%03d", Integer.parseInt(versionNameSplit[0])) + "."
                    + String.format(Locale.ITALY, "%03d", Integer.parseInt(versionNameSplit[1])) + "-"
                    + "A" + String.format(Locale.ITALY, "%03d", pinfo.versionCode) + "-"
                    + time.substring(time.length() - 8) + "-"
                    + getPreferences(context).getString("myIMEI", "") + "-"
                    + "Android_" + Build.VERSION.RELEASE + " (" + Build.BRAND + " " + Build.DEVICE + ")"
                    + "[" + Build.MODEL + "]";
            // A non-empty work value is appended in braces. A null or empty one leaves the token
            // unchanged.
            if (work!=null && !work.isEmpty())
            {
                userToken = userToken + "{"+ work+ "}";
            }
            return userToken;
        }
        catch (Exception e)
        {
            Log.d(TAG, "getUserToken " +e);
            return null;
        }
    }


}
