/*
 * Runs the UuidMigrate plug-in against a Server built in the working directory. clean() wipes
 * folders left by earlier tests. start() writes server.properties, a usercache mapping Alice and
 * Bob to fixed account UUIDs and an optional config, then loads the plug-in. Commands go through
 * run(), which gathers what the plug-in sends to a sender; logins go through server.login; log
 * lines are caught by a handler on the plug-in's logger. Each player file holds its owner's UUID
 * as text, so a test can tell which source a migrated file came from. Every test must call
 * start(), since stop() uses the server.
 */
package com.example.uuidmigrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpServer;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent.Result;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.ProfileServer;

/** Starts the plug-in through the stand-in server's loader, in the server folder that the tests run in. */
class UuidMigratePluginTest {

    private static final String CONFIG = "plugins/UuidMigrate/config.yml";
    /**
     * Indexes used by path(), read() and files(): 0 and 1 are the playerdata files, 2 is stats and
     * 3 is advancements; for example path("world", 2, uuid) gives "world/stats/<uuid>.json".
     */
    private static final String[] FILES = {"playerdata/%s.dat", "playerdata/%s.dat_old", "stats/%s.json",
        "advancements/%s.json"};
    private static final UUID ALICE = UUID.fromString("0f6b2a1e-3c4d-4e5f-8a9b-1c2d3e4f5a6b");
    private static final UUID BOB = UUID.fromString("7d8e9f00-1a2b-4c3d-9e8f-a1b2c3d4e5f6");
    /**
     * The same JSON serves as the usercache and as the profile list for ProfileServer, so both
     * lookups give Alice and Bob these account UUIDs.
     */
    private static final String ACCOUNTS = "[{\"name\":\"Alice\",\"uuid\":\"" + ALICE + "\"},{\"name\":\"Bob\",\"uuid\":\""
            + BOB + "\"}]";

    /**
     * Logger.getLogger returns one instance per name, and the server's loader names the plug-in's
     * logger after its plugin.yml name, which the config path shows to be UuidMigrate, so this
     * handler sees the plug-in's records.
     */
    private final Logger logger = Logger.getLogger("UuidMigrate");
    /**
     * Logins run on a scheduler worker thread, so records can arrive off the test thread; a
     * copy-on-write list lets those adds and the test's reads run without locking.
     */
    private final List<String> logged = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler() {
        public void publish(LogRecord record) {
            logged.add(record.getMessage());
        }

        public void flush() {
        }

        public void close() {
        }
    };
    private Server server;

    @BeforeEach
    void clean() throws Exception {
        // server.properties is not listed because start() overwrites it each time.
        for (String name : List.of("plugins", "world", "world_the_end", "survival", "custom", "usercache.json")) {
            if (Files.exists(Path.of(name))) {
                try (Stream<Path> walk = Files.walk(Path.of(name))) {
                    // In reverse order a folder's entries come before the folder itself, so each
                    // directory is already empty when its own delete runs; a failed delete only
                    // returns false and is not checked.
                    walk.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
                }
            }
        }
        // Added per test and removed in stop(), so handlers do not pile up on the shared logger
        // from one test to the next.
        logger.addHandler(handler);
    }

    @AfterEach
    void stop() throws Exception {
        // Stops the server built by the latest start(); in a test that already called stop(), this
        // second stop finds the plug-in list cleared and disables nothing.
        server.stop();
        logger.removeHandler(handler);
    }

    private void start(boolean onlineMode, String config) throws Exception {
        write("server.properties", "online-mode=" + onlineMode);
        write("usercache.json", ACCOUNTS);
        if (config != null) {
            write(CONFIG, config);
        }
        // With no level-name in the properties, the server's worlds are world, world_nether and
        // world_the_end.
        server = new Server(new File("."));
        server.load(getClass().getClassLoader());
    }

    /**
     * admin answers every permission check. server.command waits until the scheduled command has
     * run, so all messages are in the list by the time they are joined one per line.
     */
    private String run(String line, boolean admin) throws Exception {
        List<String> messages = new ArrayList<>();
        server.command(new CommandSender() {
            public boolean hasPermission(String permission) {
                return admin;
            }

            public void sendMessage(String message) {
                messages.add(message);
            }
        }, line);
        return String.join("\n", messages);
    }

    private String run(String line) throws Exception {
        return run(line, true);
    }

