/*
 * Plans and performs the copy or move of one player's data files from names built on a source UUID
 * to names built on a target UUID. initWorldFolders fills the shared set of world folder names and
 * has to run before migrate. migrate scans each world, optionally its _nether and _the_end
 * siblings, and the configured custom path patterns to build a source-to-target map. It drops
 * targets that already exist unless overwriting is on. It then either lists the plan (dry run) or
 * backs up every source before moving or copying each file. Each step appends readable lines to
 * the returned log, and callers read its last line.
 */
package com.example.uuidmigrate;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.plugin.java.JavaPlugin;

public class MigrationService {

    private final JavaPlugin plugin;
    private final ConfigManager config;
    /**
     * A HashSet, so duplicates between detected and configured names collapse and scan order is
     * unspecified.
     */
    private final Set<String> worldFolders = new HashSet<>();

    public MigrationService(JavaPlugin plugin, ConfigManager config) {
        this.plugin = plugin;
        this.config = config;
    }

    /**
     * Runs at enable and again on the reload command; clearing first lets folder names removed
     * from the config drop out.
     */
    public void initWorldFolders() {
        worldFolders.clear();
        if (config.isAutoDetectWorlds()) {
            for (World world : Bukkit.getWorlds()) {
                // World names are used directly as folder names under the world container.
                worldFolders.add(world.getName());
            }
        }
        worldFolders.addAll(config.getAdditionalWorldFolders());

        // 兜底防御，如果为空，则加入 'world'
        if (worldFolders.isEmpty()) {
            // With auto-detect off and no extra folders configured, a folder named "world" is
            // scanned.
            worldFolders.add("world");
        }
        plugin.getLogger().info("Detected/Configured worlds for migration: " + worldFolders);
    }

