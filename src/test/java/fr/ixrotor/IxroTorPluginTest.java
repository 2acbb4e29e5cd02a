/*
 * Starts the IxroTor plug-in on an org.bukkit Server rooted in a JUnit temporary folder, with
 * every printed line captured in a byte buffer, then drives it with console lines and scheduler
 * ticks and checks the printed text and the YAML files under plugins/IxroTor. Each test calls
 * start first, optionally with config.yml lines written before load, because load runs onEnable,
 * where the plug-in saves its default config and builds its managers. run and ticks each clear the
 * buffer first, so their result holds only what those lines or ticks printed. The Server
 * constructor sets the static Bukkit.server, so each test's new Server replaces the previous one.
 */
package fr.ixrotor;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Loads the plug-in as the stand-in server does and drives it through the server's console lines
 * and scheduler.
 */
class IxroTorPluginTest {

    /**
     * JUnit gives each test a new empty folder, so no config.yml or blacklist-log.yml carries over
     * from one test to the next.
     */
    @TempDir
    File dir;

    /**
     * start wraps this in an autoflushing PrintStream, so each printed line is in the buffer as
     * soon as println returns.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Server server;

    /** Writes the given config.yml lines first, if any; the jar's config.yml gives the rest. */
    private void start(String... config) throws Exception {
        if (config.length > 0) {
            // Files.write does not create parent folders, and load makes the data folder only
            // after this file must already exist.
            dataFolder().mkdirs();
            Files.write(configFile().toPath(), List.of(config));
        }
        // true turns autoflush on; UTF-8 here and in the decoding keeps the §, ✔ and ✘ characters
        // intact.
        server = new Server(dir, new PrintStream(out, true, StandardCharsets.UTF_8));
        server.load();
    }

    /** Runs console lines and returns what they printed. */
    private String run(String... lines) {
        out.reset();
        // Lines run one after another on this thread, so a join has fired all its events before
        // the next line starts.
        for (String line : lines) server.line(line);
        return out.toString(StandardCharsets.UTF_8);
    }

    /** Advances the server by that many ticks and returns what was printed meanwhile. */
    private String ticks(int count) {
        out.reset();
        // At 20 ticks a second, 60 ticks stand for three seconds; each tick runs whatever
        // scheduled tasks have fallen due.
        for (int i = 0; i < count; i++) server.getScheduler().tick();
        return out.toString(StandardCharsets.UTF_8);
    }

    private File dataFolder() {
        return new File(dir, "plugins/IxroTor");
    }

    private File configFile() {
        return new File(dataFolder(), "config.yml");
    }

    // ── One test a job ───────────────────────────────────────────

    @Test
    void startWritesTheDefaultConfigAndTheCommandsAnswer() throws Exception {
        start();
        // Byte-for-byte equality shows that the file written at start is the bundled resource
        // unchanged.
        assertEquals(new String(getClass().getResourceAsStream("/config.yml").readAllBytes(), StandardCharsets.UTF_8),
            Files.readString(configFile().toPath()));
        // The console sender passes every permission check, so all three commands answer; 0 online
        // players and 4 blacklisted mods come from the defaults alone.
        String printed = run("/modcheck", "/modblacklist", "/modcheckreload");
        assertTrue(printed.contains("IxroTor §7- Online players (0)"), printed);
        assertTrue(printed.contains("IxroTor §7- Blacklist Commands"), printed);
        assertTrue(printed.contains("§a[IxroTor] Configuration reloaded successfully!\n§7Blacklisted mods: §f4"), printed);
    }

    @Test
    void modcheckShowsTheBrandAndTheModsFromTheChannels() throws Exception {
        start();
        // Channels are registered in order before the brand arrives on minecraft:brand.
        run("join Steve fabric wurst:main jei:channel minecraft:register bukkit:main");
        String printed = run("/modcheck Steve");
        // The expected four are wurst twice, jei and fabric; the minecraft:register and
        // bukkit:main channels add none.
        assertTrue(printed.contains("§7Client Brand: §ffabric\n§7Detected mods: §f4\n"
            + "  §c✘ §fwurst (cheat) §c§l[BLACKLISTED]\n  §c✘ §fwurst §c§l[BLACKLISTED]\n"
            + "  §a✔ §fjei\n  §a✔ §ffabric\n"), printed);
    }

