package com.netease.yunxin.kit.call.dcloud;

import android.app.Activity;

/**
 * Stand-in for the call kit's one-to-one call screen, which the bridge opens by class name.
 */
public class CustomP2PCallActivity extends Activity {
}
