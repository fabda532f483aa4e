// Stand-in for Bukkit's PluginCommand: a command from plugin.yml and the executor it is handed to.
package org.bukkit.command;

public class PluginCommand extends Command {

    private TabExecutor executor;

    public void setExecutor(TabExecutor executor) {
        this.executor = executor;
    }

    public TabExecutor getExecutor() {
        return executor;
    }
}
