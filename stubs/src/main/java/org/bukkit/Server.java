// Stand-in for the Bukkit server: loads the plug-in that the plugin.yml on the classpath names,
// holds the online players, runs the scheduler at 20 ticks a second and reads console lines
// (see the README): /<command>, as <player> /<command>, tab [as <player>] /<command>,
// perm <player> <permission>, join <player> <brand> [<channel> ...], quit <player>, stop.
package org.bukkit;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRegisterChannelEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * Bukkit's Server is an interface implemented by the server software; here it is a concrete class
 * that also reads the console, runs the scheduler and enables one plug-in itself.
 */
public class Server {

    private final File                       workDir;
    private final PrintStream                out;
    private final Map<String, Player>        players     = new LinkedHashMap<>();
    private final Map<String, Set<String>>   permissions = new HashMap<>();
    private final Map<String, PluginCommand> commands    = new HashMap<>();
    private final BukkitScheduler            scheduler   = new BukkitScheduler();
    private final Messenger                  messenger   = new Messenger();
    private final PluginManager              plugins     = new PluginManager();
    private final BanList                    banList     = new BanList();

    /** The console holds every permission. */
    private final CommandSender console = new CommandSender() {
        @Override public String getName() { return "CONSOLE"; }
        @Override public boolean hasPermission(String permission) { return true; }
        @Override public void sendMessage(String message) { print(message); }
    };

    public Server(File workDir, PrintStream out) {
        this.workDir = workDir;
        this.out     = out;
        Bukkit.server = this;
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), new PrintStream(System.out, true, StandardCharsets.UTF_8));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException e) {
                server.print("Console closed: " + e.getMessage());
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();

        JavaPlugin plugin = server.load();
        server.print("Type stop to shut the server down.");
        boolean stopping = false;
        long nextTick = System.nanoTime();
        while (!stopping || server.scheduler.hasPendingTasks()) {
            nextTick += TimeUnit.MILLISECONDS.toNanos(50);
            for (String line; (line = lines.poll(nextTick - System.nanoTime(), TimeUnit.NANOSECONDS)) != null; ) {
                if (line.trim().equals("stop")) stopping = true;
                else if (!stopping) {
                    try {
                        server.line(line);
                    } catch (RuntimeException e) {
                        server.print("Could not run \"" + line + "\": " + e);
                    }
                }
            }
            server.scheduler.tick();
        }
        plugin.onDisable();
        System.exit(0);
    }

    /** Loads the plug-in, makes its data folder plugins/<name>/ and enables it. */
    @SuppressWarnings("unchecked")
    public JavaPlugin load() throws ReflectiveOperationException, IOException {
        Map<String, Object> description;
        try (InputStream in = Server.class.getResourceAsStream("/plugin.yml")) {
            description = new Yaml().load(in);
        }
        for (Object name : ((Map<Object, Object>) description.getOrDefault("commands", Map.of())).keySet()) {
            commands.put(name.toString().toLowerCase(), new PluginCommand());
        }
        String name = description.get("name").toString();
        File dataFolder = new File(workDir, "plugins/" + name);
        dataFolder.mkdirs();

        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            // Prints the bare message only; Bukkit's plug-in logger puts [PluginName] before each
            // message and the console also shows time and level.
            @Override public void publish(LogRecord record) { print(record.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        });

        JavaPlugin plugin = (JavaPlugin) Class.forName(description.get("main").toString()).getDeclaredConstructor().newInstance();
        plugin.init(this, dataFolder, logger);
        // Bukkit's loader calls onLoad before onEnable; this goes straight to onEnable.
        plugin.onEnable();
        print(name + " " + description.get("version") + " enabled.");
        return plugin;
    }

    /** Runs one console line on the calling thread, which stands for the main thread. */
    public void line(String line) {
        boolean tab = line.startsWith("tab ");
        String text = tab ? line.substring(4) : line.trim();
        CommandSender sender = console;
        if (text.startsWith("as ")) {
            String[] as = text.split(" ", 3);
            sender = online(as[1]);
            if (sender == null) return;
            text = as.length > 2 ? as[2] : "";
        }
        if (text.startsWith("/")) {
            String[] words = text.substring(1).split(" ", -1);
            PluginCommand command = commands.get(words[0].toLowerCase());
            String[] args = Arrays.copyOfRange(words, 1, words.length);
            if (command == null) print("Unknown command: /" + words[0]);
            else if (tab) print(String.join(" ", command.tabComplete(sender, words[0], args)));
            else command.execute(sender, words[0], args);
            return;
        }
        String[] words = text.split(" +");
        switch (words[0]) {
            case "perm" -> permissions.computeIfAbsent(words[1].toLowerCase(), k -> new HashSet<>()).add(words[2]);
            case "join" -> join(words[1], words[2], Arrays.copyOfRange(words, 3, words.length));
            case "quit" -> {
                Player player = online(words[1]);
                if (player != null) quit(player);
            }
            default -> {
                if (!text.isEmpty()) print("Unknown line: " + line);
            }
        }
    }

    /** @return the online player of that name, case ignored; else says so and gives null */
    private Player online(String name) {
        Player player = players.get(name.toLowerCase());
        if (player == null) print("No player online named " + name);
        return player;
    }

    /**
     * The player joins, registers each channel, then sends the brand on minecraft:brand as a client
     * does: a VarInt length, then the UTF-8 bytes. A banned name is refused with the ban's reason.
     */
    private void join(String name, String brand, String[] channels) {
        String reason = banList.getReason(name);
        if (reason != null) {
            print(name + " was refused: " + reason);
            return;
        }
        Player player = new Player(this, name);
        players.put(name.toLowerCase(), player);
        print(name + " joined the game");
        plugins.callEvent(new PlayerJoinEvent(player));
        for (String channel : channels) {
            plugins.callEvent(new PlayerRegisterChannelEvent(player, channel));
        }
        byte[] text = brand.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        int length = text.length;
        for (; length > 0x7F; length >>>= 7) payload.write(length & 0x7F | 0x80);
        payload.write(length);
        payload.writeBytes(text);
        messenger.dispatchIncomingMessage(player, "minecraft:brand", payload.toByteArray());
    }

    public void quit(Player player) {
        players.remove(player.getName().toLowerCase());
        print(player.getName() + " left the game");
        plugins.callEvent(new PlayerQuitEvent(player));
    }

    public void print(String message) {
        out.println(message);
    }

    public boolean hasPermission(String player, String permission) {
        return permissions.getOrDefault(player.toLowerCase(), Set.of()).contains(permission);
    }

    /** @return the online player of that exact name, else one whose name starts with it, case ignored */
    public Player getPlayer(String name) {
        String lower = name.toLowerCase();
        Player exact = players.get(lower);
        if (exact != null) return exact;
        // Among several prefix matches this takes the earliest to join, where a Bukkit server
        // takes the one whose name is closest in length to the prefix.
        return players.values().stream().filter(p -> p.getName().toLowerCase().startsWith(lower)).findFirst().orElse(null);
    }

    public Collection<Player> getOnlinePlayers() {
        return players.values();
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name);
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public Messenger getMessenger() {
        return messenger;
    }

    public PluginManager getPluginManager() {
        return plugins;
    }

    public BanList getBanList() {
        return banList;
    }
}
