// Stand-in for the Go library behind io.nekohasekai.mobile.Mobile's native methods: a Robolectric shadow that does
// the plain work of each method on its inputs (config JSON checks and options, the engine's groups, the relays' state).
package io.nekohasekai.shadows;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Base64;
import java.util.UUID;

import io.nekohasekai.libbox.CoreService;
import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.OutboundGroup;
import io.nekohasekai.libbox.OutboundGroupItem;
import io.nekohasekai.libbox.OutboundGroupItemIterator;
import io.nekohasekai.libbox.PlatformInterface;
import io.nekohasekai.mobile.Mobile;

@Implements(Mobile.class)
public class ShadowMobile {
    private static String crashLogPath;
    private static JsonObject desyncRelay;
    private static JsonObject transportProxies;

    /** The library's static initializer would load and init the native code; there is none here. */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static void setup(String baseDir, String workingDir, String tempDir, boolean debug) {
        // The debug flag is ignored here; only the three paths are passed on.
        Libbox.setup(baseDir, workingDir, tempDir);
    }

    /** Reads the config at path, checks it and writes it, normalised, to tempPath. */
    @Implementation
    protected static void parse(String path, String tempPath, boolean debug) throws Exception {
        String config = object(read(path), "config").toString();
        Files.write(new File(tempPath).toPath(), config.getBytes(StandardCharsets.UTF_8));
    }

    @Implementation
    protected static String parseContent(String content, boolean debug) throws Exception {
        return object(content, "config").toString();
    }

    @Implementation
    protected static String buildConfig(String path, String options) throws Exception {
        return build(read(path), options, false, false);
    }

    @Implementation
    protected static String buildConfigContent(String content, String options, boolean debug, boolean strict) throws Exception {
        return build(content, options, debug, strict);
    }

    /** Groups of the running (or last-run) engine, "[]" when none has run. */
    @Implementation
    protected static String getCachedGroupsJSON() {
        JsonArray groups = new JsonArray();
        CoreService engine = CoreService.last();
        if (engine == null) return groups.toString();
        for (OutboundGroup group : engine.groups()) {
            JsonObject json = new JsonObject();
            json.addProperty("tag", group.getTag());
            json.addProperty("type", group.getType());
            json.addProperty("selected", group.getSelected());
            JsonArray items = new JsonArray();
            OutboundGroupItemIterator iterator = group.getItems();
            while (iterator.hasNext()) {
                OutboundGroupItem item = iterator.next();
                JsonObject itemJson = new JsonObject();
                itemJson.addProperty("tag", item.getTag());
                itemJson.addProperty("type", item.getType());
                itemJson.addProperty("url-test-delay", item.getUrlTestDelay());
                itemJson.addProperty("url-test-status", item.getUrlTestStatus());
                items.add(itemJson);
            }
            json.add("items", items);
            groups.add(json);
        }
        return groups.toString();
    }

    @Implementation
    protected static void resetCachedGroupsStatus() {
        CoreService engine = CoreService.last();
        if (engine != null) engine.resetGroupsStatus();
    }

    @Implementation
    protected static void importRuleSets(String path) throws Exception {
        // Only checks that the path exists; nothing under it is read or imported here.
        if (!new File(path).exists()) throw new Exception("rule sets path not found: " + path);
    }

    @Implementation
    protected static void initCrashLog(String path) {
        crashLogPath = path;
    }

