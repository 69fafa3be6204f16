package me.prinolia.deadcycle.player;

import java.util.UUID;

import me.prinolia.deadcycle.DeadCyclePlugin;

import org.bukkit.entity.Player;

/** Мана — это уровень опыта игрока (p.getLevel()), не выше mana.max. */
public class ManaManager {

    private final DeadCyclePlugin plugin;

    public ManaManager(DeadCyclePlugin plugin) {
        this.plugin = plugin;
    }

    public int getMaxXp(UUID uuid) {
        return Math.max(0, plugin.getConfig().getInt("mana.max", 100));
    }

    public boolean hasXp(Player p, int amount) {
        return amount <= 0 || (p != null && p.getLevel() >= amount);
    }

    /** Списывает ману; при нехватке ничего не меняет и возвращает false. */
    public boolean consumeXp(Player p, int amount) {
        if (p == null) return false;
        if (amount <= 0) return true;
        if (p.getLevel() < amount) return false;
        p.setLevel(p.getLevel() - amount);
        return true;
    }

    /** Добавляет ману до максимума; уровень выше максимума (ванильный опыт) не срезается. */
    public void addXp(Player p, int amount) {
        if (p == null || amount <= 0) return;
        int cur = p.getLevel();
        p.setLevel(Math.max(cur, Math.min(getMaxXp(p.getUniqueId()), cur + amount)));
    }

    public void setCurrentXp(Player p, int amount) {
        if (p == null) return;
        p.setLevel(Math.max(0, Math.min(getMaxXp(p.getUniqueId()), amount)));
    }

    /** При возвращении в лобби остаётся доля маны mana.lobby_carryover (0..1). */
    public void applyCarryoverOnLobbyReturn(Player p) {
        if (p == null) return;
        double share = Math.max(0.0, Math.min(1.0, plugin.getConfig().getDouble("mana.lobby_carryover", 0.5)));
        setCurrentXp(p, (int) Math.floor(p.getLevel() * share));
        p.setExp(0f);
    }
}
