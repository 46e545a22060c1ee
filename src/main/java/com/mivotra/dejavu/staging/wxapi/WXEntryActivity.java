package com.mivotra.dejavu.staging.wxapi;

import com.mivotra.dejavu.activity.BaseWXEntryActivity;

/**
 * Declares nothing of its own and takes all behavior from BaseWXEntryActivity.
 */
public class WXEntryActivity extends BaseWXEntryActivity {
}
