/*
 * Derives the offline-mode UUID as the name-based (MD5, version 3) UUID of "OfflinePlayer:" plus
 * the exact name, so names differing only in case give different UUIDs.
 */
package com.example.uuidmigrate;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class UuidUtils {
    public static UUID getOfflineUuid(String playerName) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + playerName).getBytes(StandardCharsets.UTF_8));
    }
}
