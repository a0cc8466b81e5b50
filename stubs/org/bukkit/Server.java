// Stand-in for the Bukkit/Paper server API and for the server itself (stubs/): not a Minecraft server.
// It loads the plug-in named by plugin.yml, fires its login, join and quit events for the players it is
// given and prints what happens. Start: Server MC-VERSION name:protocol[:op] ... (data in ./plugins/).
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final String version;
    private final File pluginsFolder;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final List<Player> onlinePlayers = new CopyOnWriteArrayList<>();
    private Map<?, ?> permissions = Map.of();
    private JavaPlugin plugin;

    public Server(String minecraftVersion, File pluginsFolder) {
        this.version = "stand-in (MC: " + minecraftVersion + ")";
        this.pluginsFolder = pluginsFolder;
        Bukkit.server = this;
    }

    public String getVersion() { return version; }

    public PluginManager getPluginManager() { return pluginManager; }

    public BukkitScheduler getScheduler() { return scheduler; }

    public Collection<Player> getOnlinePlayers() { return Collections.unmodifiableList(onlinePlayers); }

    public int broadcastMessage(String message) {
        onlinePlayers.forEach(p -> p.sendMessage(message));
        return onlinePlayers.size();
    }

    /** A permission's plugin.yml default: true and false hold for all; op, or none declared, for ops only. */
    public boolean permits(String permission, boolean op) {
        Object def = permissions.get(permission) instanceof Map<?, ?> p ? String.valueOf(p.get("default")) : "op";
        return "true".equals(def) || op && !"false".equals(def);
    }

    /** Reads plugin.yml, creates the class its main names, enables it and waits for the tasks that started. */
    public void enable() throws Exception {
        Map<?, ?> description;
        try (InputStream in = Server.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        if (description.get("permissions") instanceof Map<?, ?> declared) permissions = declared;
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.setDataFolder(new File(pluginsFolder, (String) description.get("name")));
        plugin.onEnable();
        scheduler.awaitTasks();
    }

    /** Fires the login event and, when it is allowed, puts the player online and fires the join event. */
    public PlayerLoginEvent login(Player player) {
        PlayerLoginEvent login = new PlayerLoginEvent(player);
        pluginManager.callEvent(login);
        boolean allowed = login.getResult() == PlayerLoginEvent.Result.ALLOWED;
        System.out.println(player.getName() + ": " + login.getResult() + (allowed ? "" : " " + login.getKickMessage()));
        if (allowed) {
            onlinePlayers.add(player);
            pluginManager.callEvent(new PlayerJoinEvent(player));
        }
        return login;
    }

    public void quit(Player player) {
        onlinePlayers.remove(player);
        pluginManager.callEvent(new PlayerQuitEvent(player));
    }

    /** Every online player quits, then the plug-in is disabled. */
    public void stop() {
        onlinePlayers.forEach(this::quit);
        plugin.onDisable();
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(args[0], new File("plugins"));
        server.enable();
        for (int i = 1; i < args.length; i++) {
            String[] player = args[i].split(":");
            server.login(new Player(player[0], Integer.parseInt(player[1]), player.length > 2 && player[2].equals("op")));
        }
        server.stop();
    }
}
