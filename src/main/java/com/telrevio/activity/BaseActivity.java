/*
 * Base class for screens; setTitleText passes a string resource id straight to Activity.setTitle.
 */
package com.telrevio.activity;

import android.app.Activity;

/**
 * Base of the app's screens.
 */
public class BaseActivity extends Activity {
    /** Shows the screen's title in its action bar. */
    protected void setTitleText(int titleId) {
        setTitle(titleId);
    }
}
