// Stand-in for the sing-box core's (libbox) OutboundGroupItemIterator: a one-pass iterator over a group's items.
package io.nekohasekai.libbox;

import java.util.List;

public final class OutboundGroupItemIterator {
    private final List<OutboundGroupItem> items;
    private int index;

    OutboundGroupItemIterator(List<OutboundGroupItem> items) {
        this.items = items;
    }

    public boolean hasNext() {
        return index < items.size();
    }

    public OutboundGroupItem next() {
        return items.get(index++);
    }
}
