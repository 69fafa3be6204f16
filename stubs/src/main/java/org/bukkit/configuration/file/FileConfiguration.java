// Part of the stand-in for the Paper server (not Paper itself): only what DeadCycle calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.ConfigurationSection;

public abstract class FileConfiguration extends ConfigurationSection {
    private ConfigurationSection defaults;
    private final Options options = new Options();

    public static final class Options {
        /**
         * Options has no setter here, so copyDefaults stays false and the default-copying branches
         * never run; on Bukkit, options().copyDefaults(true) turns it on.
         */
        private boolean copyDefaults;

        public boolean copyDefaults() { return copyDefaults; }
    }

    public Options options() { return options; }
    public ConfigurationSection getDefaults() { return defaults; }
    public void setDefaults(ConfigurationSection defaults) { this.defaults = defaults; }

    public abstract String saveToString();
    public abstract void loadFromString(String contents);

    /** Writes the values (and, with copyDefaults, the defaults not set) to the file. */
    public void save(File file) throws IOException {
        if (options.copyDefaults() && defaults != null) {
            for (String key : defaults.getKeys(true)) {
                if (get(key, null) == null && !(defaults.get(key) instanceof ConfigurationSection)) set(key, defaults.get(key));
            }
        }
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) parent.mkdirs();
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }
    public void load(File file) throws IOException { loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8)); }
    public void load(Reader reader) throws IOException {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[4096];
        for (int n; (n = reader.read(buf)) > 0; ) sb.append(buf, 0, n);
        loadFromString(sb.toString());
    }
}
