/*
 * Tracks quest progress for each player and pays the reward when a quest reaches its target. The
 * constructor builds a fixed catalog once: six global chains, six chain quests per kit and six
 * dailies. Listeners turn monster kills, damage to monsters and block breaks into calls to
 * progress, and other systems call progress directly for the remaining quest types. progress picks
 * the definitions that match the type and the player's current kit, stores the capped counter in
 * the profile store, and calls complete when the target is reached. Damage taken at night is kept
 * in a shared set that outside code queries and clears.
 */
package me.prinolia.deadcycle.quest;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.prinolia.deadcycle.DeadCyclePlugin;
import me.prinolia.deadcycle.kit.KitManager;
import me.prinolia.deadcycle.phase.PhaseManager;

import org.bukkit.ChatColor;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;

/**
 * Квесты: глобальные цепочки, цепочки по китам и ежедневные задания.
 * <p>Убийства и урон по монстрам считаются слушателями, остальные типы
 * передаются из других систем через {@link #progress}. За выполнение —
 * опыт кита, ключи и кристаллы.</p>
 * <p>Прогресс хранится в профилях игроков.</p>
 */
public class QuestManager implements Listener {

    /**
     * Gives access to profiles, kits, phase, config, achievements and lobby flow; most of these
     * accessors are null-checked before use, so quests degrade rather than throw when a subsystem
     * is absent.
     */
    private final DeadCyclePlugin plugin;

    public QuestManager(DeadCyclePlugin plugin) {
        this.plugin = plugin;
        // The catalog is built during construction, so kit display names are fixed into the titles
        // now; if the kit manager is not yet available, the titles use the raw enum names.
        buildDefaults();
    }

    public enum QuestType {
        KILL_ZOMBIE, DAMAGE_DEALT, MINE_BLOCKS, SURVIVE_NIGHTS,
        PLAY_MATCH, OPEN_CASE, SIGNATURE, DUEL_WIN, BOSS_KILL, BIG_HIT,
        FLAWLESS_NIGHT
    }

    /**
     * @param kit  null — глобальный квест; иначе привязан к киту (засчитывается
     *             только когда текущий кит = {@code kit})
     */
    public record QuestDef(String id, KitManager.Kit kit, QuestType type, int target,
                           boolean daily, int kitXp, int keysCommon, int crystals, String title) {}

    /**
     * Holds both global chains (kit null) and kit-bound chains, in insertion order, which the
     * listing methods below keep.
     */
    private final List<QuestDef> chains = new ArrayList<>();
    /**
     * Daily definitions are separated so ensureDailyFresh can reset exactly these ids.
     */
    private final List<QuestDef> dailies = new ArrayList<>();
    /** Игроки, получившие урон этой ночью. */
    private final Set<UUID> damagedTonight = ConcurrentHashMap.newKeySet();

