/*
 * Stand-in for AVLoadingIndicatorView (com.wang.avi:library), which no registry serves here: a
 * view that shows it is busy. It is the platform's indeterminate progress spinner.
 */
package com.wang.avi;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class AVLoadingIndicatorView extends ProgressBar {

    public AVLoadingIndicatorView(Context context) {
        super(context);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
