/* Stand-in for the LoadingDots library: a row of three small coloured dots (no animation). */
package com.eyalbira.loadingdots;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Attributes in attrs are ignored here: always three fixed 8 dp grey dots, 4 dp apart, while the
 * library reads styled count, size, colour and spacing and animates the dots.
 */
public class LoadingDots extends LinearLayout {
    private static final int DOT_COUNT = 3;
    private static final int DOT_SIZE_DP = 8;
    private static final int DOT_SPACE_DP = 4;
    private static final int DOT_COLOR = Color.GRAY;

    public LoadingDots(Context context) {
        super(context);
        addDots();
    }

    public LoadingDots(Context context, AttributeSet attrs) {
        super(context, attrs);
        addDots();
    }

    public LoadingDots(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        addDots();
    }

    private void addDots() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        float density = getResources().getDisplayMetrics().density;
        int size = Math.round(DOT_SIZE_DP * density);
        int space = Math.round(DOT_SPACE_DP * density);
        for (int i = 0; i < DOT_COUNT; i++) {
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(DOT_COLOR);
            View dot = new View(getContext());
            dot.setBackground(circle);
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(space, 0, space, 0);
            addView(dot, params);
        }
    }
}
