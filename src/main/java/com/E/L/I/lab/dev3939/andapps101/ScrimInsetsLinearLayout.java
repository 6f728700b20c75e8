package com.E.L.I.lab.dev3939.andapps101;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A layout that draws something in the insets passed to {@link #fitSystemWindows(Rect)}, i.e. the area above UI chrome
 * (status and navigation bars, overlay action bars).
 * <p/>
 * This behaves more or less exactly like {@code LinearLayout} (in fact, it extends it)
 * except it draws the first drawable of
 * {@code AppResources.StyleableAttributes#ScrimInsetsFrameLayout} over
 * the otherwise transparent insets.
 */
public class ScrimInsetsLinearLayout extends LinearLayout {

    private Rect insets;

    private Drawable scrimDrawable;

    private Rect scrimBounds = new Rect();

    private InsetsCallback insetsCallback;

    /**
     * Inflate or create a layout with the scrim inset foreground drawable
     *
     * @param context Context to inflate within
     */
    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        readAttributes(context, attrs, 0);
    }

    /**
     * Inflate or create a layout with the scrim inset foreground drawable
     *
     * @param context Context to inflate within
     */
    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        readAttributes(context, attrs, defStyle);
    }

    /**
     * Read attributes from AttributeSet into object populated variables
     *
     * @param context  Context to use
     * @param attrs    AttributeSet to extract style attribute from
     * @param defStyle Default style attribute, or 0 for none
     */
    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a =
                context.obtainStyledAttributes(attrs, AppResources.StyleableAttributes.ScrimInsetsFrameLayout,
                        defStyle, 0);
        if (a == null) {
            return;
        }

        // Index 0 is the first attribute of the styleable array.
        scrimDrawable = a.getDrawable(0);

        a.recycle();

        // Drawing stays off until insets arrive. fitSystemWindows turns it on only when a scrim
        // drawable exists.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // The scrim is drawn after super.draw so it covers the children.
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            int sc = canvas.save();
            // Offsetting by the scroll position keeps the scrim on the visible edges while the
            // content scrolls.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copied so that later changes to the passed rect do not alter the stored insets.
        this.insets = new Rect(insets);

        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

        // Returning true consumes the insets, so children do not receive them.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (scrimDrawable != null) {
            // The callback is set only while attached so the drawable can request redraws. It is
            // cleared on detach so the drawable stops referring to this view.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public interface InsetsCallback {

    }
}
