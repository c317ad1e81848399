package vn.com.velvaro.pwa;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "vn.com.velvaro.pwa.management";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "management";
    public static final int VERSION_CODE = 2;
    public static final String VERSION_NAME = "1.2.0";
    public static final String PWA_HOME_URL = "https://pwa-host.example/mobile/management";
    public static final String PWA_APP_KEY = "management";
    public static final String NATIVE_UA = "CFC-Management-Android";
}
