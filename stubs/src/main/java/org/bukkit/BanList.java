// Stand-in for Bukkit's BanList: the names the server refuses, with the reason of each ban.
package org.bukkit;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class BanList {

    public enum Type { NAME }

    private final Map<String, String> reasons = new HashMap<>();

    public void addBan(String target, String reason, Date expires, String source) {
        reasons.put(target.toLowerCase(), reason);
    }

    /** @return the ban's reason, or null when the name is not banned */
    String getReason(String target) {
        return reasons.get(target.toLowerCase());
    }
}
