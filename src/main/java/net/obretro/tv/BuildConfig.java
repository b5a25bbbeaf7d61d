package net.obretro.tv;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "net.obretro.box";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "box";
    public static final int VERSION_CODE = 150;
    public static final String VERSION_NAME = "0.5";
}
