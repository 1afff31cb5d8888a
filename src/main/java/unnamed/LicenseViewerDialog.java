package unnamed;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * The open-source licences of the libraries the app uses.
 */
public class LicenseViewerDialog extends DialogFragment {

    private static final String LICENSES = "<html><body>"
            + "<h3>Licenze open source</h3>"
            + "<p><b>Apache License 2.0</b> (https://www.apache.org/licenses/LICENSE-2.0):<br>"
            + "AndroidX, Material Components for Android, WorkManager, Firebase, OkHttp, Gson, Joda-Time, EventBus, Lottie, "
            + "Dexter, CountryCodePicker, libphonenumber-android, ActionItemBadge, Android-Iconics</p>"
            + "<p><b>MIT License</b> (https://opensource.org/licenses/MIT):<br>"
            + "CircleProgress, Pulsator4Droid</p>"
            + "<p><b>BSD, part MIT and Apache 2.0</b>:<br>Glide</p>"
            + "<p><b>SIL Open Font License 1.1</b>:<br>Font Awesome</p>"
            + "<p><b>Android Software Development Kit License</b>:<br>Google Play services</p>"
            + "<p><b>Facebook Platform License</b>:<br>Facebook SDK</p>"
            + "</body></html>";

    public static LicenseViewerDialog newInstance() {
        return new LicenseViewerDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        webView.loadDataWithBaseURL(null, LICENSES, "text/html", "UTF-8", null);
        return webView;
    }
}
