package team.ruslan.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "team.ruslan.app";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 29;
    public static final String VERSION_NAME = "1.4.0-dev";

    public static final String UA_VERSION = "1.4.0-dev";
}
