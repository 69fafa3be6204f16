/*
 * Registers each skill class under its id together with its kit, then turns main-hand right-clicks
 * with a skill item into a use. A use goes in order through the cooldown check, canUse, the mana
 * charge and activation, then reports the id to achievements, the boss duel and the mini-boss.
 * Cooldowns are a per-player map of absolute end times. Only the skills write them, through
 * setCooldown, and use only reads them. reset is the shutdown path that stops every skill and
 * forgets all cooldowns.
 */
package me.prinolia.deadcycle.kit;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import me.prinolia.deadcycle.DeadCyclePlugin;
import me.prinolia.deadcycle.cosmetic.KitTitleRegistry;
import me.prinolia.deadcycle.kit.builder.BuilderSelfRepairSkill;
import me.prinolia.deadcycle.kit.builder.BuilderSelfUpgradeSkill;
import me.prinolia.deadcycle.kit.cursed.CursedCutSkill;
import me.prinolia.deadcycle.kit.cursed.CursedFrontKickSkill;
import me.prinolia.deadcycle.kit.cursed.CursedLimiterSkill;
import me.prinolia.deadcycle.kit.cursed.CursedTimeLockSkill;
import me.prinolia.deadcycle.kit.cursed.CursedUnbreakableShieldSkill;
import me.prinolia.deadcycle.kit.director.DirectorDomainSkill;
import me.prinolia.deadcycle.kit.director.DirectorMontageSkill;
import me.prinolia.deadcycle.kit.director.DirectorPropSurgeSkill;
import me.prinolia.deadcycle.kit.director.DirectorSceneShiftSkill;
import me.prinolia.deadcycle.kit.duelist.DuelistBloodRitualSkill;
import me.prinolia.deadcycle.kit.exorcist.ExorcistHeavenlyWrathSkill;
import me.prinolia.deadcycle.kit.exorcist.ExorcistMartyrsCovenantPassive;
import me.prinolia.deadcycle.kit.exorcist.ExorcistSanctifiedPerimeterSkill;
import me.prinolia.deadcycle.kit.nanokiborg.BlueLaserSkill;
import me.prinolia.deadcycle.kit.nanokiborg.NanokiborgReplicateSkill;
import me.prinolia.deadcycle.kit.nanokiborg.NanokiborgTelekinesisSkill;
import me.prinolia.deadcycle.kit.spectre.SpectreAbyssModeSkill;
import me.prinolia.deadcycle.kit.spectre.SpectreBladeStormSkill;
import me.prinolia.deadcycle.kit.spectre.SpectreReversalSkill;
import me.prinolia.deadcycle.kit.spectre.SpectreShadowStepSkill;
import me.prinolia.deadcycle.kit.yinyang.YinYangGrayFusionSkill;
import me.prinolia.deadcycle.kit.yinyang.YinYangPolaritySkill;
import me.prinolia.deadcycle.kit.yinyang.YinYangYangDriveSkill;
import me.prinolia.deadcycle.kit.yinyang.YinYangYinCleaveSkill;

import org.bukkit.Bukkit;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Holds every class-backed skill once and runs a right-click with a skill item: cooldown, canUse, mana, activate.
 * Skills set their own cooldowns through setCooldown; skill ids without a class are ignored here.
 */
public class SkillManager implements Listener {
    /** Коронные навыки китов: их применения идут в SIGNATURE (телекинез Нанокиборга считает себя сам). */
    private static final Set<String> SIGNATURE_SKILLS = Set.of("duelist_blood_ritual", "cursed_time_lock",
            "director_domain", "spectre_shadow_step", "yinyang_gray_fusion", "builder_self_upgrade");

    private final DeadCyclePlugin plugin;
    /**
     * Keeps registration order, so reset reaches skills in the order they were added.
     */
    private final Map<String, Skill> skills = new LinkedHashMap<>();
    /**
     * Owning kit of each id; heldSkill refuses an item whose kit here differs from the player's
     * current kit.
     */
    private final Map<String, KitManager.Kit> skillKits = new HashMap<>();
    /**
     * Values are epoch milliseconds. Entries are only overwritten, never removed one by one; reset
     * clears them all.
     */
    private final Map<UUID, Map<String, Long>> cooldowns = new HashMap<>();

