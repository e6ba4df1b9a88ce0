/*
 * Draws one drawable over the system window inset areas on top of the children, reading it from
 * the first attribute of the ScrimInsetsFrameLayout styleable. fitSystemWindows stores the insets
 * and enables drawing; draw then paints full-width top and bottom bands and left and right bands
 * between them, so each corner is covered once.
 */
package frog.makcrit.mak.plekenture;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {

    private Drawable scrimDrawable;
    private Rect insets;
    /**
     * Shared by all four strips and reused each frame to avoid allocating in draw.
     */
    private Rect scratchRect = new Rect();
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defstyle) {
        super(context, attrs, defstyle);
        initAttributes(context, attrs, defstyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defstyle) {
        // Reuses the ScrimInsetsFrameLayout styleable, so the same XML attribute sets the scrim
        // here.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defstyle, 0);
        if (a == null) {
            return;
        }
        scrimDrawable = a.getDrawable(0);
        a.recycle();
        // Drawing stays off until insets arrive, so draw has nothing to paint before then.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        if (insets == null || scrimDrawable == null) {
            return;
        }

        int count = canvas.save();
        // Translating by the scroll offset pins the strips to the visible edges; restoreToCount
        // removes the shift afterwards.
        canvas.translate(getScrollX(), getScrollY());

        // Draw Top
        scratchRect.set(0, 0, width, insets.top);
        scrimDrawable.setBounds(scratchRect);
        scrimDrawable.draw(canvas);

        // Draw Bottom
        scratchRect.set(0, height - insets.bottom, width, height);
        scrimDrawable.setBounds(scratchRect);
        scrimDrawable.draw(canvas);

        // Draw Left
        scratchRect.set(0, insets.top, insets.left, height - insets.bottom);
        scrimDrawable.setBounds(scratchRect);
        scrimDrawable.draw(canvas);

        // Draw right
        scratchRect.set(width - insets.right, insets.top, width, height - insets.bottom);
        scrimDrawable.setBounds(scratchRect);
        scrimDrawable.draw(canvas);

        canvas.restoreToCount(count);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // A copy, so later changes to the passed Rect leave the stored insets unchanged.
        this.insets = new Rect(insets);
        // 'will not draw' flag will be removed if there is a scrim otherwise it will avoid calling draw
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

        // The insets are handled here, so report them as consumed.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (scrimDrawable != null) {
            // Lets the drawable invalidate this view when it changes; the callback is dropped on
            // detach.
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

    public interface OnInsetsCallback {
    }

    public void setOnInsetsCallback(OnInsetsCallback callback) {
        this.insetsCallback = callback;
    }

}