    // ── catalog ─────────────────────────────────────────────────────
    private void buildDefaults() {
        // Clearing first means a repeated build replaces the catalog instead of duplicating every
        // definition.
        chains.clear();
        dailies.clear();
        // глобальные цепочки (не привязаны к киту)
        chains.add(new QuestDef("veteran", null, QuestType.SURVIVE_NIGHTS, 10, false, 0, 2, 150,
                "Ветеран: переживи 10 ночей"));
        chains.add(new QuestDef("collector", null, QuestType.OPEN_CASE, 5, false, 0, 1, 120,
                "Коллекционер: открой 5 кейсов"));
        // KILL_ZOMBIE is fed by onMobDeath for any Monster killed by a player, so this target
        // counts all hostile mobs, not only zombies.
        chains.add(new QuestDef("exterminator", null, QuestType.KILL_ZOMBIE, 500, false, 0, 1, 150,
                "Истребитель: убей 500 зомби"));
        chains.add(new QuestDef("excavator", null, QuestType.MINE_BLOCKS, 1500, false, 0, 0, 120,
                "Землекоп: добудь 1500 блоков"));
        chains.add(new QuestDef("warmonger", null, QuestType.DAMAGE_DEALT, 25000, false, 0, 2, 200,
                "Боевая машина: нанеси 25000 урона"));
        chains.add(new QuestDef("regular", null, QuestType.PLAY_MATCH, 10, false, 0, 1, 120,
                "Завсегдатай: сыграй 10 матчей"));

        // каждый кит — цепочка опыта под свой геймплей
        for (KitManager.Kit k : KitManager.Kit.values()) {
            // Display name is only used in titles; quest ids use the enum name, so ids stay stable
            // if display names change.
            String dn = kitName(k);
            String kn = k.name();
            // I — освоение (простое выживание на ките)
            chains.add(new QuestDef("kit_" + kn + "_intro", k, QuestType.SURVIVE_NIGHTS, 3, false, 90, 0, 40,
                    dn + " I: переживи 3 ночи этим китом"));
            // II — сигнатура (навык кита / добыча)
            if (k == KitManager.Kit.MINER) {
                chains.add(new QuestDef("kit_" + kn + "_sig", k, QuestType.MINE_BLOCKS, 600, false, 160, 0, 80,
                        dn + " II: " + sigQuestText(k, 600)));
            } else {
                // Summoner needs 80 summons, every other non-Miner kit 60 signature uses; Miner
                // instead gets a 600-block mining target because its signature action is mining.
                int n = (k == KitManager.Kit.SUMMONER) ? 80 : 60;
                chains.add(new QuestDef("kit_" + kn + "_sig", k, QuestType.SIGNATURE, n, false, 160, 0, 80,
                        dn + " II: " + sigQuestText(k, n)));
            }
            // III — мастер (масштабный объём на ките)
            if (isDamageKit(k)) {
                chains.add(new QuestDef("kit_" + kn + "_master", k, QuestType.DAMAGE_DEALT, 6000, false, 220, 1, 120,
                        dn + " III: нанеси 6000 урона этим китом"));
            } else {
                chains.add(new QuestDef("kit_" + kn + "_master", k, QuestType.KILL_ZOMBIE, 400, false, 220, 1, 120,
                        dn + " III: убей 400 врагов этим китом"));
            }
            // n1 — испытание по типу кита
            {
                // Example: FIGHTER maps to DUEL_WIN, whose target is 5, giving the title "<name>:
                // выиграй 5 дуэлей этим китом".
                QuestType chType = challengeTypeFor(k);
                int chTarget = challengeTarget(chType);
                chains.add(new QuestDef("kit_" + kn + "_n1", k, chType, chTarget, false, 200, 1, 150,
                        dn + ": " + challengeText(chType, chTarget)));
            }
            {
                if (k == KitManager.Kit.MINER) {
                    // n2 у Шахтёра — добыча блоков
                    chains.add(new QuestDef("kit_" + kn + "_n2", k, QuestType.MINE_BLOCKS, 3000, false, 250, 0, 120,
                            dn + ": " + sigQuestText(k, 3000)));
                } else {
                    // остальные — по сигнатурному навыку
                    chains.add(new QuestDef("kit_" + kn + "_n2", k, QuestType.SIGNATURE, 250, false, 250, 0, 120,
                            dn + ": " + sigQuestText(k, 250)));
                }
                // n3 — урон для боевых китов, прочим — объём убийств
                if (isDamageKit(k)) {
                    chains.add(new QuestDef("kit_" + kn + "_n3", k, QuestType.DAMAGE_DEALT, 30000, false, 250, 1, 200,
                            dn + ": нанеси 30000 урона этим китом"));
                } else {
                    chains.add(new QuestDef("kit_" + kn + "_n3", k, QuestType.KILL_ZOMBIE, 1200, false, 250, 1, 200,
                            dn + ": убей 1200 врагов этим китом"));
                }
            }
        }

        // ежедневные
        dailies.add(new QuestDef("daily_kills", null, QuestType.KILL_ZOMBIE, 100, true, 0, 1, 80,
                "Убей 100 зомби"));
        dailies.add(new QuestDef("daily_mine", null, QuestType.MINE_BLOCKS, 150, true, 0, 0, 60,
                "Добудь 150 блоков"));
        dailies.add(new QuestDef("daily_damage", null, QuestType.DAMAGE_DEALT, 2000, true, 0, 0, 70,
                "Нанеси 2000 урона"));
        dailies.add(new QuestDef("daily_signature", null, QuestType.SIGNATURE, 30, true, 0, 0, 70,
                "Примени коронный навык 30 раз"));
        dailies.add(new QuestDef("daily_survive", null, QuestType.SURVIVE_NIGHTS, 3, true, 0, 0, 60,
                "Переживи 3 ночи"));
        dailies.add(new QuestDef("daily_play", null, QuestType.PLAY_MATCH, 1, true, 0, 0, 40,
                "Сыграй матч"));
    }

