// Stand-in for Bukkit's CommandSender, also the console: it keeps what it is sent for the host to read.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;

public class CommandSender {

    private final String name;
    /** Null for the console, which has every permission. */
    private final Set<String> permissions;
    private final List<String> received = new ArrayList<>();

    public CommandSender(String name, Set<String> permissions) {
        this.name = name;
        this.permissions = permissions;
    }

    public String getName() {
        return name;
    }

    public boolean hasPermission(String permission) {
        return permissions == null || permissions.contains(permission);
    }

    public void sendMessage(String message) {
        received.add(message);
        Bukkit.getServer().echo(name, message);
    }

    public List<String> getReceived() {
        return received;
    }
}
