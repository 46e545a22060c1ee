/*
 * Stand-in for the mPaaS upgrade constants (not served here): the answers of
 * MPUpgrade.fastCheckHasNewVersion.
 */
package com.alipay.mobile.android.security.upgrade.util;

public class UpgradeConstants {
    public static final int HAS_NEW_VERSION = 1;
    public static final int NO_NEW_VERSION = 0;
    public static final int CHECK_FAILED = -1;
}
