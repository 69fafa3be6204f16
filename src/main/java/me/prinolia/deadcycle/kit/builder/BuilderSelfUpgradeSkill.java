/*
 * Runs a builder skill that upgrades base wall and gate blocks from the current global wall
 * level's materials to the next level's while the player holds the skill item. canUse and
 * getErrorMessage apply the same checks in the same order. activate then starts one repeating task
 * per player, kept in channelTasks. Each tick of that task re-aims at a focus block in the wall
 * ring, converts the nearest matching blocks around it, charges mana per block, grants builder
 * experience and applies debuffs. The channel stops, applying the cooldown, when the hold time
 * runs out, the player stops qualifying, mana runs short, base damage appears or the level
 * advances.
 */
package me.prinolia.deadcycle.kit.builder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.prinolia.deadcycle.DeadCyclePlugin;
import me.prinolia.deadcycle.base.WallMaterialResolver;
import me.prinolia.deadcycle.kit.KitManager;
import me.prinolia.deadcycle.kit.Skill;
import me.prinolia.deadcycle.kit.SkillManager;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public class BuilderSelfUpgradeSkill implements Skill {
    private final DeadCyclePlugin plugin;
    private final SkillManager skillManager;
    /**
     * Keyed by player UUID. An entry exists only while that player's upgrade task is running, so
     * canUse, getErrorMessage and activate all treat its presence as a channel already in
     * progress. stopChannel is the only place that removes and cancels entries.
     */
    private final Map<UUID, BukkitTask> channelTasks = new HashMap<>();

    private int manaCost;
    private long cooldownMs;
    private long cooldownReducePerLevelMs;
    private long cooldownMinMs;
    private double rangeBase;
    private double rangePerLevel;
    private double rangeMax;
    private double focusRadius;
    private int holdDurationTicks;
    private int holdIntervalTicks;
    private int blocksPerPulseBase;
    private int blocksPerPulsePerBuilderLevel;
    private boolean requireManaPerBlock;
    private int manaPerBlock;
    private int slownessSeconds;
    private int slownessAmplifier;
    private int weaknessSeconds;
    private int weaknessAmplifier;
    private int hungerSeconds;
    private int hungerAmplifier;
    private int expPerSuccess;

    /**
     * Settings are read once here. They are read again only through reset, so config edits have no
     * effect until then.
     */
    public BuilderSelfUpgradeSkill(DeadCyclePlugin plugin, SkillManager skillManager) {
        this.plugin = plugin;
        this.skillManager = skillManager;
        loadConfig();
    }

    /**
     * Each value is clamped to a usable floor. cooldownMs is the exception: it is left unclamped,
     * and zero or less disables the cooldown. rangeMax is raised to at least rangeBase, so the
     * range formula can never shrink below the base.
     */
    private void loadConfig() {
        this.manaCost = Math.max(1, plugin.getConfig().getInt("skills.builder.self_upgrade.xp_cost", 20));
        this.cooldownMs = plugin.getConfig().getLong("skills.builder.self_upgrade.cooldown_ms", 0L);
        this.cooldownReducePerLevelMs = Math.max(0L, plugin.getConfig().getLong("skills.builder.self_upgrade.cooldown_reduce_per_level_ms", 0L));
        this.cooldownMinMs = Math.max(0L, plugin.getConfig().getLong("skills.builder.self_upgrade.cooldown_min_ms", 0L));
        this.rangeBase = Math.max(1.0, plugin.getConfig().getDouble("skills.builder.self_upgrade.range_base", 6.0));
        this.rangePerLevel = Math.max(0.0, plugin.getConfig().getDouble("skills.builder.self_upgrade.range_per_level", 0.25));
        this.rangeMax = Math.max(rangeBase, plugin.getConfig().getDouble("skills.builder.self_upgrade.range_max", 10.0));
        this.focusRadius = Math.max(0.6, plugin.getConfig().getDouble("skills.builder.self_upgrade.focus_radius", 2.4));
        this.holdDurationTicks = Math.max(10, plugin.getConfig().getInt("skills.builder.self_upgrade.hold_duration_ticks", 50));
        this.holdIntervalTicks = Math.max(1, plugin.getConfig().getInt("skills.builder.self_upgrade.hold_interval_ticks", 4));
        this.blocksPerPulseBase = Math.max(1, plugin.getConfig().getInt("skills.builder.self_upgrade.blocks_per_pulse_base", 2));
        this.blocksPerPulsePerBuilderLevel = Math.max(0, plugin.getConfig().getInt("skills.builder.self_upgrade.blocks_per_pulse_per_builder_level", 1));
        this.requireManaPerBlock = plugin.getConfig().getBoolean("skills.builder.self_upgrade.require_mana_per_block", true);
        this.manaPerBlock = Math.max(0, plugin.getConfig().getInt("skills.builder.self_upgrade.mana_per_block", 0));
        this.slownessSeconds = Math.max(0, plugin.getConfig().getInt("skills.builder.self_upgrade.slowness_seconds", 3));
        this.slownessAmplifier = Math.max(0, plugin.getConfig().getInt("skills.builder.self_upgrade.slowness_amplifier", 1));
        this.weaknessSeconds = Math.max(0, plugin.getConfig().getInt("skills.builder.self_upgrade.weakness_seconds", 3));
        this.weaknessAmplifier = Math.max(0, plugin.getConfig().getInt("skills.builder.self_upgrade.weakness_amplifier", 0));
        this.hungerSeconds = Math.max(0, plugin.getConfig().getInt("skills.builder.self_upgrade.hunger_seconds", 4));
        this.hungerAmplifier = Math.max(0, plugin.getConfig().getInt("skills.builder.self_upgrade.hunger_amplifier", 0));
        this.expPerSuccess = Math.max(0, plugin.getConfig().getInt("skills.builder.self_upgrade.exp_per_success", 2));
    }

    @Override
    public String getId() { return "builder_self_upgrade"; }

    @Override
    public String getDisplayName() { return "§bСамостоятельная прокачка"; }

    @Override
    public double getManaCost(Player p) { return manaCost; }

    /**
     * Returns -1 when no cooldown is configured. Otherwise the cooldown shrinks per builder level
     * above 1, down to cooldownMinMs. Example: 10000 ms, 500 ms per level, minimum 2000, level 4
     * gives 10000 - 3*500 = 8500.
     */
    @Override
    public long getCooldownMs(Player p) {
        if (cooldownMs <= 0L) return -1L;
        int level = plugin.progress().getBuilderLevel(p.getUniqueId());
        long reduced = cooldownMs - Math.max(0, level - 1) * cooldownReducePerLevelMs;
        return Math.max(cooldownMinMs, reduced);
    }

    /**
     * Checks must stay in step with getErrorMessage, which reports the first failing one of the
     * same conditions. The player's experience level serves as the mana pool here.
     */
    @Override
    public boolean canUse(Player p) {
        if (p == null || !p.isOnline()) return false;
        if (plugin.kit().getKit(p.getUniqueId()) != KitManager.Kit.BUILDER) return false;
        if (!plugin.base().isEnabled()) return false;
        if (!plugin.base().isOnBase(p.getLocation())) return false;
        if (p.getLevel() < manaCost) return false;
        if (channelTasks.containsKey(p.getUniqueId())) return false;
        if (hasBaseDamage()) return false;

        int currentLevel = WallMaterialResolver.getCurrentWallLevel(plugin);
        int maxLevel = getMaxWallLevel();
        if (currentLevel >= maxLevel) return false;
        int toLevel = currentLevel + 1;
        int pulseCost = getUpgradeManaPerBlockForLevel(toLevel);
        // Starting needs enough for the base cost plus one block at the next level's rate.
        // Example: manaCost 20 and 15 per block require level 35.
        if (requireManaPerBlock && pulseCost > 0 && p.getLevel() < manaCost + pulseCost) return false;

        Material fromWall = WallMaterialResolver.getWallMaterialForLevel(plugin, currentLevel);
        Material fromGate = WallMaterialResolver.getGateMaterialForLevel(plugin, currentLevel);
        Material toWall = WallMaterialResolver.getWallMaterialForLevel(plugin, toLevel);
        Material toGate = WallMaterialResolver.getGateMaterialForLevel(plugin, toLevel);
        // Succeeds only if the player is aiming at a wall-ring block of either the current or the
        // next level's material.
        return findFocusBlock(p, getCastRange(p), fromWall, fromGate, toWall, toGate) != null;
    }

    /**
     * Returns null when every check passes, which is the case where canUse returns true.
     */
    @Override
    public String getErrorMessage(Player p) {
        if (p == null || !p.isOnline()) return "§cИгрок не в сети.";
        if (plugin.kit().getKit(p.getUniqueId()) != KitManager.Kit.BUILDER) {
            return "§cЭтот навык доступен только киту Билдер.";
        }
        if (!plugin.base().isEnabled()) return "§cБаза недоступна для прокачки.";
        if (!plugin.base().isOnBase(p.getLocation())) return "§cТы должен быть на базе.";
        if (p.getLevel() < manaCost) return "§cНедостаточно маны! Нужно: " + manaCost + ", есть: " + p.getLevel();
        if (channelTasks.containsKey(p.getUniqueId())) return "§eПрокачка уже выполняется, удерживай предмет в руке.";
        if (hasBaseDamage()) return "§cСначала почини базу, потом можно прокачивать стены.";

        int currentLevel = WallMaterialResolver.getCurrentWallLevel(plugin);
        int maxLevel = getMaxWallLevel();
        if (currentLevel >= maxLevel) return "§aСтены уже максимального уровня.";
        int toLevel = currentLevel + 1;
        int pulseCost = getUpgradeManaPerBlockForLevel(toLevel);
        if (requireManaPerBlock && pulseCost > 0 && p.getLevel() < manaCost + pulseCost) {
            return "§cНедостаточно маны для запуска прокачки.";
        }

        Material fromWall = WallMaterialResolver.getWallMaterialForLevel(plugin, currentLevel);
        Material fromGate = WallMaterialResolver.getGateMaterialForLevel(plugin, currentLevel);
        Material toWall = WallMaterialResolver.getWallMaterialForLevel(plugin, toLevel);
        Material toGate = WallMaterialResolver.getGateMaterialForLevel(plugin, toLevel);
        if (findFocusBlock(p, getCastRange(p), fromWall, fromGate, toWall, toGate) == null) {
            return "§cСмотри на участок стен/ворот текущего уровня.";
        }
        return null;
    }

    /**
     * The from and to materials are captured once here. Every pulse of this channel converts using
     * them, even if the global level changes while it runs.
     */
    @Override
    public void activate(Player p) {
        if (p == null || !p.isOnline()) return;
        // A second activation while a channel is running is ignored rather than restarting it.
        if (channelTasks.containsKey(p.getUniqueId())) return;
        int currentLevel = WallMaterialResolver.getCurrentWallLevel(plugin);
        int maxLevel = getMaxWallLevel();
        if (currentLevel >= maxLevel) return;
        int toLevel = currentLevel + 1;
        Material fromWall = WallMaterialResolver.getWallMaterialForLevel(plugin, currentLevel);
        Material fromGate = WallMaterialResolver.getGateMaterialForLevel(plugin, currentLevel);
        Material toWall = WallMaterialResolver.getWallMaterialForLevel(plugin, toLevel);
        Material toGate = WallMaterialResolver.getGateMaterialForLevel(plugin, toLevel);
        int manaPerBlockForLevel = getUpgradeManaPerBlockForLevel(toLevel);

        Block focus = findFocusBlock(p, getCastRange(p), fromWall, fromGate, toWall, toGate);
        if (focus == null) return;

        UUID id = p.getUniqueId();
        // The counter is held in a one-element array because the lambda cannot assign a captured
        // local. It counts ticks elapsed in steps of holdIntervalTicks.
        long[] spent = new long[]{0L};

        // The task is scheduled with no initial delay, then repeats every holdIntervalTicks. Every
        // exit path calls stopChannel with applyCooldown true, so the cooldown starts however the
        // channel ends.
        BukkitTask task = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            Player live = Bukkit.getPlayer(id);
            if (live == null || !live.isOnline()) {
                stopChannel(id, null, true);
                return;
            }
            if (!isStillChanneling(live)) {
                stopChannel(id, live, true);
                return;
            }
            // With the default 50 ticks held and a 4-tick interval, the counter takes the values 4
            // through 48, giving 12 pulses. At 52 the channel stops before a thirteenth pulse.
            spent[0] += holdIntervalTicks;
            if (spent[0] > holdDurationTicks) {
                stopChannel(id, live, true);
                return;
            }
            if (hasBaseDamage()) {
                live.sendMessage("§cПрокачка остановлена: сначала почини базу.");
                stopChannel(id, live, true);
                return;
            }

            // The focus is looked up again on each pulse, so the player can sweep the view along
            // the wall while holding.
            UpgradePulseResult pulse = runUpgradePulse(live, fromWall, fromGate, toWall, toGate, manaPerBlockForLevel);
            // outOfMana is set only when mana ran out before any block was converted in this
            // pulse. A partial pulse continues, and the next pulse's first block triggers the
            // stop.
            if (pulse.outOfMana) {
                live.sendMessage("§cНедостаточно маны для продолжения прокачки.");
                stopChannel(id, live, true);
                return;
            }
            // Debuffs and experience are applied only on pulses that changed at least one block.
            // The experience scales with the count, for example 2 per block times 3 blocks gives
            // 6.
            if (pulse.upgradedBlocks > 0) {
                applySelfDebuffs(live);
                if (expPerSuccess > 0) {
                    plugin.progress().addBuilderExp(live, expPerSuccess * pulse.upgradedBlocks);
                }
                if (pulse.effectCenter != null) {
                    Location fx = pulse.effectCenter.clone().add(0.5, 0.8, 0.5);
                    live.getWorld().spawnParticle(Particle.ENCHANT, fx, 10 + pulse.upgradedBlocks, 0.22, 0.22, 0.22, 0.05);
                    live.getWorld().spawnParticle(Particle.END_ROD, fx, 4 + pulse.upgradedBlocks, 0.18, 0.18, 0.18, 0.01);
                    live.getWorld().playSound(fx, Sound.BLOCK_SMITHING_TABLE_USE, 0.42f, 1.18f);
                }
            }
            // The remaining count is read before the level-advance attempt. It is -1 when there is
            // no wall upgrade GUI, which selects the fallback hint below.
            int remaining = plugin.wallUpgradeGui() == null ? -1 : plugin.wallUpgradeGui().getRemainingBlocksForCurrentLevel();
            // Once the level advances, the captured materials are stale, so the channel ends here.
            if (plugin.wallUpgradeGui() != null && plugin.wallUpgradeGui().tryAdvanceGlobalWallLevelIfCompleted()) {
                int newLevel = WallMaterialResolver.getCurrentWallLevel(plugin);
                live.sendMessage("§aПрокачка уровня завершена! Новый уровень стен: " + newLevel);
                live.sendActionBar(Component.text("Уровень стен повышен до " + newLevel));
                stopChannel(id, live, true);
                return;
            }
            if (remaining >= 0) {
                live.sendActionBar(Component.text("Фокус-прокачка: осталось " + remaining + " | мана " + live.getLevel() + "/" + plugin.mana().getMaxXp(live.getUniqueId())));
            } else if (pulse.upgradedBlocks == 0) {
                live.sendActionBar(Component.text("Наведи на участок стен текущего уровня"));
            }
        }, 0L, holdIntervalTicks);

        // Storing the task is what marks the channel active for canUse and the in-task stop logic.
        channelTasks.put(id, task);
    }

    /**
     * Converts up to blockLimit blocks nearest the focus. Mana is checked before each conversion
     * and consumed after it. Blocks that no longer match a from material are skipped without
     * charge.
     */
    private UpgradePulseResult runUpgradePulse(Player p, Material fromWall, Material fromGate, Material toWall, Material toGate, int manaPerBlockForLevel) {
        Block focus = findFocusBlock(p, getCastRange(p), fromWall, fromGate, toWall, toGate);
        if (focus == null) return UpgradePulseResult.empty(null);
        int builderLevel = plugin.progress().getBuilderLevel(p.getUniqueId());
        // Example: base 2 and 1 extra per level above 1, at builder level 3, gives 2 + 2*1 = 4
        // blocks per pulse.
        int blockLimit = Math.max(1, blocksPerPulseBase + Math.max(0, builderLevel - 1) * blocksPerPulsePerBuilderLevel);
        List<Block> targets = collectUpgradeTargetsAround(focus, fromWall, fromGate, blockLimit);
        if (targets.isEmpty()) return UpgradePulseResult.empty(focus.getLocation());

        int upgraded = 0;
        for (Block block : targets) {
            Material type = block.getType();
            boolean isWall = type == fromWall;
            boolean isGate = type == fromGate;
            if (!isWall && !isGate) continue;
            if (requireManaPerBlock && manaPerBlockForLevel > 0 && !plugin.mana().hasXp(p, manaPerBlockForLevel)) {
                return new UpgradePulseResult(upgraded, upgraded == 0, focus.getLocation());
            }
            // Clears whatever the block registry holds for this position before the material
            // changes.
            if (plugin.blocks() != null) plugin.blocks().clearStateAt(block.getLocation());
            // Passing false to setType converts the block without triggering physics updates on
            // its neighbours.
            block.setType(isWall ? toWall : toGate, false);
            if (requireManaPerBlock && manaPerBlockForLevel > 0 && !plugin.mana().consumeXp(p, manaPerBlockForLevel)) {
                return new UpgradePulseResult(upgraded, upgraded == 0, focus.getLocation());
            }
            upgraded++;
            if (upgraded >= blockLimit) break;
        }
        // Reached when targets run out or the limit is hit. outOfMana is false here even when
        // nothing was upgraded.
        return new UpgradePulseResult(upgraded, false, focus.getLocation());
    }

    /**
     * Example: base 6, 0.25 per level and a maximum of 10, at builder level 9, gives 6 + 8*0.25 =
     * 8 blocks.
     */
    private double getCastRange(Player p) {
        int level = plugin.progress().getBuilderLevel(p.getUniqueId());
        return Math.min(rangeMax, rangeBase + Math.max(0, level - 1) * rangePerLevel);
    }

    /**
     * First tries the exact ray-traced target block. If that is not a valid wall block, it steps
     * along the view line in 0.2-block increments from 0.35 out to range. This lets the search
     * reach wall blocks behind whatever the exact trace hit.
     */
    private Block findFocusBlock(Player p, double range, Material fromWall, Material fromGate, Material toWall, Material toGate) {
        int maxDistance = Math.max(1, (int) Math.ceil(range));
        // The range is rounded up because getTargetBlockExact takes an integer distance. A range
        // of 6.5 becomes 7.
        Block direct = p.getTargetBlockExact(maxDistance);
        if (isValidFocusBlock(direct, fromWall, fromGate, toWall, toGate)) return direct;

        Location eye = p.getEyeLocation();
        World world = eye.getWorld();
        if (world == null) return null;
        Vector dir = eye.getDirection();
        // A near-zero direction vector cannot be normalized meaningfully, so there is no focus in
        // that case.
        if (dir.lengthSquared() < 0.0001) return null;
        dir = dir.normalize();
        // Consecutive samples often fall in the same block. These coordinates let each block be
        // tested only once per run.
        int lastX = Integer.MIN_VALUE;
        int lastY = Integer.MIN_VALUE;
        int lastZ = Integer.MIN_VALUE;
        for (double dist = 0.35; dist <= range; dist += 0.2) {
            double x = eye.getX() + dir.getX() * dist;
            double y = eye.getY() + dir.getY() * dist;
            double z = eye.getZ() + dir.getZ() * dist;
            Block candidate = world.getBlockAt((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
            if (candidate.getX() == lastX && candidate.getY() == lastY && candidate.getZ() == lastZ) continue;
            lastX = candidate.getX();
            lastY = candidate.getY();
            lastZ = candidate.getZ();
            if (isValidFocusBlock(candidate, fromWall, fromGate, toWall, toGate)) return candidate;
        }
        return null;
    }

    /**
     * Accepts both current and next level materials, so an already-upgraded section still anchors
     * the pulse. collectUpgradeTargetsAround then picks only blocks that are still at the current
     * level.
     */
    private boolean isValidFocusBlock(Block block, Material fromWall, Material fromGate, Material toWall, Material toGate) {
        if (block == null) return false;
        if (block.getType().isAir()) return false;
        if (!plugin.base().isOnBase(block.getLocation())) return false;
        if (!isWallBandLocation(block.getLocation())) return false;
        Material type = block.getType();
        return type == fromWall || type == fromGate || type == toWall || type == toGate;
    }

    /**
     * Scans a cube around the focus, keeps cells inside the focusRadius sphere that lie in the
     * wall ring and hold a from material, and returns them nearest first, capped at limit.
     */
    private List<Block> collectUpgradeTargetsAround(Block focus, Material fromWall, Material fromGate, int limit) {
        Location c = focus.getLocation();
        World w = c.getWorld();
        if (w == null) return List.of();
        // With the default 2.4, the cube half-size is 3 and r2 is 5.76. Offset (2,1,0) has d2 5
        // and is kept, while (2,1,1) has d2 6 and is dropped.
        int radiusInt = Math.max(1, (int) Math.ceil(focusRadius));
        double r2 = focusRadius * focusRadius;

        List<BlockDistance> found = new ArrayList<>();
        for (int x = c.getBlockX() - radiusInt; x <= c.getBlockX() + radiusInt; x++) {
            for (int y = c.getBlockY() - radiusInt; y <= c.getBlockY() + radiusInt; y++) {
                for (int z = c.getBlockZ() - radiusInt; z <= c.getBlockZ() + radiusInt; z++) {
                    // Both sides use block centers, so d2 is just the squared integer offset. The
                    // focus itself scores 0 and comes first when it still matches.
                    double dx = (x + 0.5) - (c.getBlockX() + 0.5);
                    double dy = (y + 0.5) - (c.getBlockY() + 0.5);
                    double dz = (z + 0.5) - (c.getBlockZ() + 0.5);
                    double d2 = dx * dx + dy * dy + dz * dz;
                    if (d2 > r2) continue;
                    Block candidate = w.getBlockAt(x, y, z);
                    if (!isWallBandLocation(candidate.getLocation())) continue;
                    Material type = candidate.getType();
                    if (type == fromWall || type == fromGate) {
                        found.add(new BlockDistance(candidate, d2));
                    }
                }
            }
        }
        // Sorting nearest first makes the cap keep the closest blocks, so upgrades spread outward
        // from where the player aims.
        found.sort((a, b) -> Double.compare(a.distanceSquared(), b.distanceSquared()));
        List<Block> out = new ArrayList<>(Math.min(limit, found.size()));
        for (BlockDistance pair : found) {
            out.add(pair.block());
            if (out.size() >= limit) break;
        }
        return out;
    }

    /**
     * The channel continues only while the player remains a builder on an enabled base and holds
     * an item whose skill id is this skill's.
     */
    private boolean isStillChanneling(Player p) {
        if (p == null || !p.isOnline()) return false;
        if (plugin.kit().getKit(p.getUniqueId()) != KitManager.Kit.BUILDER) return false;
        if (!plugin.base().isEnabled() || !plugin.base().isOnBase(p.getLocation())) return false;
        ItemStack main = p.getInventory().getItemInMainHand();
        String currentSkill = plugin.kit().getSkillIdFromItem(main);
        return getId().equals(currentSkill);
    }

    /**
     * Cancels and forgets the player's task. If applyCooldown is set and the player is online with
     * a positive cooldown, it stores the cooldown as an absolute expiry time in milliseconds. When
     * no Player is passed, it is looked up by UUID.
     */
    private void stopChannel(UUID id, Player player, boolean applyCooldown) {
        BukkitTask task = channelTasks.remove(id);
        if (task != null) task.cancel();
        if (!applyCooldown) return;
        Player owner = player != null ? player : Bukkit.getPlayer(id);
        if (owner == null || !owner.isOnline()) return;
        // getCooldownMs returns -1 when disabled, which the positive check below filters out.
        long cooldown = getCooldownMs(owner);
        if (cooldown > 0L) {
            skillManager.setCooldown(id, getId(), System.currentTimeMillis() + cooldown);
        }
    }

    /**
     * Any broken or damaged block on the base blocks upgrading. Without a block registry or a base
     * center there is nothing to count, and the result is false.
     */
    private boolean hasBaseDamage() {
        if (plugin.blocks() == null || plugin.base().getCenter() == null) return false;
        int broken = plugin.blocks().getBrokenCountOnBase(plugin.base().getCenter(), plugin.base().getRadius());
        int damaged = plugin.blocks().getDamagedCountOnBase(plugin.base().getCenter(), plugin.base().getRadius());
        return broken > 0 || damaged > 0;
    }

    /**
     * Resolves the per-block mana price, first match wins: the loaded positive field, then the
     * skill's per-level key, then the skill's own key, then the wall upgrade per-level key, then
     * the wall upgrade default of 15. Every branch returns at least 1. An explicit mana_per_block
     * of 0 therefore falls to the second skill check and yields 1.
     */
    private int getUpgradeManaPerBlockForLevel(int toLevel) {
        if (manaPerBlock > 0) return manaPerBlock;
        // The key is built from the target level, so upgrading to level 3 reads the entry ending
        // in l3.
        String manaByLevel = "skills.builder.self_upgrade.mana_per_block_by_level.l" + toLevel;
        if (plugin.getConfig().isInt(manaByLevel)) {
            return Math.max(1, plugin.getConfig().getInt(manaByLevel));
        }
        if (plugin.getConfig().isInt("skills.builder.self_upgrade.mana_per_block")) {
            return Math.max(1, plugin.getConfig().getInt("skills.builder.self_upgrade.mana_per_block", 1));
        }
        String byLevel = "wall_upgrade.points_per_block_by_level.l" + toLevel;
        if (plugin.getConfig().isInt(byLevel)) {
            return Math.max(1, plugin.getConfig().getInt(byLevel));
        }
        return Math.max(1, plugin.getConfig().getInt("wall_upgrade.points_per_block", 15));
    }

    /**
     * Read from config on every call rather than cached, and never below 1.
     */
    private int getMaxWallLevel() {
        return Math.max(1, plugin.getConfig().getInt("wall_upgrade.max_level", 5));
    }

    /**
     * True for blocks in a horizontal ring of width 2 on each side of the base radius, within a
     * vertical window around the base center. Example: radius 20 accepts squared distances 18*18 =
     * 324 through 22*22 = 484. With the default offsets, heights from center Y - 5 to center Y +
     * 15 are accepted.
     */
    private boolean isWallBandLocation(Location loc) {
        if (loc == null || plugin.base() == null || plugin.base().getCenter() == null) return false;
        Location center = plugin.base().getCenter();
        if (center.getWorld() == null || loc.getWorld() == null) return false;
        if (!center.getWorld().equals(loc.getWorld())) return false;
        int radius = plugin.base().getRadius();
        if (radius <= 0) return false;
        // The block's center is measured against the base center's exact coordinates, not its
        // block coordinates.
        double dx = (loc.getBlockX() + 0.5) - center.getX();
        double dz = (loc.getBlockZ() + 0.5) - center.getZ();
        double d2 = dx * dx + dz * dz;
        int band = 2;
        // The inner bound is floored at 1, so a radius of 1 or 2 still leaves a hole at the
        // middle.
        int rMin = Math.max(1, radius - band);
        int rMax = radius + band;
        if (d2 < (double) rMin * rMin || d2 > (double) rMax * rMax) return false;
        int yMin = center.getBlockY() + plugin.getConfig().getInt("wall_upgrade.scan_y_min_offset", -5);
        int yMax = center.getBlockY() + plugin.getConfig().getInt("wall_upgrade.scan_y_max_offset", 15);
        int y = loc.getBlockY();
        return y >= yMin && y <= yMax;
    }

    /**
     * Seconds become ticks at 20 per second, with at least one second. The flags make each effect
     * ambient, hide its particles and show its icon. Each effect is skipped when its duration is
     * set to 0.
     */
    private void applySelfDebuffs(Player p) {
        if (slownessSeconds > 0) {
            p.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, Math.max(20, slownessSeconds * 20), slownessAmplifier, true, false, true));
        }
        if (weaknessSeconds > 0) {
            p.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, Math.max(20, weaknessSeconds * 20), weaknessAmplifier, true, false, true));
        }
        if (hungerSeconds > 0) {
            p.addPotionEffect(new PotionEffect(PotionEffectType.HUNGER, Math.max(20, hungerSeconds * 20), hungerAmplifier, true, false, true));
        }
    }

    /**
     * Stops all channels without setting cooldowns, then reloads settings.
     */
    @Override
    public void reset() {
        // The keys are iterated from a copy because stopChannel removes entries from channelTasks
        // during the loop.
        for (UUID uuid : new ArrayList<>(channelTasks.keySet())) {
            stopChannel(uuid, null, false);
        }
        loadConfig();
    }

    /**
     * effectCenter is null when no focus was found, and activate then skips the effects.
     */
    private record UpgradePulseResult(int upgradedBlocks, boolean outOfMana, Location effectCenter) {
        private static UpgradePulseResult empty(Location center) {
            return new UpgradePulseResult(0, false, center);
        }
    }

    /**
     * Pairs a candidate block with its squared distance from the focus, used only for sorting.
     */
    private record BlockDistance(Block block, double distanceSquared) {}
}
