// Stands in for the swipe-reveal-layout library (com.chauthai.swipereveallayout), not served here.
package com.chauthai.swipereveallayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for the swipe-reveal-layout library, which is not served here. The app only declares a
 * field of this type, so it is a plain layout.
 */
public class SwipeRevealLayout extends FrameLayout {
    /**
     * Unlike the library's layout, nothing here handles swiping.
     */
    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
