// Stand-in for Bukkit's static entry point: it hands on to the current stand-in server.
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;

public final class Bukkit {

    static Server server;

    public static Server getServer() {
        return server;
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    /** Sends the message to every online player and to the console. */
    public static int broadcastMessage(String message) {
        server.getOnlinePlayers().forEach(player -> player.sendMessage(message));
        server.getConsoleSender().sendMessage(message);
        return server.getOnlinePlayers().size();
    }
}
