/*
 * Runs a timed Exorcist buff that tags the player's best sword with a random long token in its
 * persistent data, raises its Smite level, and later strips the token and restores the recorded
 * Smite level. activate sets up the buff and schedules a repeating sync task running tickWrath,
 * which draws the effects and the countdown, and ends the buff on expiry, death, disconnect, kit
 * change or loss of the tokened sword. The activeWrath map, keyed by player UUID, is the shared
 * state: canUse, activate and every event guard read it, and only stopWrath removes from it. While
 * an entry exists, the listeners cancel drops, item-frame placement and container moves of the
 * tokened sword.
 */
package me.prinolia.deadcycle.kit.exorcist;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import me.prinolia.deadcycle.DeadCyclePlugin;
import me.prinolia.deadcycle.kit.KitManager;
import me.prinolia.deadcycle.kit.Skill;
import me.prinolia.deadcycle.kit.SkillManager;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class ExorcistHeavenlyWrathSkill implements Skill, Listener {

    private static final Color EXORCIST_BLUE = Color.fromRGB(96, 196, 255);
    private static final Color HOLY_GOLD = Color.fromRGB(255, 224, 110);

    private final DeadCyclePlugin plugin;
    private final SkillManager skillManager;
    private final NamespacedKey wrathTokenKey;
    /**
     * Holds one entry per player with a running buff. activate puts the entry only after the sword
     * has been changed, and both stopWrath overloads remove it before doing anything else.
     */
    private final Map<UUID, WrathState> activeWrath = new HashMap<>();

    private int manaCost;
    private long cooldownMs;
    private long cooldownReducePerLevelMs;
    private long minCooldownMs;
    private int durationSeconds;
    private int smiteLevel;
    private double beamHeight;

    public ExorcistHeavenlyWrathSkill(DeadCyclePlugin plugin, SkillManager skillManager) {
        this.plugin = plugin;
        this.skillManager = skillManager;
        // Items carry this key only while their buff is active, and its long value ties each sword
        // to exactly one activation's WrathState.token.
        this.wrathTokenKey = new NamespacedKey(plugin, "exorcist_heavenly_wrath_token");
        loadConfig();
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Each value is clamped to a floor, so a config cooldown_ms of 100 becomes 500 and a
     * beam_height of 2.0 becomes 5.0. The floor on minCooldownMs (1 000) can exceed cooldownMs
     * (500), and in that case getCooldownMs returns the minimum.
     */
    private void loadConfig() {
        manaCost = Math.max(
                1,
                plugin.getConfig().getInt("skills.exorcist.heavenly_wrath.xp_cost", 28)
        );
        cooldownMs = Math.max(
                500L,
                plugin.getConfig().getLong("skills.exorcist.heavenly_wrath.cooldown_ms", 19_000L)
        );
        cooldownReducePerLevelMs = Math.max(
                0L,
                plugin.getConfig().getLong("skills.exorcist.heavenly_wrath.cooldown_reduce_per_level_ms", 180L)
        );
        minCooldownMs = Math.max(
                1_000L,
                plugin.getConfig().getLong("skills.exorcist.heavenly_wrath.cooldown_min_ms", 7_200L)
        );
        durationSeconds = Math.max(
                1,
                plugin.getConfig().getInt("skills.exorcist.heavenly_wrath.duration_seconds", 10)
        );
        smiteLevel = Math.max(
                1,
                plugin.getConfig().getInt("skills.exorcist.heavenly_wrath.smite_level", 10)
        );
        beamHeight = Math.max(
                5.0,
                plugin.getConfig().getDouble("skills.exorcist.heavenly_wrath.beam_height", 18.0)
        );
    }

    @Override
    public String getId() {
        return "exorcist_heavenly_wrath";
    }

    @Override
    public String getDisplayName() {
        return "§eНебесная кара";
    }

    @Override
    public double getManaCost(Player p) {
        return manaCost;
    }

    @Override
    public long getCooldownMs(Player p) {
        // Level 1 or lower gets no reduction because of the Math.max(0, level - 1). With the
        // defaults, level 20 gives 19 000 - 19 * 180 = 15 580 ms. Level 67 gives 19 000 - 11 880 =
        // 7 120 ms, which is clamped up to 7 200.
        int level = plugin.progress().getExorcistLevel(p.getUniqueId());
        long reduced = cooldownMs - (Math.max(0, level - 1) * cooldownReducePerLevelMs);
        return Math.max(minCooldownMs, reduced);
    }

    @Override
    public boolean canUse(Player p) {
        if (p == null || !p.isOnline()) {
            return false;
        }
        if (plugin.kit().getKit(p.getUniqueId()) != KitManager.Kit.EXORCIST) {
            return false;
        }
        if (activeWrath.containsKey(p.getUniqueId())) {
            return false;
        }
        if (!hasSwordInInventory(p)) {
            return false;
        }
        // The mana cost is measured against the player's experience level, not a separate
        // resource.
        return p.getLevel() >= manaCost;
    }

    @Override
    public String getErrorMessage(Player p) {
        // Runs the same checks as canUse in the same order and returns the first failing reason.
        // It returns null exactly when canUse would return true.
        if (p == null || !p.isOnline()) {
            return "§cИгрок не в сети.";
        }
        if (plugin.kit().getKit(p.getUniqueId()) != KitManager.Kit.EXORCIST) {
            return "§cЭтот навык доступен только киту Экзорцист.";
        }
        if (activeWrath.containsKey(p.getUniqueId())) {
            return "§cНебесная кара уже активна.";
        }
        if (!hasSwordInInventory(p)) {
            return "§cДля Небесной кары нужен меч в инвентаре.";
        }
        if (p.getLevel() < manaCost) {
            return "§cНедостаточно маны! Нужно: " + manaCost + ", есть: " + p.getLevel();
        }
        return null;
    }

    @Override
    public void activate(Player p) {
        if (p == null || !p.isOnline()) {
            return;
        }
        UUID playerId = p.getUniqueId();
        // Only the online check and the already-active check are repeated here. If no sword is
        // found after equipping, the isSword check below returns before any state, task or
        // cooldown is created.
        if (activeWrath.containsKey(playerId)) {
            return;
        }

        PlayerInventory inv = p.getInventory();
        // Equipping must happen before the main-hand item is read, because the buff always goes on
        // the main-hand stack. A stronger sword from the off hand or from storage is moved there
        // first.
        equipBestSwordInMainHand(p);
        ItemStack sword = inv.getItemInMainHand();
        if (!isSword(sword)) {
            return;
        }

        long token = nextToken();
        int originalSmite = sword.getEnchantmentLevel(Enchantment.SMITE);
        ItemMeta meta = sword.getItemMeta();
        if (meta == null) {
            return;
        }
        // The token is written and the meta stored before Smite is raised. Calling setItemMeta
        // after the enchantment with this earlier meta would overwrite the new enchantment.
        meta.getPersistentDataContainer().set(wrathTokenKey, PersistentDataType.LONG, token);
        sword.setItemMeta(meta);
        // Math.max never lowers an existing Smite: a sword with Smite 12 and smiteLevel 10 stays
        // at 12. originalSmite is kept so that stopWrath can put back the exact level.
        sword.addUnsafeEnchantment(Enchantment.SMITE, Math.max(smiteLevel, originalSmite));
        inv.setItemInMainHand(sword);

        WrathState state = new WrathState();
        // Multiplying by 1000L makes the arithmetic long, so large durations cannot overflow int.
        state.expiresAtMs = System.currentTimeMillis() + (durationSeconds * 1000L);
        state.token = token;
        state.originalSmiteLevel = originalSmite;
        // The task first runs after 1 tick and then every 5 ticks. Expiry is detected only inside
        // tickWrath, so the buff can run up to about 5 ticks past expiresAtMs.
        state.taskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, () -> tickWrath(playerId), 1L, 5L);
        activeWrath.put(playerId, state);

        playIntroFx(p);
        p.sendActionBar(Component.text("Небесная кара: " + durationSeconds + "с"));

        if (plugin.bossDuel() != null) {
            plugin.bossDuel().registerSkillUsage(p, getId());
        }

        // The cooldown starts at activation, not at expiry. With the defaults at level 1, the 19 s
        // cooldown covers the 10 s buff and 9 s after it.
        skillManager.setCooldown(playerId, getId(), System.currentTimeMillis() + getCooldownMs(p));
    }

    /**
     * The checks run in a fixed order. An offline player goes to the UUID overload because the
     * Player object may be gone. A kit change, expiry or a missing token goes to the Player
     * overload, which restores the sword. Only expiry passes completed = true.
     */
    private void tickWrath(UUID playerId) {
        WrathState state = activeWrath.get(playerId);
        if (state == null) {
            return;
        }
        Player p = Bukkit.getPlayer(playerId);
        if (p == null || !p.isOnline() || p.isDead()) {
            stopWrath(playerId, false);
            return;
        }
        if (plugin.kit().getKit(p.getUniqueId()) != KitManager.Kit.EXORCIST) {
            stopWrath(p, false);
            return;
        }

        long remainingMs = state.expiresAtMs - System.currentTimeMillis();
        if (remainingMs <= 0) {
            stopWrath(p, true);
            return;
        }

        // Ends the buff as soon as no stack with this activation's token is left anywhere in the
        // player's inventory, for example after it was moved elsewhere by a route the event guards
        // do not cover.
        if (!hasTokenInInventory(p, state.token)) {
            stopWrath(p, false);
            return;
        }

        spawnActiveFx(p);
        // Rounds up, so 4 200 ms left shows 5 s and the display reaches 1 s rather than 0 s before
        // expiry.
        int secondsLeft = (int) Math.ceil(remainingMs / 1000.0);
        p.sendActionBar(Component.text("Небесная кара: " + secondsLeft + "с"));
    }

    private void playIntroFx(Player p) {
        Location center = p.getLocation().clone().add(0, 1.0, 0);
        World world = p.getWorld();

        spawnBeam(world, center, true);
        world.spawnParticle(Particle.DUST, center, 20, 0.32, 0.18, 0.32, 0,
                new Particle.DustOptions(HOLY_GOLD, 1.5f));
        world.spawnParticle(Particle.DUST, center, 14, 0.28, 0.20, 0.28, 0,
                new Particle.DustOptions(EXORCIST_BLUE, 1.25f));
        world.playSound(center, Sound.BLOCK_BEACON_POWER_SELECT, 0.95f, 1.40f);
        world.playSound(center, Sound.BLOCK_RESPAWN_ANCHOR_SET_SPAWN, 0.65f, 1.55f);
    }

    private void spawnActiveFx(Player p) {
        Location base = p.getLocation().clone().add(0, 1.0, 0);
        World world = p.getWorld();

        spawnBeam(world, base, false);

        // phase sweeps 0 to 2π every 1 600 ms, so the nine points, spaced 40° apart, make one full
        // turn each 1.6 s. The radius varies between 0.67 and 0.83.
        double phase = (System.currentTimeMillis() % 1600L) / 1600.0 * Math.PI * 2.0;
        for (int i = 0; i < 9; i++) {
            double angle = phase + (Math.PI * 2.0 * i / 9.0);
            double radius = 0.75 + (0.08 * Math.sin(phase + i * 0.65));
            double x = Math.cos(angle) * radius;
            double z = Math.sin(angle) * radius;
            Location point = base.clone().add(x, 0.15 + (0.05 * Math.sin(phase + i)), z);
            world.spawnParticle(Particle.DUST, point, 1, 0, 0, 0, 0,
                    new Particle.DustOptions(EXORCIST_BLUE, 1.05f));
            // Adds gold above the even indices, which is 5 of the 9 points: 0, 2, 4, 6 and 8.
            if (i % 2 == 0) {
                world.spawnParticle(Particle.DUST, point.clone().add(0, 0.1, 0), 1, 0, 0, 0, 0,
                        new Particle.DustOptions(HOLY_GOLD, 1.0f));
            }
        }

        world.spawnParticle(Particle.END_ROD, base.clone().add(0, 0.15, 0), 3, 0.18, 0.10, 0.18, 0.01);
    }

    /**
     * Spawns stepCount + 1 points from base up to base + beamHeight. The active beam has 13
     * points, 1.5 blocks apart at the default height of 18. The intro beam has 23 points. An
     * END_ROD is added at every third index: 5 in the active beam and 8 in the intro.
     */
    private void spawnBeam(World world, Location base, boolean intro) {
        int stepCount = intro ? 22 : 12;
        for (int i = 0; i <= stepCount; i++) {
            double y = (beamHeight / stepCount) * i;
            Location point = base.clone().add(0, y, 0);
            world.spawnParticle(Particle.DUST, point, 1, 0.04, 0.02, 0.04, 0,
                    new Particle.DustOptions(HOLY_GOLD, intro ? 1.35f : 1.15f));
            if (i % 3 == 0) {
                world.spawnParticle(Particle.END_ROD, point, 1, 0.02, 0.02, 0.02, 0.0);
            }
        }
    }

    /**
     * If the player can still be looked up, this defers to the Player overload for the full
     * restore. Otherwise it only drops the state and cancels the task, and the item keeps whatever
     * token and Smite it has.
     */
    private void stopWrath(UUID playerId, boolean completed) {
        Player p = Bukkit.getPlayer(playerId);
        if (p != null) {
            stopWrath(p, completed);
            return;
        }
        WrathState state = activeWrath.remove(playerId);
        if (state != null) {
            Bukkit.getScheduler().cancelTask(state.taskId);
        }
    }

    /**
     * Removing the state first makes repeat calls harmless. A quit arriving after a death finds no
     * entry and returns without restoring twice or playing the effects again.
     */
    private void stopWrath(Player p, boolean completed) {
        UUID playerId = p.getUniqueId();
        WrathState state = activeWrath.remove(playerId);
        if (state == null) {
            return;
        }
        Bukkit.getScheduler().cancelTask(state.taskId);

        // Its boolean result is ignored. The effects and the message below run even if no tokened
        // sword was found.
        restoreBoundSword(p, state.token, state.originalSmiteLevel);

        Location center = p.getLocation().clone().add(0, 1.0, 0);
        World world = p.getWorld();
        world.spawnParticle(Particle.DUST, center, 12, 0.22, 0.16, 0.22, 0,
                new Particle.DustOptions(EXORCIST_BLUE, 1.0f));
        world.playSound(center, Sound.BLOCK_BEACON_DEACTIVATE, 0.65f, 1.35f);
        if (completed) {
            p.sendActionBar(Component.text("Небесная кара завершилась"));
        }
    }

    /**
     * Restores only the first stack carrying this activation's token, scanning slots by index and
     * then checking the off hand. It writes the changed stack back so the inventory holds the
     * update.
     */
    private boolean restoreBoundSword(Player p, long token, int originalSmiteLevel) {
        PlayerInventory inv = p.getInventory();
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack item = inv.getItem(i);
            if (!hasWrathToken(item, token)) {
                continue;
            }
            restoreSwordMeta(item, originalSmiteLevel);
            inv.setItem(i, item);
            return true;
        }

        ItemStack off = inv.getItemInOffHand();
        if (hasWrathToken(off, token)) {
            restoreSwordMeta(off, originalSmiteLevel);
            inv.setItemInOffHand(off);
            return true;
        }
        return false;
    }

    /**
     * The token is removed and the meta stored before Smite is adjusted, for the same overwrite
     * reason as in activate. An originalSmiteLevel of 0 means the sword had no Smite, so the
     * enchantment is removed entirely rather than set to a level.
     */
    private void restoreSwordMeta(ItemStack item, int originalSmiteLevel) {
        if (item == null) {
            return;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.getPersistentDataContainer().remove(wrathTokenKey);
            item.setItemMeta(meta);
        }
        if (originalSmiteLevel > 0) {
            item.addUnsafeEnchantment(Enchantment.SMITE, originalSmiteLevel);
        } else {
            item.removeEnchantment(Enchantment.SMITE);
        }
    }

    private boolean hasTokenInInventory(Player p, long token) {
        PlayerInventory inv = p.getInventory();
        for (ItemStack item : inv.getContents()) {
            if (hasWrathToken(item, token)) {
                return true;
            }
        }
        return hasWrathToken(inv.getItemInOffHand(), token);
    }

    /**
     * Matches any token value, not just the current activation's. The event guards use it together
     * with the check that the player has an active entry.
     */
    private boolean hasWrathToken(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return false;
        }
        return item.getItemMeta().getPersistentDataContainer().has(wrathTokenKey, PersistentDataType.LONG);
    }

    /**
     * The null check must come before the comparison, because value == token unboxes the Long.
     */
    private boolean hasWrathToken(ItemStack item, long token) {
        if (item == null || !item.hasItemMeta()) {
            return false;
        }
        Long value = item.getItemMeta().getPersistentDataContainer().get(wrathTokenKey, PersistentDataType.LONG);
        return value != null && value == token;
    }

    private long nextToken() {
        // The bounds give values from 1 to Long.MAX_VALUE - 1, so a token is never 0.
        long token = ThreadLocalRandom.current().nextLong(1L, Long.MAX_VALUE);
        if (token == 0L) {
            return 1L;
        }
        return token;
    }

    /**
     * Any material whose name ends in _SWORD counts, including swords that swordTier ranks at -1.
     */
    private boolean hasSwordInInventory(Player player) {
        if (player == null) {
            return false;
        }
        PlayerInventory inv = player.getInventory();
        for (ItemStack item : inv.getContents()) {
            if (isSword(item)) {
                return true;
            }
        }
        return isSword(inv.getItemInOffHand());
    }

    /**
     * The held sword is the starting best. Storage and hotbar slots replace it only with a
     * strictly higher tier, so ties keep the held sword or the earliest slot. The off hand wins
     * only on a strictly higher tier. Example: holding iron in hotbar slot 2 with diamond in slot
     * 20 swaps the contents of slots 20 and 2. Diamond in hotbar slot 5 only changes the held
     * slot.
     */
    private void equipBestSwordInMainHand(Player player) {
        if (player == null) {
            return;
        }
        PlayerInventory inv = player.getInventory();
        int bestSlot = -1;
        boolean bestOffHand = false;
        int bestTier = Integer.MIN_VALUE;
        int heldSlot = inv.getHeldItemSlot();

        ItemStack main = inv.getItemInMainHand();
        if (isSword(main)) {
            bestSlot = heldSlot;
            bestTier = swordTier(main.getType());
        }

        // Indices 0–8 are the hotbar and 9–35 are main storage in Bukkit's player inventory
        // numbering.
        for (int slot = 0; slot <= 35; slot++) {
            ItemStack item = inv.getItem(slot);
            if (!isSword(item)) {
                continue;
            }
            int tier = swordTier(item.getType());
            if (tier > bestTier) {
                bestTier = tier;
                bestSlot = slot;
                bestOffHand = false;
            }
        }

        ItemStack off = inv.getItemInOffHand();
        if (isSword(off)) {
            int offTier = swordTier(off.getType());
            if (offTier > bestTier) {
                bestTier = offTier;
                bestSlot = -1;
                bestOffHand = true;
            }
        }

        // Still at MIN_VALUE means no sword was found at all. An unranked sword scores -1, which
        // still beats MIN_VALUE.
        if (bestTier == Integer.MIN_VALUE) {
            return;
        }

        if (bestOffHand) {
            // Swaps the hands, so the old main-hand item ends up in the off hand.
            ItemStack currentMain = inv.getItemInMainHand();
            inv.setItemInMainHand(off);
            inv.setItemInOffHand(currentMain);
            return;
        }

        if (bestSlot == heldSlot) {
            return;
        }

        if (bestSlot >= 0 && bestSlot <= 8) {
            inv.setHeldItemSlot(bestSlot);
            return;
        }

        // A storage sword trades places with whatever is in the held slot, which may be null.
        if (bestSlot >= 9 && bestSlot <= 35) {
            ItemStack bestSword = inv.getItem(bestSlot);
            ItemStack currentHeld = inv.getItem(heldSlot);
            inv.setItem(heldSlot, bestSword);
            inv.setItem(bestSlot, currentHeld);
        }
    }

    private int swordTier(Material material) {
        if (material == null) {
            return -1;
        }
        return switch (material) {
            case NETHERITE_SWORD -> 5;
            case DIAMOND_SWORD -> 4;
            case IRON_SWORD -> 3;
            case STONE_SWORD -> 2;
            case GOLDEN_SWORD -> 1;
            case WOODEN_SWORD -> 0;
            default -> -1;
        };
    }

    private boolean isSword(ItemStack item) {
        if (item == null) {
            return false;
        }
        Material type = item.getType();
        return type != Material.AIR && type.name().endsWith("_SWORD");
    }

    @EventHandler(ignoreCancelled = true)
    public void onDropWrathSword(PlayerDropItemEvent event) {
        Player player = event.getPlayer();
        if (!activeWrath.containsKey(player.getUniqueId())) {
            return;
        }
        // Only stacks carrying a wrath token are protected. Other items drop normally during the
        // buff.
        ItemStack item = event.getItemDrop().getItemStack();
        if (!hasWrathToken(item)) {
            return;
        }
        event.setCancelled(true);
        player.sendMessage("§cПока действует Небесная кара, этот меч нельзя выбросить.");
    }

    @EventHandler(ignoreCancelled = true)
    public void onWrathSwordToItemFrame(PlayerInteractEntityEvent event) {
        Player player = event.getPlayer();
        if (!activeWrath.containsKey(player.getUniqueId()) || !(event.getRightClicked() instanceof ItemFrame)) {
            return;
        }
        // Checks the stack in the hand that made the interaction, which may be the off hand.
        if (!hasWrathToken(player.getInventory().getItem(event.getHand()))) {
            return;
        }
        event.setCancelled(true);
        player.sendMessage("§cПока действует Небесная кара, этот меч нельзя повесить в рамку.");
    }

    @EventHandler(ignoreCancelled = true)
    public void onWrathInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        if (!activeWrath.containsKey(player.getUniqueId())) {
            return;
        }

        // The current item covers picking the sword up from a slot, and the cursor covers placing
        // it down.
        boolean tokenOnCurrent = hasWrathToken(event.getCurrentItem());
        boolean tokenOnCursor = hasWrathToken(event.getCursor());
        // A number-key swap moves the item of the pressed hotbar slot into the clicked slot.
        boolean tokenOnHotbar = event.getHotbarButton() >= 0 &&
                hasWrathToken(player.getInventory().getItem(event.getHotbarButton()));
        if (!tokenOnCurrent && !tokenOnCursor && !tokenOnHotbar) {
            return;
        }

        // Blocks shift-click transfers, any click inside a non-player inventory, and number-key
        // swaps while the tokened sword is the clicked item, the hotbar item or is on the cursor.
        boolean movingToOther = event.getAction() == InventoryAction.MOVE_TO_OTHER_INVENTORY;
        // Any click in the top inventory while the sword is involved would place it there or swap
        // it in, so every such click is refused.
        boolean containerSide = event.getClickedInventory() != null &&
                event.getClickedInventory() != player.getInventory();
        boolean hotbarSwap = event.getAction() == InventoryAction.HOTBAR_SWAP ||
                event.getClick() == ClickType.NUMBER_KEY;

        // Ordinary pick-up and place clicks within the player's own inventory still go through, so
        // the sword can be rearranged there.
        if (movingToOther || containerSide || hotbarSwap) {
            event.setCancelled(true);
            player.sendMessage("§cНельзя убрать меч Небесной кары в контейнер до окончания эффекта.");
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onWrathInventoryDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        if (!activeWrath.containsKey(player.getUniqueId())) {
            return;
        }
        if (!hasWrathToken(event.getOldCursor())) {
            return;
        }

        // Raw slots below the top inventory's size belong to the container. For a 27-slot chest,
        // raw slots 0–26 are the chest, and a drag touching any of them is cancelled.
        int topSize = event.getView().getTopInventory().getSize();
        boolean touchesTopInventory = event.getRawSlots().stream().anyMatch(slot -> slot < topSize);
        if (!touchesTopInventory) {
            return;
        }

        event.setCancelled(true);
        player.sendMessage("§cНельзя убрать меч Небесной кары в контейнер до окончания эффекта.");
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Uses the Player overload so that the sword is restored while the player object is still
        // available.
        stopWrath(event.getPlayer(), false);
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        // Restores the sword's token and Smite as part of the death handling.
        stopWrath(event.getEntity(), false);
    }

    @Override
    public void reset() {
        // The config is reloaded before the buffs are stopped. The keys are copied because
        // stopWrath removes entries, and iterating the live key set while removing would throw
        // ConcurrentModificationException.
        loadConfig();
        for (UUID playerId : new ArrayList<>(activeWrath.keySet())) {
            stopWrath(playerId, false);
        }
    }

    /**
     * The taskId is needed to cancel the repeating task. originalSmiteLevel is 0 when the sword
     * had no Smite before activation.
     */
    private static final class WrathState {
        int taskId;
        long expiresAtMs;
        long token;
        int originalSmiteLevel;
    }
}