    // ── название кита, типы и тексты цепочек ──
    private String kitName(KitManager.Kit k) {
        // Falls back to the enum name when the kit manager is missing, which can happen while the
        // catalog is built in the constructor.
        return plugin.kit() != null ? plugin.kit().getKitDisplayName(k) : k.name();
    }

    /** Киты с основным режимом урона → цепь III по урону; остальные → по убийствам врагов. */
    private boolean isDamageKit(KitManager.Kit k) {
        return switch (k) {
            // Any kit not listed, including ones added later, falls to false and gets kill-count
            // quests for III and n3.
            case FIGHTER, BERSERK, GRAVITATOR, DUELIST, HARPOONER, NANOKIBORG, CURSED, DIRECTOR, SPECTRE, YINYANG -> true;
            default -> false;
        };
    }

    /** Текст сигнатурного задания кита — действие из его механики. */
    private String sigQuestText(KitManager.Kit k, int tgt) {
        return switch (k) {
            case FIGHTER -> "сделай " + tgt + " комбо-добиваний";
            case BERSERK -> "соверши " + tgt + " казней";
            case GRAVITATOR -> "примени грав-коллапс " + tgt + " раз";
            case DUELIST -> "проведи " + tgt + " кровавых ритуалов";
            case HARPOONER -> "зацепи гарпуном " + tgt + " раз";
            case NANOKIBORG -> "захвати телекинезом " + tgt + " целей";
            case CURSED -> "примени тайм-лок " + tgt + " раз";
            case DIRECTOR -> "разверни домен " + tgt + " раз";
            case SPECTRE -> "сделай " + tgt + " теневых шагов";
            case YINYANG -> "проведи " + tgt + " серых слияний";
            case MINER -> "добудь " + tgt + " блоков";
            case BUILDER -> "улучши стены " + tgt + " раз";
            case ARCHER -> "примени «Дождь стрел» " + tgt + " раз";
            case CLONER -> "призови " + tgt + " клонов";
            case SUMMONER -> "призови существ " + tgt + " раз";
            case PING -> "сделай " + tgt + " блинков";
            case MEDIC -> "примени волну исцеления " + tgt + " раз";
            case EXORCIST -> "проведи " + tgt + " чисток";
            default -> "примени коронный навык " + tgt + " раз";
        };
    }

    /** Тип испытания n1 под механику кита. */
    private QuestType challengeTypeFor(KitManager.Kit k) {
        // This switch expression has no default, so it must name every Kit constant; adding a kit
        // fails compilation until it is assigned a challenge type here.
        return switch (k) {
            case FIGHTER, BERSERK, DUELIST, CURSED, SPECTRE -> QuestType.DUEL_WIN;   // выиграть N дуэлей
            case GRAVITATOR, HARPOONER, NANOKIBORG, DIRECTOR, PING -> QuestType.BIG_HIT;  // нанести N сильных ударов
            case YINYANG, MINER, BUILDER, MEDIC -> QuestType.FLAWLESS_NIGHT;         // N ночей без урона
            case ARCHER, CLONER, SUMMONER, EXORCIST -> QuestType.BOSS_KILL;          // добить N мини-боссов
        };
    }

    /** Цель испытания по его типу. */
    private int challengeTarget(QuestType t) {
        // Only the four challenge types get real targets; any other type yields 1.
        return switch (t) {
            case DUEL_WIN -> 5;
            case BOSS_KILL -> 3;
            case BIG_HIT -> 20;
            case FLAWLESS_NIGHT -> 3;
            default -> 1;
        };
    }

    private String challengeText(QuestType t, int tgt) {
        return switch (t) {
            case DUEL_WIN -> "выиграй " + tgt + " дуэлей этим китом";
            case BOSS_KILL -> "добей " + tgt + " мини-боссов этим китом";
            // The 18 in this text is literal; counting uses the config key
            // quests.big_hit_threshold, whose default is also 18.
            case BIG_HIT -> "нанеси " + tgt + " мощных ударов (≥18 урона за раз)";
            case FLAWLESS_NIGHT -> "переживи " + tgt + " ноч(и) без полученного урона";
            default -> "выполни испытание";
        };
    }

    // ── публичный API ───────────────────────────────────────────────
    public List<QuestDef> dailyQuests() { return new ArrayList<>(dailies); }

    /**
     * Returns a fresh list of chains with no kit, so callers cannot change the catalog.
     */
    public List<QuestDef> globalChains() {
        List<QuestDef> out = new ArrayList<>();
        for (QuestDef q : chains) if (q.kit() == null) out.add(q);
        return out;
    }

