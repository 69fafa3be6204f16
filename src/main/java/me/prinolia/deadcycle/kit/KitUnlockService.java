/*
 * Decides which kits a player may use, using the plugin config section kit_unlock and falling back
 * to built-in defaults when that section has no data. A kit is available if it is a starter kit or
 * if the profile store marks it unlocked. grantForLevel compares the player's level with each
 * kit's required level and records the unlocks in profiles. lockReason gives the message for a
 * locked kit. The config is read on every call, so edits apply on the next check without
 * rebuilding this service.
 */
package me.prinolia.deadcycle.kit;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import me.prinolia.deadcycle.DeadCyclePlugin;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/** Правила разблокировки китов: стартовые / по уровню игрока / только из кейса. */
public class KitUnlockService {

    private static final Set<KitManager.Kit> DEFAULT_STARTER = EnumSet.of(KitManager.Kit.FIGHTER);
    private static final Set<KitManager.Kit> DEFAULT_CASE_ONLY = EnumSet.of(
            KitManager.Kit.NANOKIBORG, KitManager.Kit.EXORCIST, KitManager.Kit.CURSED,
            KitManager.Kit.DIRECTOR, KitManager.Kit.SPECTRE, KitManager.Kit.YINYANG);
    /**
     * Default level thresholds. An example is MINER at player level 2. They apply only when
     * kit_unlock.by_level is missing or empty.
     */
    private static final Map<KitManager.Kit, Integer> DEFAULT_BY_LEVEL = new EnumMap<>(KitManager.Kit.class);
    static {
        DEFAULT_BY_LEVEL.put(KitManager.Kit.MINER, 2);
        DEFAULT_BY_LEVEL.put(KitManager.Kit.BUILDER, 3);
        DEFAULT_BY_LEVEL.put(KitManager.Kit.ARCHER, 5);
        DEFAULT_BY_LEVEL.put(KitManager.Kit.BERSERK, 8);
        DEFAULT_BY_LEVEL.put(KitManager.Kit.GRAVITATOR, 11);
        DEFAULT_BY_LEVEL.put(KitManager.Kit.DUELIST, 14);
        DEFAULT_BY_LEVEL.put(KitManager.Kit.HARPOONER, 17);
        DEFAULT_BY_LEVEL.put(KitManager.Kit.PING, 20);
        DEFAULT_BY_LEVEL.put(KitManager.Kit.MEDIC, 24);
        DEFAULT_BY_LEVEL.put(KitManager.Kit.SUMMONER, 28);
        DEFAULT_BY_LEVEL.put(KitManager.Kit.CLONER, 33);
    }

    private final DeadCyclePlugin plugin;

    public KitUnlockService(DeadCyclePlugin plugin) {
        this.plugin = plugin;
    }

    /** Стартовый кит — открыт всегда. */
    public boolean isStarter(KitManager.Kit kit) {
        // A non-empty starter list replaces DEFAULT_STARTER entirely. Entries must match the enum
        // name exactly, for example "FIGHTER".
        List<String> list = plugin.getConfig().getStringList("kit_unlock.starter");
        if (!list.isEmpty()) return list.contains(kit.name());
        return DEFAULT_STARTER.contains(kit);
    }

    /** Кит доступен только из кейса (открывается наградой, не уровнем). */
    public boolean isCaseOnly(KitManager.Kit kit) {
        // A non-empty case_only list replaces DEFAULT_CASE_ONLY in the same all-or-nothing way.
        List<String> list = plugin.getConfig().getStringList("kit_unlock.case_only");
        if (!list.isEmpty()) return list.contains(kit.name());
        return DEFAULT_CASE_ONLY.contains(kit);
    }

    /** Уровень игрока, с которого кит открывается, или null — не по уровню. */
    public Integer requiredLevel(KitManager.Kit kit) {
        ConfigurationSection sec = plugin.getConfig().getConfigurationSection("kit_unlock.by_level");
        // An explicit config entry wins. For example, by_level {MINER: 4} gives MINER a
        // requirement of 4.
        if (sec != null && sec.contains(kit.name())) return sec.getInt(kit.name());
        // Непустая секция в конфиге заменяет значения по умолчанию целиком
        if (sec != null) return DEFAULT_BY_LEVEL.containsKey(kit) && !sec.getKeys(false).isEmpty()
                ? null : DEFAULT_BY_LEVEL.get(kit);
        // With no by_level section, the default map applies. Kits absent from it yield null,
        // meaning they are never unlocked by level.
        return DEFAULT_BY_LEVEL.get(kit);
    }

    /** Разблокирован ли кит у игрока (стартовый — всегда). */
    public boolean isUnlocked(UUID uuid, KitManager.Kit kit) {
        if (isStarter(kit)) return true;
        // Without a profile store, only starter kits count as unlocked.
        return plugin.profiles() != null && plugin.profiles().isKitUnlocked(uuid, kit);
    }

    /** Открыть киты по уровню игроку (если достиг). Возвращает новые. */
    public List<KitManager.Kit> grantForLevel(Player p) {
        List<KitManager.Kit> newly = new ArrayList<>();
        // Returns an empty list instead of failing when there is no player or no profile store.
        if (p == null || plugin.profiles() == null) return newly;
        UUID id = p.getUniqueId();
        int lvl = plugin.progress().getPlayerLevel(id);
        for (KitManager.Kit kit : KitManager.Kit.values()) {
            // Starter kits are already open, so they are never written to profiles.
            if (isStarter(kit)) continue;
            Integer req = requiredLevel(kit);
            // Kits with no level rule are skipped. A player at level 4 gets MINER (2) and BUILDER
            // (3) but not ARCHER (5).
            if (req == null || lvl < req) continue;
            // Only kits for which unlockKit returns true are reported, so repeated calls should
            // not re-announce kits.
            if (plugin.profiles().unlockKit(id, kit)) newly.add(kit);
        }
        return newly;
    }

    /** Причина блокировки (для сообщений), либо null если разблокирован. */
    public String lockReason(UUID uuid, KitManager.Kit kit) {
        if (isUnlocked(uuid, kit)) return null;
        // Case-only is checked before level, so a kit that also has a level rule shows the case
        // message.
        if (isCaseOnly(kit)) return "Выбей из кейса";
        Integer req = requiredLevel(kit);
        if (req != null) return "Откроется на ур. игрока " + req;
        return "Заблокировано";
    }
}