    @Test
    void aBlacklistedModIsKickedAfterTheDelayLoggedAndNotified() throws Exception {
        start();
        // Admin holds ixrotor.notify and joins first, so the alert below goes to Admin's chat and
        // never to Steve's.
        run("perm Admin ixrotor.notify", "join Admin vanilla", "join Steve fabric wurst:main");
        // Player.getUniqueId derives the id from the name alone, so it matches the key the plug-in
        // used in the log.
        String uuid = server.getPlayer("Steve").getUniqueId().toString();

        // Nothing prints in the first 59 ticks and everything prints within the next two, which
        // pins the check to tick 60 or 61.
        assertEquals("", ticks(59));
        String printed = ticks(2);
        assertTrue(printed.contains("[Admin] §c[IxroTor] §fSteve §cused the forbidden mod: §ewurst (cheat)\n"), printed);
        assertTrue(printed.contains("Steve was kicked: §cForbidden mod: wurst (cheat)\n"), printed);
        assertFalse(printed.contains("[Steve]"), printed);

        // The log is keyed by UUID: logs.<uuid> holds one line per action and players.<uuid>.name
        // the player's name.
        YamlConfiguration log = YamlConfiguration.loadConfiguration(new File(dataFolder(), "blacklist-log.yml"));
        List<String> entries = log.getStringList("logs." + uuid);
        assertEquals(1, entries.size());
        // Format: time | name | mod: <mod> | action: KICK, with the time matched only by its digit
        // pattern since it changes on each run.
        assertTrue(entries.get(0).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d \\| Steve \\| mod: wurst \\(cheat\\) \\| action: KICK"),
            entries.get(0));
        assertEquals("Steve", log.getString("players." + uuid + ".name", null));
    }

    @Test
    void quittingDropsThePlayersMods() throws Exception {
        start();
        // Steve comes back as vanilla with no channels; 0 mods shows that jei and fabric were not
        // kept across the quit.
        run("join Steve fabric jei:channel", "quit Steve", "join Steve vanilla");
        assertTrue(run("/modcheck Steve").contains("§7Detected mods: §f0\n"));
    }

    @Test
    void modcheckWithoutArgumentListsEveryOnlinePlayer() throws Exception {
        start();
        run("join Steve fabric wurst:main", "join Alex vanilla");
        String printed = run("/modcheck");
        assertTrue(printed.contains("Online players (2)"), printed);
        // Steve counts 3, wurst twice plus fabric, and both wurst entries are listed; Alex,
        // vanilla with no channels, counts 0 and is Clean.
        assertTrue(printed.contains("§eSteve §7| Brand: §ffabric §7| Mods: §f3 §7| §c✘ BLACKLISTED: wurst (cheat), wurst\n"), printed);
        assertTrue(printed.contains("§eAlex §7| Brand: §fvanilla §7| Mods: §f0 §7| §a✔ Clean\n"), printed);
    }

    @Test
    void modblacklistAddsListsChecksAndRemovesAndSavesTheConfig() throws Exception {
        start();
        assertTrue(run("/modblacklist add freecam").contains("§a✔ Mod §efreecam §aadded to the blacklist."));
        // add writes config.yml at once, which is read back here from disk.
        assertTrue(savedBlacklist().contains("freecam"));
        // Five: the four default entries plus freecam.
        assertTrue(run("/modblacklist list").contains("IxroTor §7- Blacklist (5 mods)"));
        // check and remove ignore case: Freecam and FREECAM both match the freecam that add stored
        // in lower case.
        assertTrue(run("/modblacklist check Freecam").contains("§c✘ §eFreecam §cis blacklisted."));

        assertTrue(run("/modblacklist remove FREECAM").contains("§a✔ Mod §efreecam §aremoved from the blacklist."));
        assertFalse(savedBlacklist().contains("freecam"));
        assertTrue(run("/modblacklist check freecam").contains("§a✔ §efreecam §ais not blacklisted."));
    }

