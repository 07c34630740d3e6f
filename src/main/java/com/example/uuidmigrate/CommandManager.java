/*
 * Handles /uuidmigrate for senders holding uuidmigrate.admin. "reload" re-reads the config and
 * re-detects world folders; status, dryrun and migrate each take a player name. Name lookups run
 * on an async task. Null results are checked back on the main thread. Then file work and replies
 * run on a further async task, so onCommand returns as soon as the first task is scheduled. Unlike
 * the login listener, both source and target are resolved from the name, with the server's current
 * mode choosing which is which.
 */
package com.example.uuidmigrate;

import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class CommandManager implements CommandExecutor {

    private final UuidMigratePlugin plugin;

    public CommandManager(UuidMigratePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Permission is checked before any argument handling, so senders without it never see the
        // usage text either.
        if (!sender.hasPermission("uuidmigrate.admin")) {
            sender.sendMessage(ChatColor.RED + "No permission.");
            return true;
        }

        if (args.length == 0) {
            // Returning false makes Bukkit print the usage string declared for the command.
            return false; // Show usage
        }

        // Lowercasing makes subcommand matching case-insensitive; the same value is reused inside
        // the later async task to pick the action.
        String sub = args[0].toLowerCase();
        if (sub.equals("reload")) {
            plugin.getConfigManager().reload();
            plugin.getMigrationService().initWorldFolders(); // Re-detect worlds just in case
            sender.sendMessage(ChatColor.GREEN + "Configuration reloaded.");
            return true;
        }

        // Every subcommand except reload needs a name here; an unknown subcommand that has a name
        // still goes through both lookups and reports "Unknown subcommand" only after they
        // succeed.
        if (args.length < 2) {
            sender.sendMessage(ChatColor.RED + "Usage: /uuidmigrate <status|migrate|dryrun> <player>");
            return true;
        }

        String playerName = args[1];

        // Resolve UUIDs async
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            boolean isOnlineMode = Bukkit.getOnlineMode();
            UUID targetUuid;
            UUID sourceUuid;

            if (isOnlineMode) {
                // 当前是正版模式。
                // 目标UUID = 正版UUID
                // 源UUID = 原来的离线UUID
                sourceUuid = plugin.getIdentityService().getOfflineUuid(playerName);
                // In online mode the target comes from the usercache or API, so a failed lookup
                // shows up as the target error; in offline mode the same failure shows up as the
                // source error.
                targetUuid = plugin.getIdentityService().resolveOnlineUuid(playerName);
            } else {
                // 当前是离线模式。
                // 目标UUID = 离线UUID
                // 源UUID = 原来的正版UUID
                targetUuid = plugin.getIdentityService().getOfflineUuid(playerName);
                sourceUuid = plugin.getIdentityService().resolveOnlineUuid(playerName);
            }

            // 切回主线程
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                // Both UUIDs are checked on the main thread before any file work is scheduled.
                if (targetUuid == null) {
                    sender.sendMessage(ChatColor.RED + "Could not resolve Target UUID for " + playerName
                            + ". (Is Mojang API reachable?)");
                    return;
                }
                if (sourceUuid == null) {
                    sender.sendMessage(ChatColor.RED + "Could not resolve Source UUID for " + playerName + ".");
                    return;
                }

                // migrate reads, copies and moves files, so it runs on another async task.
                plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
                    if (sub.equals("status")) {
                        sender.sendMessage(ChatColor.GOLD + "--- " + playerName + " ---");
                        sender.sendMessage(
                                ChatColor.YELLOW + "Server Mode: " + (isOnlineMode ? "Online" : "Offline"));
                        sender.sendMessage(ChatColor.YELLOW + "Target (Current): " + targetUuid);
                        sender.sendMessage(ChatColor.YELLOW + "Source (Old): " + sourceUuid);

                        // Simple source file check
                        List<String> log = plugin.getMigrationService().migrate(sourceUuid, targetUuid, playerName,
                                true);
                        // Filter relevant log
                        if (!log.isEmpty() && (log.size() != 1
                                || !log.get(0).contains("No source files"))) {
                            // Status runs migrate in dry-run mode and treats any log other than
                            // the single "No source files" line as data found; a run that aborts
                            // because every target exists also counts as found.
                            sender.sendMessage(ChatColor.GREEN + "Data found! Run dryrun/migrate to see details.");
                        } else {
                            sender.sendMessage(ChatColor.RED + "No source data found to migrate.");
                        }
                    } else if (sub.equals("migrate")) {
                        sender.sendMessage(ChatColor.YELLOW + "Starting migration...");
                        List<String> result = plugin.getMigrationService().migrate(sourceUuid, targetUuid,
                                playerName, false);
                        // Each log line is sent to the sender unchanged and without colour.
                        result.forEach(sender::sendMessage);
                    } else if (sub.equals("dryrun")) {
                        sender.sendMessage(ChatColor.YELLOW + "Starting dry run...");
                        List<String> result = plugin.getMigrationService().migrate(sourceUuid, targetUuid,
                                playerName, true);
                        result.forEach(sender::sendMessage);
                    } else {
                        sender.sendMessage(ChatColor.RED + "Unknown subcommand.");
                    }
                });
            });
        });

        // Always true once past argument checks, because results are delivered later by the
        // scheduled tasks.
        return true;
    }
}
