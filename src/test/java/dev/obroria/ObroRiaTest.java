/*
 * Tests the ObroRia plug-in end to end. Each test writes a config.yml into a fresh temporary
 * plugins folder, enables a new org.bukkit.Server over it and logs in players with chosen protocol
 * numbers. It then checks kick messages, chat messages, the plug-in's log records and the files it
 * writes. The log is captured by a handler attached to the logger named ObroRia for the length of
 * each test.
 */
package dev.obroria;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import com.sun.net.httpserver.HttpServer;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each test loads the plug-in as the stand-in server of stubs/ does and plays players against it. */
class ObroRiaTest {
    /**
     * Prepended to a config to turn manifest fetching off; the manifest test still expects such a
     * start to read latest and snapshot from the cached file.
     */
    private static final String OFF = "fetch-mojang-manifest: false\n";
    /**
     * Protocol values offset from Integer.MIN_VALUE; the tests expect the plug-in to treat the
     * first as a Bedrock client and the second as a Preview client.
     */
    private static final int BEDROCK_800 = Integer.MIN_VALUE + 800, PREVIEW_801 = Integer.MIN_VALUE + 801;

    /**
     * JUnit supplies a new directory per test, so every test starts with no config, stats or
     * version cache left by another.
     */
    @TempDir Path plugins;
    /**
     * JavaPlugin names its logger after the plug-in class's simple name, so this lookup returns
     * the logger the plug-in writes to.
     */
    private final Logger logger = Logger.getLogger("ObroRia");
    /**
     * Copy-on-write because records may come from threads started through
     * BukkitScheduler.runTaskAsynchronously.
     */
    private final List<String> log = new CopyOnWriteArrayList<>();
    private final Handler capture = new Handler() {
        // Keeps the raw message with no formatting, so assertions compare the exact text,
        // including the [ObroRia] prefix the plug-in puts there.
        @Override public void publish(LogRecord r) { log.add(r.getMessage()); }
        @Override public void flush() {}
        @Override public void close() {}
    };

    @BeforeEach void captureLog() { logger.addHandler(capture); }

    /**
     * The logger is shared by name across tests, so each handler is removed to stop it collecting
     * records from later tests.
     */
    @AfterEach void releaseLog() { logger.removeHandler(capture); }

    /**
     * With 1.20.4 the tests expect a server protocol of 765, shown as 1.20.3 / 1.20.4.
     */
    private Server start(String config) throws Exception { return start("1.20.4", config); }

    private Server start(String minecraftVersion, String config) throws Exception {
        // Written before enable, so saveDefaultConfig finds the file and leaves it as given.
        Files.writeString(Files.createDirectories(plugins.resolve("ObroRia")).resolve("config.yml"), config);
        // Each new Server makes itself the one Bukkit returns, so later calls through Bukkit reach
        // the latest server.
        Server server = new Server(minecraftVersion, plugins.toFile());
        server.enable();
        return server;
    }

    /** Logs a player in (and joins it when let in); returns the kick message, empty when let in. */
    private static String kick(Server server, int protocol) {
        // A login that is let in keeps the event's default kick message, the empty string. The
        // name P plus the protocol is what the log lines show, as in P765.
        return server.login(new Player("P" + protocol, protocol, false)).getKickMessage();
    }

    /** Logs a player in and returns what it was told. */
    private static List<String> told(Server server, int protocol) {
        Player player = new Player("P" + protocol, protocol, false);
        server.login(player);
        return player.getMessages();
    }