    private List<String> savedBlacklist() {
        return YamlConfiguration.loadConfiguration(configFile()).getStringList("blacklisted-mods");
    }

    @Test
    void modcheckreloadReadsTheEditedConfig() throws Exception {
        start();
        // The file now holds only this key; wurst, on the default list, turning clear shows the
        // reload replaced the list rather than adding to it.
        Files.writeString(configFile().toPath(), "blacklisted-mods:\n  - xray\n");
        assertTrue(run("/modcheckreload").contains("§7Blacklisted mods: §f1"));
        assertTrue(run("/modblacklist check xray").contains("is blacklisted"));
        assertTrue(run("/modblacklist check wurst").contains("is not blacklisted"));
    }

    // ── Actions ──────────────────────────────────────────────────

    /** Steve joins with a blacklisted mod and the check and its action run. */
    private String detect(String... joinLines) {
        run(joinLines);
        run("join Steve fabric wurst:main");
        // 61 ticks run past the delay pinned above, so the check and its action have finished when
        // this returns.
        return ticks(61);
    }

    @Test
    void banPutsTheNameOnTheBanListThenKicks() throws Exception {
        start("action-on-detect: BAN");
        assertTrue(detect().contains("Steve was kicked: §cForbidden mod: wurst (cheat)"));
        // The name was put on the ban list before the kick, so the rejoin is refused with the ban
        // reason, which differs from the kick message.
        assertTrue(run("join Steve vanilla").contains("Steve was refused: §cForbidden mod detected: wurst (cheat)"));
    }

    @Test
    void warnTellsThePlayerWhoStaysOnline() throws Exception {
        // Lower-case warn is accepted; the action name is matched after upper-casing, as EXPLODE
        // below shows.
        start("action-on-detect: warn");
        String printed = detect();
        assertTrue(printed.contains("[Steve] §c§l[IxroTor] §fWarning: the mod §ewurst (cheat) §fis forbidden on this server!"), printed);
        assertTrue(server.getPlayer("Steve").isOnline());
    }

    @Test
    void logOnlyAndAnUnknownActionOnlyLog() throws Exception {
        start("action-on-detect: LOG_ONLY");
        // assertEquals on the whole output: LOG_ONLY prints this one console line, with no kick,
        // no notification and no player message.
        assertEquals("[IxroTor] ⚠ Steve is using the forbidden mod: wurst (cheat)\n", detect());

        Files.writeString(configFile().toPath(), "action-on-detect: explode\n");
        // Steve stayed online after LOG_ONLY; quitting him makes the next detect begin with a
        // fresh join.
        run("/modcheckreload", "quit Steve");
        assertTrue(detect().endsWith("[IxroTor] Unknown action: EXPLODE\n"));
        assertTrue(server.getPlayer("Steve").isOnline());
    }

    @Test
    void bypassSkipsTheAction() throws Exception {
        start();
        String printed = detect("perm Steve ixrotor.bypass");
        // The perm line runs before the join, and the skip message is then the only thing the 61
        // ticks print.
        assertEquals("[IxroTor] Steve has bypass, check skipped.\n", printed);
    }

    @Test
    void aPlayerWhoLeftIsLeftAlone() throws Exception {
        start("log-all-mods: true");
        // First case: Steve leaves before any tick, so the check that fires later must print
        // nothing.
        run("join Steve fabric wurst:main", "quit Steve");
        assertEquals("", ticks(61));

        // Second case: Steve leaves after 60 ticks and the following tick must still print
        // nothing.
        run("join Steve fabric wurst:main");
        ticks(60);
        run("quit Steve");
        assertEquals("", ticks(1));
    }

    // ── Rules ────────────────────────────────────────────────────

    @Test
    void blacklistMatching() throws Exception {
        // wurst matches inside a longer name, so my-wurst-client is caught, while fabric does not
        // match freecam-fabric, so only a list entry inside the mod name counts; wurst-lite on
        // allowed-mods outweighs that match, case ignored.
        start("blacklisted-mods: [wurst, freecam-fabric]", "allowed-mods: [wurst-lite]");
        assertTrue(run("/modblacklist check wurst").contains("is blacklisted"));
        assertTrue(run("/modblacklist check my-wurst-client").contains("is blacklisted"));
        assertTrue(run("/modblacklist check fabric").contains("is not blacklisted"));
        assertTrue(run("/modblacklist check Wurst-Lite").contains("is not blacklisted"));
        assertTrue(run("/modblacklist check sodium").contains("is not blacklisted"));
    }

