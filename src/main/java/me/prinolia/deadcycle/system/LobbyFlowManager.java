package me.prinolia.deadcycle.system;

import java.util.ArrayList;

import me.prinolia.deadcycle.DeadCyclePlugin;
import me.prinolia.deadcycle.base.BaseGateListener;
import me.prinolia.deadcycle.kit.KitManager;
import me.prinolia.deadcycle.kit.yinyang.YinYangFlowManager;
import me.prinolia.deadcycle.quest.QuestManager;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Поток миров: лобби → ожидание → игра, плюс дуэль- и «Только вверх»-миры.
 * Роли миров — имена миров в конфиге (worlds.lobby, worlds.wait, worlds.game, worlds.duel, worlds.onlyup),
 * назначаются командой /dc world set <мир> <роль>.
 * Идущий матч хранится в MatchWorldContext; когда игровой мир пустеет, матч сбрасывается.
 */
public class LobbyFlowManager implements Listener {

    /** Мир высокого измерения из датапака OnlyUpManager — фолбэк для «Только вверх». */
    private static final String ONLYUP_FALLBACK_WORLD = "deadcycle:onlyup";

    private final DeadCyclePlugin plugin;
    private final EnchantBookshelfListener enchantBookshelf;
    /** Идущий матч; null, пока матча нет. */
    private MatchWorldContext match;

    public LobbyFlowManager(DeadCyclePlugin plugin, EnchantBookshelfListener enchantBookshelf) {
        this.plugin = plugin;
        this.enchantBookshelf = enchantBookshelf;
    }

    public boolean isEnabled() {
        return plugin.getConfig().getBoolean("lobby.enabled", true);
    }

    /** Имя мира роли; пустая строка, если роль не назначена. */
    private String roleName(String role) {
        return plugin.getConfig().getString("worlds." + role, "");
    }

    /** Загруженный мир роли или null. */
    private World roleWorld(String role) {
        String name = roleName(role);
        return name == null || name.isBlank() ? null : Bukkit.getWorld(name);
    }

    private boolean isRoleWorld(World w, String role) {
        String name = roleName(role);
        return w != null && name != null && !name.isBlank() && w.getName().equalsIgnoreCase(name);
    }

    public boolean isLobbyWorld(World w) { return isRoleWorld(w, "lobby"); }
    public boolean isGameWorld(World w) { return isRoleWorld(w, "game"); }
    public boolean isDuelWorld(World w) { return isRoleWorld(w, "duel"); }
    /** Мир, в котором сейчас идёт матч. */
    public boolean isMatchWorld(World w) { return match != null && match.matchesWorld(w); }

    /** Телепорт на спавн лобби; false, если лобби не назначено или не загружено. */
    public boolean trySendToLobby(Player p) {
        World lobby = roleWorld("lobby");
        if (p == null || lobby == null) return false;
        return p.teleport(lobby.getSpawnLocation());
    }

    /** Вернуть в лобби; без лобби — на спавн основного мира. */
    public void sendToLobby(Player p) {
        if (p == null || trySendToLobby(p)) return;
        p.teleport(Bukkit.getWorlds().get(0).getSpawnLocation());
    }

    public World resolveDuelWorld() {
        return roleWorld("duel");
    }

    /** Две точки по разные стороны от спавна мира, игроки смотрят друг на друга. */
    public Location[] resolveDuelSpawns(World w) {
        Location center = w.getSpawnLocation();
        int half = Math.max(2, plugin.getConfig().getInt("duel.spawn_distance", 16) / 2);
        Location a = center.clone().add(-half, 0, 0);
        Location b = center.clone().add(half, 0, 0);
        a.setY(w.getHighestBlockYAt(a) + 1);
        b.setY(w.getHighestBlockYAt(b) + 1);
        // Yaw -90 смотрит на +X, 90 — на -X.
        a.setYaw(-90f);
        b.setYaw(90f);
        a.setPitch(0f);
        b.setPitch(0f);
        return new Location[] { a, b };
    }

    public World resolveOnlyUpWorld() {
        World w = roleWorld("onlyup");
        return w != null ? w : Bukkit.getWorld(ONLYUP_FALLBACK_WORLD);
    }

    /** /start: null — матч запущен, иначе текст ошибки. */
    public String forceStartFromWait(Player p) {
        if (!isRoleWorld(p.getWorld(), "wait")) return "§cЗапустить матч можно только из мира ожидания.";
        World game = roleWorld("game");
        if (game == null) return "§cИгровой мир не назначен или не загружен.";
        if (match != null) return "§cМатч уже идёт.";

        Location center = plugin.base() != null ? plugin.base().getCenter() : null;
        if (center == null || center.getWorld() != game) center = game.getSpawnLocation();

        for (Player wp : new ArrayList<>(p.getWorld().getPlayers())) {
            if (!wp.isOnline()) continue;
            wp.getInventory().clear();
            wp.teleport(center);
            KitManager.Kit kit = plugin.kit().getKit(wp.getUniqueId());
            plugin.kit().giveKit(wp, kit != null ? kit : KitManager.Kit.FIGHTER);
            plugin.nanorobot().resetPlayerForMatch(wp.getUniqueId());
            plugin.quests().progress(wp, QuestManager.QuestType.PLAY_MATCH, 1);
            wp.sendMessage("§aМатч начался! Защищай базу.");
        }

        match = new MatchWorldContext(game.getName());
        match.updateBase(center, plugin.base() != null ? plugin.base().getRadius() : 20);
        match.markMatchStarted();
        plugin.phase().start(match);
        return null;
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        checkMatchEmpty(e.getPlayer().getWorld(), e.getPlayer());
    }

    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent e) {
        checkMatchEmpty(e.getFrom(), e.getPlayer());
    }

    /** Последний игрок ушёл из игрового мира — сброс матча. */
    private void checkMatchEmpty(World left, Player leaver) {
        if (match == null || match.isResetting() || !match.matchesWorld(left)) return;
        for (Player other : left.getPlayers()) {
            if (other.isOnline() && !other.equals(leaver)) return;
        }
        match.setResetting(true);
        plugin.phase().stop();
        plugin.miniBoss().onDaybreak();
        plugin.nanorobot().resetAll();
        BaseGateListener.restoreOpenedGatesAfterReset(plugin);
        enchantBookshelf.clearPlaced();
        YinYangFlowManager.clearAll();
        plugin.getLogger().info("Матч в мире " + match.getWorldName() + " сброшен: игроков не осталось.");
        match = null;
    }
}
