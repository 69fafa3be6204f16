// Part of the stand-in for the Paper server (not Paper itself): only what DeadCycle calls.
package org.bukkit.boss;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

/** A boss bar: the players who see it get its title and progress printed when they change. */
public class BossBar {
    private String title;
    private BarColor color;
    private BarStyle style;
    private double progress = 1.0;
    private boolean visible = true;
    private final List<Player> players = new ArrayList<>();

    public BossBar(String title, BarColor color, BarStyle style) {
        this.title = title;
        this.color = color;
        this.style = style;
    }
    public void setTitle(String title) {
        boolean changed = title != null && !title.equals(this.title);
        this.title = title;
        if (changed) show();
    }
    public void setProgress(double progress) {
        if (progress < 0 || progress > 1) throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + progress + ")");
        this.progress = progress;
    }
    public void addPlayer(Player p) {
        if (!players.contains(p)) {
            players.add(p);
            p.standinOutput("boss", title + " " + Math.round(progress * 100) + "%");
        }
    }
    public void removePlayer(Player p) { players.remove(p); }
    public void removeAll() { players.clear(); }
    public List<Player> getPlayers() { return new ArrayList<>(players); }

    private void show() {
        if (visible) players.forEach(p -> p.standinOutput("boss", title + " " + Math.round(progress * 100) + "%"));
    }
}
