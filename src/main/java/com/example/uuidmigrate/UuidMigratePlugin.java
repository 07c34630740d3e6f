/*
 * Entry point that wires the services. ConfigManager is built first, because IdentityService and
 * MigrationService read from it. Then world folders are detected. Last, the command executor and
 * login listener are registered; both pull the services through the getters, so the fields must be
 * set before registration.
 */
package com.example.uuidmigrate;

import org.bukkit.plugin.java.JavaPlugin;

public class UuidMigratePlugin extends JavaPlugin {

    private ConfigManager configManager;
    private IdentityService identityService;
    private MigrationService migrationService;

    @Override
    public void onEnable() {
        this.configManager = new ConfigManager(this);
        this.identityService = new IdentityService(this, configManager);
        this.migrationService = new MigrationService(this, configManager);

        // Initialize world folders from server
        this.migrationService.initWorldFolders();

        // getCommand returns null when the command is not declared for the plugin, in which case
        // no executor is set.
        if (getCommand("uuidmigrate") != null) {
            getCommand("uuidmigrate").setExecutor(new CommandManager(this));
        }

        // The listener's constructor reads all three getters, so it is created only after the
        // services exist.
        getServer().getPluginManager().registerEvents(new AsyncLoginListener(this), this);

        getLogger().info("UuidMigrate enabled!");
    }

    @Override
    public void onDisable() {
        getLogger().info("UuidMigrate disabled.");
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public IdentityService getIdentityService() {
        return identityService;
    }

    public MigrationService getMigrationService() {
        return migrationService;
    }
}