    @Test
    void theLoaderComesFromTheBrand() throws Exception {
        start();
        for (String[] brandAndLoader : new String[][] {
            {"neoforge", "neoforge"}, {"fml,forge", "forge"}, {"quilt", "quilt"}, {"liteloader", "liteloader"}}) {
            run("join Steve " + brandAndLoader[0]);
            String printed = run("/modcheck Steve");
            // With no channels the brand alone gives one mod: fml,forge yields forge and the other
            // brands keep their own name.
            assertTrue(printed.contains("§7Detected mods: §f1\n  §a✔ §f" + brandAndLoader[1] + "\n"), printed);
            // Quitting before the next join makes each brand start from a new player.
            run("quit Steve");
        }
    }

    @Test
    void anEmptyBrandPayloadIsIgnored() throws Exception {
        start();
        run("join Steve fabric");
        Player steve = server.getPlayer("Steve");
        // A zero-byte payload has no VarInt length at all; the earlier fabric brand must survive
        // it.
        assertDoesNotThrow(() -> server.getMessenger().dispatchIncomingMessage(steve, "minecraft:brand", new byte[0]));
        assertTrue(run("/modcheck Steve").contains("§7Client Brand: §ffabric\n"));
    }

    @Test
    void modblacklistArgumentsAndHelp() throws Exception {
        start();
        // The words after add are joined with an underscore; the reply keeps the case as typed
        // while the saved entry is lower case.
        assertTrue(run("/modblacklist add Waystones dimensional").contains("§a✔ Mod §eWaystones_dimensional §aadded"));
        assertTrue(savedBlacklist().contains("waystones_dimensional"));
        assertTrue(run("/modblacklist add wurst").contains("§eMod §fwurst §eis already in the blacklist."));
        // del reaches removal like remove, answering not found for an unknown name.
        assertTrue(run("/modblacklist del nothing").contains("§eMod §fnothing §enot found in the blacklist."));
        assertTrue(run("/modblacklist add").contains("§cUsage: /modblacklist add <mod>"));
        assertTrue(run("/modblacklist remove").contains("§cUsage: /modblacklist remove <mod>"));
        assertTrue(run("/modblacklist check").contains("§cUsage: /modblacklist check <mod>"));
        // No subcommand and an unknown one both print the help.
        assertTrue(run("/modblacklist").contains("Blacklist Commands"));
        assertTrue(run("/modblacklist purge").contains("Blacklist Commands"));
    }

    @Test
    void tabCompletions() throws Exception {
        start();
        run("join Steve vanilla", "join Alex vanilla");
        // Subcommand completion ignores case, so RE gives remove, and an empty word offers all
        // four.
        assertEquals("remove\n", run("tab /modblacklist RE"));
        assertEquals("list add remove check\n", run("tab /modblacklist "));
        // check completes from the blacklist, where meteor-client comes from the defaults, while
        // add offers nothing and prints an empty line.
        assertEquals("meteor-client\n", run("tab /modblacklist check Me"));
        assertEquals("\n", run("tab /modblacklist add w"));
        // The player name completes by prefix with case ignored.
        assertEquals("Steve\n", run("tab /modcheck st"));
    }

    @Test
    void commandsNeedTheirPermission() throws Exception {
        start();
        run("join Bob vanilla");
        String denied = "[Bob] §cYou do not have permission.\n";
        // Bob, holding no permissions, gets the same refusal from each command; the console,
        // holding all of them, reaches the player-not-found message.
        assertEquals(denied + denied + denied, run("as Bob /modcheck", "as Bob /modblacklist list", "as Bob /modcheckreload"));
        assertTrue(run("/modcheck Nobody").contains("§cPlayer not found or offline: §eNobody"));
    }
}
