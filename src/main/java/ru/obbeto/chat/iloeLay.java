/*
 * Places every visible child centered inside one box given in percent of this view's size. x and y
 * set the box's top-left corner and w and h its width and height, starting at 0, 0, 100, 100,
 * which is the whole view. onMeasure offers children at most the box size, and onLayout centers
 * each measured child in the box.
 */
package ru.obbeto.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

// РАЗМЕЩАЕТ ДОЧЕРНИЕ ЭЛЕМЕНТЫ ПО ЦЕНТРУ ОБЛАСТИ, ЗАДАННОЙ В ПРОЦЕНТАХ
public class iloeLay extends ViewGroup {

    private int x, y, w, h;
    public iloeLay(Context context) { super(context); x = 0; y = 0; w = 100; h = 100; }
    public iloeLay(Context context, AttributeSet attrs) { super(context, attrs); x = 0; y = 0; w = 100; h = 100; }
    public iloeLay(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); x = 0; y = 0; w = 100; h = 100; }

    @Override
    public boolean shouldDelayChildPressedState() { return false; }

    /**
     * The values are used as given, with no range check, and take effect on the next measure and
     * layout pass.
     */
    public final void setPercents(int xp, int yp, int wp, int hp) {
        x = xp; y = yp; w = wp; h = hp;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Example: a 1000x500 view with 10, 20, 50, 40 gives a box at (100, 100) sized 500x200,
        // and a 300x100 child is placed from (200, 150) to (500, 250). A child wider than the box
        // gets a negative offset and sticks out on both sides.
        int parentWidth = r - l;
        int parentHeight = b - t;
        int childWidth = parentWidth * w / 100;
        int childHeight = parentHeight * h / 100;
        int childLeft = parentWidth * x / 100;
        int childTop = parentHeight * y / 100;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                int mw = child.getMeasuredWidth();
                int mh = child.getMeasuredHeight();
                child.layout(childLeft + (childWidth - mw) / 2, childTop + (childHeight - mh) / 2, childLeft + (childWidth - mw) / 2 + mw, childTop + (childHeight - mh) / 2 + mh);
            }
        }
    }

    @Override
    protected void onMeasure(int width, int height) {
        // Under an UNSPECIFIED spec, getDefaultSize returns Integer.MAX_VALUE, which is why the
        // child sizes below are computed in long: MAX_VALUE * 100 would overflow an int.
        int parentWidth = getDefaultSize(Integer.MAX_VALUE, width);
        int parentHeight = getDefaultSize(Integer.MAX_VALUE, height);
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.EXACTLY));
        int childWidthSpec = MeasureSpec.makeMeasureSpec((int) ((long) parentWidth * w / 100), MeasureSpec.AT_MOST);
        int childHeightSpec = MeasureSpec.makeMeasureSpec((int) ((long) parentHeight * h / 100), MeasureSpec.AT_MOST);
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if (v.getVisibility() != GONE) {
                v.measure(childWidthSpec, childHeightSpec);
            }
        }
    }
}
