/*
 * Gates player logins by client protocol version. At each login the client's protocol is read
 * through the first reflective route that yields a usable value, or else the server's own protocol
 * is used. It is then classified as Java, Bedrock or Preview, and the login is either kicked with
 * a templated message or the version is cached for the join message. onEnable loads config, builds
 * the reflection handles and resolves the server protocol before it registers the listener, so
 * every handler sees them set. Per-player maps live from login to quit, while join counts per
 * protocol persist in stats.properties. An optional async task caches the latest release and
 * snapshot names for the kick-message placeholders.
 */
package dev.obroria;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * ObroRia — Java + Bedrock version authentication plugin.
 *
 * Detection: 5-layer reflection strategy:
 *   L1 — Paper/Folia native player.getProtocolVersion() (no NMS)
 *   L2 — CraftBukkit CraftPlayer → getHandle() → getVersion() (NMS)
 *   L3 — NetworkManager protocol field via reflection (Spigot fallback)
 *   L4 — PlayerConnection login packet probe (last resort NMS)
 *   L5 — Server protocol assumption (fail-open)
 *
 * Mojang manifest: fetches latest.release from Mojang's API at startup.
 * Stats: counts joins per protocol version, saved to stats.properties.
 */
public final class ObroRia extends JavaPlugin implements Listener {

    private static final String MOJANG_MANIFEST_URL =
            "https://launchermeta.mojang.com/mc/game/version_manifest_v2.json";

