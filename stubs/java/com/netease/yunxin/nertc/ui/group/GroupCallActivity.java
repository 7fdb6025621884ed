package com.netease.yunxin.nertc.ui.group;

import android.app.Activity;

/**
 * Stand-in for the call kit's group call screen, which the bridge opens by class name.
 */
public class GroupCallActivity extends Activity {
}
