/*
 * Builds a title-less Dialog whose content is a vertical, horizontally centered LinearLayout. The
 * layout holds the Lottie view first, then a message TextView that stays hidden until a message is
 * set, then any buttons in the order they were added. The setters return this so they can be
 * chained before display, which shows the dialog and starts the animation. close stops the
 * animation and dismisses the dialog.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;

/**
 * A dialog that plays a Lottie animation from the assets (such as "loading.json" or
 * "error.json"), with an optional message and buttons below it.
 */
public class AnimatedDialog {

    private final Dialog dialog;
    private final LinearLayout root;
    private final LottieAnimationView animationView;
    private final TextView messageView;

    public AnimatedDialog(Context context) {
        dialog = new Dialog(context);
        // Must run before setContentView, because a window feature cannot be requested once
        // content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);

        animationView = new LottieAnimationView(context);
        root.addView(animationView);

        messageView = new TextView(context);
        messageView.setGravity(Gravity.CENTER);
        // Hidden so that a dialog with only an animation has no empty gap; setMessage makes it
        // visible.
        messageView.setVisibility(View.GONE);
        root.addView(messageView);

        dialog.setContentView(root);
    }

    public AnimatedDialog setAnimation(String assetName) {
        animationView.setAnimation(assetName);
        return this;
    }

    public AnimatedDialog setLoop(boolean loop) {
        // A repeat count of 0 means no repeats, so with loop false the animation plays once.
        animationView.setRepeatCount(loop ? LottieDrawable.INFINITE : 0);
        return this;
    }

    /** -1 repeats for ever. */
    public AnimatedDialog setRepeatCount(int count) {
        animationView.setRepeatCount(count);
        return this;
    }

    /** The side of the square animation, in dp. */
    public AnimatedDialog setSize(int dp) {
        int px = UiUtils.dpToPx(animationView.getContext(), dp);
        // The same pixel value for width and height keeps the view square, and it replaces any
        // earlier layout params.
        animationView.setLayoutParams(new LinearLayout.LayoutParams(px, px));
        return this;
    }

    public AnimatedDialog setMessage(String message) {
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
        return this;
    }

    public AnimatedDialog setMessageColor(int color) {
        messageView.setTextColor(color);
        return this;
    }

    public AnimatedDialog addButton(Button button) {
        // Buttons go below the message in call order, and a Button can belong to only one parent.
        root.addView(button);
        return this;
    }

    /** Whether back or a tap outside closes the dialog. */
    public void setDismissable(boolean dismissable) {
        // Returns void, so it has to end a call chain.
        dialog.setCancelable(dismissable);
    }

    public void display() {
        dialog.show();
        // Playback starts after show, so the animation begins once the dialog is on screen.
        animationView.playAnimation();
    }

    public boolean isDisplayed() {
        return dialog.isShowing();
    }

    public void close() {
        // Cancelling first stops an endless loop from running on a dismissed view.
        animationView.cancelAnimation();
        dialog.dismiss();
    }
}
