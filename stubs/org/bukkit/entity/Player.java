// Stand-in for the Bukkit/Paper server API (stubs/): only what ObroRia and the stand-in server call.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;

/** A client that joins the stand-in server with a fixed protocol; what it is told is kept and printed. */
public class Player {
    private final String name;
    private final int protocolVersion;
    private final boolean op;
    private final List<String> messages = new ArrayList<>();

    public Player(String name, int protocolVersion, boolean op) {
        this.name = name;
        this.protocolVersion = protocolVersion;
        this.op = op;
    }

    public UUID getUniqueId() { return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)); }

    public String getName() { return name; }

    /** Paper's: the protocol version the client connected with. */
    public int getProtocolVersion() { return protocolVersion; }

    public boolean hasPermission(String permission) { return Bukkit.getServer().permits(permission, op); }

    public void sendMessage(String message) {
        messages.add(message);
        System.out.println("  to " + name + ": " + message);
    }

    public List<String> getMessages() { return messages; }
}