    public List<String> migrate(UUID source, UUID target, String playerName, boolean dryRun) {
        List<String> log = new ArrayList<>();
        File container = Bukkit.getWorldContainer();

        // Keyed by source path, so a source found twice keeps a single entry with the last target
        // put.
        Map<Path, Path> fileMoves = new HashMap<>();

        for (String worldName : worldFolders) {
            processWorld(container, worldName, source, target, fileMoves);
            if (config.isIncludeNetherEnd()) {
                // For world "world" this also scans "world_nether" and "world_the_end";
                // processWorld skips folders that do not exist.
                processWorld(container, worldName + "_nether", source, target, fileMoves);
                processWorld(container, worldName + "_the_end", source, target, fileMoves);
            }
        }

        for (String customPathMask : config.getCustomPaths()) {
            // For example, the mask "data/{uuid}.yml" becomes data/<source>.yml and
            // data/<target>.yml; {name} expands to the same text on both sides.
            String srcPathStr = customPathMask.replace("{uuid}", source.toString()).replace("{name}", playerName);
            String tgtPathStr = customPathMask.replace("{uuid}", target.toString()).replace("{name}", playerName);
            File srcFile = new File(srcPathStr);
            File tgtFile = new File(tgtPathStr);
            if (srcFile.exists()) {
                fileMoves.put(srcFile.toPath(), tgtFile.toPath());
            }
        }

        // Callers match this exact text: the status command uses it to report that no data exists.
        if (fileMoves.isEmpty()) {
            log.add("No source files found for migration.");
            return log;
        }

        // Check overwrite
        boolean canProceed = false;
        // Marks the plan runnable once any target is free, or once any target exists while
        // overwriting is on.
        for (var entry : fileMoves.entrySet()) {
            if (!config.isOverwriteTarget() && Files.exists(entry.getValue())) {
                log.add("Target exists (skipping): " + entry.getValue());
                continue;
            }
            canProceed = true;
        }

        // With overwriting on, canProceed is already true for any non-empty map, so this aborts
        // only when every target exists.
        if (!canProceed && !config.isOverwriteTarget()) {
            log.add("All targets exist or no valid moves. Aborting.");
            return log;
        }

        if (dryRun) {
            log.add("Dry Run (Source -> Target):");
            for (var entry : fileMoves.entrySet()) {
                // Uses the same existence test as the write loop, so the listing matches what a
                // real run would write.
                if (!config.isOverwriteTarget() && Files.exists(entry.getValue()))
                    continue;
                log.add(entry.getKey() + " -> " + entry.getValue());
            }
            return log;
        }

        // Backup
        Path backupRoot = new File(plugin.getDataFolder(), "backups/" +
                LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss")) + "_" + playerName)
                .toPath();
        // Backups go under the plugin data folder, in a folder named by a second-resolution
        // timestamp plus the player name. Every planned source is backed up, including those whose
        // target will be skipped. A failure stops the run before any source is changed, though
        // backups already copied are left in place.
        try {
            for (Path src : fileMoves.keySet()) {
                // Flatten the full source path into one file name so files from different worlds don't clash
                String safeName = src.toString().replaceAll("[\\\\/:*?\"<>|]", "_");
                Path targetBackup = backupRoot.resolve(safeName);
                Files.createDirectories(targetBackup.getParent());
                Files.copy(src, targetBackup);
            }
            log.add("Backup created at " + backupRoot);
        } catch (IOException e) {
            log.add("Backup failed! Aborting migration. " + e.getMessage());
            plugin.getLogger().log(Level.SEVERE, "Backup failed", e);
            return log;
        }

        // Migrate
        int count = 0;
        for (var entry : fileMoves.entrySet()) {
            Path src = entry.getKey();
            Path tgt = entry.getValue();
            // Target existence is tested again here rather than reusing the planning result.
            if (!config.isOverwriteTarget() && Files.exists(tgt))
                continue;

            try {
                if (tgt.getParent() != null)
                    Files.createDirectories(tgt.getParent());
                // The operation is re-read for each file: MOVE removes the source, and anything
                // else copies. REPLACE_EXISTING only matters when overwriting is on.
                if (config.getOperation().equalsIgnoreCase("MOVE")) {
                    Files.move(src, tgt, StandardCopyOption.REPLACE_EXISTING);
                    log.add("Moved " + src.getFileName());
                } else {
                    Files.copy(src, tgt, StandardCopyOption.REPLACE_EXISTING);
                    log.add("Copied " + src.getFileName());
                }
                count++;
            } catch (IOException e) {
                // A failure on one file is logged and the loop goes on, so the count can end below
                // the number of planned entries.
                log.add("Failed to " + config.getOperation() + " " + src + ": " + e.getMessage());
                plugin.getLogger().log(Level.SEVERE, "Migration IO error", e);
            }
        }

        // Written even when the count is 0; the login listener checks the "Successfully migrated"
        // prefix and " 0 files" in this line.
        log.add("Successfully migrated " + count + " files from " + source + " to " + target);
        return log;
    }

    private void processWorld(File container, String worldName, UUID source, UUID target,
            Map<Path, Path> fileMoves) {
        // A world folder that does not exist adds nothing to the plan.
        File worldDir = new File(container, worldName);
        if (!worldDir.exists())
            return;

        if (config.isIncludeVanillaPlayerdata()) {
            // The .dat_old file is planned separately, so it moves alongside .dat if present.
            checkAndAdd(new File(worldDir, "playerdata/" + source + ".dat"),
                    new File(worldDir, "playerdata/" + target + ".dat"), fileMoves);
            checkAndAdd(new File(worldDir, "playerdata/" + source + ".dat_old"),
                    new File(worldDir, "playerdata/" + target + ".dat_old"), fileMoves);
        }

        if (config.isIncludeStats()) {
            checkAndAdd(new File(worldDir, "stats/" + source + ".json"),
                    new File(worldDir, "stats/" + target + ".json"), fileMoves);
        }

        if (config.isIncludeAdvancements()) {
            checkAndAdd(new File(worldDir, "advancements/" + source + ".json"),
                    new File(worldDir, "advancements/" + target + ".json"), fileMoves);
        }
    }

    private void checkAndAdd(File src, File tgt, Map<Path, Path> fileMoves) {
        // Only sources that exist enter the plan; whether the target exists is decided later in
        // migrate.
        if (src.exists()) {
            fileMoves.put(src.toPath(), tgt.toPath());
        }
    }
}
