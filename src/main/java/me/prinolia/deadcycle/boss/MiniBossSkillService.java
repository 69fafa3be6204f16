/*
 * Mirrors a player's gear and skills onto that player's mini-boss zombie. The constructor stores
 * the callbacks it is given, registers this object with Bukkit's plugin manager, and builds one
 * module per skill family, handing each only the plugin, RNG and callbacks it needs.
 * syncMiniBossEquipment copies the owner's weapon, off hand and armour as single-item copies with
 * no drop chance, then runs the berserk passive for owners on that kit. mimicSkill sends a skill
 * id string to the matching module method, and ids it does not list go to the generic pressure
 * handler.
 */
package me.prinolia.deadcycle.boss;

import java.util.Random;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;
import java.util.function.Function;
import java.util.function.Predicate;

import me.prinolia.deadcycle.DeadCyclePlugin;
import me.prinolia.deadcycle.boss.skills.MiniBossArcherModule;
import me.prinolia.deadcycle.boss.skills.MiniBossBerserkModule;
import me.prinolia.deadcycle.boss.skills.MiniBossBuilderModule;
import me.prinolia.deadcycle.boss.skills.MiniBossCursedModule;
import me.prinolia.deadcycle.boss.skills.MiniBossCyborgModule;
import me.prinolia.deadcycle.boss.skills.MiniBossDirectorModule;
import me.prinolia.deadcycle.boss.skills.MiniBossDuelistModule;
import me.prinolia.deadcycle.boss.skills.MiniBossExorcistModule;
import me.prinolia.deadcycle.boss.skills.MiniBossFighterModule;
import me.prinolia.deadcycle.boss.skills.MiniBossGenericModule;
import me.prinolia.deadcycle.boss.skills.MiniBossGravitatorModule;
import me.prinolia.deadcycle.boss.skills.MiniBossHarpoonModule;
import me.prinolia.deadcycle.boss.skills.MiniBossMedicModule;
import me.prinolia.deadcycle.boss.skills.MiniBossPingModule;
import me.prinolia.deadcycle.boss.skills.MiniBossSpectreModule;
import me.prinolia.deadcycle.boss.skills.MiniBossSummonerModule;
import me.prinolia.deadcycle.boss.skills.MiniBossYinYangModule;
import me.prinolia.deadcycle.kit.KitManager;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.Listener;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;

final class MiniBossSkillService implements Listener {
    private final DeadCyclePlugin plugin;
    private final DoubleSupplier hpSupplier;
    private final BooleanSupplier activeSupplier;
    private final Function<UUID, Zombie> miniResolver;
    /**
     * Passed to the cursed module only, which receives it as its way to activate a shield for a
     * UUID with a long value.
     */
    private final BiConsumer<UUID, Long> shieldActivator;
    /**
     * Tested with the owner's UUID during equipment sync; when true, the zombie gets a shield even
     * if the owner's off hand holds none.
     */
    private final Predicate<UUID> shieldActiveSupplier;

    /**
     * Each module is built once in the constructor, so every call through this service uses the
     * same module instances and whatever state they keep.
     */
    private final MiniBossBerserkModule berserkModule;
    private final MiniBossArcherModule archerModule;
    private final MiniBossDuelistModule duelistModule;
    private final MiniBossCyborgModule cyborgModule;
    private final MiniBossFighterModule fighterModule;
    private final MiniBossCursedModule cursedModule;
    private final MiniBossSummonerModule summonerModule;
    private final MiniBossPingModule pingModule;
    private final MiniBossHarpoonModule harpoonModule;
    private final MiniBossMedicModule medicModule;
    private final MiniBossExorcistModule exorcistModule;
    private final MiniBossGenericModule genericModule;
    private final MiniBossGravitatorModule gravModule;
    private final MiniBossDirectorModule directorModule;
    private final MiniBossSpectreModule spectreModule;
    private final MiniBossYinYangModule yinyangModule;
    private final MiniBossBuilderModule builderModule;

    MiniBossSkillService(DeadCyclePlugin plugin, Random rng,
            DoubleSupplier hpSupplier,
            BooleanSupplier activeSupplier,
            Function<UUID, Zombie> miniResolver,
            BiConsumer<UUID, Long> shieldActivator,
            Predicate<UUID> shieldActiveSupplier) {
        this.plugin = plugin;
        this.hpSupplier = hpSupplier;
        this.activeSupplier = activeSupplier;
        this.miniResolver = miniResolver;
        this.shieldActivator = shieldActivator;
        this.shieldActiveSupplier = shieldActiveSupplier;
        // Registration happens before the module fields below are assigned.
        Bukkit.getPluginManager().registerEvents(this, plugin);
        // The berserk module takes the most callbacks: the RNG, the double supplier, the active
        // flag and the UUID-to-zombie resolver.
        this.berserkModule = new MiniBossBerserkModule(plugin, rng, hpSupplier, activeSupplier, miniResolver);
        this.archerModule = new MiniBossArcherModule(plugin, rng);
        this.duelistModule = new MiniBossDuelistModule(plugin, miniResolver);
        this.cyborgModule = new MiniBossCyborgModule(plugin, miniResolver, activeSupplier);
        this.fighterModule = new MiniBossFighterModule(plugin);
        this.cursedModule = new MiniBossCursedModule(plugin, shieldActivator);
        this.summonerModule = new MiniBossSummonerModule(plugin, hpSupplier);
        this.pingModule = new MiniBossPingModule(plugin);
        this.harpoonModule = new MiniBossHarpoonModule(plugin);
        this.medicModule = new MiniBossMedicModule(plugin, hpSupplier);
        this.exorcistModule = new MiniBossExorcistModule(plugin);
        this.genericModule = new MiniBossGenericModule(plugin);
        this.gravModule = new MiniBossGravitatorModule(plugin);
        this.directorModule = new MiniBossDirectorModule(plugin);
        this.spectreModule = new MiniBossSpectreModule(plugin);
        this.yinyangModule = new MiniBossYinYangModule(plugin);
        this.builderModule = new MiniBossBuilderModule(plugin);
    }

