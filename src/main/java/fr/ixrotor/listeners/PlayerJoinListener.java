/*
 * Collects what each client reveals about its mods and acts on it a set time after the player
 * joins. Two inputs fill ModDataManager: PlayerRegisterChannelEvent, whose channel is mapped
 * through the KNOWN_CHANNELS prefix table and also stored by namespace, and minecraft:brand plugin
 * messages, whose text becomes the player's brand and may add a loader name such as Forge or
 * Fabric. On join a task waits check-delay ticks, then performCheck compares the collected set
 * with BlacklistManager and hands the first hit to handleBlacklistedMod. That method logs to the
 * console and to blacklist-log.yml, notifies staff and runs the configured action. A player who
 * quits has their stored data dropped.
 */
package fr.ixrotor.listeners;

import fr.ixrotor.IxroTorPlugin;
import fr.ixrotor.managers.BlacklistManager;
import fr.ixrotor.managers.ModDataManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRegisterChannelEvent;
import org.bukkit.plugin.messaging.PluginMessageListener;

/**
 * Détecte les mods clients via les canaux plugin-messaging (Forge brand, Fabric brand).
 * Applique les actions définies dans config.yml si un mod blacklisté est détecté.
 */
public class PlayerJoinListener implements Listener, PluginMessageListener {

    private final IxroTorPlugin plugin;
    private final ModDataManager   modData;
    private final BlacklistManager blacklist;

    // ── Mapping canaux connus → mods Forge/Fabric ────────────────
    private static final Map<String, String> KNOWN_CHANNELS = new HashMap<>();

    static {
        // ── Forge / NeoForge / Fabric internals ──────────────────
        KNOWN_CHANNELS.put("fml:handshake",               "Forge/FML");
        KNOWN_CHANNELS.put("fml2:handshake",              "Forge (FML2)");
        KNOWN_CHANNELS.put("fml3:handshake",              "NeoForge");
        KNOWN_CHANNELS.put("forge:tier_sorting",          "Forge");
        KNOWN_CHANNELS.put("neoforge:tier_sorting",       "NeoForge");
        KNOWN_CHANNELS.put("fabric-screen-handler-api-v1:open_screen", "Fabric");
        KNOWN_CHANNELS.put("fabric:registry/sync/direct", "Fabric API");
        KNOWN_CHANNELS.put("fabric-dimensions-v1:player_teleport", "Fabric");
        KNOWN_CHANNELS.put("sodium:client",               "Sodium");

        // ── Mods courants ────────────────────────────────────────
        KNOWN_CHANNELS.put("optifine:handshake",          "OptiFine");
        KNOWN_CHANNELS.put("xaerominimap:handshake",      "Xaero's Minimap");
        KNOWN_CHANNELS.put("xaeroworldmap:handshake",     "Xaero's World Map");
        KNOWN_CHANNELS.put("journeymap:ping",             "JourneyMap");
        KNOWN_CHANNELS.put("appleskin:sign",              "AppleSkin");
        KNOWN_CHANNELS.put("waystones:requestteleport",   "Waystones");

        // ── Mods communs Forge ───────────────────────────────────
        KNOWN_CHANNELS.put("jei:channel",                 "JEI");
        KNOWN_CHANNELS.put("rei:plugin",                  "REI");
        KNOWN_CHANNELS.put("create:main",                 "Create");
        KNOWN_CHANNELS.put("ftbutilities:main",           "FTB Utilities");
        KNOWN_CHANNELS.put("inventoryhud:channel",        "InventoryHUD");
        KNOWN_CHANNELS.put("litematica:main",             "Litematica");
        KNOWN_CHANNELS.put("schematica:channel",          "Schematica");

        // ── Cheats / hacks courants ──────────────────────────────
        KNOWN_CHANNELS.put("wurst:main",                  "Wurst (CHEAT)");
        KNOWN_CHANNELS.put("meteor-client:main",          "Meteor Client (CHEAT)");
        KNOWN_CHANNELS.put("liquidbounce:main",           "LiquidBounce (CHEAT)");
        KNOWN_CHANNELS.put("aristois:main",               "Aristois (CHEAT)");
    }

