package io.dcloud;

import android.app.Activity;

/**
 * Stand-in for the uni-app host's entry activity, which opens the app.
 */
public class PandoraEntry extends Activity {
}
