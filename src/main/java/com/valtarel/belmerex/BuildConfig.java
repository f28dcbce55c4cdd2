package com.valtarel.belmerex;

/**
 * 提供基本的编译信息
 * Build Information Config.
 */
public final class BuildConfig {
    public static final String applicationId = "com.valtarel.artistic";

    public static final String buildType = "release";

    public static final String flavor = "artistic";

    public static final int versionCode = 4;

    public static final String versionName = "1.2.0.0";

    public static final String channel = "xiezhen_android";

    public static final boolean enableTrace = false;

    public static final int minSdkVersion = 18;

    public static final boolean debug = false;
}
