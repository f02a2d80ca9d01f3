// Stand-in for the sing-box core's (libbox) box service: an engine that keeps the outbound groups of its config,
// serves selection, URL tests, groups and status to command clients, and marks itself ready with command.sock.
package io.nekohasekai.libbox;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;

public final class CoreService {
    private static CoreService running;
    private static CoreService last;

    private final String configContent;
    private final PlatformInterface platform;
    private final List<OutboundGroup> groups = new ArrayList<>();
    private final Map<String, JsonObject> outbounds = new HashMap<>();
    private final List<Runnable> subscribers = new CopyOnWriteArrayList<>();
    private final InterfaceUpdateListener monitor = (name, index, isExpensive, isConstrained) ->
        log(name.isEmpty() ? "default interface lost" : "default interface: " + name + " (" + index + ")");
    private File commandSocket;

    CoreService(String configContent, PlatformInterface platform) {
        this.configContent = configContent;
        this.platform = platform;
    }

    /** The running engine, or null. */
    public static synchronized CoreService current() {
        return running;
    }

    /** The running engine, or the last one that ran, or null. */
    public static synchronized CoreService last() {
        return last;
    }

    /** Waits up to timeoutMs for an engine to run; returns it, or null. */
    public static synchronized CoreService awaitRunning(long timeoutMs) throws InterruptedException {
        if (running == null) CoreService.class.wait(timeoutMs);
        return running;
    }

    public void start() throws Exception {
        JsonElement root;
        try {
            root = JsonParser.parseString(configContent);
        } catch (RuntimeException e) {
            throw new Exception("decode config: " + e.getMessage(), e);
        }
        if (root == null || !root.isJsonObject()) throw new Exception("decode config: not a JSON object");
        if (Libbox.basePath == null) throw new Exception("libbox setup not called");
        if (current() != null) throw new Exception("another service is running");
        synchronized (this) {
            readGroups(root.getAsJsonObject());
        }
        platform.startDefaultInterfaceMonitor(monitor);
        synchronized (CoreService.class) {
            if (running != null) {
                platform.closeDefaultInterfaceMonitor(monitor);
                throw new Exception("another service is running");
            }
            commandSocket = new File(Libbox.basePath, "command.sock");
            // Only an empty file is created here and nothing listens on it, so a client that tries
            // to connect to command.sock finds no server.
            commandSocket.createNewFile();
            running = this;
            last = this;
            CoreService.class.notifyAll();
        }
        log("service started, " + groups.size() + " outbound groups");
        changed();
    }

    public void close() {
        synchronized (CoreService.class) {
            if (running != this) return;
            running = null;
        }
        platform.closeDefaultInterfaceMonitor(monitor);
        commandSocket.delete();
        log("service closed");
        changed();
    }

    public boolean isRunning() {
        return current() == this;
    }

    /** The listener runs after every change of groups or state, until unsubscribed. */
    public void subscribe(Runnable listener) {
        subscribers.add(listener);
    }

    public void unsubscribe(Runnable listener) {
        subscribers.remove(listener);
    }

    /** Snapshots of the groups, in config order. */
    public synchronized List<OutboundGroup> groups() {
        List<OutboundGroup> copies = new ArrayList<>(groups.size());
        for (OutboundGroup group : groups) {
            copies.add(group.copy());
        }
        return copies;
    }

    public StatusMessage status() {
        // No traffic passes through this stand-in engine, so both totals are 0.
        return new StatusMessage(0, 0);
    }

    /** Clears every item's URL test result. */
    public void resetGroupsStatus() {
        synchronized (this) {
            for (OutboundGroup group : groups) {
                for (OutboundGroupItem item : group.items) {
                    item.urlTestDelay = 0;
                    item.urlTestStatus = OutboundGroupItem.STATUS_NONE;
                }
            }
        }
        changed();
    }

    void reload() throws Exception {
        platform.serviceReload();
    }