    public SkillManager(DeadCyclePlugin plugin) {
        this.plugin = plugin;
        add(KitManager.Kit.BUILDER, new BuilderSelfRepairSkill(plugin, this), new BuilderSelfUpgradeSkill(plugin, this));
        add(KitManager.Kit.CURSED, new CursedCutSkill(plugin, this), new CursedFrontKickSkill(plugin, this),
                new CursedUnbreakableShieldSkill(plugin, this), new CursedTimeLockSkill(plugin, this),
                new CursedLimiterSkill(plugin, this));
        add(KitManager.Kit.DIRECTOR, new DirectorSceneShiftSkill(plugin, this), new DirectorPropSurgeSkill(plugin, this),
                new DirectorMontageSkill(plugin, this), new DirectorDomainSkill(plugin, this));
        add(KitManager.Kit.DUELIST, new DuelistBloodRitualSkill(plugin, this));
        add(KitManager.Kit.EXORCIST, new ExorcistSanctifiedPerimeterSkill(plugin, this),
                new ExorcistHeavenlyWrathSkill(plugin, this), new ExorcistMartyrsCovenantPassive(plugin));
        add(KitManager.Kit.NANOKIBORG, new NanokiborgReplicateSkill(plugin, this), new NanokiborgTelekinesisSkill(plugin),
                new BlueLaserSkill(plugin, this));
        add(KitManager.Kit.SPECTRE, new SpectreShadowStepSkill(plugin, this), new SpectreReversalSkill(plugin, this),
                new SpectreBladeStormSkill(plugin, this), new SpectreAbyssModeSkill(plugin, this));
        add(KitManager.Kit.YINYANG, new YinYangPolaritySkill(plugin, this), new YinYangYinCleaveSkill(plugin, this),
                new YinYangYangDriveSkill(plugin, this), new YinYangGrayFusionSkill(plugin, this));
    }

    private void add(KitManager.Kit kit, Skill... list) {
        for (Skill skill : list) {
            // A repeated id replaces the earlier skill in both maps.
            skills.put(skill.getId(), skill);
            skillKits.put(skill.getId(), kit);
        }
    }