    /** A real native crash can't happen here: the crash line goes to the crash log, when one is set. */
    @Implementation
    protected static void triggerTestCrash() throws Exception {
        if (crashLogPath == null) return;
        String line = "panic: test crash at " + Instant.now() + "\n";
        Files.write(new File(crashLogPath).toPath(), line.getBytes(StandardCharsets.UTF_8),
            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /**
     * Stands in for the sign-in service without network: a missing account id is derived from the license, a
     * missing token from id and license, and the private key from id and token.
     */
    @Implementation
    protected static String generateWarpConfig(String license, String accountId, String accessToken) throws Exception {
        String id = accountId.isEmpty()
            ? UUID.nameUUIDFromBytes(license.getBytes(StandardCharsets.UTF_8)).toString() : accountId;
        String token = accessToken.isEmpty() ? hex(sha256(id + ":" + license)) : accessToken;
        JsonObject warp = new JsonObject();
        warp.addProperty("account-id", id);
        warp.addProperty("access-token", token);
        warp.addProperty("license", license);
        warp.addProperty("private-key", Base64.getEncoder().encodeToString(sha256(id + ":" + token)));
        return warp.toString();
    }

    /** Keeps the relay's tag and listen address from its config and returns them. */
    @Implementation
    protected static String startDesyncRelay(String config) throws Exception {
        JsonObject json = object(config, "relay config");
        String listen = string(json, "listen", "127.0.0.1");
        if (json.has("listen_port")) listen += ":" + json.get("listen_port").getAsString();
        JsonObject relay = new JsonObject();
        relay.addProperty("tag", string(json, "tag", ""));
        relay.addProperty("listen", listen);
        relay.addProperty("started-at", System.currentTimeMillis());
        // No relay is started: only this record is kept, so desyncRelayStats reports running for
        // its tag although nothing listens on the address, and a second start replaces the first
        // record.
        desyncRelay = relay;
        return relay.toString();
    }

    @Implementation
    protected static void stopDesyncRelay() {
        desyncRelay = null;
    }

    @Implementation
    protected static String desyncRelayStats(String tag) {
        JsonObject relay = desyncRelay;
        JsonObject stats = new JsonObject();
        stats.addProperty("tag", tag);
        boolean running = relay != null && relay.get("tag").getAsString().equals(tag);
        stats.addProperty("running", running);
        if (running) {
            stats.addProperty("listen", relay.get("listen").getAsString());
            stats.addProperty("uptime-ms", System.currentTimeMillis() - relay.get("started-at").getAsLong());
        }
        return stats.toString();
    }

    /** Keeps the port, address family and the config's outbound tags, and reports them. */
    @Implementation
    protected static String startTransportProxies1(String config, long port, String options, boolean debug,
                                                   boolean ipv6, PlatformInterface platformInterface) throws Exception {
        JsonObject json = object(config, "transport config");
        if (!options.isBlank()) object(options, "transport options");
        JsonArray tags = new JsonArray();
        if (json.has("outbounds") && json.get("outbounds").isJsonArray()) {
            for (JsonElement outbound : json.getAsJsonArray("outbounds")) {
                if (outbound.isJsonObject() && outbound.getAsJsonObject().has("tag")) {
                    tags.add(outbound.getAsJsonObject().get("tag"));
                }
            }
        }
        JsonObject state = new JsonObject();
        state.addProperty("listen", ipv6 ? "::1" : "127.0.0.1");
        state.addProperty("port", port);
        state.add("outbounds", tags);
        // No proxy is started and nothing listens on the port; this state only feeds
        // transportSeedInfo1, and each call replaces the state of the one before.
        transportProxies = state;
        if (platformInterface != null) {
            platformInterface.writeLog("transport proxies on port " + port + ": " + tags.size() + " outbounds");
        }
        return state.toString();
    }

    @Implementation
    protected static void stopTransportProxy1() {
        transportProxies = null;
    }

    @Implementation
    protected static String transportSeedInfo1() {
        JsonObject state = transportProxies;
        JsonObject info = state == null ? new JsonObject() : state.deepCopy();
        info.addProperty("running", state != null);
        return info.toString();
    }

    /**
     * Applies the app's options to the config: "default-proxy" becomes the "select" selector's default,
     * "enable-tun" and "enable-tun-service" both off drop the tun inbounds, "set-system-proxy" goes to the
     * mixed and http inbounds, debug sets the log level. Strict makes a default-proxy the config can't take an error.
     */
    private static String build(String content, String options, boolean debug, boolean strict) throws Exception {
        JsonObject config = object(content, "config");
        JsonObject opts = options == null || options.isBlank() ? new JsonObject() : object(options, "options");
        String defaultProxy = string(opts, "default-proxy", "");
        if (!defaultProxy.isEmpty()) {
            JsonObject select = null;
            for (JsonElement outbound : array(config, "outbounds")) {
                if (outbound.isJsonObject() && "select".equals(string(outbound.getAsJsonObject(), "tag", ""))) {
                    select = outbound.getAsJsonObject();
                }
            }
            if (select != null && array(select, "outbounds").contains(new JsonPrimitive(defaultProxy))) {
                select.addProperty("default", defaultProxy);
            } else if (strict) {
                throw new Exception("default-proxy not in selector \"select\": " + defaultProxy);
            }
        }
        JsonArray inbounds = array(config, "inbounds");
        if ((opts.has("enable-tun") || opts.has("enable-tun-service"))
            && !bool(opts, "enable-tun") && !bool(opts, "enable-tun-service")) {
            for (int i = inbounds.size() - 1; i >= 0; i--) {
                JsonElement inbound = inbounds.get(i);
                if (inbound.isJsonObject() && "tun".equals(string(inbound.getAsJsonObject(), "type", ""))) {
                    inbounds.remove(i);
                }
            }
        }
        if (opts.has("set-system-proxy")) {
            for (JsonElement inbound : inbounds) {
                String type = inbound.isJsonObject() ? string(inbound.getAsJsonObject(), "type", "") : "";
                if (type.equals("mixed") || type.equals("http")) {
                    inbound.getAsJsonObject().addProperty("set_system_proxy", bool(opts, "set-system-proxy"));
                }
            }
        }
        if (debug) {
            JsonObject log = config.has("log") && config.get("log").isJsonObject() ? config.getAsJsonObject("log") : new JsonObject();
            log.addProperty("level", "debug");
            config.add("log", log);
        }
        return config.toString();
    }

    private static JsonObject object(String text, String what) throws Exception {
        JsonElement json;
        try {
            json = JsonParser.parseString(text);
        } catch (RuntimeException e) {
            throw new Exception("decode " + what + ": " + e.getMessage(), e);
        }
        if (json == null || !json.isJsonObject()) throw new Exception("decode " + what + ": not a JSON object");
        return json.getAsJsonObject();
    }

    private static JsonArray array(JsonObject json, String key) {
        return json.has(key) && json.get(key).isJsonArray() ? json.getAsJsonArray(key) : new JsonArray();
    }

    private static String string(JsonObject json, String key, String fallback) {
        return json.has(key) && json.get(key).isJsonPrimitive() ? json.get(key).getAsString() : fallback;
    }

    private static boolean bool(JsonObject json, String key) {
        return json.has(key) && json.get(key).isJsonPrimitive() && json.get(key).getAsBoolean();
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    private static byte[] sha256(String text) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02x", b));
        return out.toString();
    }
}
