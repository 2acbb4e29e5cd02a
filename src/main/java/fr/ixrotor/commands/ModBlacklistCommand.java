/*
 * Handles the /modblacklist command for staff holding ixrotor.blacklist. The first argument picks
 * a subcommand (list, add, remove with its aliases del and delete, or check), and every later word
 * is joined with underscores into one mod name that is handed to the shared BlacklistManager. The
 * same manager feeds tab completion, which offers subcommand names and, after remove or check, the
 * names already on the blacklist. Every reply passes through c to turn '&' colour codes into
 * section-sign codes, and onCommand returns true on each path, so Bukkit never prints its own
 * usage text.
 */
package fr.ixrotor.commands;

import fr.ixrotor.IxroTorPlugin;
import fr.ixrotor.managers.BlacklistManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public class ModBlacklistCommand implements CommandExecutor, TabCompleter {

    private final IxroTorPlugin plugin;
    private final BlacklistManager blacklist;

    public ModBlacklistCommand(IxroTorPlugin plugin) {
        this.plugin    = plugin;
        this.blacklist = plugin.getBlacklistManager();
        // Only the tab completer is attached here; this constructor does not set the command's
        // executor.
        plugin.getCommand("modblacklist").setTabCompleter(this);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("ixrotor.blacklist")) {
            sender.sendMessage(c("&cYou do not have permission."));
            return true;
        }

        // A bare /modblacklist shows the help text rather than an error.
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // Only the subcommand word is lowercased, so ADD and add behave alike; any unknown word
        // falls to the help text.
        switch (args[0].toLowerCase()) {

            case "list" -> listMods(sender);

            case "add" -> {
                if (args.length < 2) { sender.sendMessage(c("&cUsage: /modblacklist add <mod>")); return true; }
                // Supporte les noms avec espaces (ex: waystones dimensional)
                String modName = String.join("_", Arrays.copyOfRange(args, 1, args.length));
                // A false result is reported as a duplicate, not as a failure. The name is passed
                // with the case the sender typed, unlike in remove.
                if (blacklist.addToBlacklist(modName)) {
                    sender.sendMessage(c("&a✔ Mod &e" + modName + " &aadded to the blacklist."));
                    // The console line records which sender made the change, for later auditing.
                    plugin.getLogger().info("[IxroTor] " + sender.getName() + " added " + modName + " to the blacklist.");
                } else {
                    sender.sendMessage(c("&eMod &f" + modName + " &eis already in the blacklist."));
                }
            }

            case "remove", "del", "delete" -> {
                if (args.length < 2) { sender.sendMessage(c("&cUsage: /modblacklist remove <mod>")); return true; }
                // The arguments are joined as in "add", and lowercased before lookup, so "remove
                // Waystones dimensional" looks up "waystones_dimensional".
                String modName = String.join("_", Arrays.copyOfRange(args, 1, args.length)).toLowerCase();
                if (blacklist.removeFromBlacklist(modName)) {
                    sender.sendMessage(c("&a✔ Mod &e" + modName + " &aremoved from the blacklist."));
                    plugin.getLogger().info("[IxroTor] " + sender.getName() + " removed " + modName + " from the blacklist.");
                } else {
                    sender.sendMessage(c("&eMod &f" + modName + " &enot found in the blacklist."));
                }
            }

            case "check" -> {
                if (args.length < 2) { sender.sendMessage(c("&cUsage: /modblacklist check <mod>")); return true; }
                // The arguments are joined as in "add" and passed as typed. Any case handling is
                // left to isBlacklisted.
                String modName = String.join("_", Arrays.copyOfRange(args, 1, args.length));
                // The reply shows the joined name as typed, so "check Foo bar" reports on
                // "Foo_bar".
                boolean bl = blacklist.isBlacklisted(modName);
                sender.sendMessage(c(bl
                    ? "&c✘ &e" + modName + " &cis blacklisted."
                    : "&a✔ &e" + modName + " &ais not blacklisted."));
            }

            default -> sendHelp(sender);
        }

        return true;
    }

    /**
     * Prints a framed list: the blacklist numbered from 1 in the set's iteration order, then the
     * count and the names of the allowed mods.
     */
    private void listMods(CommandSender sender) {
        Set<String> mods = blacklist.getBlacklistedMods();
        sender.sendMessage(c("&8&m                                    "));
        sender.sendMessage(c("&6&lIxroTor &7- Blacklist (" + mods.size() + " mods)"));
        sender.sendMessage(c("&8&m                                    "));
        if (mods.isEmpty()) {
            sender.sendMessage(c("  &7Blacklist is empty."));
        } else {
            // The counter is separate from the set because a Set has no index; the first mod
            // prints as "1.".
            int i = 1;
            for (String mod : mods) {
                sender.sendMessage(c("  &c" + i + ". &f" + mod));
                i++;
            }
        }
        sender.sendMessage(c("&8&m                                    "));
        // The allowed set is fetched twice, once for its size and once for iteration.
        sender.sendMessage(c("&7Allowed mods (whitelist): &f" + blacklist.getAllowedMods().size()));
        for (String allowed : blacklist.getAllowedMods()) {
            sender.sendMessage(c("  &a✔ &f" + allowed));
        }
        sender.sendMessage(c("&8&m                                    "));
    }

    private void sendHelp(CommandSender sender) {
        sender.sendMessage(c("&8&m                                    "));
        sender.sendMessage(c("&6&lIxroTor &7- Blacklist Commands"));
        sender.sendMessage(c("&8&m                                    "));
        sender.sendMessage(c("&e/modblacklist list &7- Shows all blacklisted mods"));
        sender.sendMessage(c("&e/modblacklist add <mod> &7- Adds a mod to the blacklist"));
        sender.sendMessage(c("&e/modblacklist remove <mod> &7- Removes a mod from the blacklist"));
        sender.sendMessage(c("&e/modblacklist check <mod> &7- Checks whether a mod is blacklisted"));
        sender.sendMessage(c("&8&m                                    "));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            // The typed prefix is lowercased, so "Ad" still suggests "add"; an empty first
            // argument matches all four subcommands.
            return Arrays.asList("list", "add", "remove", "check").stream()
                .filter(s -> s.startsWith(args[0].toLowerCase()))
                .collect(Collectors.toList());
        }
        // Name suggestions appear only after the exact words remove or check; the aliases del and
        // delete get none.
        if (args.length == 2 && (args[0].equalsIgnoreCase("remove") || args[0].equalsIgnoreCase("check"))) {
            return blacklist.getBlacklistedMods().stream()
                .filter(m -> m.startsWith(args[1].toLowerCase()))
                .collect(Collectors.toList());
        }
        return new ArrayList<>();
    }

    /**
     * Replaces every '&', including any inside a mod or player name, so "&cNo" becomes "§cNo".
     */
    private String c(String text) {
        return text.replace("&", "§");
    }
}
