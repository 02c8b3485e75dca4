// Stand-in of the Bukkit API: loads a YAML file into a file configuration, every key a string.
package org.bukkit.configuration.file;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    private YamlConfiguration(Map<String, Object> root) {
        super(root);
    }

    public static YamlConfiguration loadConfiguration(File file) {
        Map<String, Object> root = new LinkedHashMap<>();
        if (file.isFile()) {
            try {
                // A top level that is not a map leaves the configuration empty without any log
                // line here, whereas Bukkit logs it as an invalid configuration.
                if (new Yaml().load(Files.readString(file.toPath(), StandardCharsets.UTF_8)) instanceof Map<?, ?> map) {
                    root = withStringKeys(map);
                }
            } catch (Exception e) {
                Logger.getLogger("Server").severe("Cannot load " + file + ": " + e.getMessage());
            }
        }
        return new YamlConfiguration(root);
    }

    private static Map<String, Object> withStringKeys(Map<?, ?> map) {
        Map<String, Object> copy = new LinkedHashMap<>();
        map.forEach((key, value) -> copy.put(String.valueOf(key), value instanceof Map<?, ?> section ? withStringKeys(section) : value));
        return copy;
    }
}
