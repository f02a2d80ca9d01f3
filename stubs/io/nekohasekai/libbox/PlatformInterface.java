// Stand-in for the sing-box core's (libbox) PlatformInterface: what the engine asks of the app's service.
package io.nekohasekai.libbox;

public interface PlatformInterface {
    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener);

    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener);

    void writeLog(String message);

    /** Called by the engine when a command client asks for serviceReload(). */
    void serviceReload() throws Exception;
}
