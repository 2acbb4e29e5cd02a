// Stand-in for Bukkit's Player: a client connected to the stand-in Server.
package org.bukkit.entity;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender {

    private final Server server;
    private final String name;

    public Player(Server server, String name) {
        this.server = server;
        this.name   = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /** Offline-mode id: the same name always gives the same id. */
    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.hasPermission(name, permission);
    }

    @Override
    public void sendMessage(String message) {
        server.print("[" + name + "] " + message);
    }

    public boolean isOnline() {
        return server.getOnlinePlayers().contains(this);
    }

    /**
     * Bukkit fires a cancellable PlayerKickEvent first; here the quit follows at once.
     */
    public void kickPlayer(String message) {
        server.print(name + " was kicked: " + message);
        server.quit(this);
    }

    /**
     * Fixed values here; Bukkit gives the measured ping and the client's real address.
     */
    public int getPing() {
        return 0;
    }

    public InetSocketAddress getAddress() {
        return new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
    }
}
