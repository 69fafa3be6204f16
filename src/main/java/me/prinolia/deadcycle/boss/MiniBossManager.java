/*
 * Spawns one tagged zombie per eligible player on qualifying nights and tracks it in an
 * owner-to-mini map. While any mini exists, a once-a-second task copies each owner's gear onto the
 * mini and points idle minis at their owners. Skill uses are passed to MiniBossSkillService, which
 * reads this manager's state only through the callbacks given to it, including the per-owner
 * shield expiry. Daybreak removes every mini, empties both maps and stops the task. The death
 * handler drops the dead mini's entry and credits the killer's quest.
 */
package me.prinolia.deadcycle.boss;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import me.prinolia.deadcycle.DeadCyclePlugin;
import me.prinolia.deadcycle.quest.QuestManager;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/**
 * Мини-боссы: на каждую N-ю ночь у каждого игрока игрового мира появляется свой мини-босс,
 * который носит его снаряжение и отвечает на его навыки подражанием; с рассветом они уходят.
 */
public class MiniBossManager implements Listener {
    private final DeadCyclePlugin plugin;
    private final NamespacedKey miniBossMarkKey;
    private final MiniBossSkillService skillService;
    /** Owner UUID → his mini-boss's UUID. */
    private final Map<UUID, UUID> minis = new HashMap<>();
    /** Owner UUID → until when (epoch ms) the mini copies the cursed shield. */
    private final Map<UUID, Long> shieldUntil = new HashMap<>();
    private boolean active;
    private BukkitTask syncTask;

    public MiniBossManager(DeadCyclePlugin plugin) {
        this.plugin = plugin;
        this.miniBossMarkKey = new NamespacedKey(plugin, "mini_boss");
        // The shield setter stores an absolute expiry of now plus the duration, and the query
        // compares it with the current time. An expired entry therefore counts as no shield,
        // though it stays in the map until daybreak.
        this.skillService = new MiniBossSkillService(plugin, new Random(),
                this::miniBossHp,
                () -> active,
                this::resolveMini,
                (owner, durationMs) -> shieldUntil.put(owner, System.currentTimeMillis() + durationMs),
                owner -> shieldUntil.getOrDefault(owner, 0L) > System.currentTimeMillis());
    }

    public NamespacedKey miniBossMarkKey() {
        return miniBossMarkKey;
    }

    /** Called by PhaseManager at each nightfall with the day number. */
    public void onNightfall(int day) {
        // Math.max keeps a zero or negative config value from reaching the modulo. With every_days
        // = 3, minis come on nights 3, 6, 9 and so on.
        int every = Math.max(1, plugin.getConfig().getInt("mini_boss.every_days", 3));
        if (day <= 0 || day % every != 0) return;
        for (Player owner : Bukkit.getOnlinePlayers()) {
            if (owner.isDead() || owner.getGameMode() == GameMode.SPECTATOR) continue;
            // Without a lobby flow no world filter applies, and every online player qualifies.
            if (plugin.lobbyFlow() != null && !plugin.lobbyFlow().isGameWorld(owner.getWorld())) continue;
            // A player who still has a living mini is skipped, so a repeated call on the same
            // night adds no second one.
            if (resolveMini(owner.getUniqueId()) != null) continue;
            spawnMini(owner);
        }
        // Only when at least one mini is tracked does the manager go active. The null check keeps
        // a second timer from starting, and 20 ticks make both the first delay and the period one
        // second.
        if (!minis.isEmpty()) {
            active = true;
            if (syncTask == null) syncTask = Bukkit.getScheduler().runTaskTimer(plugin, this::syncAll, 20L, 20L);
        }
    }

    /** Called by PhaseManager when day comes. */
    public void onDaybreak() {
        // Minis that resolveMini cannot find or that are dead are not removed here, but their
        // entries still go with the clear below.
        for (UUID owner : minis.keySet()) {
            Zombie mini = resolveMini(owner);
            if (mini != null) mini.remove();
        }
        minis.clear();
        shieldUntil.clear();
        active = false;
        if (syncTask != null) {
            syncTask.cancel();
            syncTask = null;
        }
    }

