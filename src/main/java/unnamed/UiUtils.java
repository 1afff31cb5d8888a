/*
 * Gathers static Android helpers used across screens. They cover number formats, bundled font
 * assets for menu items and text views, even grid spacing for RecyclerView, dp-to-pixel conversion
 * and readable durations. They also build order-code descriptions from string resources, look up
 * theme values, produce a UTC timestamp gated by a stored preference, and read local HTML files.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fentetro.bapp.MyApplication;
import com.fentetro.bapp.R;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.TimeZone;

public class UiUtils {

    /**
     * These are asset paths loaded by Typeface.createFromAsset in the font helpers. They are
     * mutable statics, so reassigning one changes every later call.
     */
    public static String fontRegular = "fonts/Muli.ttf";
    public static String fontBold = "fonts/Muli-Bold.ttf";
    public static String fontItalic = "fonts/Muli-Italic.ttf";
    public static String fontBoldItalic = "fonts/Muli-BoldItalic.ttf";

    /**
     * Maps 0 to 3 places to a pattern with that many forced decimals, and any other count falls
     * back to two: 5 gives "0.00". A null argument fails when the switch unboxes it.
     */
    public static DecimalFormat decimalFormatFor(Integer places){
        switch (places){
            case 0:
                return new DecimalFormat("0");
            case 1:
                return new DecimalFormat("0.0");
            case 2:
                return new DecimalFormat("0.00");
            case 3:
                return new DecimalFormat("0.000");
            default:
                return new DecimalFormat("0.00");
        }
    }

    /**
     * Each call creates a new Typeface from assets, then spans it over the whole title, from 0 to
     * its length, with a CustomTypefaceSpan.
     */
    public static void applyFontToMenuItem(Context context, MenuItem item) {
        Typeface font = Typeface.createFromAsset(context.getAssets(), UiUtils.fontRegular);
        SpannableString title = new SpannableString(item.getTitle());
        title.setSpan(new CustomTypefaceSpan("" , font), 0 , title.length(),  Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        item.setTitle(title);
    }

    /**
     * Gives grid cells offsets so that gaps come out even across columns. spanCount must be
     * positive because it is used as a divisor.
     */
    public static class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

        public int spanCount, spacing;
        public boolean includeEdge;

        public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.includeEdge = includeEdge;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view); // item position
            int column = position % spanCount; // item column

            if (includeEdge) {
                // With spanCount 3 and spacing 30, column 0 gets left 30 and right 10, column 1
                // gets 20 and 20, and column 2 gets 10 and 30. Neighbouring right and left offsets
                // then add up to 30, and both outer edges get the full spacing.
                outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
                outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

                // Only the first row gets top spacing while every row gets bottom spacing, so the
                // gap between rows is one spacing, not two.
                if (position < spanCount) { // top edge
                    outRect.top = spacing;
                }
                outRect.bottom = spacing; // item bottom
            } else {
                // With the same numbers, column 0 gets left 0 and right 20, column 1 gets 10 and
                // 10, and column 2 gets 20 and 0. The outer edges stay flush while the inner gaps
                // still total 30.
                outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
                outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f /    spanCount) * spacing)
                // Rows after the first take their gap as top offset, which leaves no space above
                // the first row or below the last.
                if (position >= spanCount) {
                    outRect.top = spacing; // item top
                }
            }
        }
    }
    /**
     * Scales by the current display density and rounds to the nearest pixel, so 16 dp at density
     * 2.0 gives 32.
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }


    /**
     * Each larger unit is subtracted before the next is taken, and leftover milliseconds are
     * dropped. For example, 3,725,000 ms gives "1h 2m 5s", 65,000 gives "1m 5s" and 999 gives
     * "0s".
     */
    public static String formatDuration(Long beginmilliseconds) {
        Integer hr = (int) (beginmilliseconds / 1000 / 60 / 60);
        beginmilliseconds = beginmilliseconds - (hr * 1000 * 60 * 60);
        Integer min = (int) (beginmilliseconds / 1000 / 60);
        beginmilliseconds = beginmilliseconds - (min * 1000 * 60);
        Integer sec = (int) (beginmilliseconds / 1000);

        if (hr > 0) {
            return hr + "h " + min + "m " + sec + "s";
        } else if (min > 0) {
            return  min + "m " + sec + "s";
        } else {
            return  sec + "s";
        }
    }

    /**
     * The last two characters must be digits. The character before them is looked up in
     * descri_value, and the same index picks the entry in descri_type, so both arrays must keep
     * the same order. Codes shorter than three characters hold no type.
     */
    public static String getDescription(Context context, String codeorden, Boolean sufi) {
        String vistacorta = context.getResources().getString(R.string.txt_nosetup);
        String[] descri_value = context.getResources().getStringArray(R.array.descri_value);
        String[] descri_type = context.getResources().getStringArray(R.array.descri_type);
        if (codeorden == null || codeorden.length() < 3) {
            return vistacorta;
        }
        int totalen = codeorden.length();
        // For code "AB07" the suffix is "07" and the looked-up character is "B". If "B" sits at
        // index n, the result is descri_type[n], followed by " 07" when sufi is true.
        String suffix = codeorden.substring(totalen - 2, totalen);

        for (int n = 0; n < descri_value.length; n++) {
            // The digit test runs inside the loop, so a suffix such as "7X" matches nothing and
            // the default stays. If descri_value repeats a value, the first index wins.
            if (descri_value[n].equals(codeorden.substring(totalen - 3, totalen - 2)) && suffix.matches( "\\d{2}")) {
                vistacorta = descri_type[n];
                // sufi is unboxed only when the suffix is not "00", and a "00" suffix is never
                // appended.
                if (!suffix.equals("00") && sufi)  vistacorta+= " " + suffix;
                break;
            }
        }

        // Null, short and unmatched codes all return txt_nosetup.
        return vistacorta;
    }

    /**
     * A resId of 0 returns 0 without touching the theme. Otherwise the attribute is resolved
     * through references to the resource id it points at.
     */
    public static int resolveThemeResourceId(Activity activity, int resId) {
        if (resId == 0) {
            return 0;
        }
        TypedValue typedValue = new TypedValue();
        activity.getTheme().resolveAttribute(resId, typedValue, true);
        return typedValue.resourceId;
    }

    public static int getMainColor(Context context) {
        final TypedValue typedValue = new TypedValue();
        // Passing true follows references, so data holds the final color value rather than a
        // reference id.
        context.getTheme().resolveAttribute(R.attr.mainColor, typedValue, true);
        return typedValue.data;
    }

    /**
     * The current time is formatted only when the stored datautc value is "0" or exactly 14
     * characters long; any other value gives an empty string. Setting the zone on the static
     * DateFormats.dateFormat leaves that formatter in UTC for every later user.
     */
    public static String getUtcDate(Context context) {
        String mo_utc = "";
        if (UiUtils.getPreferences(context).getString("datautc", "").equals("0") ||
            UiUtils.getPreferences(context).getString("datautc", "").length() == 14) {
                DateFormats.dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                mo_utc = DateFormats.dateFormat.format(new Date());
        }
        return mo_utc;
    }

    /**
     * A flag of 1 reads guide.html, and any other value reads informativa.html, both from the
     * app's private files. Lines are joined without newline characters. A missing or unreadable
     * file is logged and returns an empty string.
     */
    public static String readHtmlFile(Context context ,int html_o_guide){
        String respuesta = "";
        try {
            InputStream inputStream = context.openFileInput(html_o_guide==1 ? "guide.html" : "informativa.html");

            if ( inputStream != null ) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString;
                StringBuilder stringBuilder = new StringBuilder();

                while ( (receiveString = bufferedReader.readLine()) != null ) {
                    stringBuilder.append(receiveString);
                }

                inputStream.close();
                respuesta = stringBuilder.toString();
            }
        }
        catch (FileNotFoundException e) {
            Log.e("login activity", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("login activity", "Can not read file: " + e.toString());
        }
        return respuesta;
    }

    /**
     * Only TextView and its subclasses are changed. The bundled font matching the current style
     * replaces the typeface, and a null typeface or any other style gets the regular font.
     */
    public static void applyFontToTextView(Context context, View view) {
        if (view instanceof TextView)
        {
            TextView textView = (TextView) view;
            Typeface typeface = textView.getTypeface();
            if (typeface != null){
                if (typeface.getStyle() == Typeface.BOLD)
                    textView.setTypeface(Typeface.createFromAsset( context.getAssets(), UiUtils.fontBold));
                else if(typeface.getStyle() == Typeface.ITALIC)
                    textView.setTypeface(Typeface.createFromAsset( context.getAssets(), UiUtils.fontItalic));
                else if(typeface.getStyle() == Typeface.BOLD_ITALIC)
                    textView.setTypeface(Typeface.createFromAsset( context.getAssets(), UiUtils.fontBoldItalic));
                else
                    textView.setTypeface(Typeface.createFromAsset(context.getAssets(), UiUtils.fontRegular));
            } else
                textView.setTypeface(Typeface.createFromAsset( context.getAssets(), UiUtils.fontRegular));
        }
    }

    /**
     * Casts the application context to MyApplication, so a context from any other application
     * class fails with a ClassCastException.
     */
    public static SharedPreferences getPreferences(Context context) {
        return ((MyApplication)context.getApplicationContext()).getEncryptedPreferences();
    }
}
