/*
 * A builder-kit skill that channels repairs on damaged base blocks. activate checks the
 * conditions, finds a block along the player's look direction, and registers a per-player
 * repeating scheduler task in channelTasks. Each run of that task checks that the channel may
 * continue, counts elapsed ticks, and runs one repair pulse. If blocks were repaired, it then
 * applies debuffs, builder experience, effects and action-bar text. A pulse re-aims, collects the
 * nearest valid blocks around the focus, and repairs them, charging mana per repaired block when
 * configured. stopChannel is the one exit: it removes and cancels the task and, except from reset,
 * sets the cooldown.
 */
package me.prinolia.deadcycle.kit.builder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.prinolia.deadcycle.DeadCyclePlugin;
import me.prinolia.deadcycle.base.BaseGateListener;
import me.prinolia.deadcycle.base.WallMaterialResolver;
import me.prinolia.deadcycle.kit.KitManager;
import me.prinolia.deadcycle.kit.Skill;
import me.prinolia.deadcycle.kit.SkillManager;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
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

public class BuilderSelfRepairSkill implements Skill {
    private final DeadCyclePlugin plugin;
    private final SkillManager skillManager;
    /**
     * One running timer per player UUID. While a key is present, canUse, getErrorMessage and
     * activate all refuse a second channel. Entries are removed only in stopChannel.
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
    private int repairAmountBase;
    private int repairAmountPerBuilderLevel;
    private int slownessSeconds;
    private int slownessAmplifier;
    private int weaknessSeconds;
    private int weaknessAmplifier;
    private int hungerSeconds;
    private int hungerAmplifier;
    private int expPerSuccess;

    public BuilderSelfRepairSkill(DeadCyclePlugin plugin, SkillManager skillManager) {
        this.plugin = plugin;
        this.skillManager = skillManager;
        loadConfig();
    }

    /**
     * Each value is clamped as it is read. The hold duration is at least 10 ticks, the interval at
     * least 1 so the timer period is positive, and rangeMax is never below rangeBase. cooldownMs
     * is not clamped; zero or less means no cooldown.
     */
    private void loadConfig() {
        this.manaCost = Math.max(1, plugin.getConfig().getInt("skills.builder.self_repair.xp_cost", 14));
        this.cooldownMs = plugin.getConfig().getLong("skills.builder.self_repair.cooldown_ms", 0L);
        this.cooldownReducePerLevelMs = Math.max(0L, plugin.getConfig().getLong("skills.builder.self_repair.cooldown_reduce_per_level_ms", 0L));
        this.cooldownMinMs = Math.max(0L, plugin.getConfig().getLong("skills.builder.self_repair.cooldown_min_ms", 0L));
        this.rangeBase = Math.max(1.0, plugin.getConfig().getDouble("skills.builder.self_repair.range_base", 6.0));
        this.rangePerLevel = Math.max(0.0, plugin.getConfig().getDouble("skills.builder.self_repair.range_per_level", 0.25));
        this.rangeMax = Math.max(rangeBase, plugin.getConfig().getDouble("skills.builder.self_repair.range_max", 10.0));
        this.focusRadius = Math.max(0.6, plugin.getConfig().getDouble("skills.builder.self_repair.focus_radius", 2.4));
        this.holdDurationTicks = Math.max(10, plugin.getConfig().getInt("skills.builder.self_repair.hold_duration_ticks", 50));
        this.holdIntervalTicks = Math.max(1, plugin.getConfig().getInt("skills.builder.self_repair.hold_interval_ticks", 4));
        this.blocksPerPulseBase = Math.max(1, plugin.getConfig().getInt("skills.builder.self_repair.blocks_per_pulse_base", 2));
        this.blocksPerPulsePerBuilderLevel = Math.max(0, plugin.getConfig().getInt("skills.builder.self_repair.blocks_per_pulse_per_builder_level", 1));
        this.requireManaPerBlock = plugin.getConfig().getBoolean("skills.builder.self_repair.require_mana_per_block", true);
        this.manaPerBlock = Math.max(0, plugin.getConfig().getInt("skills.builder.self_repair.mana_per_block", 0));
        this.repairAmountBase = Math.max(1, plugin.getConfig().getInt("skills.builder.self_repair.repair_amount_base", 10));
        this.repairAmountPerBuilderLevel = Math.max(0, plugin.getConfig().getInt("skills.builder.self_repair.repair_amount_per_builder_level", 2));
        this.slownessSeconds = Math.max(0, plugin.getConfig().getInt("skills.builder.self_repair.slowness_seconds", 2));
        this.slownessAmplifier = Math.max(0, plugin.getConfig().getInt("skills.builder.self_repair.slowness_amplifier", 1));
        this.weaknessSeconds = Math.max(0, plugin.getConfig().getInt("skills.builder.self_repair.weakness_seconds", 2));
        this.weaknessAmplifier = Math.max(0, plugin.getConfig().getInt("skills.builder.self_repair.weakness_amplifier", 0));
        this.hungerSeconds = Math.max(0, plugin.getConfig().getInt("skills.builder.self_repair.hunger_seconds", 3));
        this.hungerAmplifier = Math.max(0, plugin.getConfig().getInt("skills.builder.self_repair.hunger_amplifier", 0));
        this.expPerSuccess = Math.max(0, plugin.getConfig().getInt("skills.builder.self_repair.exp_per_success", 1));
    }