    /** Called by SkillManager after a player used a skill. */
    public void onSkillUsed(Player owner, String skillId) {
        if (owner == null || skillId == null) return;
        Zombie mini = resolveMini(owner.getUniqueId());
        if (mini == null) return;
        skillService.mimicSkill(owner, mini, skillId);
    }

    @EventHandler
    public void onMiniDeath(EntityDeathEvent e) {
        LivingEntity dead = e.getEntity();
        // Only zombies carrying the mark byte count, and every other death is ignored.
        if (!(dead instanceof Zombie) || !dead.getPersistentDataContainer().has(miniBossMarkKey, PersistentDataType.BYTE)) return;
        // Removing through the values view deletes the owner's entry whose value is this mini.
        minis.values().remove(dead.getUniqueId());
        // Quest credit and the message need a player killer, and none are given when the mini dies
        // any other way.
        Player killer = dead.getKiller();
        if (killer != null && plugin.quests() != null) {
            plugin.quests().progress(killer, QuestManager.QuestType.BOSS_KILL, 1);
            killer.sendMessage("§aМини-босс повержен!");
        }
    }

    private void spawnMini(Player owner) {
        World world = owner.getWorld();
        // Появляется в 8 блоках позади игрока, на поверхности.
        Vector back = owner.getLocation().getDirection().setY(0);
        // Looking straight up or down leaves no horizontal direction, so +Z is used instead of
        // normalizing a zero vector.
        if (back.lengthSquared() < 0.0001) back = new Vector(0, 0, 1);
        Location at = owner.getLocation().subtract(back.normalize().multiply(8.0));
        // One above the highest block, so the mini stands on the surface rather than inside it.
        at.setY(world.getHighestBlockYAt(at) + 1);
        double hp = miniBossHp();
        Zombie mini = world.spawn(at, Zombie.class, z -> {
            z.getPersistentDataContainer().set(miniBossMarkKey, PersistentDataType.BYTE, (byte) 1);
            // Max health is raised before setHealth, because Bukkit rejects a health value above
            // the current maximum.
            AttributeInstance max = z.getAttribute(Attribute.MAX_HEALTH);
            if (max != null) max.setBaseValue(hp);
            z.setHealth(hp);
            z.setCustomName("§cМини-босс §7(" + owner.getName() + ")");
            z.setCustomNameVisible(true);
            z.setAdult();
            z.setShouldBurnInDay(false);
            // Keeps the mini from despawning when its owner moves away.
            z.setRemoveWhenFarAway(false);
            z.setCanPickupItems(false);
        });
        minis.put(owner.getUniqueId(), mini.getUniqueId());
        // The mini copies the owner's gear right away instead of waiting for the first sync pass a
        // second later.
        skillService.syncMiniBossEquipment(mini, owner);
        mini.setTarget(owner);
        owner.sendMessage("§cЗа тобой пришёл мини-босс — он повторяет твоё снаряжение и навыки!");
    }

    /** Every second: the minis wear their owners' current gear and hunt them when idle. */
    private void syncAll() {
        // An explicit iterator lets entries for vanished minis be removed during the loop.
        Iterator<Map.Entry<UUID, UUID>> it = minis.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, UUID> entry = it.next();
            Zombie mini = resolveMini(entry.getKey());
            if (mini == null) {
                it.remove();
                continue;
            }
            Player owner = Bukkit.getPlayer(entry.getKey());
            // An offline owner keeps the entry, but the mini gets no gear update and no new target
            // until they return.
            if (owner == null || !owner.isOnline()) continue;
            skillService.syncMiniBossEquipment(mini, owner);
            // A mini is pointed back at its owner only when it has no target and they share a
            // world.
            if (mini.getTarget() == null && !owner.isDead() && owner.getWorld() == mini.getWorld()) mini.setTarget(owner);
        }
    }

    private Zombie resolveMini(UUID owner) {
        UUID id = owner != null ? minis.get(owner) : null;
        Entity e = id != null ? Bukkit.getEntity(id) : null;
        // Returns null for a null owner, an unknown owner, an entity Bukkit cannot find, a
        // non-zombie or a dead zombie.
        return e instanceof Zombie z && !z.isDead() ? z : null;
    }

    private double miniBossHp() {
        // The default is 60 HP, with a floor of 1.
        return Math.max(1.0, plugin.getConfig().getDouble("mini_boss.hp", 60.0));
    }
}
