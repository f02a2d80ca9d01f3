// Stand-in for the sing-box core's (libbox) OutboundGroup: a selector or urltest outbound with its members.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.List;

public final class OutboundGroup {
    private final String tag;
    private final String type;
    String selected;
    final List<OutboundGroupItem> items;

    OutboundGroup(String tag, String type, String selected, List<OutboundGroupItem> items) {
        this.tag = tag;
        this.type = type;
        this.selected = selected;
        this.items = items;
    }

    /** A snapshot that later changes of the engine do not reach. */
    OutboundGroup copy() {
        List<OutboundGroupItem> copied = new ArrayList<>(items.size());
        for (OutboundGroupItem item : items) {
            copied.add(item.copy());
        }
        return new OutboundGroup(tag, type, selected, copied);
    }

    OutboundGroupItem item(String itemTag) {
        for (OutboundGroupItem item : items) {
            if (item.getTag().equals(itemTag)) return item;
        }
        return null;
    }

    public String getTag() {
        return tag;
    }

    public String getType() {
        return type;
    }

    public String getSelected() {
        return selected;
    }

    public OutboundGroupItemIterator getItems() {
        return new OutboundGroupItemIterator(items);
    }
}
