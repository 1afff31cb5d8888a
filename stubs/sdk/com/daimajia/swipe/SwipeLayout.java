// A stand-in for AndroidSwipeLayout's SwipeLayout (com.daimajia.swipe), for runs and tests. The first
// child is the bottom view, kept at the right edge; the last child is the surface. Dragging the
// surface to the left reveals the bottom view; on release it opens when more than half is shown.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SwipeLayout extends FrameLayout {

    public enum ShowMode { LayDown, PullOut }

    public enum Status { Middle, Open, Close }

    /**
     * Only open and close are reported here. The library's SwipeListener also has start, update
     * and release callbacks.
     */
    public interface SwipeListener {
        void onOpen(SwipeLayout layout);

        void onClose(SwipeLayout layout);
    }

    private final List<SwipeListener> swipeListeners = new ArrayList<>();
    private final int touchSlop;
    private ShowMode showMode = ShowMode.PullOut;
    private Status status = Status.Close;
    private int offset;
    private float downX;
    private float downY;
    private int downOffset;
    private boolean dragging;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setShowMode(ShowMode mode) {
        showMode = mode;
        applyOffset();
    }

    public void addSwipeListener(SwipeListener listener) {
        swipeListeners.add(listener);
    }

    public void removeSwipeListener(SwipeListener listener) {
        swipeListeners.remove(listener);
    }

    public View getSurfaceView() {
        return getChildAt(getChildCount() - 1);
    }

    public Status getOpenStatus() {
        return status;
    }

    public void open() {
        moveTo(-bottomWidth());
    }

    public void close() {
        moveTo(0);
    }

    /**
     * Only one bottom view on the right is supported: child 0, when there are at least two
     * children. The library lets each edge have its own.
     */
    private View getBottomView() {
        return getChildCount() > 1 ? getChildAt(0) : null;
    }

    private int bottomWidth() {
        View bottom = getBottomView();
        return bottom == null ? 0 : bottom.getMeasuredWidth();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View bottomView = getBottomView();
        if (bottomView != null) {
            int end = right - left - getPaddingRight();
            bottomView.layout(end - bottomView.getMeasuredWidth(), bottomView.getTop(), end, bottomView.getBottom());
        }
        if (status == Status.Open) {
            offset = -bottomWidth();
        }
        applyOffset();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startTouch(event);
            return false;
        }
        return event.getActionMasked() == MotionEvent.ACTION_MOVE && startsDrag(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging || startsDrag(event)) {
                    int width = bottomWidth();
                    offset = Math.max(-width, Math.min(0, downOffset + (int) (event.getX() - downX)));
                    status = offset == 0 ? Status.Close : offset == -width ? Status.Open : Status.Middle;
                    applyOffset();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    status = Status.Middle;
                    moveTo(offset < -bottomWidth() / 2 ? -bottomWidth() : 0);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void startTouch(MotionEvent event) {
        downX = event.getX();
        downY = event.getY();
        downOffset = offset;
        dragging = false;
    }

    private boolean startsDrag(MotionEvent event) {
        float dx = event.getX() - downX;
        float dy = event.getY() - downY;
        if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
            dragging = true;
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return dragging;
    }

    /**
     * The surface jumps straight to the target with no animation, unlike the library's open and
     * close, which slide it by default.
     */
    private void moveTo(int target) {
        Status before = status;
        offset = target;
        status = target == 0 ? Status.Close : Status.Open;
        applyOffset();
        if (status == before) {
            return;
        }
        for (SwipeListener listener : new ArrayList<>(swipeListeners)) {
            if (status == Status.Open) {
                listener.onOpen(this);
            } else {
                listener.onClose(this);
            }
        }
    }

    private void applyOffset() {
        View bottomView = getBottomView();
        if (bottomView == null) {
            return;
        }
        getSurfaceView().setTranslationX(offset);
        bottomView.setTranslationX(showMode == ShowMode.PullOut ? bottomView.getMeasuredWidth() + offset : 0);
    }
}