    /**
     * Matches by identity; passing null returns the global chains, the same as globalChains.
     */
    public List<QuestDef> chainQuestsForKit(KitManager.Kit kit) {
        List<QuestDef> out = new ArrayList<>();
        for (QuestDef q : chains) if (q.kit() == kit) out.add(q);
        return out;
    }

    /**
     * Daily and permanent quests are stored separately in the profile store, each keyed by quest
     * id, so the daily flag decides which store is read.
     */
    public int progressOf(UUID id, QuestDef q) {
        return q.daily()
                ? plugin.profiles().getDailyProgress(id, q.id())
                : plugin.profiles().getQuestProgress(id, q.id());
    }

    public boolean doneOf(UUID id, QuestDef q) {
        return q.daily()
                ? plugin.profiles().isDailyDone(id, q.id())
                : plugin.profiles().isQuestDone(id, q.id());
    }

    /**
     * Writes to the same store that progressOf reads, chosen by the same daily flag.
     */
    private void setProgress(UUID id, QuestDef q, int v) {
        if (q.daily()) plugin.profiles().setDailyProgress(id, q.id(), v);
        else plugin.profiles().setQuestProgress(id, q.id(), v);
    }

    private void setDone(UUID id, QuestDef q, boolean d) {
        if (q.daily()) plugin.profiles().setDailyDone(id, q.id(), d);
        else plugin.profiles().setQuestDone(id, q.id(), d);
    }

    /** Сброс дневных заданий при новом дне (по сегодняшней дате). */
    public void ensureDailyFresh(UUID id) {
        // Without a profile store there is nothing to reset, so the call does nothing.
        if (plugin.profiles() == null) return;
        String today = plugin.profiles().today();
        // A stored date equal to today means the dailies are already fresh; a missing stored date
        // does not match and triggers a reset.
        if (today.equals(plugin.profiles().getDailyDate(id))) return;
        // Every daily id is reset before the date is stored, so a later call on the same day
        // returns early.
        for (QuestDef q : dailies) plugin.profiles().resetDaily(id, q.id());
        plugin.profiles().setDailyDate(id, today);
    }

    /**
     * Добавить прогресс по всем заданиям данного типа. Точка входа
     * для слушателей и вызовов из остальных систем.
     */
    public void progress(Player p, QuestType type, int amount) {
        // Null players, zero or negative amounts and a missing profile store end the call here, so
        // none of them change quests or reach achievements.
        if (p == null || amount <= 0 || plugin.profiles() == null) return;
        UUID id = p.getUniqueId();
        // Resetting first ensures amounts are not added to counters left over from a previous day.
        ensureDailyFresh(id);
        // The current kit is read once per call; if it is null, every kit-bound quest is skipped
        // and only global ones advance.
        KitManager.Kit kit = plugin.kit() != null ? plugin.kit().getKit(id) : null;
        // Chains and dailies are combined so one loop handles both; each definition decides its
        // own store through the daily flag.
        List<QuestDef> all = new ArrayList<>(chains.size() + dailies.size());
        all.addAll(chains);
        all.addAll(dailies);
        for (QuestDef q : all) {
            if (q.type() != type) continue;
            if (q.kit() != null && q.kit() != kit) continue;
            // Finished quests are skipped, so complete runs once per quest until its done flag is
            // reset.
            if (doneOf(id, q)) continue;
            // Progress is capped at the target; e.g. target 100, stored 95, amount 10 gives
            // min(100, 105) = 100, which completes the quest.
            int now = Math.min(q.target(), progressOf(id, q) + amount);
            setProgress(id, q, now);
            if (now >= q.target()) complete(p, q);
        }
        // то же действие передаётся в достижения
        if (plugin.achievements() != null) plugin.achievements().onAction(p, type, amount, kit);
    }

