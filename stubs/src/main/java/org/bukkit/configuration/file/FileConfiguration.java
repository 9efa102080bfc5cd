package org.bukkit.configuration.file;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Bukkit API's FileConfiguration: dotted paths into the loaded YAML, then into the
 * defaults; a missing value or one of the wrong kind gives the caller's default.
 */
public abstract class FileConfiguration {
    protected Map<?, ?> root = Map.of();
    private FileConfiguration defaults;

    public void setDefaults(final FileConfiguration defaults) {
        this.defaults = defaults;
    }

    public Object get(final String path) {
        Object node = root;
        for (String part : path.split("\\.")) {
            node = node instanceof Map<?, ?> map ? map.get(part) : null;
        }
        return node == null && defaults != null ? defaults.get(path) : node;
    }

    public String getString(final String path, final String def) {
        Object value = get(path);
        return value == null || value instanceof Map || value instanceof List ? def : value.toString();
    }

    public int getInt(final String path, final int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    public long getLong(final String path, final long def) {
        return get(path) instanceof Number number ? number.longValue() : def;
    }

    public double getDouble(final String path, final double def) {
        return get(path) instanceof Number number ? number.doubleValue() : def;
    }

    public boolean getBoolean(final String path, final boolean def) {
        return get(path) instanceof Boolean flag ? flag : def;
    }

    public List<String> getStringList(final String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            // Bukkit adds only strings and primitive wrappers and skips other entries; this stub
            // adds every entry through String.valueOf, so a null becomes "null".
            list.forEach(value -> result.add(String.valueOf(value)));
        }
        return result;
    }
}