    /** untilEpochMs is an absolute end time; an active kit title shortens what is left of it. */
    public void setCooldown(UUID playerId, String skillId, long untilEpochMs) {
        long now = System.currentTimeMillis();
        Player p = Bukkit.getPlayer(playerId);
        // Tier 0 when the player is offline or cosmetics are absent, which leaves the end time
        // unchanged.
        int tier = p == null || plugin.cosmetics() == null ? 0 : plugin.cosmetics().activeKitTitleTier(p);
        if (tier > 0 && untilEpochMs > now) {
            // Only the remaining time is scaled, and only when the end lies in the future; for
            // example, with now 10,000, until 40,000 and a factor of 0.8, the end becomes 10,000 +
            // round(30,000 × 0.8) = 34,000.
            untilEpochMs = now + Math.round((untilEpochMs - now) * KitTitleRegistry.cooldownFactor(tier));
        }
        cooldowns.computeIfAbsent(playerId, k -> new HashMap<>()).put(skillId, untilEpochMs);
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent e) {
        // Right-clicks in the air come cancelled from the server, so cancelled events are not skipped here.
        if (e.getAction() != Action.RIGHT_CLICK_AIR && e.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        // Main hand only, so the off-hand pass of the same click cannot fire a skill a second
        // time.
        if (e.getHand() != EquipmentSlot.HAND) return;
        Skill skill = heldSkill(e.getPlayer(), e.getItem());
        if (skill == null) return;
        // Cancelled only when a skill item matched, so ordinary items and block use go on as
        // usual.
        e.setCancelled(true);
        use(e.getPlayer(), skill, null);
    }

    @EventHandler
    public void onInteractEntity(PlayerInteractEntityEvent e) {
        if (e.getHand() != EquipmentSlot.HAND || !(e.getRightClicked() instanceof LivingEntity target)) return;
        Skill skill = heldSkill(e.getPlayer(), e.getPlayer().getInventory().getItemInMainHand());
        // This handler routes only telekinesis, the one skill that takes a target; other skill
        // items clicked on an entity are ignored here.
        if (!(skill instanceof NanokiborgTelekinesisSkill)) return;
        e.setCancelled(true);
        use(e.getPlayer(), skill, target);
    }

    /** The skill of this item when it has a class and belongs to the player's current kit, else null. */
    private Skill heldSkill(Player p, ItemStack item) {
        // No item or no kit manager means no skill.
        if (item == null || plugin.kit() == null) return null;
        String id = plugin.kit().getSkillIdFromItem(item);
        Skill skill = id == null ? null : skills.get(id);
        // Compared with getKit, which falls back to the saved profile, so an item of another kit
        // left in the inventory does nothing.
        if (skill == null || skillKits.get(id) != plugin.kit().getKit(p.getUniqueId())) return null;
        return skill;
    }

    private void use(Player p, Skill skill, LivingEntity target) {
        UUID uuid = p.getUniqueId();
        String id = skill.getId();
        // A missing player map or entry counts as end time 0, which gives a negative remainder and
        // so a ready skill.
        long left = cooldowns.getOrDefault(uuid, Map.of()).getOrDefault(id, 0L) - System.currentTimeMillis();
        if (left > 0) {
            // (left + 999) / 1000 rounds up: 1,001 ms shows 2 s and 1 ms shows 1 s, so a waiting
            // skill never shows 0.
            p.sendMessage("§cНавык " + skill.getDisplayName() + "§c перезаряжается: ещё " + (left + 999) / 1000 + " сек.");
            return;
        }
        // Checked before payment, so a refused use costs nothing; a null error message makes the
        // refusal silent.
        if (!skill.canUse(p)) {
            String error = skill.getErrorMessage(p);
            if (error != null) p.sendMessage(error);
            return;
        }
        int tier = plugin.cosmetics() == null ? 0 : plugin.cosmetics().activeKitTitleTier(p);
        double factor = tier > 0 ? KitTitleRegistry.manaFactor(tier) : 1.0;
        // Rounded after scaling; for example, a cost of 5 with a factor of 0.7 becomes round(3.5)
        // = 4.
        int cost = (int) Math.round(skill.getManaCost(p) * factor);
        // A cost of 0 or less skips payment entirely.
        if (cost > 0) {
            // Red mana is used only for CURSED skills while usesLimiterMana holds; otherwise
            // consumeXp pays, and its error reports the player's level as the current amount.
            boolean redMana = skillKits.get(id) == KitManager.Kit.CURSED && CursedLimiterSkill.usesLimiterMana(p);
            boolean paid = redMana ? CursedLimiterSkill.consumeLimiterMana(uuid, cost) : plugin.mana().consumeXp(p, cost);
            if (!paid) {
                p.sendMessage(redMana ? CursedLimiterSkill.getManaErrorMessage(p, cost)
                        : "§cНедостаточно маны! Нужно: " + cost + ", есть: " + p.getLevel());
                return;
            }
        }
        // A target only comes from onInteractEntity, which passes telekinesis alone, so this cast
        // holds.
        if (target != null) {
            ((NanokiborgTelekinesisSkill) skill).activate(p, target);
        } else {
            skill.activate(p);
        }
        // Counted only after payment and activation, one per use.
        if (SIGNATURE_SKILLS.contains(id) && plugin.achievements() != null) plugin.achievements().recordKitSignature(p, 1);
        // Most skills also tell the boss duel themselves; it learns a skill at most once per learning interval.
        if (plugin.bossDuel() != null) plugin.bossDuel().registerSkillUsage(p, id);
        // The mini-boss is told of every use that got this far, after the skill has run.
        if (plugin.miniBoss() != null) plugin.miniBoss().onSkillUsed(p, id);
    }

    /** Called on disable: every skill stops what it runs; cooldowns are dropped. */
    public void reset() {
        // Skills stay registered after reset; only their running state and all cooldowns are
        // dropped.
        for (Skill skill : skills.values()) skill.reset();
        cooldowns.clear();
    }
}
