package unnamed;

import android.content.Context;
import android.graphics.Color;

import androidx.cardview.widget.CardView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

// Formati di data e ora dei movimenti e delle schermate, e le opzioni dei controlli sul dispositivo
public class DateFormats {

    // datamov, datafin, dataini
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.ITALY);
    public static final SimpleDateFormat DATE_FORMAT = dateFormat;
    public static final SimpleDateFormat date = dateFormat;
    public static final SimpleDateFormat dbDateFormat = dateFormat;
    public static final SimpleDateFormat DATE_PARSER = dateFormat;
    public static final SimpleDateFormat compactFormat = dateFormat;

    // oramov
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss", Locale.ITALY);
    public static final SimpleDateFormat TIME_FORMAT = timeFormat;

    // oraini, orafin
    public static final SimpleDateFormat time = new SimpleDateFormat("HHmm", Locale.ITALY);

    // datafin + orafin, joined
    public static final SimpleDateFormat dateTime = new SimpleDateFormat("yyyyMMddHHmm", Locale.ITALY);
    public static final SimpleDateFormat dateTimeFormat = dateTime;
    public static final SimpleDateFormat TIMESTAMP_FORMAT = dateTime;

    // datasync
    public static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ITALY);

    // controlli sul dispositivo (DeviceChecker, DeviceUtils)
    public static final boolean enabled = true;
    public static final boolean nfcLocked = true;
    public static final boolean rootCheckEnabled = true;

    public static DateFormat getDateFormat(Context context) {
        return android.text.format.DateFormat.getDateFormat(context);
    }

    public static DateFormat getTimeFormat(Context context) {
        return android.text.format.DateFormat.getTimeFormat(context);
    }

    public static DateFormat getDisplayFormat(Context context) {
        return android.text.format.DateFormat.getMediumDateFormat(context);
    }

    // the card of the login screens, over the background picture
    public static void applyBackground(CardView card) {
        card.setCardBackgroundColor(Color.argb(230, 255, 255, 255));
    }
}
