/*
 * Handles the reload command: after the permission check it calls plugin.reload() and reports how
 * many mods the plugin's BlacklistManager then holds.
 */
package fr.ixrotor.commands;

import fr.ixrotor.IxroTorPlugin;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * Recharge la configuration du plugin.
 */
public class ModCheckReloadCommand implements CommandExecutor {

    private final IxroTorPlugin plugin;

    public ModCheckReloadCommand(IxroTorPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Requires ixrotor.reload and always returns true.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("ixrotor.reload")) {
            sender.sendMessage("§cYou do not have permission.");
            return true;
        }

        plugin.reload();
        sender.sendMessage("§a[IxroTor] Configuration reloaded successfully!");
        // The count is read after reload returns, so it reflects whatever the reload just loaded.
        sender.sendMessage("§7Blacklisted mods: §f" + plugin.getBlacklistManager().getBlacklistedMods().size());
        return true;
    }
}
