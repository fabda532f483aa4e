/*
 * Runs the plugin end to end against the Server in org.bukkit. Each test may write config.yml into
 * a temporary plugins folder, and the Server loads and enables the plugin named by plugin.yml.
 * Tests then advance time with ticks, join players and dispatch command lines. Assertions read
 * what each CommandSender received, the config file on disk, and the records caught by a filter on
 * the plugin's logger. Intervals in the config are seconds at 20 ticks each, so interval 2 first
 * fires on tick 40.
 */
package com.yourname.automessages999;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each test loads the plugin through the stand-in server from plugin.yml, as the console start does. */
class AutoMessages999Test {

    @TempDir
    Path dir;
    private Server server;
    private JavaPlugin plugin;
    private CommandSender console;
    private final List<String> log = new ArrayList<>();
    /**
     * Holding this logger keeps the instance the plugin gets from Logger.getLogger under its
     * plugin.yml name, so the filter set on it sees the plugin's records.
     */
    private final Logger logger = Logger.getLogger("AutoMessages999");

    @AfterEach
    void stopLogging() {
        // The named logger is shared by every test in the JVM, so the filter must go, or a later
        // test's records would land in an earlier test's list.
        logger.setFilter(null);
    }

    /** Writes config.yml to the data folder first, unless config is null, then loads and enables. */
    private void start(String config) throws Exception {
        if (config != null) writeConfig(config);
        // The filter returns the result of add, which is true, so records are still published as
        // usual.
        logger.setFilter(record -> log.add(record.getMessage()));
        // The constructor sets the static Bukkit server, so each test replaces the previous one;
        // null echo prints nothing.
        server = new Server(dir, null);
        console = server.getConsoleSender();
        plugin = server.load();
    }

    private Path configFile() {
        // The data folder is the plugins folder plus the plugin's name.
        return dir.resolve("AutoMessages999/config.yml");
    }

    private void writeConfig(String config) throws Exception {
        Files.createDirectories(configFile().getParent());
        Files.writeString(configFile(), config);
    }

    private void ticks(int count) {
        for (int i = 0; i < count; i++) server.tick();
    }

    @Test
    void enableWritesDefaultConfigAndDisableStopsTimers() throws Exception {
        start(null);
        // With no file present, saveDefaultConfig copies the bundled resource byte for byte.
        assertEquals(new String(getClass().getResourceAsStream("/config.yml").readAllBytes()), Files.readString(configFile()));
        ticks(1);
        assertTrue(console.getReceived().get(0).startsWith("§6Welcome to Bukkit stand-in! §e0 players online at "));
        // Besides the line from tick 1, 1200 ticks (a minute) add nothing, which shows that
        // onDisable cancelled every timer.
        server.disable(plugin);
        ticks(1200);
        assertEquals(1, console.getReceived().size());
    }

    @Test
    void badEntriesAreSkippedAndOneIntervalRotatesOnOneTimer() throws Exception {
        start("""
                messages:
                  interval:
                    - {message: "&aOne %player% %online% %server%", interval: 5}
                    - {message: Two, interval: 5}
                    - {message: Missing}
                    - {message: Zero, interval: 0}
                    - {interval: 5}
                    - {message: Bad, interval: soon}
                """);
        // &a becomes §a, and the placeholders fill in as the console's name, zero online and the
        // server name.
        String one = "§aOne Player 0 Bukkit stand-in";
        ticks(1);
        // Two messages fire on tick 1 in an order this does not fix, so they are compared as a
        // set.
        assertEquals(Set.of(one, "Missing"), Set.copyOf(console.getReceived()));
        ticks(399);
        // After tick 1, the shared 100-tick timer gives Two on tick 101, One on tick 201 and Two
        // on tick 301.
        assertEquals(List.of("Two", one, "Two"), console.getReceived().subList(2, console.getReceived().size()));
        ticks(1);
        // Zero appears only on tick 401. Only the entry without a message and the entry with a
        // non-numeric interval are logged as skipped.
        assertTrue(console.getReceived().contains("Zero"));
        assertEquals(2, log.stream().filter(line -> line.startsWith("Skipping invalid interval message entry #")).count());
    }

