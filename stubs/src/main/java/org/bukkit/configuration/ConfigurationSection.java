// Part of the stand-in for the Paper server (not Paper itself): only what DeadCycle calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Values under dotted paths. As on Paper, getX(path) falls back to the root's defaults, getX(path, def) to def,
 * and contains(path) looks at the defaults too.
 */
public class ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final ConfigurationSection root;
    private final String fullPath;

    protected ConfigurationSection() {
        this.root = this;
        this.fullPath = "";
    }
    protected ConfigurationSection(ConfigurationSection parent, String name) {
        this.root = parent.root;
        this.fullPath = parent.fullPath.isEmpty() ? name : parent.fullPath + "." + name;
    }

    private ConfigurationSection defaults() {
        return root instanceof FileConfiguration f ? f.getDefaults() : null;
    }
    private String absolute(String path) { return fullPath.isEmpty() ? path : fullPath + "." + path; }
    public Object getDefault(String path) {
        ConfigurationSection d = defaults();
        return d == null || d == this ? null : d.get(absolute(path), null);
    }
    private boolean copyDefaults() { return root instanceof FileConfiguration f && f.options().copyDefaults(); }

    public Set<String> getKeys(boolean deep) {
        Set<String> out = new LinkedHashSet<>();
        ConfigurationSection d = defaults();
        if (copyDefaults() && d != null && d != this) {
            Object sec = d.get(absolute(""), null);
            if (fullPath.isEmpty()) out.addAll(d.getKeys(deep));
            else if (sec instanceof ConfigurationSection s) out.addAll(s.getKeys(deep));
        }
        collectKeys(out, "", deep);
        return out;
    }
    private void collectKeys(Set<String> out, String prefix, boolean deep) {
        for (Map.Entry<String, Object> e : map.entrySet()) {
            out.add(prefix + e.getKey());
            if (deep && e.getValue() instanceof ConfigurationSection s) s.collectKeys(out, prefix + e.getKey() + ".", true);
        }
    }

    public boolean contains(String path) { return get(path) != null; }

    public Object get(String path) { return get(path, getDefault(path)); }
    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        ConfigurationSection sec = this;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = sec.map.get(parts[i]);
            if (!(next instanceof ConfigurationSection s)) return def;
            sec = s;
        }
        Object v = sec.map.get(parts[parts.length - 1]);
        return v == null ? def : v;
    }
    public void set(String path, Object value) {
        ConfigurationSection sec = this;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = sec.map.get(parts[i]);
            if (!(next instanceof ConfigurationSection)) {
                if (value == null) return;
                next = new ConfigurationSection(sec, parts[i]);
                sec.map.put(parts[i], next);
            }
            sec = (ConfigurationSection) next;
        }
        String last = parts[parts.length - 1];
        if (value == null) sec.map.remove(last);
        else if (value instanceof Map<?, ?> m) sec.createSection(last, m);
        else sec.map.put(last, value);
    }
    public ConfigurationSection createSection(String path) {
        int i = path.lastIndexOf('.');
        ConfigurationSection parent = i < 0 ? this : getOrCreateSection(path.substring(0, i));
        ConfigurationSection s = new ConfigurationSection(parent, path.substring(i + 1));
        parent.map.put(path.substring(i + 1), s);
        return s;
    }
    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        ConfigurationSection s = createSection(path);
        for (Map.Entry<?, ?> e : values.entrySet()) s.set(String.valueOf(e.getKey()), e.getValue());
        return s;
    }
    private ConfigurationSection getOrCreateSection(String path) {
        Object v = get(path, null);
        return v instanceof ConfigurationSection s ? s : createSection(path);
    }
    public ConfigurationSection getConfigurationSection(String path) {
        Object v = get(path, null);
        if (v != null) return v instanceof ConfigurationSection s ? s : null;
        // When the section exists only in the defaults, the defaults' own section is returned, so
        // writes to it land in the defaults; Bukkit instead creates a new section at that path in
        // this configuration.
        return getDefault(path) instanceof ConfigurationSection s ? s : null;
    }

    public String getString(String path) {
        Object v = get(path);
        return v == null ? null : v.toString();
    }
    public String getString(String path, String def) {
        Object v = get(path, def);
        return v == null ? def : v.toString();
    }
    public int getInt(String path) { return toNumber(get(path), 0).intValue(); }
    public int getInt(String path, int def) { return toNumber(get(path, def), def).intValue(); }
    public boolean isInt(String path) { return get(path) instanceof Integer; }
    public long getLong(String path, long def) { return toNumber(get(path, def), def).longValue(); }
    public double getDouble(String path, double def) { return toNumber(get(path, def), def).doubleValue(); }
    public boolean getBoolean(String path, boolean def) { return get(path, def) instanceof Boolean b ? b : def; }
    private static Number toNumber(Object v, Number def) {
        if (v instanceof Number n) return n;
        // Strings are parsed here, so "12" under getInt gives 12 and "3.7" gives 3; Bukkit's
        // getInt, getLong and getDouble return the default for any value that is not a Number.
        if (v instanceof String s) {
            try {
                return Double.valueOf(s.trim());
            } catch (NumberFormatException ignored) {
                return def;
            }
        }
        return def;
    }

    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> l) {
            for (Object o : l) if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) out.add(o.toString());
        }
        return out;
    }
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        if (get(path) instanceof List<?> l) for (Object o : l) if (o instanceof Map<?, ?> m) out.add(m);
        return out;
    }

    /** Plain nested maps of this section, for writing YAML. */
    public Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((k, v) -> out.put(k, v instanceof ConfigurationSection s ? s.toMap() : v));
        return out;
    }
}
