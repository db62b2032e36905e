// Stand-in for a Minecraft server with the Bukkit API. It does the host's part for one plug-in:
// loads it from its plugin.yml, ticks 20 times a second on the main thread and takes typed lines
// that act for players (the README lists them). Tests drive it through run() and tick().
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.EnderPearl;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    final Map<String, Player> players = new LinkedHashMap<>();
    final BukkitScheduler scheduler = new BukkitScheduler();
    /** Pearls in flight; one leaves this list on the tick after it is removed. */
    public final List<EnderPearl> pearls = new ArrayList<>();
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final World world = new World();
    private final File workDir;
    private final PrintStream out;
    private File dataFolder;
    private JavaPlugin plugin;
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print("CONSOLE: " + message);
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };

    public Server(File workDir, PrintStream out) {
        this.workDir = workDir;
        this.out = out;
        Bukkit.setServer(this);
    }

    /** Usage: java -jar bukkit-stub-1.0-server.jar PLUGIN.jar, then one line at a time on standard input. */
    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        server.load(new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, Server.class.getClassLoader()));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            long nextTick = System.currentTimeMillis() + 50;
            try {
                for (String line; (line = lines.poll()) != null; ) {
                    if (!server.run(line)) {
                        return;
                    }
                }
                server.tick();
            } catch (RuntimeException e) {
                server.out.println("error: " + e);
            }
            Thread.sleep(Math.max(0, nextTick - System.currentTimeMillis()));
        }
    }

    /** Reads plugin.yml through the loader, makes the main class with its data folder and enables it. */
    public void load(ClassLoader loader) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.get("commands");
        declared.forEach((name, keys) -> commands.put(name, new PluginCommand(name, String.valueOf(keys.get("usage")))));
        dataFolder = new File(new File(workDir, "plugins"), (String) description.get("name"));
        // Only name, main and commands are read, and no onLoad runs before onEnable; Bukkit also
        // requires a version in plugin.yml and calls onLoad first.
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.onEnable();
        out.println(description.get("name") + " enabled");
    }

    /** Acts on one typed line; false once the server has stopped. */
    public boolean run(String line) {
        String[] words = line.trim().split("\\s+");
        switch (words[0]) {
            case "" -> { }
            case "join" -> {
                Player joined = new Player(words[1], words.length > 2 ? location(words, 2) : new Location(world, 0, 64, 0, 0, 0));
                players.put(words[1], joined);
                out.println(words[1] + " joined");
                pluginManager.callEvent(new PlayerJoinEvent(joined));
            }
            case "quit" -> out.println(players.remove(words[1]) != null ? words[1] + " left" : words[1] + " is not online");
            case "tab" -> {
                PluginCommand command = command(words[2]);
                String[] args = words.length > 3 ? Arrays.copyOfRange(words, 3, words.length) : new String[] {""};
                // The completer is called as set, with no fallback; Bukkit uses the executor when
                // no completer is set and the executor is a TabCompleter.
                List<String> offered = command.tabCompleter.onTabComplete(player(words[1]), command, words[2], args);
                if (offered == null) {
                    // The server's own completion: online names that start with the last argument.
                    String last = args[args.length - 1].toLowerCase();
                    offered = players.keySet().stream().filter(name -> name.toLowerCase().startsWith(last)).toList();
                }
                out.println("completions: " + offered);
            }
            case "look" -> {
                Location to = player(words[1]).getLocation();
                to.setYaw(Float.parseFloat(words[2]));
                to.setPitch(Float.parseFloat(words[3]));
                move(words[1], to);
            }
            case "move" -> move(words[1], location(words, 2));
            case "throw" -> {
                Player thrower = player(words[1]);
                Location from = thrower.getLocation();
                EnderPearl pearl = new EnderPearl(thrower, from, from.getDirection().multiply(words.length > 2 ? Double.parseDouble(words[2]) : 1.5));
                pearls.add(pearl);
                pluginManager.callEvent(new ProjectileLaunchEvent(pearl));
            }
            case "where" -> {
                Location at = player(words[1]).getLocation();
                out.println(String.format(Locale.ROOT, "%s is at %.1f %.1f %.1f, yaw %.1f, pitch %.1f",
                        words[1], at.getX(), at.getY(), at.getZ(), at.getYaw() + 0f, at.getPitch() + 0f));
            }
            case "stop" -> {
                // Only onDisable runs; Bukkit also cancels the plug-in's scheduled tasks and
                // unregisters its listeners when disabling it.
                plugin.onDisable();
                out.println("stopped");
                return false;
            }
            default -> {
                if (words[0].startsWith("/")) {
                    dispatch(console, line.trim());
                } else if (words.length > 1 && words[1].startsWith("/")) {
                    dispatch(player(words[0]), line.trim().substring(words[0].length()).trim());
                } else {
                    out.println("unknown line: " + line);
                }
            }
        }
        world.flush(out);
        return true;
    }

    /** One tick: pearls fly, due tasks run, particles are summed up. */
    public void tick() {
        pearls.removeIf(pearl -> !pearl.fly());
        scheduler.tick();
        world.flush(out);
    }

    /** Runs "/label args" for the sender; when the executor returns false the usage is shown. */
    private void dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.substring(1).split("\\s+");
        PluginCommand command = command(words[0]);
        if (!command.executor.onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length))) {
            sender.sendMessage(command.usage);
        }
    }

    /** The player's location changes first, then PlayerMoveEvent fires. */
    private void move(String name, Location to) {
        Player mover = player(name);
        mover.teleport(to);
        pluginManager.callEvent(new PlayerMoveEvent(mover));
    }

    private PluginCommand command(String label) {
        // An unknown label throws IllegalArgumentException here, where Bukkit answers the sender
        // with an unknown-command message.
        PluginCommand command = commands.get(label.toLowerCase());
        if (command == null) {
            throw new IllegalArgumentException("unknown command " + label);
        }
        return command;
    }

    private Player player(String name) {
        Player player = players.get(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private Location location(String[] words, int from) {
        return new Location(world, Double.parseDouble(words[from]), Double.parseDouble(words[from + 1]), Double.parseDouble(words[from + 2]),
                Float.parseFloat(words[from + 3]), Float.parseFloat(words[from + 4]));
    }

    /** Prints a message as a player or the console receives it, colour codes left out. */
    public void print(String message) {
        out.println(message.replaceAll("\u00a7.", ""));
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name);
    }

    public File getDataFolder() {
        return dataFolder;
    }
}