    private static void write(String path, String text) throws Exception {
        // The absolute path is needed because a bare name such as usercache.json has a null
        // parent.
        Files.createDirectories(Path.of(path).toAbsolutePath().getParent());
        Files.writeString(Path.of(path), text);
    }

    private static String path(String world, int file, UUID uuid) {
        return world + "/" + String.format(FILES[file], uuid);
    }

    private static String read(String world, int file, UUID uuid) throws Exception {
        return Files.readString(Path.of(path(world, file, uuid)));
    }

    /**
     * Writes all four files for the player, each holding the UUID's text.
     */
    private static void files(String world, UUID uuid) throws Exception {
        for (int file = 0; file < FILES.length; file++) {
            write(path(world, file, uuid), uuid.toString());
        }
    }

    /**
     * In offline mode this is the expected target UUID; in online mode it is the expected source.
     */
    private static UUID offline(String name) {
        return UuidUtils.getOfflineUuid(name);
    }

    @Test
    void startWritesConfigDetectsWorldsAndStops() throws Exception {
        start(false, null);
        try (var defaults = getClass().getResourceAsStream("/config.yml")) {
            assertEquals(new String(defaults.readAllBytes()), Files.readString(Path.of(CONFIG)));
        }
        assertTrue(logged.stream().anyMatch(line -> line.startsWith("Detected") && line.contains("world_the_end")));
        assertTrue(logged.contains("UuidMigrate enabled!"));
        server.stop();
        assertTrue(logged.contains("UuidMigrate disabled."));
    }

    @Test
    void reloadRereadsConfigAndWorlds() throws Exception {
        start(false, null);
        files("survival", ALICE);
        assertTrue(run("uuidmigrate dryrun Alice").contains("No source files found"));
        write(CONFIG, "worlds:\n  additionalWorldFolders: [survival]\n");
        assertTrue(run("uuidmigrate reload").contains("Configuration reloaded."));
        assertTrue(run("uuidmigrate dryrun Alice").contains(path("survival", 0, offline("Alice"))));
    }

    @Test
    void statusShowsModeUuidsAndWhetherDataExists() throws Exception {
        start(false, null);
        files("world", ALICE);
        String status = run("uuidmigrate status Alice");
        assertTrue(status.contains("Server Mode: Offline"));
        assertTrue(status.contains("Target (Current): " + offline("Alice")));
        assertTrue(status.contains("Source (Old): " + ALICE));
        assertTrue(status.contains("Data found!"));
        assertTrue(run("uuidmigrate status Bob").contains("No source data found"));
    }

    @Test
    void dryrunListsEachFileAndTouchesNone() throws Exception {
        start(false, null);
        files("world", ALICE);
        String dryrun = run("uuidmigrate dryrun Alice");
        for (int file = 0; file < FILES.length; file++) {
            assertTrue(dryrun.contains(path("world", file, ALICE) + " -> ./" + path("world", file, offline("Alice"))));
        }
        assertFalse(Files.exists(Path.of(path("world", 0, offline("Alice")))));
    }

    @Test
    void migrateCopiesWithBackupAndSkipsExistingTargets() throws Exception {
        start(false, null);
        UUID target = offline("Alice");
        files("world", ALICE);
        write(path("world", 2, target), "newer");
        String result = run("uuidmigrate migrate Alice");
        assertTrue(result.contains("Target exists (skipping)"));
        assertTrue(result.contains("Successfully migrated 3 files from " + ALICE + " to " + target));
        assertEquals("newer", read("world", 2, target));
        assertEquals(ALICE.toString(), read("world", 0, target));
        assertTrue(Files.exists(Path.of(path("world", 0, ALICE))));
        try (Stream<Path> backups = Files.walk(Path.of("plugins/UuidMigrate/backups"))) {
            assertEquals(4, backups.filter(Files::isRegularFile).count());
        }
    }

    @Test
    void migrateMovesAndOverwritesWhenConfigured() throws Exception {
        start(false, "operation: MOVE\noverwriteTarget: true\n");
        files("world", BOB);
        write(path("world", 0, offline("Bob")), "older");
        assertTrue(run("uuidmigrate migrate Bob").contains("Successfully migrated 4 files"));
        assertEquals(BOB.toString(), read("world", 0, offline("Bob")));
        assertFalse(Files.exists(Path.of(path("world", 0, BOB))));
    }

