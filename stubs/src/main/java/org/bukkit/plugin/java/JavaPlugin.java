// Stand-in for Bukkit's JavaPlugin: the data folder, config.yml, logger and commands the server gives a plug-in.
package org.bukkit.plugin.java;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;

public abstract class JavaPlugin {

    private Server server;
    private Path configFile;
    private Logger logger;
    private ConfigurationSection config;

    /** Called by the server right after it creates the plug-in. */
    public void init(Server server, String name, Path dataFolder) {
        this.server = server;
        this.configFile = dataFolder.resolve("config.yml");
        this.logger = Logger.getLogger(name);
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public Server getServer() {
        return server;
    }

    public PluginCommand getCommand(String name) {
        return server.getPluginCommand(name);
    }

    public Logger getLogger() {
        return logger;
    }

    /** Copies the plug-in's own config.yml into its data folder unless one is there. */
    public void saveDefaultConfig() {
        if (Files.exists(configFile)) return;
        try (InputStream in = getClass().getResourceAsStream("/config.yml")) {
            Files.createDirectories(configFile.getParent());
            Files.copy(in, configFile);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void reloadConfig() {
        config = ConfigurationSection.load(configFile);
    }

    public ConfigurationSection getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void saveConfig() {
        getConfig().save(configFile);
    }
}