    void selectOutbound(String groupTag, String outboundTag) throws Exception {
        synchronized (this) {
            OutboundGroup group = group(groupTag);
            if (!"selector".equals(group.getType())) throw new Exception("outbound is not a selector: " + groupTag);
            if (group.item(outboundTag) == null) throw new Exception("outbound not found in " + groupTag + ": " + outboundTag);
            group.selected = outboundTag;
        }
        changed();
    }

    /** Tests every item of the group; a urltest group then selects its fastest item. */
    void urlTest(String groupTag) throws Exception {
        synchronized (this) {
            OutboundGroup group = group(groupTag);
            OutboundGroupItem fastest = null;
            for (OutboundGroupItem item : group.items) {
                // The delay comes from a CRC32 checksum, not from a request through the outbound,
                // so nothing is contacted and the same server and port always give the same delay.
                item.urlTestDelay = delayOf(item.getTag());
                item.urlTestStatus = OutboundGroupItem.STATUS_OK;
                if (fastest == null || item.urlTestDelay < fastest.urlTestDelay) fastest = item;
            }
            if ("urltest".equals(group.getType()) && fastest != null) group.selected = fastest.getTag();
        }
        changed();
    }

    private OutboundGroup group(String groupTag) throws Exception {
        for (OutboundGroup group : groups) {
            if (group.getTag().equals(groupTag)) return group;
        }
        throw new Exception("outbound group not found: " + groupTag);
    }

    /** A delay of 20..519 ms derived from the outbound's server and port, or its tag when it has none. */
    private int delayOf(String tag) {
        JsonObject outbound = outbounds.get(tag);
        String key = tag;
        if (outbound != null && outbound.has("server")) {
            key = outbound.get("server").getAsString() + ":" + (outbound.has("server_port") ? outbound.get("server_port").getAsString() : "");
        }
        CRC32 crc = new CRC32();
        crc.update(key.getBytes(StandardCharsets.UTF_8));
        return 20 + (int) (crc.getValue() % 500);
    }

    private void log(String message) {
        platform.writeLog(message);
    }

    private void readGroups(JsonObject config) {
        groups.clear();
        outbounds.clear();
        JsonArray list = config.has("outbounds") && config.get("outbounds").isJsonArray()
            ? config.getAsJsonArray("outbounds") : new JsonArray();
        for (JsonElement element : list) {
            if (!element.isJsonObject() || !element.getAsJsonObject().has("tag")) continue;
            JsonObject outbound = element.getAsJsonObject();
            outbounds.put(outbound.get("tag").getAsString(), outbound);
        }
        for (JsonElement element : list) {
            if (!element.isJsonObject()) continue;
            JsonObject outbound = element.getAsJsonObject();
            String type = outbound.has("type") ? outbound.get("type").getAsString() : "";
            if (!type.equals("selector") && !type.equals("urltest") || !outbound.has("tag")) continue;
            List<OutboundGroupItem> items = new ArrayList<>();
            if (outbound.has("outbounds") && outbound.get("outbounds").isJsonArray()) {
                for (JsonElement member : outbound.getAsJsonArray("outbounds")) {
                    String tag = member.getAsString();
                    JsonObject target = outbounds.get(tag);
                    String itemType = target != null && target.has("type") ? target.get("type").getAsString() : "";
                    items.add(new OutboundGroupItem(tag, itemType, 0, OutboundGroupItem.STATUS_NONE));
                }
            }
            String selected = "";
            if (type.equals("selector")) {
                String preferred = outbound.has("default") ? outbound.get("default").getAsString() : "";
                if (!preferred.isEmpty()) selected = preferred;
                else if (!items.isEmpty()) selected = items.get(0).getTag();
            }
            groups.add(new OutboundGroup(outbound.get("tag").getAsString(), type, selected, items));
        }
    }

    private void changed() {
        for (Runnable subscriber : subscribers) {
            subscriber.run();
        }
    }
}
