/*
 * Sends configured chat messages to players, both when they join and on repeating timers, with
 * settings read from config.yml. onEnable loads the flags and logs config problems, registers the
 * join listener and the command handler, then starts the timers. scheduleAllMessages groups the
 * interval entries by their period in seconds into scheduledMessages and starts one repeating task
 * per group, keeping each task in runningTasks. cancelAllTasks empties both collections, so it
 * must run before any rescheduling or groups would pile up. Join messages are re-read from the
 * config on every join rather than cached.
 */
package com.yourname.automessages999;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class AutoMessages999 extends JavaPlugin implements Listener, TabExecutor {

    // Flags
    private boolean enabled;
    private boolean randomOrder;
    private boolean debugLogging;
    private boolean delayFirstMessage;

    // Operational data
    private final Map<Integer, List<TimedMessage>> scheduledMessages = new HashMap<>();
    /**
     * Every task started by scheduleAllMessages, kept so cancelAllTasks can stop them all on
     * reload, toggle or shutdown.
     */
    private final List<BukkitRunnable> runningTasks = new ArrayList<>();

    @Override
    public void onEnable() {
        // Writes the bundled default config only when none exists, so reloadPluginConfig below
        // always has a file to read.
        saveDefaultConfig();
        reloadPluginConfig();

        getServer().getPluginManager().registerEvents(this, this);
        // Bukkit's command falls back to the executor for tab completion when it implements
        // TabCompleter, so onTabComplete needs no separate registration.
        getCommand("automessages").setExecutor(this);
        scheduleAllMessages();
        getLogger().info("AutoMessages999 has been enabled!");
    }

    @Override
    public void onDisable() {
        cancelAllTasks();
        getLogger().info("AutoMessages999 has been disabled!");
    }

    private void reloadPluginConfig() {
        reloadConfig();
        enabled = getConfig().getBoolean("messages.enabled", true);

        randomOrder = getConfig().getBoolean("settings.random-order", false);
        debugLogging = getConfig().getBoolean("settings.debug-logging", false);
        delayFirstMessage = getConfig().getBoolean("settings.delay-first-message", false);

        // Validate config format
        validateConfig();
    }

    /**
     * Only logs warnings and never stops loading; scheduleAllMessages later skips bad entries or
     * falls back to defaults on its own.
     */
    private void validateConfig() {
        // Validate interval messages
        List<Map<?, ?>> intervalMessages = getConfig().getMapList("messages.interval");
        if (intervalMessages.isEmpty()) {
            getLogger().warning("No interval messages configured in config.yml!");
        }

        for (int i = 0; i < intervalMessages.size(); i++) {
            Map<?, ?> entry = intervalMessages.get(i);
            if (!entry.containsKey("message") || !(entry.get("message") instanceof String)) {
                getLogger().warning("Interval message entry #" + (i + 1) + " missing valid 'message' field.");
            }
            if (!entry.containsKey("interval")) {
                getLogger().warning("Interval message entry #" + (i + 1) + " missing 'interval' field. Defaulting to 20.");
            } else {
                try {
                    // Parsing through toString accepts both a YAML number and a quoted string, so
                    // 30 and "30" both pass, while 2.5 throws and is reported as invalid.
                    int interval = Integer.parseInt(entry.get("interval").toString());
                    if (interval <= 0) {
                        getLogger().warning("Interval message entry #" + (i + 1) + " has non-positive interval: " + interval);
                    }
                } catch (NumberFormatException e) {
                    getLogger().warning("Interval message entry #" + (i + 1) + " has invalid interval: " + entry.get("interval"));
                }
            }
        }

        // Validate join messages
        List<String> joinMessages = getConfig().getStringList("messages.join");
        if (joinMessages.isEmpty()) {
            getLogger().warning("No join messages configured in config.yml!");
        }
    }

    private void cancelAllTasks() {
        runningTasks.forEach(BukkitRunnable::cancel);
        runningTasks.clear();
        // Clearing the groups as well means the next scheduleAllMessages rebuilds them from
        // scratch instead of appending to the old lists.
        scheduledMessages.clear();
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (!enabled) return;
        Player player = event.getPlayer();

        List<JoinMessage> joinMessages = loadJoinMessages();

        if (joinMessages.isEmpty()) {
            getLogger().warning("Join messages list is empty, no join message sent.");
            return;
        }

        // A message with an empty world set applies everywhere; otherwise the player's current
        // world name must match exactly.
        List<JoinMessage> applicableMessages = joinMessages.stream()
                .filter(jm -> jm.worlds.isEmpty() || jm.worlds.contains(player.getWorld().getName()))
                .collect(Collectors.toList());

        if (applicableMessages.isEmpty()) {
            if (debugLogging) {
                getLogger().info("No join messages applicable for world " + player.getWorld().getName());
            }
            return;
        }

        // Limit number of join messages sent
        int maxMessages = getConfig().getInt("messages.join-max-messages", 1);
        // Clamps the limit so that 0 or -3 still sends one message.
        maxMessages = Math.max(1, maxMessages);

        // Randomize order if enabled
        if (randomOrder) {
            Collections.shuffle(applicableMessages);
        }

        int sentCount = 0;
        // Without random order, per-world messages come first, so with the default limit of 1 a
        // world-specific message wins over the general list.
        for (JoinMessage jm : applicableMessages) {
            if (sentCount >= maxMessages) break;
            // Placeholders are replaced before colour codes are translated here, the reverse of
            // the timed messages, so an & in a substituted value is translated too.
            String msg = colorize(replacePlaceholders(jm.message, player));
            player.sendMessage(msg);
            sentCount++;
        }
    }

    /**
     * Builds one JoinMessage per line, per-world entries first with their section key as the
     * single world, then the general messages with no world filter.
     */
    private List<JoinMessage> loadJoinMessages() {
        List<String> rawJoinMessages = getConfig().getStringList("messages.join");
        List<JoinMessage> joinMessages = new ArrayList<>();

        // Support per-world join messages as a map
        ConfigurationSection joinPerWorldSection = getConfig().getConfigurationSection("messages.join-per-world");
        if (joinPerWorldSection != null) {
            for (String worldName : joinPerWorldSection.getKeys(false)) {
                List<String> messages = joinPerWorldSection.getStringList(worldName);
                for (String msg : messages) {
                    joinMessages.add(new JoinMessage(msg, Collections.singleton(worldName)));
                }
            }
        }

        // Add general join messages (no world filter)
        for (String msg : rawJoinMessages) {
            joinMessages.add(new JoinMessage(msg, Collections.emptySet()));
        }

        return joinMessages;
    }

    private void scheduleAllMessages() {
        // Returning before cancelAllTasks leaves any existing tasks running, but each one cancels
        // itself on its next run once it sees enabled is false.
        if (!enabled) return;
        cancelAllTasks();

        List<Map<?, ?>> intervalMessages = getConfig().getMapList("messages.interval");
        if (intervalMessages.isEmpty()) {
            getLogger().warning("No interval messages configured in config.yml!");
            return;
        }

        for (int i = 0; i < intervalMessages.size(); i++) {
            Map<?, ?> entry = intervalMessages.get(i);
            try {
                // A non-string message value throws ClassCastException here, which the catch below
                // turns into a skipped-entry warning, like a missing message or an unparsable
                // interval.
                String message = (String) entry.get("message");
                if (message == null) {
                    throw new IllegalArgumentException("missing 'message' field");
                }
                int interval = 20; // seconds
                if (entry.containsKey("interval")) {
                    interval = Integer.parseInt(entry.get("interval").toString());
                    if (interval <= 0) {
                        getLogger().warning("Interval message #" + (i + 1) + " has non-positive interval: " + interval + ". Using 20.");
                        interval = 20;
                    }
                }

                String permission = null;
                if (entry.containsKey("permission")) {
                    permission = entry.get("permission").toString();
                }

                Set<String> worlds = new HashSet<>();
                if (entry.containsKey("worlds")) {
                    Object worldsObj = entry.get("worlds");
                    // Only a YAML list is read; a single string or any other type leaves the set
                    // empty, which means every world.
                    if (worldsObj instanceof List) {
                        for (Object w : (List<?>) worldsObj) {
                            if (w != null) worlds.add(w.toString());
                        }
                    }
                }

                TimedMessage timedMessage = new TimedMessage(message, permission, worlds);

                // Entries with equal intervals share one list and therefore one task, so they take
                // turns rather than all firing together.
                scheduledMessages.computeIfAbsent(interval, k -> new ArrayList<>()).add(timedMessage);

            } catch (Exception e) {
                getLogger().warning("Skipping invalid interval message entry #" + (i + 1) + ": " + e.getMessage());
            }
        }

        // Schedule each interval group
        scheduledMessages.forEach((interval, messages) -> {
            if (messages.isEmpty()) return;

            if (randomOrder) {
                // The shuffle happens once at scheduling time; the task then walks that fixed
                // order and does not reshuffle.
                Collections.shuffle(messages);
            }

            BukkitRunnable task = new BukkitRunnable() {
                // Position in this group's list; with three messages it goes 0, 1, 2, 0, so one
                // message is sent per run in round-robin order.
                private int currentIndex = 0;

                @Override
                public void run() {
                    if (!enabled) {
                        cancel();
                        return;
                    }

                    if (messages.isEmpty()) return;

                    TimedMessage timedMessage = messages.get(currentIndex);
                    String formatted = colorize(timedMessage.message);

                    // If message has no permission or world restrictions, broadcast globally
                    if (timedMessage.permission == null && timedMessage.worlds.isEmpty()) {
                        // With no player, %player% becomes the literal word Player; the debug log
                        // prints the text before placeholders are filled.
                        Bukkit.broadcastMessage(replacePlaceholders(formatted, null));
                        if (debugLogging) getLogger().info("Broadcasted message: " + formatted);
                    } else {
                        // Filter recipients by permission and world
                        for (Player player : Bukkit.getOnlinePlayers()) {
                            if ((timedMessage.permission == null || player.hasPermission(timedMessage.permission)) &&
                                (timedMessage.worlds.isEmpty() || timedMessage.worlds.contains(player.getWorld().getName()))) {
                                player.sendMessage(replacePlaceholders(formatted, player));
                            }
                        }
                        if (debugLogging) getLogger().info("Sent message with permission/world filter: " + formatted);
                    }

                    // Counts each run of this message, whether or not any online player matched
                    // the filters.
                    timedMessage.incrementSentCount();

                    currentIndex = (currentIndex + 1) % messages.size();
                }
            };

            // Bukkit timers run in ticks at 20 per second, so a 30-second interval becomes 600
            // ticks; the long literal keeps the multiplication in long.
            long intervalTicks = interval * 20L;
            // With the delay flag the first send waits one full period; otherwise a delay of 0
            // sends it right after scheduling.
            long initialDelay = delayFirstMessage ? intervalTicks : 0L;
            task.runTaskTimer(this, initialDelay, intervalTicks);

            runningTasks.add(task);
        });
    }

    // Replace placeholders like %player%, %online%, %time%, etc.
    private String replacePlaceholders(String message, Player player) {
        String replaced = message;

        if (player != null) {
            replaced = replaced.replace("%player%", player.getName());
        } else {
            replaced = replaced.replace("%player%", "Player");
        }

        replaced = replaced.replace("%online%", String.valueOf(Bukkit.getOnlinePlayers().size()));
        replaced = replaced.replace("%server%", Bukkit.getServer().getName());

        // Time placeholder
        String time = new SimpleDateFormat("HH:mm:ss").format(new Date());
        replaced = replaced.replace("%time%", time);

        return replaced;
    }

    private String colorize(String text) {
        // Turns &-prefixed codes such as &a into Minecraft colour codes; other text is unchanged.
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            sender.sendMessage(colorize("&6AutoMessages999 &7- &eUsage:"));
            sender.sendMessage(colorize("&e/automessages reload &7- Reload the config"));
            sender.sendMessage(colorize("&e/automessages toggle &7- Enable/disable automated messages"));
            return true;
        }

        // Matching ignores case, so RELOAD and Reload both reach the reload branch.
        String sub = args[0].toLowerCase(Locale.ROOT);

        switch (sub) {
            case "reload":
                if (!sender.hasPermission("automessages.reload")) {
                    sender.sendMessage(colorize("&cYou do not have permission to reload AutoMessages."));
                    return true;
                }
                reloadPluginConfig();
                // reloadPluginConfig only rereads flags; the timers are rebuilt here, and
                // scheduleAllMessages cancels the old tasks itself before starting new ones.
                scheduleAllMessages();
                sender.sendMessage(colorize("&aAutoMessages config reloaded and messages rescheduled."));
                getLogger().info(sender.getName() + " reloaded AutoMessages config.");
                return true;

            case "toggle":
                if (!sender.hasPermission("automessages.toggle")) {
                    sender.sendMessage(colorize("&cYou do not have permission to toggle AutoMessages."));
                    return true;
                }
                enabled = !enabled;
                // Writing the new value back makes the toggle survive restarts and reloads, since
                // reloadPluginConfig reads messages.enabled.
                getConfig().set("messages.enabled", enabled);
                saveConfig();

                if (enabled) {
                    scheduleAllMessages();
                    sender.sendMessage(colorize("&aAutoMessages enabled."));
                    getLogger().info(sender.getName() + " enabled AutoMessages.");
                } else {
                    // Cancelling right away stops the timers now instead of waiting for each task
                    // to see the flag on its next run.
                    cancelAllTasks();
                    sender.sendMessage(colorize("&cAutoMessages disabled."));
                    getLogger().info(sender.getName() + " disabled AutoMessages.");
                }
                return true;

            default:
                sender.sendMessage(colorize("&cUnknown subcommand. Use /automessages reload or /automessages toggle."));
                return true;
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            List<String> subs = Arrays.asList("reload", "toggle");
            // Offers subcommands that start with the typed text, so "re" gives reload and an empty
            // argument gives both.
            return subs.stream()
                    .filter(s -> s.startsWith(args[0].toLowerCase(Locale.ROOT)))
                    .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    /**
     * One interval entry after parsing; a null permission and an empty world set together mean a
     * global broadcast.
     */
    private static class TimedMessage {
        final String message;
        final String permission;
        final Set<String> worlds;

        /**
         * Counts how many times the task has run this message.
         */
        private int sentCount = 0;

        TimedMessage(String message, String permission, Set<String> worlds) {
            this.message = message;
            this.permission = permission;
            this.worlds = worlds;
        }

        void incrementSentCount() {
            sentCount++;
        }

        int getSentCount() {
            return sentCount;
        }
    }

    /**
     * One join line; an empty world set marks a general message shown in any world.
     */
    private static class JoinMessage {
        final String message;
        final Set<String> worlds;

        JoinMessage(String message, Set<String> worlds) {
            this.message = message;
            this.worlds = worlds;
        }
    }
}
