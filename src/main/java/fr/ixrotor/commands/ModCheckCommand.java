/*
 * Implements /modcheck for holders of ixrotor.check. With no argument it prints one summary row
 * per online player; with a player name it prints that player's client brand, every detected mod
 * with an allowed or blacklisted marker, and connection details. Brands and mod sets come from
 * ModDataManager, which PlayerJoinListener feeds from channel registrations and brand messages.
 * Each set is judged against BlacklistManager, through findAllBlacklisted for the summary lines
 * and through isBlacklisted for each listed mod. Tab completion offers the names of online players
 * for the single argument.
 */
package fr.ixrotor.commands;

import fr.ixrotor.IxroTorPlugin;
import fr.ixrotor.managers.BlacklistManager;
import fr.ixrotor.managers.ModDataManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * /modcheck - Affiche les mods détectés pour un ou tous les joueurs en ligne.
 */
public class ModCheckCommand implements CommandExecutor, TabCompleter {

    private final IxroTorPlugin plugin;
    private final ModDataManager   modData;
    private final BlacklistManager blacklist;

    public ModCheckCommand(IxroTorPlugin plugin) {
        this.plugin    = plugin;
        this.modData   = plugin.getModDataManager();
        this.blacklist = plugin.getBlacklistManager();
        plugin.getCommand("modcheck").setTabCompleter(this);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("ixrotor.check")) {
            sender.sendMessage(c("&cYou do not have permission."));
            return true;
        }

        if (args.length == 0) {
            // Liste tous les joueurs en ligne
            showAllPlayers(sender);
            return true;
        }

        // /modcheck <joueur>
        Player target = Bukkit.getPlayer(args[0]);
        if (target == null) {
            sender.sendMessage(c("&cPlayer not found or offline: &e" + args[0]));
            return true;
        }

        showPlayerMods(sender, target);
        return true;
    }

    private void showAllPlayers(CommandSender sender) {
        sender.sendMessage(c("&8&m                                    "));
        sender.sendMessage(c("&6&lIxroTor &7- Online players (" + Bukkit.getOnlinePlayers().size() + ")"));
        sender.sendMessage(c("&8&m                                    "));

        // Each row shows the brand, the number of detected mods and a status built from the
        // blacklisted subset of that player's mods.
        for (Player p : Bukkit.getOnlinePlayers()) {
            String brand = modData.getPlayerBrand(p);
            Set<String> mods = modData.getPlayerMods(p);
            List<String> badMods = blacklist.findAllBlacklisted(mods);

            // The status text is coloured here and again inside the row; a second pass finds no
            // '&' left, so nothing changes.
            String status = badMods.isEmpty()
                ? c("&a✔ Clean")
                : c("&c✘ BLACKLISTED: " + String.join(", ", badMods));

            sender.sendMessage(c("&e" + p.getName()
                + " &7| Brand: &f" + brand
                + " &7| Mods: &f" + mods.size()
                + " &7| " + status
            ));
        }

        sender.sendMessage(c("&8&m                                    "));
        sender.sendMessage(c("&7Use &e/modcheck <player> &7for details."));
    }

    private void showPlayerMods(CommandSender sender, Player target) {
        String brand  = modData.getPlayerBrand(target);
        Set<String> mods = modData.getPlayerMods(target);
        List<String> badMods = blacklist.findAllBlacklisted(mods);

        sender.sendMessage(c("&8&m                                    "));
        sender.sendMessage(c("&6&lIxroTor &7- &e" + target.getName()));
        sender.sendMessage(c("&8&m                                    "));
        sender.sendMessage(c("&7Client Brand: &f" + brand));
        sender.sendMessage(c("&7Detected mods: &f" + mods.size()));

        // An empty set gets one explanatory line instead of an empty list.
        if (mods.isEmpty()) {
            sender.sendMessage(c("  &7No mods detected."));
        } else {
            for (String mod : mods) {
                // Each mod is checked on its own to mark it, while the closing summary line below
                // uses the badMods list built from the whole set.
                boolean isBad = blacklist.isBlacklisted(mod);
                String prefix = isBad ? "&c✘ " : "&a✔ ";
                String suffix = isBad ? " &c&l[BLACKLISTED]" : "";
                sender.sendMessage(c("  " + prefix + "&f" + mod + suffix));
            }
        }

        if (!badMods.isEmpty()) {
            sender.sendMessage(c("&c⚠ Forbidden mods detected: " + String.join(", ", badMods)));
        } else {
            sender.sendMessage(c("&a✔ No forbidden mods detected."));
        }

        // Ping and the host address of the player's socket are printed on one line after the mod
        // details.
        sender.sendMessage(c("&7Ping: &f" + target.getPing() + "ms &7| Addr: &f" + target.getAddress().getAddress().getHostAddress()));
        sender.sendMessage(c("&8&m                                    "));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Player names are compared in lower case on both sides, so "st" suggests a player called
        // "Steve".
        if (args.length == 1) {
            return Bukkit.getOnlinePlayers().stream()
                .map(Player::getName)
                .filter(name -> name.toLowerCase().startsWith(args[0].toLowerCase()))
                .collect(Collectors.toList());
        }
        return new ArrayList<>();
    }

    /**
     * Same conversion as in ModBlacklistCommand: every '&' becomes '§'.
     */
    private String c(String text) {
        return text.replace("&", "§");
    }
}
