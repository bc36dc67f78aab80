// Stand-in for ExpandableLayout (net.cachapa.expandablelayout), which is not served here.
package net.cachapa.expandablelayout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout whose height follows its expansion, from 0 (collapsed, gone) to 1 (full
 * height). expand() and collapse() animate it. Starts collapsed.
 */
public class ExpandableLayout extends FrameLayout {
    private static final int DURATION_MS = 300;

    private float expansion;
    private ValueAnimator animator;

    public ExpandableLayout(Context context, AttributeSet attrs) {
        // Attributes in attrs are not read, so this layout always starts collapsed and vertical,
        // while the library reads el_expanded, el_duration and android:orientation from them.
        super(context, attrs);
        setVisibility(GONE);
    }

    public float getExpansion() {
        return expansion;
    }

    public void expand() {
        animateTo(1f);
    }

    public void collapse() {
        animateTo(0f);
    }

    private void animateTo(float target) {
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(expansion, target);
        animator.setDuration(DURATION_MS);
        animator.addUpdateListener(a -> setExpansion((Float) a.getAnimatedValue()));
        animator.start();
    }

    private void setExpansion(float value) {
        expansion = value;
        setVisibility(value == 0f ? GONE : VISIBLE);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int height = Math.round(getMeasuredHeight() * expansion);
        setMeasuredDimension(getMeasuredWidth(), height);
    }
}