    /**
     * Returns without touching anything when either entity is null or the zombie has no equipment,
     * so partial syncs never happen for those cases.
     */
    void syncMiniBossEquipment(Zombie mini, Player owner) {
        if (mini == null || owner == null) return;
        EntityEquipment eq = mini.getEquipment();
        if (eq == null) return;

        ItemStack main = resolveOwnerWeapon(owner);
        boolean ownerHasShield = false;
        // Any failure reading the owner's off hand is swallowed and leaves ownerHasShield false,
        // so the supplier check below still decides.
        try {
            ItemStack ownerOff = owner.getInventory().getItemInOffHand();
            ownerHasShield = ownerOff != null && ownerOff.getType() == Material.SHIELD;
        } catch (Throwable ignored) {
        }
        // A new plain shield is used rather than a copy of the owner's, so the owner's shield
        // enchantments or meta are not carried over. With no shield, the off hand is the sanitized
        // copy of whatever the owner holds there, or null for empty or air.
        ItemStack off = (ownerHasShield || shieldActiveSupplier.test(owner.getUniqueId()))
                ? new ItemStack(Material.SHIELD)
                : sanitizeEquipItem(owner.getInventory().getItemInOffHand());
        // main is null when neither the main hand nor the hotbar holds a combat weapon, and the
        // zombie's main hand is then set from that null.
        eq.setItemInMainHand(main);
        eq.setItemInOffHand(off);
        eq.setHelmet(sanitizeEquipItem(owner.getInventory().getHelmet()));
        eq.setChestplate(sanitizeEquipItem(owner.getInventory().getChestplate()));
        eq.setLeggings(sanitizeEquipItem(owner.getInventory().getLeggings()));
        eq.setBoots(sanitizeEquipItem(owner.getInventory().getBoots()));
        // Drop chances of zero keep the mirrored copies from dropping when the zombie dies, so
        // players cannot farm copies of their own gear.
        eq.setItemInMainHandDropChance(0.0f);
        eq.setItemInOffHandDropChance(0.0f);
        eq.setHelmetDropChance(0.0f);
        eq.setChestplateDropChance(0.0f);
        eq.setLeggingsDropChance(0.0f);
        eq.setBootsDropChance(0.0f);

        // The berserk passive runs only after the new gear is in place, and only when the owner's
        // kit is BERSERK.
        if (this.plugin.kit().getKit(owner.getUniqueId()) == KitManager.Kit.BERSERK) {
            this.berserkModule.tickPassiveBerserk(mini, owner);
        }
    }

