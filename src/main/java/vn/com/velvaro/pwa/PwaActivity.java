/*
 * Launchable activity class; all behavior comes from NativeAppActivity.
 */
package vn.com.velvaro.pwa;

public final class PwaActivity extends NativeAppActivity {}
