package com.solletia.nscreen.mobile.dapingmu;

import android.app.Activity;

/**
 * Placeholder content of the control tab; Main switches away from it when it is chosen.
 */
public class DoNothing extends Activity {
}