    /**
     * Matching is by exact, case-sensitive string, and skillId must not be null because a switch
     * on a null String throws NullPointerException. Each id runs exactly one module method on the
     * mini, with the owner as the second argument.
     */
    void mimicSkill(Player owner, Zombie mini, String skillId) {
        switch (skillId) {
            case "gravity_crush" -> gravModule.mimicGravityCrush(mini, owner);
            case "levitation_strike" -> gravModule.mimicLevitation(mini, owner);
            case "archer_rain" -> archerModule.mimicArcherRain(mini, owner);
            case "archer_mark" -> archerModule.mimicArcherMark(mini, owner);
            case "archer_trap_arrow" -> archerModule.mimicArcherTrapArrow(mini, owner);
            case "archer_ricochet" -> archerModule.mimicArcherRicochet(mini, owner);
            case "ritual_cut" -> genericModule.mimicRitualCut(mini, owner);
            case "circle_trance" -> genericModule.mimicCircleTrance(mini, owner);
            case "berserk" -> berserkModule.mimicBerserk(mini, owner);
            case "berserk_blood_dash" -> berserkModule.mimicBerserkBloodDash(mini, owner);
            case "berserk_execution" -> berserkModule.mimicBerserkExecution(mini, owner);
            case "duelist_blood_ritual" -> duelistModule.mimicDuelistBloodRitual(mini, owner);
            case "duelist_counter_stance" -> duelistModule.mimicDuelistCounterStance(mini, owner);
            case "duelist_feint" -> duelistModule.mimicDuelistFeint(mini, owner);
            case "cursed_unbreakable_shield" -> cursedModule.mimicUnbreakableShield(mini, owner);
            case "cursed_cut" -> cursedModule.mimicCursedCut(mini, owner);
            case "cursed_front_kick" -> cursedModule.mimicCursedFrontKick(mini, owner);
            // These two cursed ids have no dedicated handler and share the generic pressure used
            // by the default branch.
            case "cursed_time_lock", "cursed_open_limiter" -> genericModule.mimicGenericPressure(mini, owner);
            // All nine ids, including the two clone ids, map to one shared summoner pressure
            // behaviour.
            case "clone_summon", "clone_mode", "summoner_wolves", "summoner_phantom", "summoner_golem", "summoner_vex", "summoner_focus", "summoner_regroup", "summoner_sacrifice" ->
                summonerModule.mimicSummonerPressure(mini, owner);
            case "ping_blink", "ping_pulse", "ping_jitter" -> pingModule.mimicPingDisrupt(mini, owner);
            case "harpoon_anchor", "harpoon_pull" -> harpoonModule.mimicHarpoonControl(mini, owner);
            case "cyborg_slam" -> cyborgModule.mimicCyborgSlam(mini, owner);
            case "medic_wave" -> medicModule.mimicMedicDiscipline(mini, owner);
            // All four exorcist skills collapse into the same wrath behaviour.
            case "exorcist_purge", "exorcist_sanctified_perimeter", "exorcist_heavenly_wrath", "exorcist_martyrs_covenant" -> exorcistModule.mimicExorcistWrath(mini, owner);
            case "director_scene_shift" -> directorModule.mimicDirectorSceneShift(mini, owner);
            case "director_prop_surge" -> directorModule.mimicDirectorPropSurge(mini, owner);
            case "director_montage" -> directorModule.mimicDirectorMontage(mini, owner);
            case "director_domain" -> directorModule.mimicDirectorDomain(mini, owner);
            case "spectre_shadow_step" -> spectreModule.mimicSpectreShadowStep(mini, owner);
            case "spectre_reversal" -> spectreModule.mimicSpectreReversal(mini, owner);
            case "spectre_blade_storm" -> spectreModule.mimicSpectreBladeStorm(mini, owner);
            case "spectre_abyss_mode" -> spectreModule.mimicSpectreAbyssMode(mini, owner);
            case "yinyang_polarity_shift" -> yinyangModule.mimicYinYangPolarityShift(mini, owner);
            case "yinyang_yin_cleave" -> yinyangModule.mimicYinCleave(mini, owner);
            case "yinyang_yang_drive" -> yinyangModule.mimicYangDrive(mini, owner);
            case "yinyang_gray_fusion" -> yinyangModule.mimicGrayFusion(mini, owner);
            case "builder_self_repair" -> builderModule.mimicBuilderSelfRepair(mini, owner);
            case "builder_self_upgrade" -> builderModule.mimicBuilderSelfUpgrade(mini, owner);
            case "fighter_combo" -> fighterModule.mimicFighterCombo(mini, owner);
            // Any id not listed, such as an empty string or a new skill, still makes the zombie
            // act through generic pressure instead of doing nothing.
            default -> genericModule.mimicGenericPressure(mini, owner);
        }
    }

    /**
     * Prefers the item in the owner's main hand, then scans hotbar slots 0 to 8 in order and takes
     * the first match. For example, a pickaxe in hand with a bow in slot 2 and a sword in slot 5
     * returns a one-item bow copy; no match at all returns null.
     */
    private ItemStack resolveOwnerWeapon(Player owner) {
        ItemStack main = owner.getInventory().getItemInMainHand();
        if (isCombatWeapon(main)) return sanitizeEquipItem(main);
        // Fall back to the first weapon found on the hotbar
        for (int slot = 0; slot < 9; slot++) {
            ItemStack it = owner.getInventory().getItem(slot);
            if (isCombatWeapon(it)) return sanitizeEquipItem(it);
        }
        return null;
    }

    /**
     * Compares the material name as a string. DIAMOND_SWORD and NETHERITE_AXE match by suffix,
     * while WOODEN_PICKAXE does not, because its name ends in KAXE rather than _AXE.
     */
    private boolean isCombatWeapon(ItemStack item) {
        if (item == null) return false;
        if (item.getType().isAir()) return false;
        String type = item.getType().name();
        return type.endsWith("_SWORD") || type.endsWith("_AXE") || "TRIDENT".equals(type) || "MACE".equals(type) || "BOW".equals(type) || "CROSSBOW".equals(type);
    }

    /**
     * Cloning before setAmount(1) leaves the owner's own stack untouched. A stack of 16 items
     * yields a one-item copy, and null or air yields null so the caller can pass it straight to an
     * equipment slot.
     */
    private ItemStack sanitizeEquipItem(ItemStack source) {
        if (source == null || source.getType().isAir()) return null;
        ItemStack cloned = source.clone();
        cloned.setAmount(1);
        return cloned;
    }
}
