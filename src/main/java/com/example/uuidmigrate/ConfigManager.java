/*
 * Wraps the plugin's config.yml with typed getters that fall back to defaults when a key is
 * absent. The constructor writes the default config file if none exists on disk, then loads it.
 * reload re-reads the file and swaps in the new configuration, so getters called later see updated
 * values; it also reapplies the log level to the plugin logger.
 */
package com.example.uuidmigrate;

import java.util.List;
import java.util.logging.Level;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class ConfigManager {

    private final JavaPlugin plugin;
    private FileConfiguration config;

    public ConfigManager(JavaPlugin plugin) {
        this.plugin = plugin;
        plugin.saveDefaultConfig();
        reload();
    }

    public void reload() {
        plugin.reloadConfig();
        this.config = plugin.getConfig();
        // Reapplying the level on each reload keeps logging in step with the file; for example,
        // logLevel WARNING hides the INFO migration lines.
        plugin.getLogger().setLevel(getLogLevel());
    }

    public String getOperation() {
        // Read by MigrationService for each file; a value other than MOVE (compared
        // case-insensitively) means copy.
        return config.getString("operation", "COPY");
    }

    public boolean isOverwriteTarget() {
        return config.getBoolean("overwriteTarget", false);
    }

    public boolean isKickAfterMigrate() {
        return config.getBoolean("kickAfterMigrate", false);
    }

    public String getKickMessage() {
        return config.getString("kickMessage", "");
    }

    public Level getLogLevel() {
        try {
            // Level.parse accepts names such as FINE as well as numeric strings; an unrecognised
            // value falls back to INFO instead of breaking reload.
            return Level.parse(config.getString("logLevel", "INFO"));
        } catch (IllegalArgumentException e) {
            return Level.INFO;
        }
    }

    public boolean isAutoDetectWorlds() {
        return config.getBoolean("worlds.autoDetect", true);
    }

    public boolean isIncludeNetherEnd() {
        return config.getBoolean("worlds.includeNetherEnd", true);
    }

    public List<String> getAdditionalWorldFolders() {
        // An absent key yields an empty list, so no extra folders are added.
        return config.getStringList("worlds.additionalWorldFolders");
    }

    public boolean isUseUsercache() {
        return config.getBoolean("lookup.useUsercache", true);
    }

    public boolean isUseMojangApi() {
        return config.getBoolean("lookup.useMojangApi", false);
    }

    public String getMojangApiUrl() {
        return config.getString("lookup.mojangApiUrl", "https://api.mojang.com/users/profiles/minecraft/");
    }

    public long getMojangApiTimeoutMs() {
        // IdentityService casts this to int and uses it for both the connect and the read timeout.
        return config.getLong("lookup.mojangApiTimeoutMs", 2000L);
    }

    public long getCacheTtlMinutes() {
        // How many minutes an API result stays in memory; the default of 1440 is one day.
        return config.getLong("lookup.cacheTtlMinutes", 1440L);
    }

    public boolean isIncludeVanillaPlayerdata() {
        return config.getBoolean("paths.includeVanillaPlayerdata", true);
    }

    public boolean isIncludeStats() {
        return config.getBoolean("paths.includeStats", true);
    }

    public boolean isIncludeAdvancements() {
        return config.getBoolean("paths.includeAdvancements", true);
    }

    public List<String> getCustomPaths() {
        return config.getStringList("paths.customPaths");
    }
}
