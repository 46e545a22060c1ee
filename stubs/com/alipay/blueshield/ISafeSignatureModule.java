/*
 * Stand-in for the mPaaS security guard (com.alipay.blueshield, not served here): the signature
 * module. The app only fetches it.
 */
package com.alipay.blueshield;

public interface ISafeSignatureModule {
}
