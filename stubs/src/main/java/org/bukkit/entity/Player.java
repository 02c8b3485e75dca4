// Stand-in of the Bukkit API: a player connected to the stand-in server, who sees what is sent to them on its console.
package org.bukkit.entity;

import java.net.InetSocketAddress;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender {
    private final String name;
    private final InetSocketAddress address;
    private boolean op;

    public Player(String name, InetSocketAddress address) {
        this.name = name;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public InetSocketAddress getAddress() {
        return address;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    @Override
    public void sendMessage(String message) {
        Bukkit.getServer().out.println("[" + name + "] " + message);
    }

    @Override
    public boolean hasPermission(String permission) {
        String def = Bukkit.getServer().permissionDefault(permission);
        return def.equals("true") || def.equals(op ? "op" : "not op");
    }

    /**
     * Removes the player at once and calls no event, whereas Bukkit fires PlayerKickEvent and then
     * PlayerQuitEvent.
     */
    public void kickPlayer(String message) {
        Bukkit.getServer().out.println("[" + name + " kicked] " + message);
        Bukkit.getServer().players.remove(name);
    }
}
