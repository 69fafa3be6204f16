package me.prinolia.deadcycle.player;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import me.prinolia.deadcycle.DeadCyclePlugin;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Per-player values under dotted paths, one YAML file a player: players/<uuid>.yml in the data folder.
 * Files are read on first use and kept in memory; setters only mark the player changed, save() writes
 * the changed files (the plug-in saves on a timer and on disable).
 */
public class ProfileStore {

    private final DeadCyclePlugin plugin;
    private final File folder;
    private final Map<UUID, YamlConfiguration> loaded = new ConcurrentHashMap<>();
    private final Set<UUID> dirty = ConcurrentHashMap.newKeySet();

    public ProfileStore(DeadCyclePlugin plugin) {
        this.plugin = plugin;
        this.folder = new File(plugin.getDataFolder(), "players");
    }

    private File file(UUID uuid) {
        return new File(folder, uuid + ".yml");
    }

    private YamlConfiguration data(UUID uuid) {
        return loaded.computeIfAbsent(uuid, u -> YamlConfiguration.loadConfiguration(file(u)));
    }

    private void set(UUID uuid, String path, Object value) {
        if (uuid == null || path == null) return;
        data(uuid).set(path, value);
        dirty.add(uuid);
    }

    public long getLong(UUID uuid, String path, long def) {
        return uuid == null ? def : data(uuid).getLong(path, def);
    }

    public void setLong(UUID uuid, String path, long value) {
        set(uuid, path, value);
    }

    public int getInt(UUID uuid, String path, int def) {
        return uuid == null ? def : data(uuid).getInt(path, def);
    }

    public void setInt(UUID uuid, String path, int value) {
        set(uuid, path, value);
    }

    public boolean getBoolean(UUID uuid, String path, boolean def) {
        return uuid == null ? def : data(uuid).getBoolean(path, def);
    }

    public void setBoolean(UUID uuid, String path, boolean value) {
        set(uuid, path, value);
    }

    public String getString(UUID uuid, String path, String def) {
        return uuid == null ? def : data(uuid).getString(path, def);
    }

    public void setString(UUID uuid, String path, String value) {
        set(uuid, path, value);
    }

    /** A fresh mutable copy: callers add/remove and write it back with setStringList. */
    public List<String> getStringList(UUID uuid, String path) {
        return uuid == null ? new ArrayList<>() : new ArrayList<>(data(uuid).getStringList(path));
    }

    public void setStringList(UUID uuid, String path, List<String> value) {
        set(uuid, path, value == null ? null : new ArrayList<>(value));
    }

    /** Writes the files of the players changed since the last save. */
    public void save() {
        for (UUID uuid : dirty) {
            dirty.remove(uuid);
            YamlConfiguration yml = loaded.get(uuid);
            if (yml == null) continue;
            try {
                yml.save(file(uuid));
            } catch (IOException ex) {
                dirty.add(uuid);
                plugin.getLogger().log(Level.WARNING, "Не удалось сохранить профиль " + uuid, ex);
            }
        }
    }
}
