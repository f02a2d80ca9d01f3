// Stand-in for the sing-box core's (libbox) InterfaceUpdateListener: the platform reports the default network interface to it.
package io.nekohasekai.libbox;

public interface InterfaceUpdateListener {
    void updateDefaultInterface(String interfaceName, int interfaceIndex, boolean isExpensive, boolean isConstrained);
}
