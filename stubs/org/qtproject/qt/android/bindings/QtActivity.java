package org.qtproject.qt.android.bindings;

import android.app.Activity;

/**
 * Stand-in for Qt's Android activity (the Qt engine, which no registry here serves): a plain
 * Activity, so ViewerActivity starts as Android starts it.
 */
public class QtActivity extends Activity {
}
