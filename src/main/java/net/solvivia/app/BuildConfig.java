package net.solvivia.app;

public final class BuildConfig {
    public static final String APPLICATION_ID = "net.solvivia.app";
    public static final String BUILD_TYPE = "debug";
    public static final int NATIVE_BRIDGE_VERSION = 10;
    public static final String SOLVIVIA_ALLOWED_ORIGIN = "https://live.trainmap.example";
    public static final String SOLVIVIA_BASE_URL = "https://live.trainmap.example";
    public static final int VERSION_CODE = 28;
    public static final String VERSION_NAME = "0.1.0-alpha28";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
