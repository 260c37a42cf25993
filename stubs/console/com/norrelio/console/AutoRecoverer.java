/*
 * Stand-in for the console's activity that relaunches the intent in its PROXIED_INTENT extra. Here
 * it is only the activity that the launches are addressed to.
 */
package com.norrelio.console;

import android.app.Activity;

public class AutoRecoverer extends Activity {
}
