package com.uzmap.pkg.uzcore;

import android.app.Activity;

/** Stand-in for the APICloud engine's host activity, on which its pages and modules run. */
public class UZAppActivity extends Activity {

    /** The activity on top of the app: the engine has this one only. */
    public Activity getCurrentActivity() {
        return this;
    }
}
