/*
 * Exposes a native library as static Java methods, with no instances. The first use of the class
 * runs its static block, which touches Seq and Libbox and then calls _init, so any native method
 * here runs only after that setup.
 */
package io.nekohasekai.mobile;

import go.Seq;

import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.PlatformInterface;

public abstract class Mobile {
    static {
        Seq.touch(); // for loading the native library
        // Runs after Seq and before _init; if any of these three calls throws, class
        // initialization fails and later uses of Mobile throw NoClassDefFoundError.
        Libbox.touch();
        _init();
    }

    private Mobile() {
    }

    /**
     * Has no body: calling it only forces class initialization, so the static block runs at a
     * point the caller picks.
     */
    public static void touch() {
    }

    private static native void _init();

    public static native String buildConfig(String path, String options);

    public static native String buildConfigContent(String content, String options, boolean debug, boolean strict);

    public static native String desyncRelayStats(String tag);

    public static native String generateWarpConfig(String license, String accountId, String accessToken);

    public static native String getCachedGroupsJSON();

    public static native void importRuleSets(String path);

    public static native void initCrashLog(String path);

    public static native void parse(String path, String tempPath, boolean debug);

    public static native String parseContent(String content, boolean debug);

    public static native void resetCachedGroupsStatus();

    public static native void setAppActive(boolean active);

    public static native void setup(String baseDir, String workingDir, String tempDir, boolean debug);

    public static native String startDesyncRelay(String config);

    public static native String startTransportProxies1(String config, long port, String options, boolean debug, boolean ipv6, PlatformInterface platformInterface);

    public static native void stopDesyncRelay();

    public static native void stopTransportProxy1();

    public static native String transportSeedInfo1();

    public static native void triggerTestCrash();
}