    @Test
    void loginInOnlineModeMigratesOfflineDataAndKicks() throws Exception {
        start(true, "kickAfterMigrate: true\nkickMessage: \"&aJoin &eagain\"\n");
        files("world", offline("Alice"));
        var login = server.login("Alice", ALICE);
        assertEquals(Result.KICK_OTHER, login.getLoginResult());
        assertEquals("\u00A7aJoin \u00A7eagain", login.getKickMessage());
        assertEquals(offline("Alice").toString(), read("world", 3, ALICE));
        assertEquals(Result.ALLOWED, server.login("Alice", ALICE).getLoginResult());
    }

    @Test
    void loginInOfflineModeMigratesTheUsercacheAccountsData() throws Exception {
        start(false, null);
        files("world", BOB);
        assertEquals(Result.ALLOWED, server.login("Bob", offline("Bob")).getLoginResult());
        assertEquals(BOB.toString(), read("world", 3, offline("Bob")));
        assertTrue(logged.contains("[Migration] Successfully migrated 4 files from " + BOB + " to " + offline("Bob")));
    }

    @Test
    void guardsAnswerBadCommands() throws Exception {
        start(false, null);
        assertEquals("\u00A7cNo permission.", run("uuidmigrate reload", false));
        assertEquals("/uuidmigrate <reload|status|dryrun|migrate> [player]", run("uuidmigrate"));
        assertTrue(run("uuidmigrate status").contains("Usage: /uuidmigrate <status|migrate|dryrun> <player>"));
        assertTrue(run("uuidmigrate foo Alice").contains("Unknown subcommand."));
        assertTrue(run("uuidmigrate migrate Nobody").contains("Could not resolve Source UUID for Nobody."));
        server.stop();
        start(true, null);
        assertTrue(run("uuidmigrate status Nobody").contains("Could not resolve Target UUID for Nobody."));
    }

    @Test
    void worldRulesPickTheFiles() throws Exception {
        String config = "worlds:\n  autoDetect: false\npaths:\n  includeStats: false\n"
                + "  customPaths: [\"custom/{name}/{uuid}.yml\"]\n";
        start(false, config);
        UUID target = offline("Alice");
        files("world", ALICE);
        files("world_the_end", ALICE);
        write("custom/Alice/" + ALICE + ".yml", "home");
        String dryrun = run("uuidmigrate dryrun Alice");
        assertTrue(dryrun.contains(path("world", 0, target)));
        assertTrue(dryrun.contains(path("world_the_end", 0, target)));
        assertFalse(dryrun.contains(path("world", 2, target)));
        assertTrue(dryrun.contains("custom/Alice/" + ALICE + ".yml -> custom/Alice/" + target + ".yml"));
        write(CONFIG, config.replace("paths:", "  includeNetherEnd: false\npaths:"));
        run("uuidmigrate reload");
        assertFalse(run("uuidmigrate dryrun Alice").contains("world_the_end"));
    }

    @Test
    void profileApiResolvesAndCachesOnlineUuids() throws Exception {
        write("plugins/profiles.json", ACCOUNTS);
        HttpServer api = ProfileServer.start(0, new File("plugins/profiles.json"));
        String config = "lookup:\n  useUsercache: false\n  useMojangApi: true\n  cacheTtlMinutes: %d\n"
                + "  mojangApiUrl: http://127.0.0.1:" + api.getAddress().getPort() + "/users/profiles/minecraft/\n";
        start(false, String.format(config, 0));
        assertTrue(run("uuidmigrate status Nobody").contains("Could not resolve Source UUID for Nobody."));
        assertTrue(run("uuidmigrate status Bob").contains("Source (Old): " + BOB));
        write(CONFIG, String.format(config, 1440));
        run("uuidmigrate reload");
        assertTrue(run("uuidmigrate status Alice").contains("Source (Old): " + ALICE));
        api.stop(0);
        assertTrue(run("uuidmigrate status Alice").contains("Source (Old): " + ALICE));
        assertTrue(run("uuidmigrate status Bob").contains("Could not resolve Source UUID for Bob."));
    }

    @Test
    void logLevelSetsThePluginsLoggerAtStartAndReload() throws Exception {
        start(false, "logLevel: WARNING\n");
        assertFalse(logged.contains("UuidMigrate enabled!"));
        for (String level : List.of("INFO", "WARNING", "LOUD")) {
            logged.clear();
            write(CONFIG, "logLevel: " + level + "\n");
            run("uuidmigrate reload");
            assertEquals(!level.equals("WARNING"), logged.stream().anyMatch(line -> line.startsWith("Detected")));
        }
    }
}
