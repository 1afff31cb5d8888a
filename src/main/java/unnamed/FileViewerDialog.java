package unnamed;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * Shows the html passed in the argument "MESSAGE".
 */
public class FileViewerDialog extends DialogFragment {

    public static FileViewerDialog newInstance() {
        return new FileViewerDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        webView.loadDataWithBaseURL(null, getArguments().getString("MESSAGE"), "text/html", "UTF-8", null);
        return webView;
    }
}