    @Override
    public String getId() {
        return "builder_self_repair";
    }

    @Override
    public String getDisplayName() {
        return "§aСамостоятельный ремонт";
    }

    @Override
    public double getManaCost(Player p) {
        return manaCost;
    }

    @Override
    public long getCooldownMs(Player p) {
        // Each builder level above 1 shortens the cooldown, but never below cooldownMinMs. For
        // example, 10000 ms with 500 ms per level at level 5 gives 10000 - 4*500 = 8000.
        if (cooldownMs <= 0L) return -1L;
        int level = plugin.progress().getBuilderLevel(p.getUniqueId());
        long reduced = cooldownMs - Math.max(0, level - 1) * cooldownReducePerLevelMs;
        return Math.max(cooldownMinMs, reduced);
    }

    @Override
    public boolean canUse(Player p) {
        if (p == null || !p.isOnline()) return false;
        if (plugin.kit().getKit(p.getUniqueId()) != KitManager.Kit.BUILDER) return false;
        if (!plugin.base().isEnabled() || plugin.blocks() == null) return false;
        if (!plugin.base().isOnBase(p.getLocation())) return false;
        if (BaseGateListener.hasOpenGate(p.getWorld())) return false;
        if (p.getLevel() < manaCost) return false;
        if (channelTasks.containsKey(p.getUniqueId())) return false;
        int pulseCost = getRepairManaCostPerBlock();
        // Starting needs enough levels for manaCost plus one block's cost. With 14 and 10, the
        // player needs level 24.
        if (requireManaPerBlock && pulseCost > 0 && p.getLevel() < (manaCost + pulseCost)) return false;
        // The last check runs a full target search, so canUse is true only when a damaged base
        // block lies along the look direction within range.
        return findRepairTarget(p, getCastRange(p)) != null;
    }

    @Override
    public String getErrorMessage(Player p) {
        // Repeats canUse's checks in the same order and returns the first failing reason, or null
        // when all pass. The two methods must be changed together.
        if (p == null || !p.isOnline()) return "§cИгрок не в сети.";
        if (plugin.kit().getKit(p.getUniqueId()) != KitManager.Kit.BUILDER) return "§cЭтот навык доступен только киту Билдер.";
        if (!plugin.base().isEnabled() || plugin.blocks() == null) return "§cБаза недоступна для ремонта.";
        if (!plugin.base().isOnBase(p.getLocation())) return "§cТы должен быть на базе.";
        if (BaseGateListener.hasOpenGate(p.getWorld())) return "§cНельзя чинить, пока открыты ворота. Сначала закрой их.";
        if (p.getLevel() < manaCost) return "§cНедостаточно маны! Нужно: " + manaCost + ", есть: " + p.getLevel();
        if (channelTasks.containsKey(p.getUniqueId())) return "§eРемонт уже выполняется, удерживай предмет в руке.";
        int pulseCost = getRepairManaCostPerBlock();
        if (requireManaPerBlock && pulseCost > 0 && p.getLevel() < (manaCost + pulseCost)) return "§cНедостаточно маны для запуска ремонта.";
        if (findRepairTarget(p, getCastRange(p)) == null) return "§cПосмотри на сломанный или поврежденный блок базы.";
        return null;
    }

