/*
 * Maps a player name to UUIDs. The offline UUID is derived from the name. The online UUID is
 * looked up first in the server's usercache.json and then, if enabled, through the configured HTTP
 * profile endpoint. API hits are kept in a concurrent map keyed by lowercased name, each with its
 * own expiry, because lookups come from both the async login listener and command tasks. Failures
 * from either source are logged and returned as null, which callers treat as unresolved.
 */
package com.example.uuidmigrate;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.plugin.java.JavaPlugin;

public class IdentityService {

    private final JavaPlugin plugin;
    private final ConfigManager config;
    private final Gson gson = new Gson();
    // key: username lowercase, value: UUID and expiry time
    private final Map<String, CachedUuid> apiCache = new ConcurrentHashMap<>();

    /**
     * Pairs a UUID with the instant it stops being valid; expired entries are never removed, only
     * bypassed and overwritten on the next successful lookup.
     */
    private static class CachedUuid {
        UUID uuid;
        Instant expireTime;

        CachedUuid(UUID uuid, long ttlMinutes) {
            this.uuid = uuid;
            // The TTL is converted to seconds; for example, 1440 minutes puts the expiry 86400
            // seconds after now.
            this.expireTime = Instant.now().plusSeconds(ttlMinutes * 60L);
        }

        boolean isExpired() {
            return Instant.now().isAfter(expireTime);
        }
    }

    public IdentityService(JavaPlugin plugin, ConfigManager config) {
        this.plugin = plugin;
        this.config = config;
    }

    /**
     * 获取离线模式UUID: OfflinePlayer:<Name>
     */
    public UUID getOfflineUuid(String playerName) {
        return UuidUtils.getOfflineUuid(playerName);
    }

    /**
     * 尝试获取正版UUID。
     * 1. 尝试本地 usercache.json
     * 2. 尝试 Mojang API
     *
     * @return 正版 UUID 或 null
     */
    public UUID resolveOnlineUuid(String playerName) {
        // 1. 尝试本地 usercache.json
        if (config.isUseUsercache()) {
            // A usercache hit wins and skips both the API and its cache.
            UUID cached = lookupInUserCache(playerName);
            if (cached != null) {
                return cached;
            }
        }

        // 2. 尝试 Mojang API
        if (config.isUseMojangApi()) {
            // The API result is returned as is, null included, with no further fallback.
            return lookupFromMojangApi(playerName);
        }

        return null;
    }

    private UUID lookupInUserCache(String playerName) {
        // The relative path resolves against the process working directory, not the world
        // container.
        File userCacheFile = new File("usercache.json");
        if (!userCacheFile.exists()) {
            return null;
        }

        try (BufferedReader reader = Files.newBufferedReader(userCacheFile.toPath(), StandardCharsets.UTF_8)) {
            // Gson yields null for an empty file, which is treated as no match.
            JsonArray json = gson.fromJson(reader, JsonArray.class);
            if (json == null)
                return null;

            for (JsonElement element : json) {
                if (!element.isJsonObject())
                    continue;
                JsonObject obj = element.getAsJsonObject();
                if (obj.has("name") && obj.has("uuid")) {
                    String name = obj.get("name").getAsString();
                    // The name comparison ignores case. The first match with a parseable uuid is
                    // returned; a malformed uuid only moves the scan on to later entries.
                    if (name.equalsIgnoreCase(playerName)) {
                        try {
                            return UUID.fromString(obj.get("uuid").getAsString());
                        } catch (IllegalArgumentException ignored) {
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any read or parse failure, including a file whose top level is not an array, is
            // logged and treated as a miss.
            plugin.getLogger().log(Level.WARNING, "Failed to read usercache.json", e);
        }
        return null;
    }

    private UUID lookupFromMojangApi(String playerName) {
        // 1. Check Cache
        CachedUuid cached = apiCache.get(playerName.toLowerCase());
        if (cached != null && !cached.isExpired()) {
            return cached.uuid;
        }

        // 2. Check Mojang API
        try {
            // The name is appended to the configured base URL as is, without URL encoding.
            URL url = new URL(config.getMojangApiUrl() + playerName);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // The long config value is truncated to int; the default of 2000 ms applies to
            // connecting and to reading.
            conn.setConnectTimeout((int) config.getMojangApiTimeoutMs());
            conn.setReadTimeout((int) config.getMojangApiTimeoutMs());
            conn.setRequestMethod("GET");

            // Non-200 responses fall through to null without logging or caching, so they are
            // requested again on the next call.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                    JsonObject json = gson.fromJson(reader, JsonObject.class);
                    if (json.has("id")) {
                        String idStr = json.get("id").getAsString();
                        // Mojang IDs do not have dashes, we need to add them if length is 32
                        if (idStr.length() == 32) {
                            // Splits a 32-hex-digit id into 8-4-4-4-12 groups, giving the dashed
                            // form that UUID.fromString expects.
                            idStr = idStr.replaceFirst(
                                    "(\\p{XDigit}{8})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}+)",
                                    "$1-$2-$3-$4-$5");
                        }
                        UUID uuid = UUID.fromString(idStr);
                        // Only successful lookups are cached; the TTL is read at insert time.
                        apiCache.put(playerName.toLowerCase(), new CachedUuid(uuid, config.getCacheTtlMinutes()));
                        return uuid;
                    }
                }
            }
        } catch (Exception e) {
            // Network errors, timeouts and malformed JSON are logged at WARNING and end in null.
            plugin.getLogger().log(Level.WARNING, "Failed to lookup UUID from Mojang API for " + playerName, e);
        }
        return null;
    }
}
