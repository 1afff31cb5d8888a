package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import androidx.core.text.HtmlCompat;

import com.fentetro.bapp.R;
import com.fentetro.bapp.classes.Movimenti;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.DateFormat;

/**
 * The details of a combo: its note, the purchases it needs per machine type (the JSON array in
 * tipo), its validity and its html text.
 */
public class DetailsDialog extends DialogFragment {

    public static DetailsDialog newInstance(Movimenti movimenti) {
        DetailsDialog dialog = new DetailsDialog();
        Bundle args = new Bundle();
        args.putSerializable("movimenti", movimenti);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Movimenti movimenti = (Movimenti) getArguments().getSerializable("movimenti");
        StringBuilder text = new StringBuilder();
        // A tipo that is not a JSON array, or dates that do not parse, leave their lines out.
        try {
            JSONArray items = new JSONArray(movimenti.getTipo());
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                // The type letter plus "00" is a code that getDescription turns into the type name.
                text.append(item.optInt("cbnumreq", 0)).append(" \u00d7 ")
                        .append(UiUtils.getDescription(getActivity(), item.optString("cbmactype", "A").trim() + "00", false))
                        .append("\n");
            }
        } catch (Exception e) {
        }
        try {
            DateFormat df = DateFormats.getDisplayFormat(getActivity());
            text.append(getString(R.string.dlg_combo_validity, df.format(DateFormats.DATE_PARSER.parse(movimenti.getDataini())),
                    df.format(DateFormats.DATE_PARSER.parse(movimenti.getDatafin())))).append("\n");
        } catch (Exception e) {
        }
        if (movimenti.getHtml() != null) {
            text.append("\n").append(HtmlCompat.fromHtml(movimenti.getHtml(), HtmlCompat.FROM_HTML_MODE_LEGACY));
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(movimenti.getNota())
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
