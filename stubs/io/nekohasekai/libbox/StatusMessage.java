// Stand-in for the sing-box core's (libbox) StatusMessage: the engine's traffic totals.
package io.nekohasekai.libbox;

public final class StatusMessage {
    private final long downlinkTotal;
    private final long uplinkTotal;

    StatusMessage(long downlinkTotal, long uplinkTotal) {
        this.downlinkTotal = downlinkTotal;
        this.uplinkTotal = uplinkTotal;
    }

    public long getDownlinkTotal() {
        return downlinkTotal;
    }

    public long getUplinkTotal() {
        return uplinkTotal;
    }
}
