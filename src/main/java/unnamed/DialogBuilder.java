package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * The app's alert dialog. Types: 0 normal, 1 error, 2 success, 3 warning, 4 custom image,
 * 5 progress (a spinner and no buttons).
 */
public class DialogBuilder extends Dialog {

    public interface DialogButtonListener {
        void onClick(DialogBuilder dialog);
    }

    public class ProgressHelper {
        /** Takes a colour resource id, as every caller passes one. */
        public void setBarColor(int colorRes) {
            progressBar.setIndeterminateTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), colorRes)));
        }
    }

    private final TextView titleView, contentView;
    private final ImageView imageView;
    private final ProgressBar progressBar;
    private final FrameLayout customContainer;
    private final Button confirmButton, cancelButton;
    private final ProgressHelper progressHelper = new ProgressHelper();
    private DialogButtonListener confirmListener, cancelListener;

    public DialogBuilder(Context context, int type) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int pad = UiUtils.dpToPx(context, 16);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(pad, pad, pad, pad);

        // Types 1-3 show a coloured sign: a cross, a tick or an exclamation mark.
        TextView sign = new TextView(context);
        sign.setTextSize(40);
        sign.setVisibility(type >= 1 && type <= 3 ? View.VISIBLE : View.GONE);
        if (type == 1) {
            sign.setText("\u2715");
            sign.setTextColor(Color.parseColor("#F27474"));
        } else if (type == 2) {
            sign.setText("\u2713");
            sign.setTextColor(Color.parseColor("#A5DC86"));
        } else if (type == 3) {
            sign.setText("!");
            sign.setTextColor(Color.parseColor("#F8BB86"));
        }
        root.addView(sign);

        imageView = new ImageView(context);
        imageView.setVisibility(View.GONE);
        root.addView(imageView, new LinearLayout.LayoutParams(UiUtils.dpToPx(context, 64), UiUtils.dpToPx(context, 64)));

        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(type == 5 ? View.VISIBLE : View.GONE);
        root.addView(progressBar);

        titleView = new TextView(context);
        titleView.setTextSize(20);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setGravity(Gravity.CENTER);
        titleView.setVisibility(View.GONE);
        root.addView(titleView);

        contentView = new TextView(context);
        contentView.setGravity(Gravity.CENTER);
        contentView.setPadding(0, pad / 2, 0, 0);
        contentView.setVisibility(View.GONE);
        root.addView(contentView);

        customContainer = new FrameLayout(context);
        root.addView(customContainer);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.CENTER);
        buttons.setPadding(0, pad, 0, 0);
        cancelButton = new Button(context);
        cancelButton.setText(android.R.string.cancel);
        cancelButton.setVisibility(View.GONE);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelListener != null) {
                    cancelListener.onClick(DialogBuilder.this);
                } else {
                    cancel();
                }
            }
        });
        confirmButton = new Button(context);
        confirmButton.setText(android.R.string.ok);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (confirmListener != null) {
                    confirmListener.onClick(DialogBuilder.this);
                } else {
                    dismissWithAnimation();
                }
            }
        });
        buttons.addView(cancelButton);
        buttons.addView(confirmButton);
        buttons.setVisibility(type == 5 ? View.GONE : View.VISIBLE);
        root.addView(buttons);

        setContentView(root);
    }

    public DialogBuilder setTitleText(String text) {
        titleView.setText(text);
        titleView.setVisibility(text == null ? View.GONE : View.VISIBLE);
        return this;
    }

    public DialogBuilder setContentText(String text) {
        contentView.setText(text);
        contentView.setVisibility(text == null ? View.GONE : View.VISIBLE);
        return this;
    }

    public DialogBuilder setCustomView(View view) {
        customContainer.removeAllViews();
        customContainer.addView(view);
        return this;
    }

    public DialogBuilder setCustomImage(int drawableRes) {
        return setCustomImage(ContextCompat.getDrawable(getContext(), drawableRes));
    }

    public DialogBuilder setCustomImage(Drawable drawable) {
        imageView.setImageDrawable(drawable);
        imageView.setVisibility(View.VISIBLE);
        return this;
    }

    public DialogBuilder setConfirmText(String text) {
        confirmButton.setText(text);
        return this;
    }

    public DialogBuilder setConfirmClickListener(DialogButtonListener listener) {
        confirmListener = listener;
        return this;
    }

    public DialogBuilder setConfirmButton(String text, DialogButtonListener listener) {
        return setConfirmText(text).setConfirmClickListener(listener);
    }

    public DialogBuilder setCancelText(String text) {
        cancelButton.setText(text);
        return showCancelButton(text != null);
    }

    public DialogBuilder setCancelClickListener(DialogButtonListener listener) {
        cancelListener = listener;
        return this;
    }

    public DialogBuilder setCancelButton(String text, DialogButtonListener listener) {
        return setCancelText(text).setCancelClickListener(listener);
    }

    public DialogBuilder showCancelButton(boolean show) {
        cancelButton.setVisibility(show ? View.VISIBLE : View.GONE);
        return this;
    }

    public ProgressHelper getProgressHelper() {
        return progressHelper;
    }

    public void dismissWithAnimation() {
        dismiss();
    }
}
