/* Stand-in for the AppsFlyer SDK (not the real one): the e-mail hashing choices. */
package com.appsflyer;

public class AppsFlyerProperties {
    public enum EmailsCryptType { NONE, SHA1, MD5 }
}