    @Override
    public void activate(Player p) {
        if (p == null || !p.isOnline()) return;
        // Unlike canUse, only the online state, a running channel, an open gate and the target are
        // checked here.
        if (channelTasks.containsKey(p.getUniqueId())) return;
        if (BaseGateListener.hasOpenGate(p.getWorld())) {
            p.sendMessage("§cНельзя чинить, пока открыты ворота. Сначала закрой их.");
            return;
        }
        Block target = findRepairTarget(p, getCastRange(p));
        if (target == null) {
            p.sendMessage("§cНе найден блок для ремонта по направлению взгляда.");
            return;
        }

        UUID id = p.getUniqueId();
        // A one-element array lets the lambda update the elapsed tick count.
        long[] spent = new long[]{0L};
        BukkitTask task = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // The player is looked up by id on every run instead of capturing p, so a player who
            // has logged out ends the channel.
            Player live = Bukkit.getPlayer(id);
            if (live == null || !live.isOnline()) {
                stopChannel(id, null, true);
                return;
            }
            if (!isStillChanneling(live)) {
                stopChannel(id, live, true);
                return;
            }
            // The count grows before the limit check. With a duration of 50 and an interval of 4,
            // pulses run at 4, 8, … 48, which is 12 pulses, and the run at 52 stops the channel.
            spent[0] += holdIntervalTicks;
            if (spent[0] > holdDurationTicks) {
                stopChannel(id, live, true);
                return;
            }

            RepairPulseResult pulse = runRepairPulse(live);
            // outOfMana is set only when the mana check fails before any block in the pulse was
            // repaired. A partly paid pulse keeps the channel going.
            if (pulse.outOfMana) {
                live.sendMessage("§cНедостаточно маны для продолжения ремонта.");
                stopChannel(id, live, true);
                return;
            }
            if (pulse.repairedBlocks > 0) {
                applySelfDebuffs(live);
                if (expPerSuccess > 0) {
                    plugin.progress().addBuilderExp(live, expPerSuccess * pulse.repairedBlocks);
                }
                // effectCenter is the focus block's corner location. Adding these offsets moves it
                // to the block's center, slightly raised.
                Location fx = pulse.effectCenter.add(0.5, 0.75, 0.5);
                live.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, fx, 8 + pulse.repairedBlocks, 0.22, 0.22, 0.22, 0.02);
                live.getWorld().spawnParticle(Particle.CRIT, fx, 5 + pulse.repairedBlocks, 0.18, 0.18, 0.18, 0.05);
                live.getWorld().playSound(fx, Sound.BLOCK_ANVIL_USE, 0.45f, 1.28f);
                live.sendActionBar(Component.text("Саморемонт: блоков " + pulse.repairedBlocks + ", HP +" + pulse.repairedHp + " | мана " + live.getLevel() + "/" + plugin.mana().getMaxXp(live.getUniqueId())));
            } else {
                live.sendActionBar(Component.text("Наведи на поврежденные блоки базы"));
            }
        }, 0L, holdIntervalTicks);
        // The entry is stored after scheduling. The scheduler does not run the task within this
        // call, so the entry exists before the first pulse, and stopChannel can remove and cancel
        // it.
        channelTasks.put(id, task);
    }

    private double getCastRange(Player p) {
        int level = plugin.progress().getBuilderLevel(p.getUniqueId());
        // Range is the base plus a step per level above 1, capped at the maximum. With the
        // defaults, level 9 gives 6 + 8*0.25 = 8.0, and level 20 would give 10.75 but is capped at
        // 10.
        return Math.min(rangeMax, rangeBase + Math.max(0, level - 1) * rangePerLevel);
    }

    private Block findRepairTarget(Player p, double range) {
        // getTargetBlockExact takes a whole-block distance, so the range is rounded up. A range of
        // 8.25 becomes 9.
        int maxDistance = Math.max(1, (int) Math.ceil(range));
        Block direct = p.getTargetBlockExact(maxDistance);
        // The exact ray trace stops at the first block it hits. If nothing is hit, or the hit
        // block is not a repair target, the code falls back to sampling points along the look
        // direction.
        if (isValidRepairTarget(direct)) return direct;

        Location eye = p.getEyeLocation();
        World world = eye.getWorld();
        if (world == null) return null;
        Vector dir = eye.getDirection();
        // A zero-length direction cannot be normalized.
        if (dir.lengthSquared() < 0.0001) return null;
        dir = dir.normalize();

        // The last coordinates skip re-testing a block that several 0.2 steps fall inside.
        // Integer.MIN_VALUE never matches a real block.
        int lastX = Integer.MIN_VALUE;
        int lastY = Integer.MIN_VALUE;
        int lastZ = Integer.MIN_VALUE;
        // Sampling starts 0.35 from the eye and moves in 0.2 steps up to range. Unlike the ray
        // trace, it passes through blocks, so it can find a damaged block behind another one.
        for (double dist = 0.35; dist <= range; dist += 0.2) {
            double x = eye.getX() + dir.getX() * dist;
            double y = eye.getY() + dir.getY() * dist;
            double z = eye.getZ() + dir.getZ() * dist;
            Block candidate = world.getBlockAt((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
            if (candidate.getX() == lastX && candidate.getY() == lastY && candidate.getZ() == lastZ) continue;
            lastX = candidate.getX();
            lastY = candidate.getY();
            lastZ = candidate.getZ();
            if (isValidRepairTarget(candidate)) return candidate;
        }
        return null;
    }

    private boolean isValidRepairTarget(Block block) {
        if (block == null) return false;
        if (!plugin.base().isOnBase(block.getLocation())) return false;
        return plugin.blocks().hasRepairNeedAt(block);
    }

    /**
     * Re-targets on every pulse, so the player can sweep the aim while channelling. Amount and
     * block limit grow with builder level. At level 3 the defaults give 10 + 2*2 = 14 HP and 2 +
     * 2*1 = 4 blocks.
     */
    private RepairPulseResult runRepairPulse(Player p) {
        Block focus = findRepairTarget(p, getCastRange(p));
        if (focus == null) return RepairPulseResult.empty();
        int builderLevel = plugin.progress().getBuilderLevel(p.getUniqueId());
        int repairAmount = Math.max(1, repairAmountBase + Math.max(0, builderLevel - 1) * repairAmountPerBuilderLevel);
        int blockLimit = Math.max(1, blocksPerPulseBase + Math.max(0, builderLevel - 1) * blocksPerPulsePerBuilderLevel);
        List<Block> targets = collectRepairTargetsAround(focus, blockLimit);
        if (targets.isEmpty()) return RepairPulseResult.empty();

        int repairedBlocks = 0;
        int repairedHp = 0;
        int perBlockMana = getRepairManaCostPerBlock();
        for (Block block : targets) {
            // Mana is checked before each repair. It is consumed only after repair returned a
            // positive amount, so blocks that took no repair cost nothing.
            if (requireManaPerBlock && perBlockMana > 0 && !plugin.mana().hasXp(p, perBlockMana)) {
                return new RepairPulseResult(repairedBlocks, repairedHp, repairedBlocks == 0, focus.getLocation());
            }
            int repaired = plugin.blocks().repair(block, repairAmount);
            if (repaired <= 0) continue;
            if (requireManaPerBlock && perBlockMana > 0 && !plugin.mana().consumeXp(p, perBlockMana)) {
                return new RepairPulseResult(repairedBlocks, repairedHp, repairedBlocks == 0, focus.getLocation());
            }
            repairedBlocks++;
            repairedHp += repaired;
            if (repairedBlocks >= blockLimit) break;
        }
        // outOfMana is false here even when nothing was repaired, so the timer shows the aim hint
        // instead of ending the channel.
        return new RepairPulseResult(repairedBlocks, repairedHp, false, focus.getLocation());
    }

    /**
     * Scans a cube around the focus and keeps blocks whose center lies within focusRadius. It
     * sorts them nearest first and returns at most limit of them. With the default 2.4, the cube
     * is 7×7×7 and r² is 5.76, so offset (2,1,0) at d² 5 is kept and (2,1,1) at d² 6 is not.
     */
    private List<Block> collectRepairTargetsAround(Block focus, int limit) {
        Location c = focus.getLocation();
        World w = c.getWorld();
        if (w == null) return List.of();
        int radiusInt = Math.max(1, (int) Math.ceil(focusRadius));
        double r2 = focusRadius * focusRadius;

        List<BlockDistance> found = new ArrayList<>();
        for (int x = c.getBlockX() - radiusInt; x <= c.getBlockX() + radiusInt; x++) {
            for (int y = c.getBlockY() - radiusInt; y <= c.getBlockY() + radiusInt; y++) {
                for (int z = c.getBlockZ() - radiusInt; z <= c.getBlockZ() + radiusInt; z++) {
                    double dx = (x + 0.5) - (c.getBlockX() + 0.5);
                    double dy = (y + 0.5) - (c.getBlockY() + 0.5);
                    double dz = (z + 0.5) - (c.getBlockZ() + 0.5);
                    double d2 = dx * dx + dy * dy + dz * dz;
                    if (d2 > r2) continue;
                    Block candidate = w.getBlockAt(x, y, z);
                    if (!isValidRepairTarget(candidate)) continue;
                    found.add(new BlockDistance(candidate, d2));
                }
            }
        }
        // The focus block itself has d² 0 and comes first when it is valid. List.sort is stable,
        // so ties keep the x, y, z scan order.
        found.sort(Comparator.comparingDouble(BlockDistance::distanceSquared));
        List<Block> out = new ArrayList<>(Math.min(limit, found.size()));
        for (BlockDistance pair : found) {
            out.add(pair.block());
            if (out.size() >= limit) break;
        }
        return out;
    }

    /**
     * Cost is resolved in this order: a positive mana_per_block loaded at config time, then the
     * per-wall-level key, then an explicit mana_per_block, then the repair_cost keys. The explicit
     * key is reached only when its value is 0 or less, so setting it to 0 stops the repair_cost
     * fallbacks. Apart from the first, every key is read live on each call.
     */
    private int getRepairManaCostPerBlock() {
        if (manaPerBlock > 0) {
            return manaPerBlock;
        }
        int wallLevel = WallMaterialResolver.getCurrentWallLevel(plugin);
        String byWallLevel = "skills.builder.self_repair.mana_per_block_by_wall_level.l" + wallLevel;
        if (plugin.getConfig().isInt(byWallLevel)) {
            return Math.max(0, plugin.getConfig().getInt(byWallLevel));
        }
        if (plugin.getConfig().isInt("skills.builder.self_repair.mana_per_block")) {
            return Math.max(0, plugin.getConfig().getInt("skills.builder.self_repair.mana_per_block", 0));
        }
        String legacyByWallLevel = "repair_cost.points_per_tick_by_wall_level.l" + wallLevel;
        if (plugin.getConfig().isInt(legacyByWallLevel)) {
            return Math.max(0, plugin.getConfig().getInt(legacyByWallLevel));
        }
        return Math.max(0, plugin.getConfig().getInt("repair_cost.points_per_tick", 10));
    }

    /**
     * The channel continues only while the player is a builder on an enabled base and the
     * main-hand item maps to this skill's id. Switching items ends it on the next run.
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
     * Can be called again after the entry is gone. The cooldown starts when the channel ends, not
     * at activation, and is stored as an absolute expiry time.
     */
    private void stopChannel(UUID id, Player player, boolean applyCooldown) {
        BukkitTask task = channelTasks.remove(id);
        if (task != null) task.cancel();
        if (!applyCooldown) return;

        Player owner = player != null ? player : Bukkit.getPlayer(id);
        if (owner == null || !owner.isOnline()) return;
        long cooldown = getCooldownMs(owner);
        if (cooldown > 0L) {
            skillManager.setCooldown(id, getId(), System.currentTimeMillis() + cooldown);
        }
    }

    /**
     * Called after each pulse that repaired something, so the effects are renewed while repairing
     * continues. The flags make them ambient, without particles, and shown as an icon.
     */
    private void applySelfDebuffs(Player p) {
        if (slownessSeconds > 0) {
            p.addPotionEffect(new PotionEffect(
                    PotionEffectType.SLOWNESS,
                    Math.max(20, slownessSeconds * 20),
                    slownessAmplifier,
                    true,
                    false,
                    true
            ));
        }
        if (weaknessSeconds > 0) {
            p.addPotionEffect(new PotionEffect(
                    PotionEffectType.WEAKNESS,
                    Math.max(20, weaknessSeconds * 20),
                    weaknessAmplifier,
                    true,
                    false,
                    true
            ));
        }
        if (hungerSeconds > 0) {
            p.addPotionEffect(new PotionEffect(
                    PotionEffectType.HUNGER,
                    Math.max(20, hungerSeconds * 20),
                    hungerAmplifier,
                    true,
                    false,
                    true
            ));
        }
    }

    @Override
    public void reset() {
        // The keys are copied because stopChannel removes entries during the loop. Channels are
        // cancelled without cooldowns, then the config is reloaded.
        for (UUID uuid : new ArrayList<>(channelTasks.keySet())) {
            stopChannel(uuid, null, false);
        }
        loadConfig();
    }

    /**
     * Pairs a block with its squared distance to the focus for sorting.
     */
    private record BlockDistance(Block block, double distanceSquared) {
    }

    private record RepairPulseResult(int repairedBlocks, int repairedHp, boolean outOfMana, Location effectCenter) {
        /**
         * The location has no world. Its effectCenter is only read when repairedBlocks > 0, which
         * never holds for this result.
         */
        private static RepairPulseResult empty() {
            return new RepairPulseResult(0, 0, false, new Location(null, 0.0, 0.0, 0.0));
        }
    }
}
