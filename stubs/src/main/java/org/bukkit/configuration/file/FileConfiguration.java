// Stand-in for Bukkit's FileConfiguration: values under dotted paths over nested sections, with
// defaults read where the file has no value.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public abstract class FileConfiguration {

    protected final Map<String, Object> root = new LinkedHashMap<>();
    private FileConfiguration defaults;

    public void setDefaults(FileConfiguration defaults) {
        this.defaults = defaults;
    }

    public Object get(String path) {
        Object value = root;
        for (String key : path.split("\\.")) {
            value = value instanceof Map<?, ?> section ? section.get(key) : null;
        }
        return value == null && defaults != null ? defaults.get(path) : value;
    }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> section = root;
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(section.get(keys[i]) instanceof Map)) section.put(keys[i], new LinkedHashMap<String, Object>());
            section = (Map<String, Object>) section.get(keys[i]);
        }
        if (value == null) section.remove(keys[keys.length - 1]);
        else section.put(keys[keys.length - 1], value);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null ? def : value.toString();
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number value ? value.intValue() : def;
    }

    /** @return a new mutable list, empty when the path holds no list */
    public List<String> getStringList(String path) {
        // Bukkit keeps only strings and primitive wrappers; this turns every element, null
        // included, into text.
        return get(path) instanceof List<?> list
            ? list.stream().map(String::valueOf).collect(Collectors.toCollection(ArrayList::new))
            : new ArrayList<>();
    }

    public abstract String saveToString();

    public void save(File file) throws IOException {
        // Bukkit creates missing parent folders first; here a missing folder makes the write fail.
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }
}
