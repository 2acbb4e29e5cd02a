/*
 * Keeps two sets of mod names read from the plugin config, a blacklist and an allow list, both
 * lowercased and trimmed, and answers whether a given mod name is blacklisted. The allow list wins
 * over any blacklist hit; otherwise a name matches on equality or when it contains any blacklist
 * entry as a substring. Adding or removing an entry writes the blacklist back to the config and
 * saves it, while the allow list changes only through a reload.
 */
package fr.ixrotor.managers;

import fr.ixrotor.IxroTorPlugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public class BlacklistManager {

    private final IxroTorPlugin plugin;
    /**
     * Linked sets keep config order, so substring checks and saved lists follow insertion order,
     * and names that normalize alike, such as "FreeCam " and "freecam", collapse into one entry.
     */
    private final Set<String> blacklistedMods = new LinkedHashSet<>();
    private final Set<String> allowedMods = new LinkedHashSet<>();

    public BlacklistManager(IxroTorPlugin plugin) {
        this.plugin = plugin;
        load();
    }

    private void load() {
        // Clearing first makes a reload replace the sets rather than merge old and new entries.
        blacklistedMods.clear();
        allowedMods.clear();

        List<String> bl = plugin.getConfig().getStringList("blacklisted-mods");
        for (String mod : bl) {
            blacklistedMods.add(mod.toLowerCase().trim());
        }

        List<String> al = plugin.getConfig().getStringList("allowed-mods");
        for (String mod : al) {
            allowedMods.add(mod.toLowerCase().trim());
        }
    }

    public void reload() {
        load();
    }

    /** @return true si le mod est blacklisté */
    public boolean isBlacklisted(String modName) {
        // A null name throws a NullPointerException here.
        String lower = modName.toLowerCase().trim();

        // Explicitly allowed first
        if (allowedMods.contains(lower)) return false;

        // Exact match
        if (blacklistedMods.contains(lower)) return true;

        // Partial match (ex : "freecam" dans "freecam-fabric")
        for (String bl : blacklistedMods) {
            // A blacklist entry inside the name matches. An entry that trims to empty is contained
            // in every name, so it flags every mod not exactly allowed.
            if (lower.contains(bl)) return true;
        }

        return false;
    }

    /**
     * Returns the first match in the collection's iteration order, or an empty Optional when none
     * match or the collection is empty.
     */
    public Optional<String> findBlacklisted(Collection<String> mods) {
        return mods.stream().filter(this::isBlacklisted).findFirst();
    }

    /**
     * Keeps each matching name in its original case and input order, and duplicates in the input
     * stay duplicated.
     */
    public List<String> findAllBlacklisted(Collection<String> mods) {
        List<String> found = new ArrayList<>();
        for (String mod : mods) {
            if (isBlacklisted(mod)) found.add(mod);
        }
        return found;
    }

    public Set<String> getBlacklistedMods() {
        // These read-only views are backed by the live sets, so later reloads or edits show
        // through them.
        return Collections.unmodifiableSet(blacklistedMods);
    }

    public Set<String> getAllowedMods() {
        return Collections.unmodifiableSet(allowedMods);
    }

    public boolean addToBlacklist(String modName) {
        String lower = modName.toLowerCase().trim();
        // The set's add result decides the save, so an already present name such as "Freecam" when
        // "freecam" is stored returns false without writing the config.
        if (blacklistedMods.add(lower)) {
            saveBlacklist();
            return true;
        }
        return false;
    }

    public boolean removeFromBlacklist(String modName) {
        String lower = modName.toLowerCase().trim();
        if (blacklistedMods.remove(lower)) {
            saveBlacklist();
            return true;
        }
        return false;
    }

    private void saveBlacklist() {
        // The set is copied into a list so the config key holds a plain ordered list.
        plugin.getConfig().set("blacklisted-mods", new ArrayList<>(blacklistedMods));
        plugin.saveConfig();
    }
}