    @Test
    void filteredMessagesReachOnlyPlayersWithThePermissionInTheWorlds() throws Exception {
        start("""
                messages:
                  interval:
                    - {message: "&b%player% %online% %time%", interval: 1, permission: vip}
                    - {message: Nether, interval: 2, worlds: [world_nether]}
                """);
        Player ada = server.join("ada", "world", "vip");
        Player bob = server.join("bob", "world_nether");
        Player cy = server.join("cy", "world");
        ticks(1);
        assertEquals(1, ada.getReceived().size());
        // %online% is 3 because all three players joined before the first tick.
        assertTrue(ada.getReceived().get(0).matches("§bada 3 \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(List.of("Nether"), bob.getReceived());
        assertEquals(List.of(), cy.getReceived());
        // Filtered messages go to the matching players only and never reach the console.
        assertEquals(List.of(), console.getReceived());
    }

    @Test
    void delayFirstMessageWaitsOneIntervalAndDebugLoggingLogsTheSend() throws Exception {
        start("""
                messages:
                  interval:
                    - {message: Later, interval: 2}
                settings:
                  delay-first-message: true
                  debug-logging: true
                """);
        ticks(39);
        // With the delay, the first run waits one full interval (40 ticks) rather than firing on
        // tick 1.
        assertEquals(List.of(), console.getReceived());
        ticks(1);
        assertEquals(List.of("Later"), console.getReceived());
        assertTrue(log.contains("Broadcasted message: Later"));
    }

    @Test
    void joinSendsPerWorldLinesBeforeGeneralOnesUpToTheLimit() throws Exception {
        start("""
                messages:
                  join: ["G1 %player%", G2]
                  join-per-world:
                    world_nether: ["&cN1", N2]
                  join-max-messages: 3
                """);
        // Join messages are sent inside the join event, so they are already received when join
        // returns. The limit of 3 cuts after the first general line.
        assertEquals(List.of("§cN1", "N2", "G1 bob"), server.join("bob", "world_nether").getReceived());
        assertEquals(List.of("G1 ada", "G2"), server.join("ada", "world").getReceived());

        writeConfig("""
                messages:
                  join: [G1]
                  join-per-world:
                    world_nether: [N1]
                  join-max-messages: 0
                """);
        server.dispatch(console, "automessages reload");
        // After the reload, a limit of 0 still lets the first per-world line through and no
        // general line.
        assertEquals(List.of("N1"), server.join("cy", "world_nether").getReceived());
    }

    @Test
    void noArgumentPrintsUsageAndUnknownSubcommandIsRefused() throws Exception {
        start(null);
        server.dispatch(console, "automessages");
        server.dispatch(console, "automessages what");
        assertEquals(List.of("§6AutoMessages999 §7- §eUsage:", "§e/automessages reload §7- Reload the config",
                "§e/automessages toggle §7- Enable/disable automated messages",
                "§cUnknown subcommand. Use /automessages reload or /automessages toggle."), console.getReceived());
    }

    @Test
    void reloadNeedsItsPermissionAndReschedulesFromTheFile() throws Exception {
        // ticks(1) below sends Old once. Only one Old in the final list shows that reload
        // cancelled the old timer.
        start("messages: {interval: [{message: Old, interval: 1}]}");
        ticks(1);
        writeConfig("messages: {interval: [{message: New, interval: 1}]}");
        Player bob = server.join("bob", "world");
        server.dispatch(bob, "automessages reload");
        assertEquals(List.of("§cYou do not have permission to reload AutoMessages."), bob.getReceived());
        server.dispatch(console, "automessages reload");
        ticks(20);
        // The New timer starts over and fires on the first tick after the reload.
        assertEquals(List.of("Old", "§aAutoMessages config reloaded and messages rescheduled.", "New"), console.getReceived());
    }

    @Test
    void toggleNeedsItsPermissionAndWritesTheFlagThatReloadReadsBack() throws Exception {
        start("""
                messages:
                  interval: [{message: Tick, interval: 1}]
                  join: [Hi]
                """);
        Player bob = server.join("bob", "world");
        server.dispatch(bob, "automessages toggle");
        // Hi comes from the join itself; the refusal follows.
        assertEquals(List.of("Hi", "§cYou do not have permission to toggle AutoMessages."), bob.getReceived());

        server.dispatch(console, "automessages toggle");
        assertTrue(Files.readString(configFile()).contains("enabled: false"));
        server.dispatch(console, "automessages reload");
        ticks(40);
        // The reload read back enabled: false, so neither timers nor join messages run.
        assertEquals(List.of(), server.join("cy", "world").getReceived());

        server.dispatch(console, "automessages toggle");
        assertTrue(Files.readString(configFile()).contains("enabled: true"));
        // Toggling back on resumes the timer without a reload; Tick arrives on the next tick.
        ticks(1);
        assertEquals(List.of("§cAutoMessages disabled.", "§aAutoMessages config reloaded and messages rescheduled.",
                "§aAutoMessages enabled.", "Tick"), console.getReceived());
    }

    @Test
    void tabCompletesTheFirstArgumentByWhatWasTyped() throws Exception {
        start(null);
        // A trailing space yields an empty first argument, which matches both subcommands.
        assertEquals(List.of("reload", "toggle"), server.tabComplete(console, "automessages "));
        // The T shows that matching ignores case.
        assertEquals(List.of("toggle"), server.tabComplete(console, "automessages T"));
        // Nothing is offered past the first argument.
        assertEquals(List.of(), server.tabComplete(console, "automessages reload "));
    }
}
