// Stand-in for the sing-box core's (libbox) Libbox entry points: setup, the engine, command clients, byte formatting.
package io.nekohasekai.libbox;

import java.util.Locale;

public final class Libbox {
    static volatile String basePath;

    private Libbox() {
    }

    /** Nothing to load; calling it only forces class initialisation. */
    public static void touch() {
    }

    public static void setup(String basePath, String workingPath, String tempPath) {
        Libbox.basePath = basePath;
    }

    /** The stand-in writes nothing to stderr of its own. */
    public static void redirectStderr(String path) {
    }

    /** For example 512 gives "512 B" and 1536 gives "1.50 KB". */
    public static String formatBytes(long length) {
        String[] units = {"B", "KB", "MB", "GB", "TB", "PB", "EB"};
        if (length < 1024) return length + " B";
        double value = length;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.ROOT, "%.2f %s", value, units[unit]);
    }

    public static StandaloneCommandClient newStandaloneCommandClient() {
        return new StandaloneCommandClient();
    }

    public static CoreService newService(String configContent, PlatformInterface platformInterface) {
        return new CoreService(configContent, platformInterface);
    }
}
