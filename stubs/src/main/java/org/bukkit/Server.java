// Stand-in for a Bukkit server: run in a server folder (its working directory and world container), it reads
// server.properties, loads plugins/*.jar by their plugin.yml and runs console lines from standard input:
// "<command> [args...]", "login <name> [uuid]" and "stop".
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {

    private final File folder;
    private final boolean onlineMode;
    private final List<World> worlds = new ArrayList<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();

    public Server(File folder) throws IOException {
        this.folder = folder;
        Properties properties = new Properties();
        File file = new File(folder, "server.properties");
        if (file.exists()) {
            try (Reader reader = Files.newBufferedReader(file.toPath())) {
                properties.load(reader);
            }
        }
        onlineMode = Boolean.parseBoolean(properties.getProperty("online-mode", "true"));
        String level = properties.getProperty("level-name", "world");
        // Always lists the main, nether and end worlds, whatever else server.properties says; a
        // Bukkit server lists only the worlds it has loaded, so there allow-nether=false drops the
        // nether world.
        for (String name : List.of(level, level + "_nether", level + "_the_end")) {
            worlds.add(() -> name);
        }
        Bukkit.setServer(this);
    }

    public boolean getOnlineMode() {
        return onlineMode;
    }

    public List<World> getWorlds() {
        return worlds;
    }

    public File getWorldContainer() {
        return folder;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    /** Loads and enables the plug-in whose plugin.yml the class loader holds. */
    @SuppressWarnings("unchecked")
    public JavaPlugin load(ClassLoader classLoader) throws ReflectiveOperationException, IOException {
        Map<String, Object> description;
        try (InputStream in = classLoader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = description.get("name").toString();
        Map<String, PluginCommand> declared = new HashMap<>();
        ((Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of()))
                .forEach((label, entry) -> declared.put(label, new PluginCommand(entry.get("usage").toString())));
        commands.putAll(declared);
        JavaPlugin plugin = (JavaPlugin) classLoader.loadClass(description.get("main").toString())
                .getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(folder, "plugins/" + name), declared);
        plugin.onEnable();
        plugins.add(plugin);
        return plugin;
    }

    /** Runs a command line on the main thread as the sender, and waits for all that it schedules. */
    public void command(CommandSender sender, String line) throws InterruptedException {
        String[] words = line.trim().split("\\s+");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command. Commands: " + commands.keySet() + ", login <name> [uuid], stop");
            return;
        }
        scheduler.runTask(null, () -> command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length)));
        scheduler.awaitIdle();
    }

    /** Fires a pre-login event at the listeners off the main thread and returns it once handled. */
    public AsyncPlayerPreLoginEvent login(String name, UUID uuid) throws InterruptedException {
        AsyncPlayerPreLoginEvent event = new AsyncPlayerPreLoginEvent(name, uuid);
        scheduler.runTaskAsynchronously(null, () -> pluginManager.callEvent(event));
        scheduler.awaitIdle();
        return event;
    }

    public void stop() throws InterruptedException {
        scheduler.awaitIdle();
        for (JavaPlugin plugin : plugins) {
            plugin.onDisable();
        }
        plugins.clear();
        scheduler.shutdown();
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        Server server = new Server(new File("."));
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            server.load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader()));
        }
        CommandSender console = new CommandSender() {
            public boolean hasPermission(String permission) {
                return true;
            }

            public void sendMessage(String message) {
                System.out.println(ChatColor.stripColor(message));
            }
        };
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("login") && words.length > 1) {
                UUID uuid = words.length > 2 ? UUID.fromString(words[2])
                        : UUID.nameUUIDFromBytes(("OfflinePlayer:" + words[1]).getBytes(StandardCharsets.UTF_8));
                AsyncPlayerPreLoginEvent event = server.login(words[1], uuid);
                System.out.println(event.getLoginResult() == AsyncPlayerPreLoginEvent.Result.ALLOWED
                        ? words[1] + " (" + uuid + ") logged in."
                        : words[1] + " was kicked: " + ChatColor.stripColor(event.getKickMessage()));
            } else if (!line.isBlank()) {
                server.command(console, line);
            }
        }
        server.stop();
    }
}