    public PlayerJoinListener(IxroTorPlugin plugin) {
        this.plugin    = plugin;
        this.modData   = plugin.getModDataManager();
        this.blacklist = plugin.getBlacklistManager();

        // Écoute les brands client (Forge / Fabric)
        plugin.getServer().getMessenger().registerIncomingPluginChannel(plugin, "minecraft:brand", this);
    }

    // ─────────────────────────────────────────────────────────────
    // Lorsqu'un joueur rejoint → lance la vérification différée
    // ─────────────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // The delay is in server ticks, 60 by default, and is read at every join rather than
        // cached.
        int delay = plugin.getConfig().getInt("check-delay", 60);

        // The task runs on the main thread after the delay, so channel registrations and brand
        // messages that arrived meanwhile are already stored. A player who left during the wait is
        // skipped, since their data was removed on quit.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!player.isOnline()) return;
            performCheck(player);
        }, delay);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Uses the player's UUID, the same key that addMod and setPlayerBrand use for this player.
        modData.removePlayer(event.getPlayer().getUniqueId());
    }

    // ─────────────────────────────────────────────────────────────
    // Détection via canaux plugin-messaging
    // Bukkit appelle cet événement pour chaque canal enregistré
    // ─────────────────────────────────────────────────────────────

    @EventHandler
    public void onChannelRegister(PlayerRegisterChannelEvent event) {
        Player player = event.getPlayer();
        // The channel is lowercased once, so both the prefix lookup and the stored namespace are
        // in lower case.
        String channel = event.getChannel().toLowerCase();

        // Vérifie si le canal correspond à un mod connu
        String modName = resolveModFromChannel(channel);
        if (modName != null) {
            modData.addMod(player.getUniqueId(), modName);

            if (plugin.getConfig().getBoolean("log-all-mods", false)) {
                plugin.getLogger().info("[IxroTor] " + player.getName() + " → mod detected: " + modName
                    + " (channel: " + channel + ")");
            }
        }

        // Stocke aussi le namespace du canal
        String namespace = channel.contains(":") ? channel.split(":")[0] : channel;
        if (!namespace.equals("minecraft") && !namespace.equals("bukkit")) {
            modData.addMod(player.getUniqueId(), namespace);
        }
    }

    // ─────────────────────────────────────────────────────────────
    // PluginMessageListener — reçoit le "brand" envoyé par le client
    // ─────────────────────────────────────────────────────────────

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        // Guards against other channels, since the listener is registered only for
        // minecraft:brand.
        if (!channel.equals("minecraft:brand")) return;

        try {
            // Le brand est une String UTF-8 précédée d'un VarInt de longueur
            // On lit simplement la fin du buffer
            String brand = new String(message, 1, message.length - 1, StandardCharsets.UTF_8);

            modData.setPlayerBrand(player.getUniqueId(), brand);

            if (plugin.getConfig().getBoolean("log-all-mods", false)) {
                plugin.getLogger().info("[IxroTor] Brand for " + player.getName() + ": " + brand);
            }

            // Normalise le brand → mod Forge/Fabric
            String brandLower = brand.toLowerCase();
            // NeoForge is tested first because "neoforge" also contains "forge"; the else-if chain
            // adds at most one loader name per brand message.
            if (brandLower.contains("neoforge")) {
                modData.addMod(player.getUniqueId(), "NeoForge");
            } else if (brandLower.contains("forge") || brandLower.contains("fml")) {
                modData.addMod(player.getUniqueId(), "Forge");
            } else if (brandLower.contains("fabric")) {
                modData.addMod(player.getUniqueId(), "Fabric");
            } else if (brandLower.contains("quilt")) {
                modData.addMod(player.getUniqueId(), "Quilt");
            } else if (brandLower.contains("liteloader")) {
                modData.addMod(player.getUniqueId(), "LiteLoader");
            }

        } catch (Exception e) {
            // Ignoré silencieusement (paquet malformé)
        }
    }

    // ─────────────────────────────────────────────────────────────
    // Vérification principale
    // ─────────────────────────────────────────────────────────────

    private void performCheck(Player player) {
        // Both values are read at check time, so only data gathered before the delayed task ran is
        // judged.
        Set<String> mods = modData.getPlayerMods(player);
        String brand = modData.getPlayerBrand(player);

        if (plugin.getConfig().getBoolean("log-all-mods", false)) {
            plugin.getLogger().info("[IxroTor] " + player.getName()
                + " - Brand: " + brand + " - Mods: " + String.join(", ", mods));
        }

        // Vérifie le bypass
        if (player.hasPermission("ixrotor.bypass")) {
            // The bypass test comes after the optional mod log, so bypassed players are still
            // logged but never matched against the blacklist.
            plugin.getLogger().info("[IxroTor] " + player.getName() + " has bypass, check skipped.");
            return;
        }

        // Only the first element is acted on, so which mod is named depends on the order
        // findAllBlacklisted returns; any others found are neither logged nor notified.
        List<String> found = blacklist.findAllBlacklisted(mods);
        if (!found.isEmpty()) {
            // Prend le premier mod interdit trouvé
            String detectedMod = found.get(0);
            handleBlacklistedMod(player, detectedMod);
        }
    }

    // ─────────────────────────────────────────────────────────────
    // Gestion d'un mod blacklisté détecté
    // ─────────────────────────────────────────────────────────────

    private void handleBlacklistedMod(Player player, String modName) {
        // Uppercasing lets "kick" or "Ban" in the config match the switch below; a missing key
        // gives KICK.
        String action = plugin.getConfig().getString("action-on-detect", "KICK").toUpperCase();

        // ── Log dans la console ─────────────────────────────────
        if (plugin.getConfig().getBoolean("log-blacklisted", true)) {
            plugin.getLogger().warning("[IxroTor] ⚠ " + player.getName()
                + " is using the forbidden mod: " + modName);
        }

        // ── Log dans le fichier blacklist-log.yml ───────────────
        logToFile(player, modName, action);

        // ── Notification aux admins ─────────────────────────────
        if (plugin.getConfig().getBoolean("notify-admins", true)) {
            // Placeholders are replaced before colouring, so an '&' inside a player or mod name is
            // turned into a colour code too.
            String notifyMsg = plugin.getConfig().getString(
                "notify-message",
                "&c[IxroTor] &f%player% &cused the forbidden mod: &e%mod%"
            ).replace("%player%", player.getName()).replace("%mod%", modName);

            // Sent to every online player holding ixrotor.notify. %player% and %mod% are
            // replaced before colouring.
            String colored = colorize(notifyMsg);
            Bukkit.getOnlinePlayers().stream()
                .filter(p -> p.hasPermission("ixrotor.notify"))
                .forEach(p -> p.sendMessage(colored));
        }

        // ── Exécution différée (thread principal Bukkit) ────────
        Bukkit.getScheduler().runTask(plugin, () -> {
            // runTask defers the action to a later main-thread tick after logging and notification
            // have already happened; a player who left meanwhile only escapes the action itself.
            if (!player.isOnline()) return;

            // The switch uses the uppercased action; any value outside the four cases reaches
            // default, which only warns.
            switch (action) {
                case "KICK" -> {
                    // Both placeholders are replaced before colouring, with "&cForbidden mod:
                    // %mod%" used when kick-message is unset.
                    String kickMsg = plugin.getConfig().getString(
                        "kick-message", "&cForbidden mod: %mod%"
                    ).replace("%mod%", modName).replace("%player%", player.getName());
                    player.kickPlayer(colorize(kickMsg));
                }
                case "BAN" -> {
                    // Bannissement permanent (sans expiration) via Bukkit BanList
                    String banMsg = colorize("&cForbidden mod detected: " + modName);
                    // A name ban with a null expiry is permanent. "IxroTor" is recorded as its
                    // source.
                    Bukkit.getBanList(BanList.Type.NAME)
                        .addBan(player.getName(), banMsg, null, "IxroTor");
                    // The kick after a ban reuses kick-message, so when that key is set the banned
                    // player sees the same text as a plain kick; the ban wording is only the
                    // fallback.
                    player.kickPlayer(colorize(
                        plugin.getConfig().getString("kick-message",
                            "&cYou have been banned: forbidden mod %mod%").replace("%mod%", modName)
                            .replace("%player%", player.getName())
                    ));
                }
                case "WARN" -> {
                    // A warning leaves the player connected; the same message repeats on every
                    // later check that finds the mod.
                    player.sendMessage(colorize("&c&l[IxroTor] &fWarning: the mod &e" + modName + " &fis forbidden on this server!"));
                }
                case "LOG_ONLY" -> {
                    // Déjà loggué ci-dessus, rien de plus
                }
                // Unrecognised actions are reported on each detection, but the player is not acted
                // on.
                default -> plugin.getLogger().warning("[IxroTor] Unknown action: " + action);
            }
        });
    }

    // ─────────────────────────────────────────────────────────────
    // Écriture dans blacklist-log.yml
    // ─────────────────────────────────────────────────────────────

    private void logToFile(Player player, String modName, String action) {
        // The same flag gates the console warning, so turning it off silences both logs.
        if (!plugin.getConfig().getBoolean("log-blacklisted", true)) return;

        try {
            // The whole file is loaded and rewritten on every detection; a missing file starts as
            // an empty configuration.
            File logFile = new File(plugin.getDataFolder(), "blacklist-log.yml");
            YamlConfiguration logConfig = logFile.exists()
                ? YamlConfiguration.loadConfiguration(logFile)
                : new YamlConfiguration();

            // Local server time in a sortable form such as "yyyy-MM-dd HH:mm:ss", shared by the
            // entry and last-detected.
            String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            String uuid = player.getUniqueId().toString();
            String path = "logs." + uuid;

            // Ajoute une entrée (liste horodatée)
            List<String> entries = logConfig.getStringList(path);
            // getStringList gives an empty list for a new UUID, so the first detection creates a
            // one-line list of the form "<time> | <name> | mod: <mod> | action: <ACTION>".
            entries.add(timestamp + " | " + player.getName() + " | mod: " + modName + " | action: " + action);
            // Entries live under the UUID, so a renamed player keeps one history.
            logConfig.set(path, entries);

            // Met aussi à jour le nom du joueur sous la clé "players"
            logConfig.set("players." + uuid + ".name", player.getName());
            // The players section keeps only the latest name and time, overwriting earlier values.
            logConfig.set("players." + uuid + ".last-detected", timestamp);

            // Only IOException is caught; other runtime exceptions from loading or saving
            // propagate to the caller.
            logConfig.save(logFile);
        } catch (IOException e) {
            plugin.getLogger().warning("[IxroTor] Could not write to blacklist-log.yml: " + e.getMessage());
        }
    }

    // ─────────────────────────────────────────────────────────────
    // Résolution canal → nom de mod
    // Cherche si le canal commence par une entrée connue
    // ─────────────────────────────────────────────────────────────

    private String resolveModFromChannel(String channel) {
        // HashMap iteration order is unspecified, so when more than one key is a prefix of the
        // channel, the name returned is whichever such entry the iteration reaches first.
        for (Map.Entry<String, String> entry : KNOWN_CHANNELS.entrySet()) {
            if (channel.startsWith(entry.getKey())) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Same '&' to '§' conversion as the commands' c method, applied to configured and built
     * messages alike.
     */
    private String colorize(String text) {
        return text.replace("&", "§");
    }
}
