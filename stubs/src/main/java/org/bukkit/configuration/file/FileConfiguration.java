// Stand-in for the game server's API (stubs/): only what the Defects plug-in calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

// A YAML file; item stacks are kept as maps marked "==".
public class FileConfiguration extends ConfigurationSection {
    private final Map<String, Object> defaults = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public FileConfiguration(File file) throws IOException {
        super(new LinkedHashMap<>());
        if (file.exists()) {
            try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                Object loaded = fromYaml(new Yaml().load(reader));
                // Bukkit's YAML loader throws an InvalidConfigurationException when the top level
                // is not a map; this stub ignores such content.
                if (loaded instanceof Map<?, ?> map) {
                    values.putAll((Map<String, Object>) map);
                }
            }
        }
    }

    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        file.getParentFile().mkdirs();
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            new Yaml(options).dump(toYaml(values), writer);
        }
    }

    public void addDefault(String path, Object value) {
        defaults.put(path, value);
    }

    public Options options() {
        return new Options();
    }

    public final class Options {
        // Fills the keys that are absent with their defaults.
        public Options copyDefaults(boolean copy) {
            // Bukkit only sets a flag and reads defaults when values are fetched or saved; this
            // stub copies them once, so later defaults are missed and false changes nothing.
            if (copy) {
                defaults.forEach((path, value) -> {
                    if (get(path) == null) {
                        set(path, value);
                    }
                });
            }
            return this;
        }
    }

    private static Object fromYaml(Object value) {
        return copy(value, child -> child instanceof Map<?, ?> map && map.containsKey("==") ? ItemStack.deserialize(map) : child);
    }

    private static Object toYaml(Object value) {
        return copy(value, child -> child instanceof ItemStack item ? item.serialize() : child);
    }

    // A deep copy of maps (with text keys) and lists, each value converted first.
    private static Object copy(Object value, UnaryOperator<Object> convert) {
        Object converted = convert.apply(value);
        if (converted instanceof Map<?, ?> map) {
            Map<String, Object> section = new LinkedHashMap<>();
            map.forEach((key, child) -> section.put(String.valueOf(key), copy(child, convert)));
            return section;
        }
        if (converted instanceof List<?> list) {
            List<Object> items = new ArrayList<>();
            list.forEach(child -> items.add(copy(child, convert)));
            return items;
        }
        return converted;
    }
}
