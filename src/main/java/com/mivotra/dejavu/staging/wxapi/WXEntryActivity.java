package com.mivotra.dejavu.staging.wxapi;

import wechat.BaseActivity;

/**
 * Declares nothing of its own and takes all behavior from BaseActivity.
 */
public class WXEntryActivity extends BaseActivity {
}
