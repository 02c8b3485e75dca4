// Stand-in of a game server that runs Bukkit plug-ins: it loads each plug-in jar in plugins/, ticks the scheduler
// 20 times a second on its main thread and takes lines typed at its console, as the README lists them.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    public final PrintStream out;
    public final Map<String, Player> players = new ConcurrentHashMap<>();
    public final Map<String, Command> commands = new HashMap<>();
    public final PluginManager pluginManager = new PluginManager();
    public final BukkitScheduler scheduler = new BukkitScheduler();
    /** The data folder of the plug-in being made, read by JavaPlugin's constructor. */
    public File loadingDataFolder;
    private final File folder;
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            out.println(message);
        }

        // The console is granted every permission here, while Bukkit's console, though an
        // operator, is still refused a permission that is declared with default false.
        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };
    private volatile boolean running = true;

    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        Bukkit.setServer(this);
    }

    /** Loads a plug-in from a jar, or a folder laid out like one, and enables it. */
    @SuppressWarnings("unchecked")
    public void load(File file) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[]{file.toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        ((Map<String, Object>) description.getOrDefault("commands", Map.of())).keySet()
                .forEach(name -> commands.put(name.toLowerCase(), new Command()));
        ((Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of()))
                .forEach((name, permission) -> permissionDefaults.put(name, String.valueOf(permission.get("default"))));
        loadingDataFolder = new File(folder, "plugins/" + description.get("name"));
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getConstructor().newInstance();
        plugins.add(plugin);
        // Each plug-in is enabled as soon as its jar is loaded, in the order the folder lists
        // them, whereas Bukkit first loads every plug-in and then enables them in an order that
        // honours depend and softdepend.
        plugin.onEnable();
    }

    /** As in Bukkit, a permission that no plug-in declares is given to operators. */
    public String permissionDefault(String permission) {
        return permissionDefaults.getOrDefault(permission, "op");
    }

    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        Command command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command: " + words[0]);
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public void tick() {
        scheduler.tick();
    }

    /** Takes one console line; see the README. */
    public void handle(String line) {
        String[] words = line.trim().split(" ", 3);
        Player player = words.length > 1 ? players.get(words[1]) : null;
        switch (words[0]) {
            case "join" -> {
                Player joined = new Player(words[1], new InetSocketAddress(words[2], 25565));
                players.put(words[1], joined);
                pluginManager.callEvent(new PlayerJoinEvent(joined));
            }
            // Unlike Bukkit, leaving fires no PlayerQuitEvent: the player is only dropped from the
            // map.
            case "quit" -> players.remove(words[1]);
            case "stop" -> {
                plugins.forEach(JavaPlugin::onDisable);
                running = false;
            }
            case "op", "say", "move", "interact", "drop", "damage" -> {
                if (player == null) out.println("No player is online under that name.");
                else if (words[0].equals("op")) player.setOp(true);
                else playerEvent(player, words[0], words.length > 2 ? words[2] : "");
            }
            default -> dispatch(console, line.trim());
        }
    }

    private void playerEvent(Player player, String action, String text) {
        Event event = switch (action) {
            // Chat is called here on the main thread, while Bukkit fires AsyncPlayerChatEvent for
            // a player's chat from a separate thread.
            case "say" -> text.startsWith("/") ? new PlayerCommandPreprocessEvent(player, text) : new AsyncPlayerChatEvent(player);
            case "move" -> new PlayerMoveEvent(player);
            case "interact" -> new PlayerInteractEvent(player);
            case "drop" -> new PlayerDropItemEvent(player);
            default -> new EntityDamageEvent(player);
        };
        if (pluginManager.callEvent(event).isCancelled()) {
            out.println(action + " " + player.getName() + ": cancelled");
        } else if (event instanceof PlayerCommandPreprocessEvent) {
            dispatch(player, text.substring(1));
        } else {
            out.println(action.equals("say") ? "<" + player.getName() + "> " + text : action + " " + player.getName() + ": done");
        }
    }

    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        Server server = new Server(new File("."), out);
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars != null ? jars : new File[0]) server.load(jar);
        out.println("Started with " + server.plugins.size() + " plug-in(s). Type 'stop' to stop.");
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            try {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
                // the console is gone: stop as at its end
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        for (long nextTick = System.nanoTime(); server.running; ) {
            String line = lines.poll(Math.max(0, nextTick - System.nanoTime()), TimeUnit.NANOSECONDS);
            if (line != null) {
                try {
                    if (!line.isBlank()) server.handle(line);
                } catch (RuntimeException e) {
                    out.println("Could not run '" + line + "': " + e);
                }
            } else {
                server.tick();
                nextTick += 50_000_000L;
            }
        }
        System.exit(0);
    }
}
