/*
 * Keeps kit levels, in-level kit experience and an account-wide experience total in the per-player
 * profile store, clamping values against config on every read. addKitExp is the main path. It
 * turns incoming experience into kit levels and adds the same amount to the account total. It
 * announces level-ups and reapplies the max-health bonus when the levelled kit is the selected
 * one. It unlocks kits when the player level rises, and saves the profile only when something
 * levelled. applyKitEffects turns the selected kit's level into extra max health over the
 * attribute's default.
 */
package me.prinolia.deadcycle.player;

import java.util.UUID;

import me.prinolia.deadcycle.DeadCyclePlugin;
import me.prinolia.deadcycle.kit.KitManager;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;

/**
 * Уровни китов и уровень игрока в профиле: "kits.<KIT>.level", "kits.<KIT>.exp" (опыт внутри уровня),
 * "account.exp" (весь опыт китов) и выбранный кит "kit". Уровни начинаются с 1.
 */
public class ProgressManager {

    private final DeadCyclePlugin plugin;

    public ProgressManager(DeadCyclePlugin plugin) {
        this.plugin = plugin;
    }

    private ProfileStore store() {
        return plugin.playerData();
    }

    // --- Уровни китов ---
    public int getKitLevel(UUID uuid, KitManager.Kit kit) {
        if (uuid == null || kit == null) return 1;
        int lvl = store().getInt(uuid, "kits." + kit.name() + ".level", 1);
        // Stored values out of range, such as 0 or above the configured cap, are clamped into
        // 1..max on read.
        return Math.max(1, Math.min(getKitMaxLevel(kit), lvl));
    }

    /** Ставит уровень кита по UUID (игрок может быть не в сети); сохраняется вместе с профилем. */
    public void setKitLevel(UUID uuid, KitManager.Kit kit, int level) {
        if (uuid == null || kit == null) return;
        store().setInt(uuid, "kits." + kit.name() + ".level", Math.max(1, Math.min(getKitMaxLevel(kit), level)));
    }

    public int getKitMaxLevel(KitManager.Kit kit) {
        // Every kit shares this cap; the kit argument is not consulted.
        return Math.max(1, plugin.getConfig().getInt("progress.kit_max_level", 10));
    }

    public int getBuilderLevel(UUID uuid) { return getKitLevel(uuid, KitManager.Kit.BUILDER); }
    public int getDuelistLevel(UUID uuid) { return getKitLevel(uuid, KitManager.Kit.DUELIST); }
    public int getDirectorLevel(UUID uuid) { return getKitLevel(uuid, KitManager.Kit.DIRECTOR); }
    public int getExorcistLevel(UUID uuid) { return getKitLevel(uuid, KitManager.Kit.EXORCIST); }
    public int getSpectreLevel(UUID uuid) { return getKitLevel(uuid, KitManager.Kit.SPECTRE); }
    public int getYinYangLevel(UUID uuid) { return getKitLevel(uuid, KitManager.Kit.YINYANG); }

    // --- Опыт ---
    public void addBuilderExp(Player p, int exp) {
        addKitExp(p, KitManager.Kit.BUILDER, exp);
    }

    /**
     * Опыт кита: каждые progress.kit_exp_per_level опыта — уровень кита (до максимума). Весь опыт
     * идёт и в уровень игрока; при его росте открываются киты по уровню.
     */
    public void addKitExp(Player p, KitManager.Kit kit, int exp) {
        if (p == null || kit == null || exp <= 0) return;
        UUID id = p.getUniqueId();
        String path = "kits." + kit.name();
        int before = getKitLevel(id, kit);
        int level = before;
        int max = getKitMaxLevel(kit);
        int need = Math.max(1, plugin.getConfig().getInt("progress.kit_exp_per_level", 120));
        // The sum is done in long so that a large grant cannot overflow int before the loop.
        long have = store().getInt(id, path + ".exp", 0) + (long) exp;
        // For example, need 120, stored 100 and a gain of 150 give have 250. That is two levels,
        // with 10 left over.
        while (level < max && have >= need) {
            have -= need;
            level++;
        }
        // At the cap the leftover is dropped, so experience does not pile up past max.
        if (level >= max) have = 0;
        store().setInt(id, path + ".level", level);
        store().setInt(id, path + ".exp", (int) have);

        // Account experience grows even when the kit is maxed, so a player level-up can still
        // follow.
        int accountBefore = getPlayerLevel(id);
        store().setLong(id, "account.exp", store().getLong(id, "account.exp", 0L) + exp);
        int accountAfter = getPlayerLevel(id);

        if (level > before) {
            p.sendMessage("§aУровень кита §f" + kitName(kit) + "§a повышен: §f" + level);
            if (plugin.kit() != null && plugin.kit().getKit(id) == kit) applyKitEffects(p);
        }
        if (accountAfter > accountBefore) {
            p.sendMessage("§6Уровень игрока повышен: §f" + accountAfter);
            for (KitManager.Kit opened : plugin.kitUnlock().grantForLevel(p)) {
                p.sendMessage("§aОткрыт новый кит: §f" + kitName(opened));
            }
        }
        // Saving is forced only on a level change; plain experience gains wait for the store's
        // regular save.
        if (level > before || accountAfter > accountBefore) store().save();
    }

    /** Уровень игрока: 1 + весь опыт китов / progress.account_exp_per_level. */
    public int getPlayerLevel(UUID uuid) {
        if (uuid == null) return 1;
        long perLevel = Math.max(1, plugin.getConfig().getInt("progress.account_exp_per_level", 100));
        // For example, 250 account exp at 100 per level gives 1 + 2 = 3; Math.min guards the cast
        // to int.
        return (int) Math.min(Integer.MAX_VALUE, 1 + store().getLong(uuid, "account.exp", 0L) / perLevel);
    }

    // --- Выбранный кит ---
    /** Сохраняет выбранный кит; KitManager.getKit читает его после рестарта. */
    public void saveKit(UUID uuid, KitManager.Kit kit) {
        if (uuid == null) return;
        store().setString(uuid, "kit", kit == null ? null : kit.name());
        store().save();
    }

    /** Пассив уровня текущего кита: +progress.health_per_kit_level HP к максимуму за уровень выше первого. */
    public void applyKitEffects(Player p) {
        if (p == null) return;
        AttributeInstance maxHealth = p.getAttribute(Attribute.MAX_HEALTH);
        if (maxHealth == null) return;
        KitManager.Kit kit = plugin.kit() != null ? plugin.kit().getKit(p.getUniqueId()) : null;
        double perLevel = plugin.getConfig().getDouble("progress.health_per_kit_level", 1.0);
        // For example, a default of 20 at kit level 4 with 1.0 per level gives 23; with no kit it
        // stays at the default.
        double max = maxHealth.getDefaultValue() + (kit == null ? 0 : (getKitLevel(p.getUniqueId(), kit) - 1) * perLevel);
        maxHealth.setBaseValue(Math.max(1.0, max));
        // This trims current health when the maximum drops, for instance after switching to a
        // lower-level kit.
        if (p.getHealth() > p.getMaxHealth()) p.setHealth(p.getMaxHealth());
    }

    private String kitName(KitManager.Kit kit) {
        return plugin.kit() != null ? plugin.kit().getKitDisplayName(kit) : kit.name();
    }
}
