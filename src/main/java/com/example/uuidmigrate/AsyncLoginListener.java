/*
 * On each pre-login the server has not already refused, this finds the joining player's data saved
 * under the other login mode's UUID and passes the source and target UUIDs to
 * MigrationService.migrate before the player enters. In online mode the source is the UUID derived
 * from the name. In offline mode it is the UUID resolved from the usercache or the API. The
 * migration log goes to the plugin logger. If the log reports a non-zero file count and
 * kickAfterMigrate is set, the login is refused with the configured message.
 */
package com.example.uuidmigrate;

import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class AsyncLoginListener implements Listener {

    private final JavaPlugin plugin;
    private final ConfigManager config;
    private final IdentityService identityService;
    private final MigrationService migrationService;

    public AsyncLoginListener(UuidMigratePlugin plugin) {
        this.plugin = plugin;
        this.config = plugin.getConfigManager();
        this.identityService = plugin.getIdentityService();
        this.migrationService = plugin.getMigrationService();
    }

    @EventHandler
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        // Another listener or the server has already refused this login, so migrating files for a
        // player who will not join is skipped.
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            return;
        }

        String name = event.getName();
        UUID targetUuid = event.getUniqueId();

        UUID sourceUuid;
        // The current mode decides which way the migration runs; the target is the UUID the server
        // assigned to this login attempt.
        boolean isOnlineMode = Bukkit.getOnlineMode();

        if (isOnlineMode) {
            // 当前是正版模式。
            // 目标UUID = event.getUniqueId() (通常是正版UUID)
            // 源UUID = 原来的离线UUID
            sourceUuid = identityService.getOfflineUuid(name);
        } else {
            // 当前是离线模式。
            // 目标UUID = event.getUniqueId() (通常是离线UUID)
            // 源UUID = 原来的正版UUID
            sourceUuid = identityService.resolveOnlineUuid(name);
        }

        // A null source means the name lookup failed or is turned off; equal UUIDs leave nothing
        // to move.
        if (sourceUuid == null || sourceUuid.equals(targetUuid)) {
            // 无法解析源UUID或者本就相等则跳过
            return;
        }

        // Migrate
        // This runs directly inside AsyncPlayerPreLoginEvent, which is already off the main thread,
        // so file IO is acceptable here.
        List<String> log = migrationService.migrate(sourceUuid, targetUuid, name, false);

        // 如果成功且启用了强制重连，则发送踢出
        boolean migrated = false;
        for (String line : log) {
            plugin.getLogger().info("[Migration] " + line);
            // Success is read from the text of MigrationService's final line: "Successfully
            // migrated 2 files ..." sets the flag, while "Successfully migrated 0 files ..." does
            // not.
            if (line.startsWith("Successfully migrated") && !line.contains(" 0 files")) {
                migrated = true;
            }
        }

        // The kick message uses '&' colour codes, which are translated to section-sign codes
        // before being shown.
        if (migrated && config.isKickAfterMigrate()) {
            // Disallowing the pre-login acts as the kick
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER,
                    ChatColor.translateAlternateColorCodes('&', config.getKickMessage()));
        }
    }
}