    private static Properties properties(Path file) throws Exception {
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(file)) { properties.load(in); }
        return properties;
    }

    private String logged(String part) {
        // Returns the first matching record, or the empty string when none matches, so a missing
        // line fails an equality check rather than throwing.
        return log.stream().filter(line -> line.contains(part)).findFirst().orElse("");
    }

    @Test
    void startWritesDefaultConfigAndLogsReadyThenDisabled() throws Exception {
        // No config is written here, so enabling copies the shipped resource, which the next
        // assertion compares with the written file.
        Server server = new Server("1.20.4", plugins.toFile());
        server.enable();
        try (InputStream shipped = ObroRia.class.getResourceAsStream("/config.yml")) {
            assertEquals(new String(shipped.readAllBytes()), Files.readString(plugins.resolve("ObroRia/config.yml")));
        }
        // With the default config the minimum is 1.8 and no maximum is set.
        assertTrue(logged("Ready.").contains("Server=1.20.3 / 1.20.4 | Min=1.8 / 1.8.x | Max=unlimited"), log::toString);
        assertEquals("", kick(server, 765));
        server.stop();
        // The last record after stop must be the one onDisable logs.
        assertEquals("[ObroRia] Disabled.", log.get(log.size() - 1));
    }

    @Test
    void serverProtocolComesFromTheMinecraftVersion() throws Exception {
        start("1.21", OFF);
        start("1.21.99", OFF);
        start("Beta", OFF);
        // Each start logs one Ready line, in start order.
        List<String> ready = log.stream().filter(line -> line.contains("Ready.")).toList();
        assertTrue(ready.get(0).contains("Server=1.21 / 1.21.1 |"), ready::toString);
        assertTrue(ready.get(1).contains("Server=1.21.10 / 1.21.11 |"), ready::toString);
        // Both 1.21.99 and the unparsable Beta are expected to land on the 1.21.10 / 1.21.11
        // entry.
        assertTrue(ready.get(2).contains("Server=1.21.10 / 1.21.11 |"), ready::toString);
    }

    @Test
    void allowListComesBeforeBlockListThenMax() throws Exception {
        // 47 is on both lists and 766 is above the maximum, so the messages show the order: allow
        // list, then block list, then max.
        Server server = start(OFF + "allowed-protocols: [47, 765, 766]\nblocked-protocols: [47]\nmax-protocol: 765\n");
        assertEquals("§cYour version §e1.8 / 1.8.x §cis not allowed.", kick(server, 47));
        // 340 is not on the allow list, so it gets the same not-allowed message as a blocked
        // version.
        assertEquals("§cYour version §e1.12.2 §cis not allowed.", kick(server, 340));
        assertEquals("", kick(server, 765));
        assertEquals("§cYour version §e1.20.5 / 1.20.6 §cis not yet supported.\n§7Max: §e1.20.3 / 1.20.4", kick(server, 766));
        assertEquals("[ObroRia] DENY  | P766 | 1.20.5 / 1.20.6 | proto=766", logged("P766"));
        assertEquals("[ObroRia] ALLOW | P765 | 1.20.3 / 1.20.4 | proto=765", logged("P765"));
    }

    @Test
    void minWithNoMaxFillsEveryPlaceholderAndLogsNothingWhenOff() throws Exception {
        // Min 107 shows as 1.9; with no max, no manifest and no cache, the placeholders read
        // unlimited and unknown.
        Server server = start(OFF + "min-protocol: 107\nlog-versions: false\n"
                + "kick-message-old: '&c{version}|{protocol}|{minVersion}|{maxVersion}|{latest}|{snapshot}'\n");
        assertEquals("§c1.8 / 1.8.x|47|1.9|unlimited|unknown|unknown", kick(server, 47));
        // With no maximum, even 9000 is let in.
        assertEquals("", kick(server, 9000));
        assertEquals("", logged("ALLOW") + logged("DENY"));
    }

    @Test
    void outOfRangeMinAndMaxFallBack() throws Exception {
        // Both values are out of range: min falls back to 1.8 and max to -1, which the Ready line
        // shows as unlimited.
        start(OFF + "min-protocol: 0\nmax-protocol: 20\n");
        assertTrue(logged("Ready.").contains("Min=1.8 / 1.8.x | Max=unlimited"), log::toString);
        assertEquals("[ObroRia] max-protocol invalid, resetting to -1.", logged("max-protocol"));
    }

    @Test
    void undetectedProtocolFailsOpenToTheServerProtocol() throws Exception {
        Server server = start(OFF);
        // getProtocolVersion throws, so detection fails; like 0 and -5 below, the client is
        // expected to be announced with the server's version.
        Player throwing = new Player("Throwing", 47, false) {
            @Override public int getProtocolVersion() { throw new IllegalStateException("no protocol"); }
        };
        server.login(throwing);
        assertEquals(List.of("§8[§bObroRia§8] §7Connected with §e1.20.3 / 1.20.4§7."), throwing.getMessages());
        assertEquals(List.of("§8[§bObroRia§8] §7Connected with §e1.20.3 / 1.20.4§7."), told(server, 0));
        assertEquals(List.of("§8[§bObroRia§8] §7Connected with §e1.20.3 / 1.20.4§7."), told(server, -5));
    }

    @Test
    void joinAnnouncesVersionAndBroadcastsRareClients() throws Exception {
        Server server = start(OFF + "broadcast-rare-versions: true\nadmin-version-alerts: false\n");
        Player watcher = new Player("Watcher", 765, false);
        // Watcher joins first and stays online, so it receives every broadcast that follows.
        server.login(watcher);
        assertEquals(List.of("§8[§bObroRia§8] §7Connected with §e1.12.2§7.",
                "§8[§bObroRia§8] §eP340 §7is playing on the classic §e1.12.2 §7client!"), told(server, 340));
        told(server, 393);
        // Watcher holds only its own join message and the 340 broadcast, so 393 caused no
        // broadcast.
        assertEquals(List.of("§8[§bObroRia§8] §7Connected with §e1.20.3 / 1.20.4§7.",
                "§8[§bObroRia§8] §eP340 §7is playing on the classic §e1.12.2 §7client!"), watcher.getMessages());
    }

    @Test
    void olderClientsAlertOnlineAdminsOnly() throws Exception {
        // Announcements are off, so the admin's list holds alerts only: one for 47, older than the
        // server, and none for 765 or 766.
        Server server = start(OFF + "announce-version: false\n");
        Player admin = new Player("Admin", 765, true);
        Player user = new Player("User", 765, false);
        server.login(admin);
        server.login(user);
        kick(server, 47);
        kick(server, 765);
        kick(server, 766);
        assertEquals(List.of("§8[§cObroRia§8] §eP47 §7connected with §c1.8 / 1.8.x §7(server: 1.20.3 / 1.20.4)"),
                admin.getMessages());
        assertEquals(List.of(), user.getMessages());
    }

    @Test
    void quitDropsTheCachedVersion() throws Exception {
        Server server = start(OFF);
        Player player = new Player("Leaver", 765, false);
        server.login(player);
        server.quit(player);
        // A join fired with no login before it adds no message, so the count stays at the one from
        // the real join.
        server.getPluginManager().callEvent(new PlayerJoinEvent(player));
        assertEquals(1, player.getMessages().size());
    }

    @Test
    void joinCountsAddUpAcrossRestarts() throws Exception {
        // Both runs share the temporary folder, and stop calls onDisable, so the second run adds
        // to the file the first one wrote.
        for (int run = 0; run < 2; run++) {
            Server server = start(OFF);
            kick(server, 765);
            kick(server, 47);
            kick(server, 5);
            kick(server, BEDROCK_800);
            server.stop();
        }
        Properties stats = properties(plugins.resolve("ObroRia/stats.properties"));
        assertEquals("2", stats.getProperty("765"));
        assertEquals("2", stats.getProperty("47"));
        assertEquals("2", stats.getProperty(String.valueOf(BEDROCK_800)));
        // Protocol 5 gets no entry, so the file has exactly the other three keys, each counted
        // once per run.
        assertEquals(3, stats.size());
    }

    @Test
    void bedrockAndPreviewClientsFollowTheirOwnRules() throws Exception {
        Server server = start(OFF);
        assertEquals("§8[§bObroRia§8] §7Connected with §eBedrock 1.21.70§7.", told(server, BEDROCK_800).get(0));
        assertEquals("§cMinecraft Preview is not allowed on this server.", kick(server, PREVIEW_801));
        // A second server over the same folder with the two flags swapped.
        server = start(OFF + "allow-bedrock: false\nallow-preview: true\n");
        assertEquals("§cBedrock Edition is not allowed on this server.", kick(server, BEDROCK_800));
        assertEquals("§8[§bObroRia§8] §7Connected with §eBedrock 1.21.70 Preview§7.", told(server, PREVIEW_801).get(0));
    }

    @Test
    void versionsBetweenAndBeyondTheTableAreNamed() throws Exception {
        Server server = start(OFF);
        assertEquals("§8[§bObroRia§8] §7Connected with §esnapshot (1.14.4→1.15, proto 500)§7.", told(server, 500).get(0));
        assertEquals("§8[§bObroRia§8] §7Connected with §esnapshot/future (proto 9000)§7.", told(server, 9000).get(0));
        // 46 is below the table's lowest entry and is expected to be named pre-1.8 in the kick
        // message.
        assertTrue(kick(server, 46).contains("pre-1.8 (proto 46)"));
    }

    @Test
    void manifestFillsLatestAndSnapshotAndIsCachedUntilAFetchSucceeds() throws Exception {
        // An array so the handler lambda can read a status that the test changes later.
        int[] status = {200};
        // Port 0 lets the system choose a free loopback port, read back through getAddress.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/manifest.json", exchange -> {
            byte[] body = ("{\"latest\": {\"release\": \"1.21.4\", \"snapshot\": \"25w02a\"}, \"versions\": "
                    + "[{\"id\": \"25w02a\", \"type\": \"snapshot\"}, {\"id\": \"1.21.4\", \"type\": \"release\"}, "
                    + "{\"id\": \"1.21.3\", \"type\": \"release\"}]}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status[0], body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        try {
            // No OFF here, so fetching is on; max 765 makes 766 get kick-message-new, which shows
            // only the two placeholders.
            String config = "max-protocol: 765\nkick-message-new: '{latest} {snapshot}'\n"
                    + "manifest-url: http://127.0.0.1:" + http.getAddress().getPort() + "/manifest.json\n";
            // enable waits for started async tasks, so the fetched values are in place before this
            // login.
            assertEquals("1.21.4 25w02a", kick(start(config), 766));
            Path cache = plugins.resolve("ObroRia/known_versions.properties");
            Properties known = properties(cache);
            // total.versions is 3, the length of the versions array served.
            assertEquals(List.of("1.21.4", "25w02a", "3"), List.of(known.getProperty("latest.release"),
                    known.getProperty("latest.snapshot"), known.getProperty("total.versions")));

            assertEquals("1.21.4 25w02a", kick(start(OFF + config), 766));

            status[0] = 500;
            byte[] cached = Files.readAllBytes(cache);
            assertEquals("1.21.4 25w02a", kick(start(config), 766));
            assertEquals("[ObroRia] Manifest fetch returned HTTP 500", logged("HTTP 500"));
            // The failed fetch leaves the cache file byte-for-byte unchanged, and its values are
            // still used.
            assertArrayEquals(cached, Files.readAllBytes(cache));
        } finally {
            // In finally so the HTTP server stops even when an assertion fails.
            http.stop(0);
        }
    }
}
