package fr.ixrotor;

import fr.ixrotor.commands.ModBlacklistCommand;
import fr.ixrotor.commands.ModCheckCommand;
import fr.ixrotor.commands.ModCheckReloadCommand;
import fr.ixrotor.listeners.PlayerJoinListener;
import fr.ixrotor.managers.BlacklistManager;
import fr.ixrotor.managers.ModDataManager;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Point d'entrée du plugin : crée les managers, les commandes et le listener.
 */
public class IxroTorPlugin extends JavaPlugin {

    private BlacklistManager blacklistManager;
    private ModDataManager   modDataManager;

    @Override
    public void onEnable() {
        saveDefaultConfig();

        this.blacklistManager = new BlacklistManager(this);
        this.modDataManager   = new ModDataManager(this);

        // The command constructors set their own tab completers.
        getCommand("modcheck").setExecutor(new ModCheckCommand(this));
        getCommand("modblacklist").setExecutor(new ModBlacklistCommand(this));
        getCommand("modcheckreload").setExecutor(new ModCheckReloadCommand(this));

        getServer().getPluginManager().registerEvents(new PlayerJoinListener(this), this);

        getLogger().info("[IxroTor] Enabled with " + blacklistManager.getBlacklistedMods().size() + " blacklisted mods.");
    }

    public BlacklistManager getBlacklistManager() {
        return blacklistManager;
    }

    public ModDataManager getModDataManager() {
        return modDataManager;
    }

    /**
     * Reads config.yml from disk again, then the blacklist from it.
     */
    public void reload() {
        reloadConfig();
        blacklistManager.reload();
    }
}
