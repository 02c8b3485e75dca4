// Stand-in of the Bukkit API's file configuration: a YAML tree in which a dotted path names nested sections.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
    private final Map<String, Object> root;
    private final Map<String, Object> defaults = new LinkedHashMap<>();

    FileConfiguration(Map<String, Object> root) {
        this.root = root;
    }

    /**
     * Reads only the tree itself: values given to addDefault are not found until copyDefaults
     * copies them, whereas Bukkit's getters fall back to defaults.
     */
    private Object get(String path) {
        Object node = root;
        for (String key : path.split("\\.")) {
            node = node instanceof Map<?, ?> section ? section.get(key) : null;
        }
        return node;
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public String getString(String path) {
        Object value = get(path);
        return value != null ? value.toString() : null;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number value ? value.intValue() : def;
    }

    @SuppressWarnings("unchecked")
    public FileConfiguration getConfigurationSection(String path) {
        return get(path) instanceof Map<?, ?> section ? new FileConfiguration((Map<String, Object>) section) : null;
    }

    /** Only the keys of this section itself: no caller asks for deep keys. */
    public Set<String> getKeys(boolean deep) {
        return root.keySet();
    }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> section = root;
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(section.get(keys[i]) instanceof Map)) {
                if (value == null) return;
                section.put(keys[i], new LinkedHashMap<String, Object>());
            }
            section = (Map<String, Object>) section.get(keys[i]);
        }
        if (value == null) section.remove(keys[keys.length - 1]);
        else section.put(keys[keys.length - 1], value);
    }

    public void addDefault(String path, Object value) {
        defaults.put(path, value);
    }

    public FileConfiguration options() {
        return this;
    }

    /** Called through options(): with true, every default not set yet is set, so that the next save writes it. */
    public FileConfiguration copyDefaults(boolean copy) {
        if (copy) defaults.forEach((path, value) -> {
            if (!contains(path)) set(path, value);
        });
        return this;
    }

    /**
     * This stub does not create missing parent folders, unlike Bukkit's save, which creates them
     * first.
     */
    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Files.writeString(file.toPath(), new Yaml(options).dump(root), StandardCharsets.UTF_8);
    }
}
