// Stand-in for a Bukkit server: loads the plug-in from plugin.yml, lets players join, dispatches commands and ticks timers.
package org.bukkit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.yaml.snakeyaml.Yaml;

public class Server {

    private final Path pluginsFolder;
    private final PluginManager pluginManager = new PluginManager();
    private final CommandSender console = new CommandSender("console", null);
    private final List<Player> players = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<BukkitRunnable> tasks = new ArrayList<>();
    /** Where every message a player or the console gets is printed; null prints nothing. */
    private final PrintStream echo;

    public Server(Path pluginsFolder, PrintStream echo) {
        this.pluginsFolder = pluginsFolder;
        this.echo = echo;
        Bukkit.server = this;
    }

    public String getName() {
        return "Bukkit stand-in";
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public List<Player> getOnlinePlayers() {
        return Collections.unmodifiableList(players);
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name);
    }

    public void echo(String recipient, String message) {
        if (echo != null) echo.println("[" + recipient + "] " + message);
    }

    public void schedule(BukkitRunnable task) {
        tasks.add(task);
    }

    /** Creates the plug-in named by plugin.yml on the class path, registers its commands and enables it. */
    public JavaPlugin load() throws ReflectiveOperationException, IOException {
        Map<String, Object> description;
        try (InputStream in = Server.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, name, pluginsFolder.resolve(name));
        ((Map<?, ?>) description.getOrDefault("commands", Map.of())).keySet()
                .forEach(command -> commands.put(command.toString(), new PluginCommand()));
        plugin.onEnable();
        return plugin;
    }

    public void disable(JavaPlugin plugin) {
        plugin.onDisable();
    }

    /** The player goes online in that world with those permissions, and the join event is delivered. */
    public Player join(String name, String world, String... permissions) {
        Player player = new Player(name, new World(world), Set.of(permissions));
        players.add(player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /** Runs a command line, as typed after the slash. */
    public void dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split(" +");
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
        } else {
            command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        }
    }

    /** Tab completions for a command line; a trailing space means an empty last argument. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) return List.of();
        return command.getExecutor().onTabComplete(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** Advances the clock one tick, running the timers that are due. */
    public void tick() {
        for (BukkitRunnable task : List.copyOf(tasks)) {
            if (!task.tick()) tasks.remove(task);
        }
    }

    /** Runs one console line; false for "stop". */
    private boolean console(String line) {
        String[] words = line.split(" +", 3);
        switch (words[0]) {
            case "stop" -> { return false; }
            case "join" -> {
                String[] args = line.split(" +");
                join(args[1], args[2], Arrays.copyOfRange(args, 3, args.length));
            }
            case "as" -> dispatch(players.stream().filter(p -> p.getName().equals(words[1])).findFirst().orElseThrow(), words[2]);
            case "tab" -> console.sendMessage(String.join(" ", tabComplete(console, line.substring(4))));
            default -> dispatch(console, line);
        }
        return true;
    }

    /**
     * The host's part: loads the plug-in with its data under plugins/, ticks 20 times a second and runs
     * each line read from standard input on the same thread, between ticks, until "stop" or the end of
     * the input.
     */
    public static void main(String[] args) throws Exception {
        Server server = new Server(Path.of("plugins"), System.out);
        JavaPlugin plugin = server.load();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try {
                new BufferedReader(new InputStreamReader(System.in)).lines().forEach(lines::add);
            } finally {
                lines.add("stop");
            }
        });
        reader.setDaemon(true);
        reader.start();
        long nextTick = System.nanoTime();
        while (true) {
            String line = lines.poll(nextTick - System.nanoTime(), TimeUnit.NANOSECONDS);
            if (line == null) {
                server.tick();
                nextTick += 50_000_000L;
                continue;
            }
            try {
                if (!server.console(line)) break;
            } catch (RuntimeException e) {
                System.err.println("Bad console line '" + line + "': " + e);
            }
        }
        server.disable(plugin);
    }
}
