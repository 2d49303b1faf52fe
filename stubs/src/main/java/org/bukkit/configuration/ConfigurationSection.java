// Stand-in for the game server's API (stubs/): only what the Defects plug-in calls.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

// Values under dotted paths; a nested map is a section.
public class ConfigurationSection {
    protected final Map<String, Object> values;

    public ConfigurationSection(Map<String, Object> values) {
        this.values = values;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> parent(String path, boolean create) {
        Map<String, Object> section = values;
        String[] keys = path.split("\\.");
        for (int index = 0; index < keys.length - 1; index++) {
            Object child = section.get(keys[index]);
            if (!(child instanceof Map)) {
                if (!create) {
                    return null;
                }
                child = new LinkedHashMap<String, Object>();
                section.put(keys[index], child);
            }
            section = (Map<String, Object>) child;
        }
        return section;
    }

    private static String lastKey(String path) {
        return path.substring(path.lastIndexOf('.') + 1);
    }

    /**
     * In Bukkit an absent value falls back to the section's defaults and an empty path gives the
     * section itself; here both give null.
     */
    public Object get(String path) {
        Map<String, Object> section = parent(path, false);
        return section == null ? null : section.get(lastKey(path));
    }

    // null removes the value.
    public void set(String path, Object value) {
        if (value == null) {
            Map<String, Object> section = parent(path, false);
            if (section != null) {
                section.remove(lastKey(path));
            }
            return;
        }
        parent(path, true).put(lastKey(path), value);
    }

    public boolean isConfigurationSection(String path) {
        return get(path) instanceof Map;
    }

    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof Map<?, ?> section ? new ConfigurationSection((Map<String, Object>) section) : null;
    }

    // This section's own keys (deep is not needed by the plug-in).
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(values.keySet());
    }

    public String getString(String path, String fallback) {
        Object value = get(path);
        return value == null || value instanceof Map ? fallback : value.toString();
    }

    public int getInt(String path, int fallback) {
        return get(path) instanceof Number number ? number.intValue() : fallback;
    }

    public double getDouble(String path, double fallback) {
        return get(path) instanceof Number number ? number.doubleValue() : fallback;
    }

    public List<?> getList(String path, List<?> fallback) {
        return get(path) instanceof List<?> list ? list : fallback;
    }
}