    private void complete(Player p, QuestDef q) {
        UUID id = p.getUniqueId();
        // The done flag is set before any reward, so a nested progress call cannot complete the
        // same quest again.
        setDone(id, q, true);
        // A definition without a kit would reward the player's current kit; with no kit at all the
        // experience is skipped.
        if (q.kitXp() > 0) {
            // кит в квесте не указан — берём текущий кит игрока
            KitManager.Kit rewardKit = q.kit() != null ? q.kit()
                    : (plugin.kit() != null ? plugin.kit().getKit(id) : null);
            if (rewardKit != null) plugin.progress().addKitExp(p, rewardKit, q.kitXp());
        }
        // Keys are always added to the "common" key type.
        if (q.keysCommon() > 0) plugin.profiles().addKeys(id, "common", q.keysCommon());
        if (q.crystals() > 0) plugin.profiles().addCrystals(id, q.crystals());
        // Builds the reward line from the non-zero parts only, using section-sign color codes.
        StringBuilder rew = new StringBuilder();
        if (q.kitXp() > 0) rew.append("§a+").append(q.kitXp()).append(" опыта кита ");
        if (q.keysCommon() > 0) rew.append("§e+").append(q.keysCommon()).append(" ключ ");
        if (q.crystals() > 0) rew.append("§b+").append(q.crystals()).append(" кристаллов ");
        p.sendMessage(ChatColor.GOLD + "✔ Квест выполнен: " + ChatColor.WHITE + q.title());
        // The reward line is skipped when the quest grants nothing.
        if (rew.length() > 0) p.sendMessage(ChatColor.GRAY + "Награда: " + rew);
        p.playSound(p.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 0.8f, 1.1f);
    }

    // ── слушатели ───────────────────────────────────────────────────
    @EventHandler
    public void onMobDeath(EntityDeathEvent e) {
        LivingEntity ent = e.getEntity();
        Player killer = ent.getKiller();
        if (killer == null) return;
        // Deaths with no player killer and non-Monster deaths are ignored; every Monster counts
        // toward KILL_ZOMBIE.
        if (!(ent instanceof Monster)) return;
        progress(killer, QuestType.KILL_ZOMBIE, 1);
    }

    @EventHandler(ignoreCancelled = true)
    public void onMobDamage(EntityDamageByEntityEvent e) {
        // Damage to players or passive mobs never counts toward quests.
        if (!(e.getEntity() instanceof Monster)) return; // считаем урон только по монстрам
        Player attacker = resolveAttacker(e.getDamager());
        if (attacker == null) return;
        // Final damage is rounded up to whole points; e.g. 17.2 becomes 18, and 0.3 still counts
        // as 1.
        int dmg = (int) Math.ceil(Math.max(0, e.getFinalDamage()));
        if (dmg <= 0) return;
        progress(attacker, QuestType.DAMAGE_DEALT, dmg);
        // The threshold is clamped to at least 1; with the default 18, the 17.2 hit above adds 18
        // damage and one BIG_HIT.
        int bigHit = Math.max(1, plugin.getConfig().getInt("quests.big_hit_threshold", 18));
        if (dmg >= bigHit) progress(attacker, QuestType.BIG_HIT, 1);
    }

    /** Каждый блок, сломанный игроком, — +1 к «добудь … блоков» (MINE_BLOCKS). */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent e) {
        // MONITOR with ignoreCancelled: only breaks that no other listener cancelled count.
        progress(e.getPlayer(), QuestType.MINE_BLOCKS, 1);
    }

    /** Замечаем игроков, получивших урон НОЧЬЮ — для «ночи без урона» (FLAWLESS_NIGHT). */
    @EventHandler(ignoreCancelled = true)
    public void onPlayerHurt(EntityDamageEvent e) {
        // Only players are tracked; other entities taking damage are ignored.
        if (!(e.getEntity() instanceof Player p)) return;
        if (e.getFinalDamage() <= 0) return; // нулевой урон не в счёт
        // Damage outside the NIGHT phase is not recorded, and so is damage when no phase manager
        // is present.
        if (plugin.phase() == null || plugin.phase().getPhase() != PhaseManager.Phase.NIGHT) return;
        // только в игровом мире
        if (plugin.lobbyFlow() != null && !plugin.lobbyFlow().isGameWorld(p.getWorld())) return;
        // A set is used, so repeated hits in one night record the player only once.
        damagedTonight.add(p.getUniqueId());
    }

    /**
     * Null ids return false instead of reaching the set.
     */
    public boolean wasDamagedTonight(UUID id) { return id != null && damagedTonight.contains(id); }
    /**
     * The set is kept until this is called, so damage from one night carries into the next unless
     * it is cleared between nights.
     */
    public void clearNightDamage() { damagedTonight.clear(); }

    /**
     * Credits direct hits and projectiles shot by a player; any other damager, such as a mob or an
     * explosion, gives null and is not counted.
     */
    private Player resolveAttacker(Entity damager) {
        if (damager instanceof Player p) return p;
        if (damager instanceof Projectile pr && pr.getShooter() instanceof Player sp) return sp;
        return null;
    }
}
