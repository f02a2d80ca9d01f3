// Stand-in for the sing-box core's (libbox) OutboundGroupItem: one member of an outbound group with its URL test result.
package io.nekohasekai.libbox;

public final class OutboundGroupItem {
    /** urlTestStatus values as the app reads them: 0 not tested, 2 tested OK. */
    static final int STATUS_NONE = 0;
    static final int STATUS_OK = 2;

    private final String tag;
    private final String type;
    int urlTestDelay;
    int urlTestStatus;

    OutboundGroupItem(String tag, String type, int urlTestDelay, int urlTestStatus) {
        this.tag = tag;
        this.type = type;
        this.urlTestDelay = urlTestDelay;
        this.urlTestStatus = urlTestStatus;
    }

    OutboundGroupItem copy() {
        return new OutboundGroupItem(tag, type, urlTestDelay, urlTestStatus);
    }

    public String getTag() {
        return tag;
    }

    public String getType() {
        return type;
    }

    public int getUrlTestDelay() {
        return urlTestDelay;
    }

    public int getUrlTestStatus() {
        return urlTestStatus;
    }
}
