/*
 * Stand-in for the support library's AppCompatActivity, which is served only as an AAR: a plain
 * Activity subclass, so that the screens that extend it run as ordinary activities.
 */
package android.support.v7.app;

import android.app.Activity;

/**
 * A bare Activity, without the library class's compat delegate or action bar.
 */
public class AppCompatActivity extends Activity {
}