    /**
     * Bedrock protocols travel as negative ints equal to this offset plus the raw protocol, so raw
     * 766 arrives as Integer.MIN_VALUE + 766. Subtracting the offset recovers the raw number
     * without overflow, because the input is negative.
     */
    private static final int GEYSER_OFFSET       = Integer.MIN_VALUE;
    /**
     * Upper bound on a raw Bedrock protocol. A negative int whose raw value lands above it is not
     * treated as Bedrock, which keeps small negatives like -5 (raw 2147483643) out.
     */
    private static final int BEDROCK_PROTO_MAX   = 10_000;
    /**
     * Captures the two- or three-part game version inside "(MC: ...)" in the server version
     * string, for example "1.20.4" from "... (MC: 1.20.4)".
     */
    private static final Pattern MC_VER_PATTERN  = Pattern.compile("\\(MC:\\s*(\\d+\\.\\d+(?:\\.\\d+)?)\\)");
    /**
     * Finds the first "release" and "snapshot" string values in the manifest body by regex rather
     * than a JSON parser, so the first match in document order wins.
     */
    private static final Pattern MANIFEST_RELEASE_PATTERN  =
            Pattern.compile("\"release\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern MANIFEST_SNAPSHOT_PATTERN =
            Pattern.compile("\"snapshot\"\\s*:\\s*\"([^\"]+)\"");

    /**
     * Java protocol number to display name, sorted so floorKey and ceilingKey can name unknown
     * numbers that fall between two known ones. A name with " / " covers several game versions
     * that share one protocol, and parseServerProtocol splits on that separator.
     */
    private static final TreeMap<Integer, String> JAVA_PROTO = new TreeMap<>();

    static {
        // firstKey (47) is the lower edge used by javaName and onEnable. lastKey (773) is the
        // default whenever the server protocol cannot be matched.
        JAVA_PROTO.put( 47, "1.8 / 1.8.x");
        JAVA_PROTO.put(107, "1.9");
        JAVA_PROTO.put(108, "1.9.1");
        JAVA_PROTO.put(109, "1.9.2");
        JAVA_PROTO.put(110, "1.9.4");
        JAVA_PROTO.put(210, "1.10");
        JAVA_PROTO.put(315, "1.11");
        JAVA_PROTO.put(316, "1.11.1 / 1.11.2");
        JAVA_PROTO.put(335, "1.12");
        JAVA_PROTO.put(338, "1.12.1");
        JAVA_PROTO.put(340, "1.12.2");
        JAVA_PROTO.put(393, "1.13");
        JAVA_PROTO.put(401, "1.13.1");
        JAVA_PROTO.put(404, "1.13.2");
        JAVA_PROTO.put(477, "1.14");
        JAVA_PROTO.put(480, "1.14.1");
        JAVA_PROTO.put(485, "1.14.2");
        JAVA_PROTO.put(490, "1.14.3");
        JAVA_PROTO.put(498, "1.14.4");
        JAVA_PROTO.put(573, "1.15");
        JAVA_PROTO.put(575, "1.15.1");
        JAVA_PROTO.put(578, "1.15.2");
        JAVA_PROTO.put(735, "1.16");
        JAVA_PROTO.put(736, "1.16.1");
        JAVA_PROTO.put(751, "1.16.2");
        JAVA_PROTO.put(753, "1.16.3");
        JAVA_PROTO.put(754, "1.16.4 / 1.16.5");
        JAVA_PROTO.put(755, "1.17");
        JAVA_PROTO.put(756, "1.17.1");
        JAVA_PROTO.put(757, "1.18 / 1.18.1");
        JAVA_PROTO.put(758, "1.18.2");
        JAVA_PROTO.put(759, "1.19");
        JAVA_PROTO.put(760, "1.19.1 / 1.19.2");
        JAVA_PROTO.put(761, "1.19.3");
        JAVA_PROTO.put(762, "1.19.4");
        JAVA_PROTO.put(763, "1.20 / 1.20.1");
        JAVA_PROTO.put(764, "1.20.2");
        JAVA_PROTO.put(765, "1.20.3 / 1.20.4");
        JAVA_PROTO.put(766, "1.20.5 / 1.20.6");
        JAVA_PROTO.put(767, "1.21 / 1.21.1");
        JAVA_PROTO.put(768, "1.21.2 / 1.21.3");
        JAVA_PROTO.put(769, "1.21.4");
        JAVA_PROTO.put(770, "1.21.5");
        JAVA_PROTO.put(771, "1.21.6 / 1.21.7");
        JAVA_PROTO.put(772, "1.21.8 / 1.21.9");
        JAVA_PROTO.put(773, "1.21.10 / 1.21.11");
    }

    // ── Bedrock protocol table ────────────────────────────────────────────────
    private static final TreeMap<Integer, String> BEDROCK_PROTO = new TreeMap<>();
    static {
        // Raw Bedrock protocols with no offset applied. classify also uses this table to spot
        // Preview builds, which it takes as raw = known key + 1 when raw itself is absent.
        BEDROCK_PROTO.put(291, "Bedrock 1.7.0");
        BEDROCK_PROTO.put(313, "Bedrock 1.8.0");
        BEDROCK_PROTO.put(332, "Bedrock 1.9.0");
        BEDROCK_PROTO.put(340, "Bedrock 1.10.0");
        BEDROCK_PROTO.put(354, "Bedrock 1.11.0");
        BEDROCK_PROTO.put(361, "Bedrock 1.12.0");
        BEDROCK_PROTO.put(388, "Bedrock 1.13.0");
        BEDROCK_PROTO.put(389, "Bedrock 1.14.0");
        BEDROCK_PROTO.put(390, "Bedrock 1.14.1 / 1.14.2");
        BEDROCK_PROTO.put(407, "Bedrock 1.16.0");
        BEDROCK_PROTO.put(408, "Bedrock 1.16.10");
        BEDROCK_PROTO.put(419, "Bedrock 1.16.100");
        BEDROCK_PROTO.put(422, "Bedrock 1.16.200");
        BEDROCK_PROTO.put(428, "Bedrock 1.16.210");
        BEDROCK_PROTO.put(431, "Bedrock 1.16.220");
        BEDROCK_PROTO.put(440, "Bedrock 1.17.0");
        BEDROCK_PROTO.put(448, "Bedrock 1.17.10");
        BEDROCK_PROTO.put(465, "Bedrock 1.17.30");
        BEDROCK_PROTO.put(471, "Bedrock 1.17.40");
        BEDROCK_PROTO.put(475, "Bedrock 1.18.0");
        BEDROCK_PROTO.put(478, "Bedrock 1.18.10");
        BEDROCK_PROTO.put(486, "Bedrock 1.18.30");
        BEDROCK_PROTO.put(503, "Bedrock 1.19.0");
        BEDROCK_PROTO.put(527, "Bedrock 1.19.10");
        BEDROCK_PROTO.put(534, "Bedrock 1.19.20");
        BEDROCK_PROTO.put(544, "Bedrock 1.19.30");
        BEDROCK_PROTO.put(553, "Bedrock 1.19.40");
        BEDROCK_PROTO.put(557, "Bedrock 1.19.50");
        BEDROCK_PROTO.put(560, "Bedrock 1.19.60");
        BEDROCK_PROTO.put(567, "Bedrock 1.19.70");
        BEDROCK_PROTO.put(568, "Bedrock 1.19.80");
        BEDROCK_PROTO.put(575, "Bedrock 1.20.0");
        BEDROCK_PROTO.put(582, "Bedrock 1.20.10");
        BEDROCK_PROTO.put(589, "Bedrock 1.20.15");
        BEDROCK_PROTO.put(594, "Bedrock 1.20.20");
        BEDROCK_PROTO.put(598, "Bedrock 1.20.30");
        BEDROCK_PROTO.put(618, "Bedrock 1.20.40");
        BEDROCK_PROTO.put(622, "Bedrock 1.20.50");
        BEDROCK_PROTO.put(630, "Bedrock 1.20.60");
        BEDROCK_PROTO.put(649, "Bedrock 1.20.70");
        BEDROCK_PROTO.put(662, "Bedrock 1.20.80");
        BEDROCK_PROTO.put(671, "Bedrock 1.21.0");
        BEDROCK_PROTO.put(685, "Bedrock 1.21.2");
        BEDROCK_PROTO.put(686, "Bedrock 1.21.20");
        BEDROCK_PROTO.put(712, "Bedrock 1.21.30");
        BEDROCK_PROTO.put(729, "Bedrock 1.21.40");
        BEDROCK_PROTO.put(748, "Bedrock 1.21.50");
        BEDROCK_PROTO.put(766, "Bedrock 1.21.60");
        BEDROCK_PROTO.put(800, "Bedrock 1.21.70");
    }

    /**
     * PREVIEW is derived purely from the table gap rule in classify. Bedrock and Preview clients
     * skip all Java min, max, allow and block checks.
     */
    enum ClientType { JAVA, BEDROCK, PREVIEW }

    // ── Reflection handles (all nullable) ─────────────────────────────────────
    private Method rfl_paperGetProtocol     = null;
    /**
     * Reflection handles are resolved once in buildReflectionHandles and stay null when a route is
     * missing. detectProtocol tests each for null before use, and rfl_craftGetHandle is needed by
     * layers 2 to 4.
     */
    private Method rfl_craftGetHandle       = null;
    private Method rfl_nmsGetVersion        = null;   // layer 2 — NMS getVersion()
    private Field  rfl_networkManagerProto  = null;
    private Method rfl_getNetworkManager    = null;
    private Field  rfl_playerConnection     = null;

    // ── State ─────────────────────────────────────────────────────────────────
    private final Map<UUID, Integer>    playerProtocol = new ConcurrentHashMap<>();
    /**
     * The three per-player maps are written together in cachePlayer and removed together in
     * onQuit. Concurrent maps are used because login events and the join and quit handlers touch
     * the same entries.
     */
    private final Map<UUID, String>     playerVerName  = new ConcurrentHashMap<>();
    private final Map<UUID, ClientType> playerType     = new ConcurrentHashMap<>();
    // Stats: protocol → count of logins
    private final Map<Integer, Long>    joinStats      = new ConcurrentHashMap<>();
    // Mojang manifest
    private volatile String latestRelease  = "unknown";
    /**
     * Written by the async manifest task and by the cache loader, and read on event threads in
     * fmt, hence volatile. Both keep "unknown" if neither source supplies a value.
     */
    private volatile String latestSnapshot = "unknown";
    private final AtomicBoolean manifestFetched = new AtomicBoolean(false);
    /**
     * Overwritten in onEnable.
     */
    private int    serverProto = JAVA_PROTO.lastKey();
    private final Logger log   = getLogger();

    // ── Config (volatile) ─────────────────────────────────────────────────────
    private volatile int     cfgMin, cfgMax;
    /**
     * Every config field is rewritten only by loadConfig. Each is volatile so event threads see a
     * complete assignment.
     */
    private volatile boolean cfgAllowBedrock, cfgAllowPreview, cfgAnnounce, cfgLog,
                             cfgAlerts, cfgBroadcastRare, cfgFetchManifest;
    private volatile String  cfgKickOld, cfgKickNew, cfgKickBlocked, cfgKickBedrock, cfgKickPreview,
                             cfgManifestUrl;
    /**
     * Both sets are immutable snapshots rebuilt on each loadConfig. An empty allowed set means no
     * whitelist, and an empty blocked set blocks nothing.
     */
    private volatile Set<Integer> cfgBlocked = Collections.emptySet();
    private volatile Set<Integer> cfgAllowed = Collections.emptySet();

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    @Override
    public void onEnable() {
        // Failure to write the default config is only logged. The cfg helpers then return their
        // hard-coded defaults.
        try { saveDefaultConfig(); }
        catch (Exception e) { log.log(Level.WARNING, "[ObroRia] Could not save config.", e); }

        loadConfig();
        // Must run before the listener is registered, since detectProtocol reads the handles on
        // every login.
        buildReflectionHandles();

        // Values below the first key fall outside the Java table, so the newest known protocol is
        // used instead.
        serverProto = parseServerProtocol();
        if (serverProto < JAVA_PROTO.firstKey()) serverProto = JAVA_PROTO.lastKey();

        // Stats are loaded before events are registered, so new joins merge into the restored
        // counts instead of replacing them.
        loadStats();
        // Loading the cache before the async fetch starts gives placeholders the last known names
        // until the fetch, if it succeeds, overwrites them.
        loadKnownVersionsCache();

        // If registration fails, onEnable returns early. No manifest fetch is scheduled and no
        // ready message is logged.
        try { getServer().getPluginManager().registerEvents(this, this); }
        catch (Exception e) { log.log(Level.SEVERE, "[ObroRia] Failed to register events.", e); return; }

        if (cfgFetchManifest)
            Bukkit.getScheduler().runTaskAsynchronously(this, this::fetchMojangManifest);

        // Max -1 is printed as "unlimited" because javaName(-1) would otherwise report a pre-1.8
        // protocol.
        log.info("[ObroRia] Ready. Server=" + javaName(serverProto) +
                 " | Min=" + javaName(cfgMin) +
                 " | Max=" + (cfgMax == -1 ? "unlimited" : javaName(cfgMax)) +
                 " | Bedrock=" + (cfgAllowBedrock ? "allowed" : "blocked") +
                 " | Preview=" + (cfgAllowPreview ? "allowed" : "blocked") +
                 " | Detection=" + detectionSummary());
    }

    @Override
    public void onDisable() {
        // Saved on disable so counts accumulated since the last load survive a restart.
        saveStats();
        playerProtocol.clear(); playerVerName.clear(); playerType.clear();
        log.info("[ObroRia] Disabled.");
    }

    // ── Config ────────────────────────────────────────────────────────────────

    private void loadConfig() {
        try { reloadConfig(); }
        catch (Exception e) { log.log(Level.WARNING, "[ObroRia] config.yml parse error — using defaults.", e); }

        int tmpMin = cfgInt("min-protocol", 47);
        // An out-of-range minimum such as 0 or 10000 falls back to 47 rather than being clamped.
        cfgMin = (tmpMin >= 1 && tmpMin <= 9999) ? tmpMin : 47;

        int tmpMax = cfgInt("max-protocol", -1);
        // -1 means no upper limit. Any other value must lie in cfgMin..9999, so with min 340 a max
        // of 100 is reset to -1 with a warning.
        if (tmpMax != -1 && (tmpMax < cfgMin || tmpMax > 9999)) {
            log.warning("[ObroRia] max-protocol invalid, resetting to -1.");
            tmpMax = -1;
        }
        cfgMax = tmpMax;

        // Copied into a HashSet so contains() is constant time on every login. The copy also drops
        // duplicates in the YAML list.
        cfgBlocked = Collections.unmodifiableSet(new HashSet<>(cfgIntList("blocked-protocols")));
        cfgAllowed = Collections.unmodifiableSet(new HashSet<>(cfgIntList("allowed-protocols")));

        cfgAllowBedrock   = cfgBool("allow-bedrock", true);
        cfgAllowPreview   = cfgBool("allow-preview", false);
        cfgAnnounce       = cfgBool("announce-version", true);
        cfgLog            = cfgBool("log-versions", true);
        cfgAlerts         = cfgBool("admin-version-alerts", true);
        cfgBroadcastRare  = cfgBool("broadcast-rare-versions", false);
        cfgFetchManifest  = cfgBool("fetch-mojang-manifest", true);
        cfgManifestUrl    = cfgStr("manifest-url", MOJANG_MANIFEST_URL);

        cfgKickOld     = cfgStr("kick-message-old",     "&cYour version &e{version} &cis too old!\n&7Minimum: &e{minVersion}");
        cfgKickNew     = cfgStr("kick-message-new",     "&cYour version &e{version} &cis not yet supported.\n&7Max: &e{maxVersion}");
        cfgKickBlocked = cfgStr("kick-message-blocked", "&cYour version &e{version} &cis not allowed.");
        cfgKickBedrock = cfgStr("kick-message-bedrock", "&cBedrock Edition is not allowed on this server.");
        cfgKickPreview = cfgStr("kick-message-preview", "&cMinecraft Preview is not allowed on this server.");
    }

    // ── Reflection setup — 5-layer detection ─────────────────────────────────

    private void buildReflectionHandles() {
        // The CraftPlayer class name is derived from the server class, for example
        // "org.bukkit.craftbukkit.v1_20_R3.CraftServer" becomes
        // "org.bukkit.craftbukkit.v1_20_R3.entity.CraftPlayer". This covers both versioned and
        // unversioned package layouts.
        String serverClass = Bukkit.getServer().getClass().getName();
        String craftPlayerClassName = serverClass.replace("CraftServer", "entity.CraftPlayer");

        // Layer 1: Paper/Folia player.getProtocolVersion() — no NMS
        try {
            Method m = Player.class.getMethod("getProtocolVersion");
            // Layer 1 is accepted only when the method returns a primitive int, because
            // detectProtocol casts the result to int.
            if (m.getReturnType() == int.class) {
                rfl_paperGetProtocol = m;
                log.info("[ObroRia] Detection L1: Paper#getProtocolVersion");
            }
        } catch (NoSuchMethodException ignored) {}

        Class<?> entityClass = null;
        try {
            Class<?> craftPlayerClass = Class.forName(craftPlayerClassName);
            rfl_craftGetHandle = craftPlayerClass.getMethod("getHandle");
            // The return type of getHandle is the entity class that every NMS lookup below is made
            // on. If any step fails it stays null and layers 2 to 4 are skipped.
            entityClass = rfl_craftGetHandle.getReturnType();
            log.info("[ObroRia] Detection: CraftPlayer found (" + craftPlayerClassName + ")");
        } catch (Exception e) {
            log.info("[ObroRia] Detection: CraftPlayer not found — NMS layers disabled.");
        }

        if (entityClass != null) {
            // Layer 2: EntityPlayer#getVersion() returning the protocol version
            try {
                Method m = entityClass.getMethod("getVersion");
                if (m.getReturnType() == int.class) {
                    rfl_nmsGetVersion = m;
                    log.info("[ObroRia] Detection L2: NMS#getVersion");
                }
            } catch (NoSuchMethodException ignored) {}

            // Layer 3: PlayerConnection field names across versions
            String[] connFields = {"playerConnection", "connection", "b", "networkManager"};
            Field connField = null;
            // For each name, public fields (including inherited ones) are tried first, then fields
            // declared on the entity class itself, made accessible. The first name that resolves
            // wins.
            for (String name : connFields) {
                try { connField = entityClass.getField(name); break; }
                catch (NoSuchFieldException ignored) {}
                try { connField = entityClass.getDeclaredField(name); connField.setAccessible(true); break; }
                catch (NoSuchFieldException ignored) {}
            }
            if (connField != null) {
                rfl_playerConnection = connField;
                Class<?> connClass = connField.getType();

                // NetworkManager getter name
                String[] ngMethods = {"getNetworkManager", "a", "networkManager"};
                Method getNM = null;
                for (String name : ngMethods) {
                    try { getNM = connClass.getMethod(name); break; }
                    catch (NoSuchMethodException ignored) {}
                }
                rfl_getNetworkManager = getNM;
                // When no getter is found, the protocol field is searched on the connection class
                // itself, and detectProtocol mirrors this by reading the field straight from the
                // connection object.
                Class<?> nmClass = (getNM != null) ? getNM.getReturnType() : connClass;

                // NetworkManager protocol field name
                String[] protoFields = {"protocolVersion", "i", "j", "version"};
                for (String fname : protoFields) {
                    try {
                        Field f = nmClass.getField(fname);
                        // Only a primitive int field counts, since single-letter names like "i" or
                        // "j" can match unrelated fields of other types.
                        if (f.getType() == int.class) { rfl_networkManagerProto = f; break; }
                    } catch (NoSuchFieldException ignored) {}
                    try {
                        Field f = nmClass.getDeclaredField(fname);
                        if (f.getType() == int.class) { f.setAccessible(true); rfl_networkManagerProto = f; break; }
                    } catch (NoSuchFieldException ignored) {}
                }
                if (rfl_networkManagerProto != null)
                    log.info("[ObroRia] Detection L3: NetworkManager#protocolVersion");
            }
        }

        // Only layers 1 to 3 are checked here. Layer 4 needs just rfl_playerConnection, so it may
        // still run even after this message is logged.
        if (rfl_paperGetProtocol == null && rfl_nmsGetVersion == null && rfl_networkManagerProto == null)
            log.info("[ObroRia] Detection: All NMS layers failed — server-version fallback only.");
    }

    // ── Login handler ─────────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = false)
    public void onLogin(PlayerLoginEvent event) {
        // Any unexpected error lets the player in. They are cached with the server protocol as a
        // Java client, which also counts toward joinStats.
        try { handleLogin(event); }
        catch (Exception e) {
            log.log(Level.SEVERE, "[ObroRia] Unhandled exception for '"
                    + safe(event.getPlayer()) + "'. Fail-open.", e);
            // Caching here keeps onJoin's announcement and the stats consistent even when
            // handleLogin throws before reaching cachePlayer.
            cachePlayer(event.getPlayer(), serverProto, ClientType.JAVA);
        }
    }

    private void handleLogin(PlayerLoginEvent event) {
        // A login the server already refused (ban, whitelist) never joins or quits, so it is
        // neither cached nor counted.
        if (event.getResult() != PlayerLoginEvent.Result.ALLOWED) return;
        Player player = event.getPlayer();

        // Every layer returns only positive or Bedrock values, so this guard handles values that
        // bypass those checks.
        int proto = detectProtocol(player);
        // For example, 0 or -5 from a layer would be replaced by serverProto and then go through
        // the normal Java checks.
        if (!isProtocol(proto)) {
            log.warning("[ObroRia] Detection returned " + proto + " for " + safe(player)
                    + " — using server protocol " + serverProto + " (fail-open).");
            proto = serverProto;
        }

        ClientType type = classify(proto);

        // Bedrock and Preview clients are decided only by their allow flags. The Java allow,
        // block, min and max rules below never apply to them.
        if (type == ClientType.BEDROCK) {
            if (!cfgAllowBedrock) { deny(event, cfgKickBedrock, proto, bedrockName(proto)); return; }
            cachePlayer(player, proto, type); logConn(player, proto, type, true); return;
        }
        if (type == ClientType.PREVIEW) {
            if (!cfgAllowPreview) { deny(event, cfgKickPreview, proto, previewName(proto)); return; }
            cachePlayer(player, proto, type); logConn(player, proto, type, true); return;
        }

        String verName = javaName(proto);

        // Order matters: whitelist, then blacklist, then min, then max. All of them share the
        // blocked message except the bounds. With allowed {47, 340} and min 100, protocol 47
        // passes the whitelist but is still kicked as too old.
        if (!cfgAllowed.isEmpty() && !cfgAllowed.contains(proto)) {
            deny(event, cfgKickBlocked, proto, verName); logConn(player, proto, type, false); return;
        }
        if (cfgBlocked.contains(proto)) {
            deny(event, cfgKickBlocked, proto, verName); logConn(player, proto, type, false); return;
        }
        if (proto < cfgMin) {
            deny(event, cfgKickOld, proto, verName); logConn(player, proto, type, false); return;
        }
        // With the default max of -1 no client is ever rejected as too new.
        if (cfgMax != -1 && proto > cfgMax) {
            deny(event, cfgKickNew, proto, verName); logConn(player, proto, type, false); return;
        }

        cachePlayer(player, proto, type);
        logConn(player, proto, type, true);

        // Alerts go only to holders of obroria.alerts and only for clients older than the server. A
        // failure sending to one player does not stop the others.
        if (cfgAlerts && proto < serverProto) {
            String alert = color("&8[&cObroRia&8] &e" + safe(player)
                    + " &7connected with &c" + verName + " &7(server: " + javaName(serverProto) + ")");
            for (Player op : Bukkit.getOnlinePlayers()) {
                try { if (op.hasPermission("obroria.alerts")) op.sendMessage(alert); }
                catch (Exception ignored) {}
            }
        }
    }

    // ── Join announcement ─────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        try {
            Player p = event.getPlayer();
            // No name means handleLogin did not cache this player, for example because the login
            // had already been refused. In that case nothing is announced.
            String ver = playerVerName.get(p.getUniqueId());
            if (ver == null) return;
            if (cfgAnnounce)
                p.sendMessage(color("&8[&bObroRia&8] &7Connected with &e" + ver + "&7."));
            if (cfgBroadcastRare) {
                // The -1 default fails the proto > 0 test, so a player missing from the protocol
                // map is never broadcast.
                int proto = playerProtocol.getOrDefault(p.getUniqueId(), -1);
                ClientType t = playerType.getOrDefault(p.getUniqueId(), ClientType.JAVA);
                // The rare range ends at 340, the last 1.12.2 entry in the Java table. A Java
                // client on 47 (1.8) is broadcast, while one on 393 (1.13) is not.
                if (t == ClientType.JAVA && proto > 0 && proto <= 340)
                    Bukkit.broadcastMessage(color("&8[&bObroRia&8] &e" + safe(p)
                            + " &7is playing on the classic &e" + ver + " &7client!"));
            }
        } catch (Exception e) { log.log(Level.FINE, "[ObroRia] onJoin non-critical error.", e); }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Only per-player data is dropped. joinStats keeps counting across sessions.
        UUID id = event.getPlayer().getUniqueId();
        playerProtocol.remove(id); playerVerName.remove(id); playerType.remove(id);
    }

    // ── Multi-layer protocol detection ────────────────────────────────────────

    private int detectProtocol(Player player) {

        // Layer 1: Paper native API
        if (rfl_paperGetProtocol != null) {
            try {
                // Zero and negative values that carry no Bedrock protocol fall through to the next
                // layer instead of being returned.
                int v = (int) rfl_paperGetProtocol.invoke(player);
                if (isProtocol(v)) return v;
            } catch (Exception e) { log.log(Level.FINE, "[ObroRia] L1 Paper failed for " + safe(player), e); }
        }

        // Without CraftPlayer#getHandle none of the NMS layers can reach the entity, so the server
        // protocol is returned right away.
        if (rfl_craftGetHandle == null) return serverProto; // no NMS available

        // Layer 2: NMS getVersion() — direct version method on the player entity
        if (rfl_nmsGetVersion != null) {
            try {
                // Each layer fetches the handle again rather than sharing it, so a failure in one
                // layer's try block cannot leave the next with a partial result.
                Object handle = rfl_craftGetHandle.invoke(player);
                int v = (int) rfl_nmsGetVersion.invoke(handle);
                if (isProtocol(v)) return v;
            } catch (Exception e) { log.log(Level.FINE, "[ObroRia] L2 NMS getVersion failed for " + safe(player), e); }
        }

        // Layer 3: NetworkManager protocol field
        if (rfl_playerConnection != null && rfl_networkManagerProto != null) {
            try {
                Object handle = rfl_craftGetHandle.invoke(player);
                Object conn   = rfl_playerConnection.get(handle);
                if (conn != null) {
                    // A null getter means the protocol field was resolved on the connection class
                    // itself during setup.
                    Object nm = (rfl_getNetworkManager != null)
                            ? rfl_getNetworkManager.invoke(conn) : conn;
                    if (nm != null) {
                        int v = (int) rfl_networkManagerProto.get(nm);
                        if (isProtocol(v)) return v;
                    }
                }
            } catch (Exception e) { log.log(Level.FINE, "[ObroRia] L3 NetworkManager failed for " + safe(player), e); }
        }

        // Layer 4: PlayerConnection field probe (last NMS resort)
        if (rfl_playerConnection != null) {
            try {
                Object handle = rfl_craftGetHandle.invoke(player);
                Object conn   = rfl_playerConnection.get(handle);
                if (conn != null) {
                    // Look for fields typical of version storage
                    for (String name : new String[]{"loginPacket", "clientVersion", "protocolVersion", "version"}) {
                        // Fields are looked up on the runtime class of the connection and its
                        // superclasses, not on the declared type used by layer 3.
                        Field f = findDeclaredField(conn.getClass(), name);
                        if (f != null) {
                            f.setAccessible(true);
                            Object val = f.get(conn);
                            // Only a boxed Integer that isProtocol accepts counts. Fields holding
                            // other types are ignored and the next name is tried.
                            if (val instanceof Integer v && isProtocol(v)) return v;
                        }
                    }
                }
            } catch (Exception e) { log.log(Level.FINE, "[ObroRia] L4 login packet probe failed for " + safe(player), e); }
        }

        // Layer 5: Server protocol fallback (fail-open)
        return serverProto;
    }

    /**
     * Walks up the class hierarchy one superclass at a time and stops before Object. It returns
     * the first declared field with that name, or null when none exists.
     */
    private static Field findDeclaredField(Class<?> cls, String name) {
        while (cls != null && cls != Object.class) {
            try { return cls.getDeclaredField(name); }
            catch (NoSuchFieldException e) { cls = cls.getSuperclass(); }
        }
        return null;
    }

    // ── Classification ────────────────────────────────────────────────────────

    private static ClientType classify(int protocol) {
        // Every non-negative value is Java. That includes 0, which isProtocol then rejects.
        if (protocol >= 0) return ClientType.JAVA;
        int raw = protocol - GEYSER_OFFSET;
        if (raw >= 1 && raw <= BEDROCK_PROTO_MAX) {
            // Preview is inferred from a gap. Raw 767 is not in the table but 766 is, so it is
            // Preview. Raw 600 is missing and so is 599, so it stays Bedrock.
            if (!BEDROCK_PROTO.containsKey(raw) && BEDROCK_PROTO.containsKey(raw - 1))
                return ClientType.PREVIEW;
            return ClientType.BEDROCK;
        }
        // Negative values whose raw number falls outside 1..BEDROCK_PROTO_MAX are reported as
        // Java, so isProtocol treats them as invalid.
        return ClientType.JAVA;
    }

    /** A positive Java protocol, or one that classify reads as Bedrock or Preview. */
    private static boolean isProtocol(int protocol) {
        // Accepts, for example, 47, 773, 10000 and Integer.MIN_VALUE + 766. It rejects 0 and -1.
        return protocol > 0 || classify(protocol) != ClientType.JAVA;
    }

    // ── Version name resolution ───────────────────────────────────────────────

    static String javaName(int protocol) {
        String ex = JAVA_PROTO.get(protocol);
        if (ex != null) return ex;
        // 0 and negatives also land here, so javaName(-1) reads "pre-1.8 (proto -1)".
        if (protocol < JAVA_PROTO.firstKey()) return "pre-1.8 (proto " + protocol + ")";
        if (protocol > JAVA_PROTO.lastKey())  return "snapshot/future (proto " + protocol + ")";
        // A number between two known keys is named by its neighbours. For 500, floorKey(499) is
        // 498 and ceilingKey(501) is 573, giving "snapshot (1.14.4→1.15, proto 500)". Both lookups
        // are non-null because the value is strictly inside the table range.
        Integer below = JAVA_PROTO.floorKey(protocol - 1);
        Integer above = JAVA_PROTO.ceilingKey(protocol + 1);
        return "snapshot (" + JAVA_PROTO.get(below) + "→" + JAVA_PROTO.get(above) + ", proto " + protocol + ")";
    }

    private static String bedrockName(int protocol) {
        int raw = protocol - GEYSER_OFFSET;
        String ex = BEDROCK_PROTO.get(raw);
        if (ex != null) return ex;
        if (BEDROCK_PROTO.isEmpty()) return "Bedrock (proto " + raw + ")";
        // Raw values are named relative to the table. Raw 200 gives "Bedrock old", raw 900 gives
        // "Bedrock future", and an in-range gap such as raw 600 is named by its neighbours 598 and
        // 618.
        if (raw < BEDROCK_PROTO.firstKey()) return "Bedrock old (proto " + raw + ")";
        if (raw > BEDROCK_PROTO.lastKey())  return "Bedrock future (proto " + raw + ")";
        Integer below = BEDROCK_PROTO.floorKey(raw - 1);
        Integer above = BEDROCK_PROTO.ceilingKey(raw + 1);
        return "Bedrock snapshot (" + BEDROCK_PROTO.get(below) + "→" + BEDROCK_PROTO.get(above) + ", proto " + raw + ")";
    }

    private static String previewName(int protocol) {
        // The extra -1 undoes the Preview gap rule in classify. Raw 767 maps back to key 766 and
        // is named "Bedrock 1.21.60 Preview".
        int raw = protocol - GEYSER_OFFSET - 1;
        String ex = BEDROCK_PROTO.get(raw);
        return (ex != null ? ex : "Bedrock proto " + raw) + " Preview";
    }

    // ── Mojang manifest fetch ─────────────────────────────────────────────────

    private void fetchMojangManifest() {
        try {
            log.info("[ObroRia] Fetching Mojang version manifest...");
            // Runs on a scheduler async thread, so the blocking connect (8 s) and read (12 s)
            // timeouts do not stall the server thread.
            HttpURLConnection conn = (HttpURLConnection)
                    new URL(cfgManifestUrl).openConnection();
            conn.setRequestProperty("User-Agent", "ObroRia-Plugin/5.0");
            conn.setConnectTimeout(8_000);
            conn.setReadTimeout(12_000);
            conn.setInstanceFollowRedirects(true);

            // Any status other than 200, including a redirect that was not followed, aborts
            // without touching the cached names.
            if (conn.getResponseCode() != 200) {
                log.warning("[ObroRia] Manifest fetch returned HTTP " + conn.getResponseCode());
                conn.disconnect(); return;
            }

            StringBuilder sb = new StringBuilder();
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
            }
            conn.disconnect();

            String body = sb.toString();

            Matcher mRel = MANIFEST_RELEASE_PATTERN.matcher(body);
            Matcher mSnap = MANIFEST_SNAPSHOT_PATTERN.matcher(body);
            // Each name is replaced only when its pattern matches, so a body missing one key keeps
            // the previous value for that key.
            if (mRel.find())  latestRelease  = mRel.group(1);
            if (mSnap.find()) latestSnapshot = mSnap.group(1);

            // Count total versions in manifest
            int total = 0;
            int idx = 0;
            // Counts every occurrence of the quoted key id anywhere in the body. Advancing idx by
            // one after each hit prevents matching the same position twice.
            while ((idx = body.indexOf("\"id\"", idx)) != -1) { total++; idx++; }

            manifestFetched.set(true);
            log.info("[ObroRia] Manifest loaded. Latest release=" + latestRelease
                    + "  Latest snapshot=" + latestSnapshot
                    + "  Total versions known by Mojang=" + total);

            // Saved only after a successful parse, so the cache always reflects the last good
            // response.
            saveKnownVersionsCache(latestRelease, latestSnapshot, total);

        } catch (Exception e) {
            log.log(Level.WARNING, "[ObroRia] Could not fetch Mojang manifest (server may be offline). Using local cache.", e);
        }
    }

    // ── Persistence ───────────────────────────────────────────────────────────

    private File knownVersionsFile() {
        return new File(getDataFolder(), "known_versions.properties");
    }

    private void loadKnownVersionsCache() {
        File f = knownVersionsFile();
        if (!f.exists()) return;
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(f)) {
            p.load(in);
            // Missing keys keep the current values, so a partial file cannot blank out the
            // "unknown" defaults.
            latestRelease  = p.getProperty("latest.release",  latestRelease);
            latestSnapshot = p.getProperty("latest.snapshot", latestSnapshot);
            log.info("[ObroRia] Loaded cached manifest: release=" + latestRelease
                    + " snapshot=" + latestSnapshot);
        } catch (IOException e) {
            log.log(Level.WARNING, "[ObroRia] Could not read known_versions.properties.", e);
        }
    }

    private void saveKnownVersionsCache(String rel, String snap, int total) {
        try {
            // Creates the plugin folder first, because a fresh install may not have one when the
            // async fetch finishes. The stored total and timestamp are written for reference only
            // and are not read back on load.
            getDataFolder().mkdirs();
            Properties p = new Properties();
            p.setProperty("latest.release",  rel);
            p.setProperty("latest.snapshot", snap);
            p.setProperty("total.versions",  String.valueOf(total));
            p.setProperty("fetched.at",      new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            try (FileOutputStream out = new FileOutputStream(knownVersionsFile())) {
                p.store(out, "ObroRia — cached Mojang version manifest");
            }
        } catch (Exception e) {
            log.log(Level.WARNING, "[ObroRia] Could not save known_versions.properties.", e);
        }
    }

    // ── Server protocol parse ─────────────────────────────────────────────────

    private static int parseServerProtocol() {
        String raw = Bukkit.getVersion();
        Matcher m = MC_VER_PATTERN.matcher(raw);
        // Every path that cannot parse the server version ends at the newest known protocol,
        // matching the fail-open default.
        if (!m.find()) return JAVA_PROTO.lastKey();

        String version = m.group(1);
        String[] parts = version.split("\\.");
        if (parts.length < 2) return JAVA_PROTO.lastKey();

        int major, minor;
        try {
            // parts[1] is the minor game line ("20" in 1.20.4) and parts[2] the patch, which
            // defaults to 0 when absent. The variable names major and minor refer to these two.
            major = Integer.parseInt(parts[1]);
            minor = (parts.length >= 3) ? Integer.parseInt(parts[2]) : 0;
        } catch (NumberFormatException e) { return JAVA_PROTO.lastKey(); }

        // First pass: exact match on line and patch, searched from the newest protocol down. For
        // "1.20.4" the entry 765 "1.20.3 / 1.20.4" splits into two fragments, and the second
        // matches.
        for (Map.Entry<Integer, String> e : JAVA_PROTO.descendingMap().entrySet()) {
            for (String frag : e.getValue().split(" / ")) {
                String[] fp = frag.trim().split("\\.");
                if (fp.length < 2) continue;
                try {
                    int fM = Integer.parseInt(fp[1]);
                    int fm = (fp.length >= 3) ? Integer.parseInt(fp[2]) : 0;
                    // Fragments such as "1.8.x" throw NumberFormatException on the patch and are
                    // skipped, so "1.8.9" finds no exact match here.
                    if (fM == major && fm == minor) return e.getKey();
                } catch (NumberFormatException ignored) {}
            }
        }
        // Second pass: match on line only, taking the highest protocol for that line. "1.8.9"
        // resolves to 47, and an unlisted "1.20.9" resolves to 766, the first 1.20 entry met from
        // the top.
        for (Map.Entry<Integer, String> e : JAVA_PROTO.descendingMap().entrySet()) {
            for (String frag : e.getValue().split(" / ")) {
                String[] fp = frag.trim().split("\\.");
                if (fp.length < 2) continue;
                try { if (Integer.parseInt(fp[1]) == major) return e.getKey(); }
                catch (NumberFormatException ignored) {}
            }
        }
        return JAVA_PROTO.lastKey();
    }

    // ── Stats persistence ─────────────────────────────────────────────────────

    private void loadStats() {
        File f = new File(getDataFolder(), "stats.properties");
        if (!f.exists()) return;
        Properties p = new Properties();
        // An unreadable file leaves joinStats empty, and the next saveStats then writes only the
        // counts gathered since enable.
        try (FileInputStream in = new FileInputStream(f)) { p.load(in); }
        catch (IOException e) { log.log(Level.WARNING, "[ObroRia] Can't read stats.", e); return; }
        int n = 0;
        for (String k : p.stringPropertyNames()) {
            try {
                // Keys are signed decimal protocols, so Bedrock entries appear as large negative
                // numbers such as -2147482882.
                int proto = Integer.parseInt(k.trim());
                long v    = Long.parseLong(p.getProperty(k).trim());
                // Only Java and Bedrock protocol keys with positive counts are restored. Malformed
                // lines are skipped.
                if (isProtocol(proto) && v > 0) { joinStats.put(proto, v); n++; }
            } catch (NumberFormatException ignored) {}
        }
        if (n > 0) log.info("[ObroRia] Loaded stats for " + n + " protocol(s).");
    }

    private void saveStats() {
        // When nothing was loaded and nobody joined, the method returns early and leaves any
        // existing stats file untouched.
        if (joinStats.isEmpty()) return;
        try {
            getDataFolder().mkdirs();
            Properties p = new Properties();
            // Properties stores keys and values as decimal strings, the same format loadStats
            // parses back.
            joinStats.forEach((proto, count) -> p.setProperty(String.valueOf(proto), String.valueOf(count)));
            try (FileOutputStream out = new FileOutputStream(new File(getDataFolder(), "stats.properties"))) {
                p.store(out, "ObroRia stats — " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            }
        } catch (Exception e) { log.log(Level.WARNING, "[ObroRia] Can't save stats.", e); }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private void cachePlayer(Player p, int proto, ClientType type) {
        try {
            // The version name is computed once here so onJoin does not need to reclassify. The
            // stats count increments on each cached login, including fail-open ones.
            UUID id = p.getUniqueId();
            playerProtocol.put(id, proto);
            playerType.put(id, type);
            String name = switch (type) {
                case BEDROCK -> bedrockName(proto);
                case PREVIEW -> previewName(proto);
                default      -> javaName(proto);
            };
            playerVerName.put(id, name);
            // merge adds atomically on the concurrent map, so simultaneous logins on the same
            // protocol are not lost.
            joinStats.merge(proto, 1L, Long::sum);
        } catch (Exception e) { log.log(Level.WARNING, "[ObroRia] cachePlayer failed for " + safe(p), e); }
    }

    private void deny(PlayerLoginEvent event, String template, int proto, String ver) {
        try {
            // KICK_OTHER with the formatted template. If formatting or disallow throws, the second
            // call retries with a fixed plain message.
            event.disallow(PlayerLoginEvent.Result.KICK_OTHER, fmt(template, proto, ver));
        } catch (Exception e) {
            log.log(Level.WARNING, "[ObroRia] Could not set kick message.", e);
            event.disallow(PlayerLoginEvent.Result.KICK_OTHER, "Version not supported.");
        }
    }

    private void logConn(Player p, int proto, ClientType type, boolean allowed) {
        // Logging is skipped entirely when log-versions is false. The player's name and protocol
        // number are included so ALLOW and DENY lines can be matched to joins.
        if (!cfgLog) return;
        String name = switch (type) {
            case BEDROCK -> bedrockName(proto);
            case PREVIEW -> previewName(proto);
            default      -> javaName(proto);
        };
        log.info("[ObroRia] " + (allowed ? "ALLOW" : "DENY ") + " | " + safe(p)
                + " | " + name + " | proto=" + proto);
    }

    private String fmt(String t, int proto, String ver) {
        // Placeholders are replaced before color translation, so & codes inside substituted text
        // such as version names are also turned into colors. {latest} and {snapshot} read
        // "unknown" until the cache or the fetch supplies names.
        return color(t
                .replace("{version}",    ver)
                .replace("{protocol}",   String.valueOf(proto))
                .replace("{minVersion}", javaName(cfgMin))
                .replace("{maxVersion}", cfgMax == -1 ? "unlimited" : javaName(cfgMax))
                .replace("{latest}",     latestRelease)
                .replace("{snapshot}",   latestSnapshot));
    }

    private String detectionSummary() {
        List<String> layers = new ArrayList<>();
        if (rfl_paperGetProtocol    != null) layers.add("Paper");
        if (rfl_nmsGetVersion       != null) layers.add("NMS-getVersion");
        if (rfl_networkManagerProto != null) layers.add("NetworkManager");
        // ServerVersion is always listed as the final fallback. Layer 4 has no entry, so a Spigot
        // server with only layer 3 shows "NetworkManager+ServerVersion".
        layers.add("ServerVersion");
        return String.join("+", layers);
    }

    private static String safe(Player p) {
        if (p == null) return "<null>";
        // Used in log and alert text, so it never throws. It returns "<null>" for a null player
        // and "<unknown>" if getName fails.
        try { return p.getName(); } catch (Exception e) { return "<unknown>"; }
    }

    private static String color(String s) {
        // Translates & codes into section-sign color codes. Text without & passes through
        // unchanged.
        return ChatColor.translateAlternateColorCodes('&', s);
    }

    // ── Config helpers ────────────────────────────────────────────────────────

    private int     cfgInt(String p, int d)     { try { return getConfig().getInt(p, d);     } catch (Exception e) { return d; } }
    /**
     * Each helper returns the given default when reading the config throws.
     */
    private boolean cfgBool(String p, boolean d){ try { return getConfig().getBoolean(p, d); } catch (Exception e) { return d; } }
    private String  cfgStr(String p, String d)  {
        // A blank or whitespace-only string counts as unset, so an empty kick message in
        // config.yml falls back to the built-in text.
        try { String v = getConfig().getString(p, d); return (v == null || v.isBlank()) ? d : v; }
        catch (Exception e) { return d; }
    }
    private List<Integer> cfgIntList(String p) {
        // A null list becomes an empty immutable list, which loadConfig turns into an empty set
        // meaning no rule.
        try { List<Integer> v = getConfig().getIntegerList(p); return (v != null) ? v : List.of(); }
        catch (Exception e) { return List.of(); }
    }
}
