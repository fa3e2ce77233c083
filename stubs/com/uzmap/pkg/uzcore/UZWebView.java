package com.uzmap.pkg.uzcore;

import android.widget.RelativeLayout;

/**
 * Stand-in for the APICloud engine's page view: it fills the host activity's window, holds the focus,
 * and takes the views that modules put into the window.
 */
public class UZWebView extends RelativeLayout {

    public UZWebView(UZAppActivity activity) {
        super(activity);
        setFocusableInTouchMode(true);
        activity.setContentView(this);
        requestFocus();
    }
}
