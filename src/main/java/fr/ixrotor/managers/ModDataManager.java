/*
 * Holds per-player client data keyed by UUID: the client brand string and the detected mod names,
 * lowercased. Data goes in through the UUID-based setters and comes out through Player-based
 * getters and a one-line summary. Entries stay until removePlayer drops both maps' entries for
 * that UUID.
 */
package fr.ixrotor.managers;

import fr.ixrotor.IxroTorPlugin;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;

public class ModDataManager {

    private final IxroTorPlugin plugin;

    // UUID -> Set of mod names (lowercase)
    private final Map<UUID, Set<String>> playerMods = new HashMap<>();

    // UUID -> client brand string
    private final Map<UUID, String> playerBrands = new HashMap<>();

    public ModDataManager(IxroTorPlugin plugin) {
        this.plugin = plugin;
    }

    public void setPlayerBrand(UUID uuid, String brand) {
        playerBrands.put(uuid, brand);
    }

    public void addMod(UUID uuid, String modName) {
        // The set is created on the first mod for a player; names are lowercased but, unlike the
        // blacklist, not trimmed.
        playerMods.computeIfAbsent(uuid, k -> new LinkedHashSet<>()).add(modName.toLowerCase());
    }

    public void addMods(UUID uuid, Collection<String> mods) {
        Set<String> set = playerMods.computeIfAbsent(uuid, k -> new LinkedHashSet<>());
        mods.forEach(m -> set.add(m.toLowerCase()));
    }

    public Set<String> getPlayerMods(Player player) {
        // Unknown players get an immutable empty set; known players get the live internal set.
        return playerMods.getOrDefault(player.getUniqueId(), Collections.emptySet());
    }

    public String getPlayerBrand(Player player) {
        // "vanilla" is returned whenever no brand was recorded, even if mods were.
        return playerBrands.getOrDefault(player.getUniqueId(), "vanilla");
    }

    public String getSummary(Player player) {
        String brand = getPlayerBrand(player);
        Set<String> mods = getPlayerMods(player);
        if (mods.isEmpty()) return "Brand: " + brand + " | No mods detected";
        // With brand "fabric" and mods freecam and sodium this yields "Brand: fabric | Mods (2):
        // freecam, sodium".
        return "Brand: " + brand + " | Mods (" + mods.size() + "): " + String.join(", ", mods);
    }

    public void removePlayer(UUID uuid) {
        playerMods.remove(uuid);
        playerBrands.remove(uuid);
    }

    public boolean hasData(UUID uuid) {
        // A brand alone, with no mods recorded, is enough to count as having data.
        return playerMods.containsKey(uuid) || playerBrands.containsKey(uuid);
    }
}
