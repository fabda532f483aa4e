// Stand-in for Bukkit's ConfigurationSection and its YAML file: a view over nested maps read with SnakeYAML.
package org.bukkit.configuration;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class ConfigurationSection {

    private final Map<Object, Object> data;

    private ConfigurationSection(Map<Object, Object> data) {
        this.data = data;
    }

    /** Reads a YAML file; a missing or empty file gives an empty section. */
    public static ConfigurationSection load(Path file) {
        if (!Files.exists(file)) return new ConfigurationSection(new LinkedHashMap<>());
        try (Reader reader = Files.newBufferedReader(file)) {
            Map<Object, Object> data = new Yaml().load(reader);
            return new ConfigurationSection(data == null ? new LinkedHashMap<>() : data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Writes the section as block-style YAML. */
    public void save(Path file) {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try {
            Files.writeString(file, new Yaml(options).dump(data));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Follows a dotted path through nested maps; null when any part is absent. */
    private Object get(String path) {
        Object value = data;
        for (String key : path.split("\\.")) {
            if (!(value instanceof Map)) return null;
            value = ((Map<?, ?>) value).get(key);
        }
        return value;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number value ? value.intValue() : def;
    }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (get(path) instanceof List<?> values) {
            for (Object value : values) {
                if (value instanceof String string) list.add(string);
            }
        }
        return list;
    }

    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> list = new ArrayList<>();
        if (get(path) instanceof List<?> values) {
            for (Object value : values) {
                if (value instanceof Map<?, ?> map) list.add(map);
            }
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof Map<?, ?> map ? new ConfigurationSection((Map<Object, Object>) map) : null;
    }

    /** The keys of this section in file order; the stand-in knows no deep keys. */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        data.keySet().forEach(key -> keys.add(key.toString()));
        return keys;
    }

    /** Sets a value at a dotted path, making the sections on the way. */
    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        Map<Object, Object> section = data;
        String[] keys = path.split("\\.");
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(section.get(keys[i]) instanceof Map)) section.put(keys[i], new LinkedHashMap<>());
            section = (Map<Object, Object>) section.get(keys[i]);
        }
        section.put(keys[keys.length - 1], value);
    }
}
