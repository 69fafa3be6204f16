/*
 * Runs one-on-one duels between two lobby players. A challenge is a timed request that the target
 * accepts or denies. Accepting teleports both players into the duel world, where they stay frozen
 * while they pick a kit from a chest menu; a countdown and a time-limited fight follow, and then
 * both return to the lobby with their pre-duel state restored. Each session is stored under both
 * participants' ids, and its stage moves from SELECTING to COUNTDOWN to FIGHT to ENDING. endDuel
 * is the only place sessions are removed, and its ENDING check turns repeat calls into no-ops.
 * Snapshots taken at the start are applied at once if the player is online, or kept in
 * pendingRestore and applied when the player next joins.
 */
package me.prinolia.deadcycle.duel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.prinolia.deadcycle.DeadCyclePlugin;
import me.prinolia.deadcycle.kit.KitManager;
import me.prinolia.deadcycle.kit.KitMenu;
import me.prinolia.deadcycle.quest.QuestManager;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.scheduler.BukkitTask;

public class DuelManager implements Listener {

    private final DeadCyclePlugin plugin;

    /**
     * Keyed by the target's id, so a target holds at most one pending challenge. One challenger
     * can have challenges out to several targets at once.
     */
    private final Map<UUID, Challenge> pending = new HashMap<>();
    /**
     * Both participants map to the same DuelSession object. The identity check in the menu-reopen
     * task relies on this.
     */
    private final Map<UUID, DuelSession> sessions = new HashMap<>();
    /**
     * Snapshots of players who were offline when their duel finished. onJoin removes and applies
     * each one.
     */
    private final Map<UUID, PlayerState> pendingRestore = new HashMap<>();

    /**
     * 30 000 ms; divided by 50 ms per tick this gives a 600-tick expiry delay.
     */
    private static final long CHALLENGE_TIMEOUT_MS = 30_000L;
    /**
     * Multiplied by 20 ticks per second, this gives a 1200-tick selection window.
     */
    private static final int SELECT_TIMEOUT_SECONDS = 60;
    /**
     * With a timer period of 20 ticks, the runs show 5, 4, 3, 2 and 1, and the sixth run, 100
     * ticks after the start, begins the fight.
     */
    private static final int COUNTDOWN_SECONDS = 5;

    /** Duel phase. */
    public enum Stage { SELECTING, COUNTDOWN, FIGHT, ENDING }

    public DuelManager(DeadCyclePlugin plugin) { this.plugin = plugin; }

    // ----- Challenge flow -----

    public void challenge(Player challenger, String targetName) {
        // The checks run in this order: duel world set, challenger in the lobby and not dueling,
        // target online by exact name, not self, target in the lobby and not dueling. The first
        // failure messages the challenger and returns without touching pending.
        if (challenger == null) return;
        if (plugin.lobbyFlow() == null || plugin.lobbyFlow().resolveDuelWorld() == null) {
            challenger.sendMessage(ChatColor.RED + "Дуэль-мир не назначен. Админ: " + ChatColor.YELLOW + "/dc world set <мир> duel");
            return;
        }
        if (!plugin.lobbyFlow().isLobbyWorld(challenger.getWorld())) {
            challenger.sendMessage(ChatColor.RED + "Вызывать на дуэль можно только из лобби.");
            return;
        }
        if (isInDuel(challenger.getUniqueId())) {
            challenger.sendMessage(ChatColor.RED + "Ты уже на дуэли.");
            return;
        }
        Player target = Bukkit.getPlayerExact(targetName);
        if (target == null || !target.isOnline()) {
            challenger.sendMessage(ChatColor.RED + "Игрок не найден: " + ChatColor.WHITE + targetName);
            return;
        }
        if (target.getUniqueId().equals(challenger.getUniqueId())) {
            challenger.sendMessage(ChatColor.RED + "Нельзя вызвать самого себя.");
            return;
        }
        if (!plugin.lobbyFlow().isLobbyWorld(target.getWorld())) {
            challenger.sendMessage(ChatColor.RED + "Игрок сейчас не в лобби.");
            return;
        }
        if (isInDuel(target.getUniqueId())) {
            challenger.sendMessage(ChatColor.RED + "Игрок уже на дуэли.");
            return;
        }

        // Any earlier challenge to this target is replaced here. Its expiry task checks for this
        // very challenge, so a replaced challenge's task leaves the newer entry alone.
        final Challenge challenge = new Challenge(challenger.getUniqueId(), System.currentTimeMillis());
        // Only the newest challenge to a target survives. An earlier challenger is not told that
        // their challenge was replaced.
        pending.put(target.getUniqueId(), challenge);
        challenger.sendMessage(ChatColor.GREEN + "Вызов отправлен игроку " + ChatColor.WHITE + target.getName() + ChatColor.GREEN + ".");
        challenger.playSound(challenger.getLocation(), Sound.UI_BUTTON_CLICK, 0.7f, 1.2f);

        target.sendMessage("");
        target.sendMessage(ChatColor.YELLOW + "⚔ " + ChatColor.WHITE + challenger.getName() + ChatColor.YELLOW + " вызывает тебя на дуэль!");
        target.sendMessage(ChatColor.GREEN + "/duels accept " + ChatColor.GRAY + "— принять, " + ChatColor.RED + "/duels deny " + ChatColor.GRAY + "— отказаться (30 сек)");
        target.sendMessage("");
        target.playSound(target.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1.0f, 1.3f);

        final UUID targetId = target.getUniqueId();
        final UUID challengerId = challenger.getUniqueId();
        // Uses identity (==) rather than equals because the record's equals would treat two
        // challenges from the same challenger made in the same millisecond as the same challenge.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Expires only if the entry is still this challenge. A newer challenge to the same
            // target, from anyone, survives.
            if (pending.get(targetId) == challenge) {
                pending.remove(targetId);
                // Both players are looked up again because either may have gone offline during the
                // 30 seconds. A null lookup just skips that message.
                Player ch = Bukkit.getPlayer(challengerId);
                Player tg = Bukkit.getPlayer(targetId);
                if (ch != null) ch.sendMessage(ChatColor.GRAY + "Вызов на дуэль игроку истёк.");
                if (tg != null) tg.sendMessage(ChatColor.GRAY + "Вызов на дуэль истёк.");
            }
        }, CHALLENGE_TIMEOUT_MS / 50);
    }

    public void accept(Player target) {
        if (target == null) return;
        Challenge c = pending.get(target.getUniqueId());
        // The age is checked here as well because scheduler ticks can fall behind wall-clock time.
        // An entry older than 30 s that the expiry task has not yet cleared is rejected and
        // removed.
        if (c == null || System.currentTimeMillis() - c.createdAt() > CHALLENGE_TIMEOUT_MS) {
            pending.remove(target.getUniqueId());
            target.sendMessage(ChatColor.RED + "Нет активных вызовов на дуэль.");
            return;
        }
        // The challenge is removed before the remaining checks, so any later failure uses it up
        // and the challenger has to send a new one.
        pending.remove(target.getUniqueId());
        Player challenger = Bukkit.getPlayer(c.challenger());
        if (challenger == null || !challenger.isOnline()) {
            target.sendMessage(ChatColor.RED + "Игрок, вызвавший тебя, уже не в сети.");
            return;
        }
        // Either player may have entered another duel since the challenge was sent.
        if (isInDuel(challenger.getUniqueId()) || isInDuel(target.getUniqueId())) {
            target.sendMessage(ChatColor.RED + "Один из игроков уже на дуэли.");
            return;
        }
        if (plugin.lobbyFlow() == null || plugin.lobbyFlow().resolveDuelWorld() == null) {
            target.sendMessage(ChatColor.RED + "Дуэль-мир не назначен.");
            return;
        }
        // Both players must still be in the lobby at accept time, since either may have moved
        // during the wait.
        if (!plugin.lobbyFlow().isLobbyWorld(challenger.getWorld()) || !plugin.lobbyFlow().isLobbyWorld(target.getWorld())) {
            target.sendMessage(ChatColor.RED + "Оба игрока должны быть в лобби.");
            return;
        }

        startDuel(challenger, target);
    }

    public void deny(Player target) {
        if (target == null) return;
        // Unlike accept, there is no age check here, so a stale entry that is still present is
        // reported as declined.
        Challenge c = pending.remove(target.getUniqueId());
        if (c == null) {
            target.sendMessage(ChatColor.RED + "Нет активных вызовов на дуэль.");
            return;
        }
        target.sendMessage(ChatColor.GRAY + "Вызов отклонён.");
        Player challenger = Bukkit.getPlayer(c.challenger());
        if (challenger != null) {
            challenger.sendMessage(ChatColor.RED + target.getName() + " отклонил дуэль.");
        }
    }

    // ----- Duel start: teleport + kit selection -----

    private void startDuel(Player a, Player b) {
        // The world is resolved again. On failure only the first player, the challenger, gets the
        // message.
        World world = plugin.lobbyFlow().resolveDuelWorld();
        if (world == null) {
            a.sendMessage(ChatColor.RED + "Дуэль-мир недоступен.");
            return;
        }
        // Turns on PvP for the whole duel world each time a duel starts.
        world.setPVP(true);

        // Needs an array of at least two spawns. Index 0 goes to the challenger and index 1 to the
        // accepting player.
        Location[] spawns = plugin.lobbyFlow().resolveDuelSpawns(world);
        DuelSession session = new DuelSession(a.getUniqueId(), b.getUniqueId(), spawns[0], spawns[1]);
        // Snapshots must be taken before prepareArena wipes inventory and effects. Capturing
        // afterwards would record the emptied state.
        session.stateA = capture(a);
        session.stateB = capture(b);
        session.stage = Stage.SELECTING;
        // Sessions are registered before the teleport. The world-change event that the teleport
        // causes then finds a session and compares the new world with spawnA's world.
        sessions.put(a.getUniqueId(), session);
        sessions.put(b.getUniqueId(), session);

        // Teleport both into the arena, frozen for kit selection.
        prepareArena(a, spawns[0]);
        prepareArena(b, spawns[1]);

        a.sendMessage(ChatColor.GOLD + "⚔ Дуэль против " + ChatColor.WHITE + b.getName() + ChatColor.GOLD + "! Выбери кит.");
        b.sendMessage(ChatColor.GOLD + "⚔ Дуэль против " + ChatColor.WHITE + a.getName() + ChatColor.GOLD + "! Выбери кит.");

        // Both menus are opened right after the teleport. A player who closes theirs is re-opened
        // into it by onKitMenuClose.
        openKitSelect(a);
        openKitSelect(b);

        // Selection timeout — if someone never picks, cancel.
        session.selectTask = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (session.stage == Stage.SELECTING) {
                endDuel(session, null, ChatColor.YELLOW + "Не все выбрали кит — дуэль отменена.");
            }
        }, SELECT_TIMEOUT_SECONDS * 20L);
    }

    /** Strip inventory/effects, set survival/full health, teleport. */
    private void prepareArena(Player p, Location spawn) {
        // Iterates over a copy so that removing effects does not change the collection being
        // looped.
        for (PotionEffect ef : new ArrayList<>(p.getActivePotionEffects())) p.removePotionEffect(ef.getType());
        p.getInventory().clear();
        p.getInventory().setArmorContents(null);
        p.getInventory().setItemInOffHand(null);
        p.setGameMode(GameMode.SURVIVAL);
        p.setFireTicks(0);
        p.setFoodLevel(20);
        p.setSaturation(20f);
        // If getMaxHealth throws, health falls back to 20.
        try { p.setHealth(p.getMaxHealth()); } catch (Throwable ignored) { p.setHealth(20.0); }
        // The teleport comes last, after the wipe, so the player arrives already stripped.
        p.teleport(spawn);
    }

    // ----- Kit selection GUI -----

    private static final String KIT_MENU_TITLE = "Дуэль: выбор кита";

    // Слоты китов внутри рамки: 10–16, 19–25, 28–31.
    private static final int[] KIT_SLOTS = {
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31
    };

    /** Киты в том же порядке, что и KIT_SLOTS (18 штук). */
    private static final List<KitManager.Kit> KIT_ORDER = List.of(
            KitManager.Kit.FIGHTER,
            KitManager.Kit.MINER,
            KitManager.Kit.BUILDER,
            KitManager.Kit.ARCHER,
            KitManager.Kit.BERSERK,
            KitManager.Kit.GRAVITATOR,
            KitManager.Kit.DUELIST,
            KitManager.Kit.CLONER,
            KitManager.Kit.SUMMONER,
            KitManager.Kit.PING,
            KitManager.Kit.HARPOONER,
            KitManager.Kit.NANOKIBORG,
            KitManager.Kit.MEDIC,
            KitManager.Kit.EXORCIST,
            KitManager.Kit.CURSED,
            KitManager.Kit.DIRECTOR,
            KitManager.Kit.SPECTRE,
            KitManager.Kit.YINYANG
    );

    /**
     * 54 slots make six rows. The title gets a DARK_RED prefix, so the listeners strip colour
     * before comparing it with KIT_MENU_TITLE.
     */
    public void openKitSelect(Player p) {
        Inventory inv = Bukkit.createInventory(null, 54, ChatColor.DARK_RED + KIT_MENU_TITLE);
        ItemStack frame = simpleItem(Material.BLACK_STAINED_GLASS_PANE, " ");
        // Fills the top row (slots 0 to 8) and the bottom row (slots 45 to 53) with frame panes.
        for (int i = 0; i < 9; i++) { inv.setItem(i, frame); inv.setItem(45 + i, frame); }
        // Fills the side columns of rows 1 to 4. For example, r=1 gives slots 9 and 17, and r=4
        // gives 36 and 44.
        for (int r = 1; r < 5; r++) { inv.setItem(r * 9, frame); inv.setItem(r * 9 + 8, frame); }

        // Slot 4 is a header item. It is not in KIT_SLOTS, so clicking it selects nothing.
        inv.setItem(4, simpleItem(Material.DIAMOND_SWORD, ChatColor.GOLD + "Выбери кит для дуэли",
                ChatColor.GRAY + "Кит выдаётся на " + ChatColor.YELLOW + "максимальном уровне" + ChatColor.GRAY + ".",
                ChatColor.GRAY + "После выбора обоими — отсчёт и бой."));

        // Bounded by both lengths. Both hold 18 entries, so every kit gets a slot.
        for (int i = 0; i < KIT_ORDER.size() && i < KIT_SLOTS.length; i++) {
            KitManager.Kit kit = KIT_ORDER.get(i);
            // Shows the enum name when the kit manager is absent.
            String name = ChatColor.AQUA + (plugin.kit() != null ? plugin.kit().getKitDisplayName(kit) : kit.name());
            inv.setItem(KIT_SLOTS[i], simpleItem(KitMenu.iconForKit(kit), name,
                    ChatColor.GRAY + "Нажми, чтобы выбрать",
                    ChatColor.DARK_GRAY + "Максимальный уровень"));
        }
        p.openInventory(inv);
    }

    /** Маппинг слота сетки → кит; null если не слот кита. */
    private KitManager.Kit kitBySlot(int slot) {
        // Linear scan from slot to kit. For example, slot 19 is at index 7 and maps to CLONER,
        // while a frame slot such as 9 gives null.
        for (int i = 0; i < KIT_SLOTS.length && i < KIT_ORDER.size(); i++) {
            if (KIT_SLOTS[i] == slot) return KIT_ORDER.get(i);
        }
        return null;
    }

    @EventHandler
    public void onKitMenuClick(InventoryClickEvent e) {
        // Guards against a null title before stripColor is called.
        if (e.getView().getTitle() == null) return;
        // Matches purely by title, so any open inventory with this title is handled, whether or
        // not its viewer is in a duel.
        if (!KIT_MENU_TITLE.equalsIgnoreCase(ChatColor.stripColor(e.getView().getTitle()))) return;
        // Cancelled before the player and slot checks, so frame and header items can never be
        // taken out.
        e.setCancelled(true);
        if (!(e.getWhoClicked() instanceof Player p)) return;
        // Raw slots 0 to 53 are the menu, and the player's own inventory starts at raw slot 54.
        // Clicks there never map to a kit.
        KitManager.Kit chosen = kitBySlot(e.getRawSlot());
        if (chosen == null) return;
        // onKitChosen ignores players who are not in a SELECTING session.
        onKitChosen(p, chosen);
    }

    /** Если игрок закрыл меню кита не выбрав — переоткрыть (при активной дуэли). */
    @EventHandler
    public void onKitMenuClose(InventoryCloseEvent e) {
        // Re-opens the menu only for a player who is still selecting and has not picked yet.
        if (e.getView().getTitle() == null) return;
        if (!KIT_MENU_TITLE.equalsIgnoreCase(ChatColor.stripColor(e.getView().getTitle()))) return;
        if (!(e.getPlayer() instanceof Player p)) return;
        DuelSession s = sessions.get(p.getUniqueId());
        if (s == null || s.stage != Stage.SELECTING) return;
        // onKitChosen sets the ready flag before it calls closeInventory, so that close stops here
        // and does not reopen the menu.
        if (s.isReady(p.getUniqueId())) return; // already picked
        // Reopening is delayed 3 ticks rather than done inside the close event.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            DuelSession cur = sessions.get(p.getUniqueId());
            // Checked again after the delay, because within those ticks the player may have left,
            // picked, or had the duel end. The identity check confirms it is still the same duel.
            if (p.isOnline() && cur == s && cur.stage == Stage.SELECTING && !cur.isReady(p.getUniqueId())) {
                openKitSelect(p);
            }
        }, 3L);
    }

    private void onKitChosen(Player p, KitManager.Kit kit) {
        DuelSession s = sessions.get(p.getUniqueId());
        if (s == null || s.stage != Stage.SELECTING) return;
        // Repeated clicks after a pick are ignored, so the kit is only given once.
        if (s.isReady(p.getUniqueId())) return; // already picked — ignore

        PlayerState st = s.stateOf(p.getUniqueId());
        // Gives the kit before marking the player ready, using that player's own snapshot so the
        // original kit level is stored there.
        giveDuelKit(p, kit, st);
        // Must come before closeInventory so the close handler sees the player as ready.
        s.setReady(p.getUniqueId(), true);

        p.closeInventory();
        p.sendMessage(ChatColor.GREEN + "Кит выбран: " + ChatColor.WHITE + (plugin.kit() != null ? plugin.kit().getKitDisplayName(kit) : kit.name()) + " " + ChatColor.GRAY + "(макс. уровень)");
        p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.6f, 1.3f);

        // The opponent may be offline (null). In that case they just get no message.
        Player other = Bukkit.getPlayer(s.other(p.getUniqueId()));
        // The second player to pick triggers the countdown.
        if (s.bothReady()) {
            startCountdown(s);
        } else {
            p.sendMessage(ChatColor.GRAY + "Ждём, пока соперник выберет кит...");
            if (other != null) other.sendMessage(ChatColor.YELLOW + p.getName() + " выбрал кит. Твой ход!");
        }
    }

    /** Give the kit items and raise the kit level to max for the duration of the duel. */
    private void giveDuelKit(Player p, KitManager.Kit kit, PlayerState st) {
        // Recorded so finishPlayer knows which kit's level to put back.
        st.duelKit = kit;
        if (plugin.progress() != null) {
            // The current level is saved before it is overwritten with the maximum. Without
            // progress tracking the default of 1 stays.
            st.duelKitOriginalLevel = plugin.progress().getKitLevel(p.getUniqueId(), kit);
            // Set the kit level to its max for this duel.
            plugin.progress().setKitLevel(p.getUniqueId(), kit, plugin.progress().getKitMaxLevel(kit));
        }
        if (plugin.kit() != null) plugin.kit().giveKit(p, kit);
        // Re-apply kit effects after giving the items.
        if (plugin.progress() != null) {
            plugin.progress().applyKitEffects(p);
        }
        // Health, food and saturation are topped up after the kit and its effects are applied.
        try { p.setHealth(p.getMaxHealth()); } catch (Throwable ignored) {}
        p.setFoodLevel(20);
        p.setSaturation(20f);
    }

    // ----- Countdown + Fight -----

    private void startCountdown(DuelSession session) {
        // Stops the selection timeout so it cannot cancel a duel that is already counting down.
        if (session.selectTask != null) session.selectTask.cancel();
        session.stage = Stage.COUNTDOWN;
        session.countdownLeft = COUNTDOWN_SECONDS;

        session.countdownTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            Player a = Bukkit.getPlayer(session.a);
            Player b = Bukkit.getPlayer(session.b);
            // While either player cannot be found online, a tick does nothing and countdownLeft is
            // not decremented.
            if (a == null || b == null || !a.isOnline() || !b.isOnline()) {
                return;
            }
            if (session.countdownLeft > 0) {
                String t = ChatColor.YELLOW + "" + session.countdownLeft;
                a.sendTitle(t, ChatColor.GRAY + "Приготовься", 0, 25, 0);
                b.sendTitle(t, ChatColor.GRAY + "Приготовься", 0, 25, 0);
                a.playSound(a.getLocation(), Sound.BLOCK_NOTE_BLOCK_HAT, 1f, 1.0f);
                b.playSound(b.getLocation(), Sound.BLOCK_NOTE_BLOCK_HAT, 1f, 1.0f);
                // Decremented after display, so the shown values run 5 down to 1.
                session.countdownLeft--;
            } else {
                // Damage handling and the time limit only act from this stage on.
                session.stage = Stage.FIGHT;
                a.sendTitle(ChatColor.RED + "" + ChatColor.BOLD + "БОЙ!", "", 0, 20, 10);
                b.sendTitle(ChatColor.RED + "" + ChatColor.BOLD + "БОЙ!", "", 0, 20, 10);
                a.playSound(a.getLocation(), Sound.ENTITY_ENDER_DRAGON_GROWL, 0.7f, 1.4f);
                b.playSound(b.getLocation(), Sound.ENTITY_ENDER_DRAGON_GROWL, 0.7f, 1.4f);
                // The timer cancels itself once the fight begins.
                if (session.countdownTask != null) session.countdownTask.cancel();
                startTimeLimit(session);
            }
        }, 0L, 20L);
    }

    private void startTimeLimit(DuelSession session) {
        // 180 × 20 = 3600 ticks. If the fight is still running then, it ends as a draw.
        session.timeLimitTask = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (session.stage == Stage.FIGHT) {
                endDuel(session, null, ChatColor.YELLOW + "Время вышло — ничья.");
            }
        }, 180 * 20L); // 3 min
    }

    /**
     * End the duel: declare winner (if any), return both to lobby, restore kit. Winner may be null
     * (cancel / draw). If {@code reason} is non-null, send the same line to both.
     */
    private void endDuel(DuelSession session, UUID winnerId, String reason) {
        // The ENDING guard makes a second trigger a no-op, for example a quit right after a lethal
        // hit.
        if (session == null || session.stage == Stage.ENDING) return;
        // The stage before ending is kept so the code can decide between a post-fight hold and an
        // immediate restore.
        Stage prior = session.stage;
        session.stage = Stage.ENDING;
        // All three tasks are cancelled so none can fire against a finished session.
        if (session.selectTask != null)    session.selectTask.cancel();
        if (session.countdownTask != null) session.countdownTask.cancel();
        if (session.timeLimitTask != null) session.timeLimitTask.cancel();
        // Removed at once, so during the hold isInDuel is false and every duel listener ignores
        // both players.
        sessions.remove(session.a);
        sessions.remove(session.b);

        Player a = Bukkit.getPlayer(session.a);
        Player b = Bukkit.getPlayer(session.b);

        // A null winner means a cancel or a draw. reason is only sent in this branch.
        if (winnerId == null) {
            if (a != null && reason != null) a.sendMessage(reason);
            if (b != null && reason != null) b.sendMessage(reason);
        } else {
            Player winner = Bukkit.getPlayer(winnerId);
            // The loser is whichever participant is not the winner.
            UUID loserId = winnerId.equals(session.a) ? session.b : session.a;
            Player loser = Bukkit.getPlayer(loserId);
            // "?" is shown for a player who cannot be found online.
            String wName = winner != null ? winner.getName() : "?";
            String lName = loser != null ? loser.getName() : "?";
            String msg = ChatColor.GOLD + "⚔ Дуэль окончена: " + ChatColor.GREEN + wName + " " + ChatColor.GRAY + "победил " + ChatColor.RED + lName + ChatColor.GRAY + ".";
            if (a != null) a.sendMessage(msg);
            if (b != null) b.sendMessage(msg);
            if (winner != null) {
                winner.sendTitle(ChatColor.GREEN + "" + ChatColor.BOLD + "Победа!", "", 0, 40, 15);
                winner.playSound(winner.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1f, 1.2f);
                // Only the winner earns DUEL_WIN quest progress, and only if they are online.
                if (plugin.quests() != null) plugin.quests().progress(winner, QuestManager.QuestType.DUEL_WIN, 1);
            }
            if (loser != null) {
                loser.sendTitle(ChatColor.RED + "" + ChatColor.BOLD + "Поражение", "", 0, 40, 15);
                loser.playSound(loser.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 0.8f);
            }
        }

        // Short post-fight hold for both, then restore. If the fight never started (SELECTING), restore at once.
        boolean started = (prior == Stage.FIGHT || prior == Stage.COUNTDOWN);
        // Duels that reached COUNTDOWN or FIGHT get the hold. An end during SELECTING restores
        // both players at once.
        if (started) {
            holdThenReturn(session);
        } else {
            finishPlayer(session.a, session.stateA);
            finishPlayer(session.b, session.stateB);
        }
    }

    /** Keep both players invulnerable for N seconds, then bring them back. */
    private void holdThenReturn(DuelSession session) {
        // Read from config with a default of 10 seconds, and negative values are clamped to 0. For
        // example, 10 gives 200 ticks.
        int sec = Math.max(0, plugin.getConfig().getInt("duel.end_hold_seconds", 10));
        for (UUID id : new UUID[]{session.a, session.b}) {
            Player p = Bukkit.getPlayer(id);
            if (p != null && p.isOnline()) {
                try {
                    // Makes both players invulnerable and heals them, since the session is already
                    // removed and no duel handler guards them during the hold.
                    p.setInvulnerable(true); p.setFireTicks(0); p.setHealth(p.getMaxHealth()); p.setFoodLevel(20);
                    if (sec > 0) p.sendMessage(ChatColor.GRAY + "Возврат в лобби через " + sec + " сек...");
                } catch (Throwable ignored) {}
            }
        }
        // Even with sec=0 the restore is scheduled, so it runs on a later tick.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            finishPlayer(session.a, session.stateA);
            finishPlayer(session.b, session.stateB);
        }, sec * 20L);
    }

    private void finishPlayer(UUID id, PlayerState state) {
        // Restore the original kit level first
        if (plugin.progress() != null && state != null && state.duelKit != null) {
            // The level is reset even when the player is offline, and never goes below 1. For
            // example, a stored 0 becomes 1.
            plugin.progress().setKitLevel(id, state.duelKit, Math.max(1, state.duelKitOriginalLevel));
        }
        Player p = Bukkit.getPlayer(id);
        // If the player is offline, the snapshot is kept for onJoin. A null state is not kept.
        if (p == null || !p.isOnline()) {
            if (state != null) pendingRestore.put(id, state);
            return;
        }
        // Clears the invulnerability set during the hold.
        try { p.setInvulnerable(false); } catch (Throwable ignored) {}
        // Re-attach the player's pre-duel kit
        restoreSelectedKit(p, state);
        // The snapshot is applied before the lobby send, so where the player ends up is decided by
        // sendToLobby, not by the saved location.
        restore(p, state);
        if (plugin.lobbyFlow() != null) plugin.lobbyFlow().sendToLobby(p);
    }

    /** Re-select and save the player's pre-duel kit (none, if he had none: the duel kit must not stay). */
    private void restoreSelectedKit(Player p, PlayerState state) {
        // savedKit is passed through as is, including null. Any error from the kit or progress
        // calls is swallowed.
        if (state == null) return;
        if (plugin.kit() != null) {
            try {
                plugin.kit().setKit(p, state.savedKit);
                if (plugin.progress() != null) {
                    plugin.progress().saveKit(p.getUniqueId(), state.savedKit);
                }
            } catch (Throwable ignored) {}
        }
    }

    // ----- Snapshot -----

    private PlayerState capture(Player p) {
        PlayerState s = new PlayerState();
        // Items are cloned so that the duel's later changes to the live inventory cannot alter the
        // snapshot.
        s.inventory = cloneArray(p.getInventory().getContents());
        s.armor = cloneArray(p.getInventory().getArmorContents());
        s.offhand = p.getInventory().getItemInOffHand() == null ? null : p.getInventory().getItemInOffHand().clone();
        s.location = p.getLocation().clone();
        s.gameMode = p.getGameMode();
        s.health = p.getHealth();
        s.food = p.getFoodLevel();
        s.saturation = p.getSaturation();
        s.level = p.getLevel();
        s.exp = p.getExp();
        // The effect list is copied so the snapshot does not follow later changes to the live
        // effects.
        s.effects = new ArrayList<>(p.getActivePotionEffects());
        s.savedKit = plugin.kit() != null ? plugin.kit().getKit(p.getUniqueId()) : null;
        return s;
    }

    private void restore(Player p, PlayerState s) {
        if (s == null) return;
        try {
            // Duel effects are cleared first so they do not stay on top of the restored ones.
            for (PotionEffect ef : new ArrayList<>(p.getActivePotionEffects())) p.removePotionEffect(ef.getType());
            p.getInventory().setContents(s.inventory);
            p.getInventory().setArmorContents(s.armor);
            p.getInventory().setItemInOffHand(s.offhand);
            p.setFireTicks(0);
            p.setGameMode(s.gameMode);
            try {
                double max = p.getMaxHealth();
                // Health is clamped between 1 and max, and a stored value of 0 or less becomes
                // full health. For example, 0.5 becomes 1.0, and 25 with a max of 20 becomes 20.
                p.setHealth(Math.min(max, Math.max(1.0, s.health <= 0 ? max : s.health)));
            } catch (Throwable t) { p.setHealth(20.0); }
            p.setFoodLevel(s.food);
            p.setSaturation(s.saturation);
            p.setLevel(s.level);
            p.setExp(s.exp);
            // Re-adds the effects exactly as they were captured.
            for (PotionEffect ef : s.effects) p.addPotionEffect(ef);
            p.updateInventory();
        } catch (Throwable t) {
            plugin.getLogger().warning("Duel restore failed for " + p.getName() + ": " + t.getMessage());
        }
    }

    private ItemStack[] cloneArray(ItemStack[] src) {
        ItemStack[] out = new ItemStack[src.length];
        // Keeps the same length and leaves empty slots as null.
        for (int i = 0; i < src.length; i++) out[i] = src[i] == null ? null : src[i].clone();
        return out;
    }

    // ----- Helpers / queries -----

    public boolean isInDuel(UUID id) { return sessions.containsKey(id); }

    /** Is damage between these two players allowed as part of an active duel fight? */
    public boolean isDuelDamageAllowed(Player attacker, Player victim) {
        if (attacker == null || victim == null) return false;
        return isDuelDamageAllowed(attacker.getUniqueId(), victim.getUniqueId());
    }

    /** UUID-only variant. */
    public boolean isDuelDamageAllowed(UUID attacker, UUID victim) {
        // Returns false for null ids and for self-damage.
        if (attacker == null || victim == null) return false;
        if (attacker.equals(victim)) return false;
        // The session is found through the attacker. Damage is allowed only during FIGHT and only
        // when the victim is in that same session.
        DuelSession s = sessions.get(attacker);
        if (s == null || s.stage != Stage.FIGHT) return false;
        // Both must be participants of this session.
        return s.involves(victim) && s.involves(attacker);
    }

    /** Resolve the current duel opponent (if any). */
    public Player getDuelOpponent(Player p) {
        if (p == null) return null;
        DuelSession s = sessions.get(p.getUniqueId());
        // Returns an opponent only during FIGHT and only if they are online.
        if (s == null || s.stage != Stage.FIGHT) return null;
        Player other = Bukkit.getPlayer(s.other(p.getUniqueId()));
        return other != null && other.isOnline() ? other : null;
    }

    // ----- Listeners -----

    /** Lock position during SELECTING/COUNTDOWN. */
    @EventHandler(ignoreCancelled = true)
    public void onMove(PlayerMoveEvent e) {
        DuelSession s = sessions.get(e.getPlayer().getUniqueId());
        if (s == null) return;
        // Only the SELECTING and COUNTDOWN stages freeze the player.
        if (s.stage != Stage.COUNTDOWN && s.stage != Stage.SELECTING) return;
        Location from = e.getFrom(), to = e.getTo();
        if (to == null) return;
        // Only a change of block X or Z is blocked, so vertical movement and movement within a
        // block still go through. For example, x 10.2 to 10.8 is allowed, while 10.9 to 11.1 is
        // pulled back.
        if (from.getBlockX() != to.getBlockX() || from.getBlockZ() != to.getBlockZ()) {
            // The old position is kept but the new yaw and pitch are taken, so players can still
            // look around.
            Location keep = from.clone();
            keep.setYaw(to.getYaw());
            keep.setPitch(to.getPitch());
            e.setTo(keep);
        }
    }

    /**
     * Scale damage taken during a duel fight by {@code duel.damage_multiplier}
     * in config (default 0.45). Set to {@code 1.0} to disable.
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onDuelDamageScale(EntityDamageEvent e) {
        // Runs at LOW priority, before the HIGHEST-priority lethal check, so that check sees the
        // scaled damage.
        if (!(e.getEntity() instanceof Player victim)) return;
        DuelSession s = sessions.get(victim.getUniqueId());
        if (s == null || s.stage != Stage.FIGHT) return;

        // For example, with the default 0.45 a 10-point hit becomes 4.5.
        double mult = plugin.getConfig().getDouble("duel.damage_multiplier", 0.45);
        // A negative multiplier is clamped to 0, which removes all damage.
        if (mult < 0) mult = 0;
        if (mult == 1.0) return;
        e.setDamage(Math.max(0.0, e.getDamage() * mult));
    }

    /**
     * When a player would die during a duel, cancel the damage and end the duel
     * with the opponent as winner.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onLethalDamage(EntityDamageEvent e) {
        if (!(e.getEntity() instanceof Player victim)) return;
        DuelSession s = sessions.get(victim.getUniqueId());
        if (s == null || s.stage != Stage.FIGHT) return;

        double finalDamage = e.getFinalDamage();
        // Lethal when health minus final damage is 0 or less. For example, 6 health against 6
        // damage is lethal, while against 5.9 it is not.
        if (victim.getHealth() - finalDamage > 0) return; // not lethal
        // Cancelling the hit keeps the player alive, so they never actually die in a duel.
        e.setCancelled(true);

        // The opponent of the player who took the lethal hit wins.
        UUID winner = victim.getUniqueId().equals(s.a) ? s.b : s.a;
        endDuel(s, winner, null);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // A quit at any stage of an active session counts as a forfeit, and the quitter's opponent
        // is named the winner.
        DuelSession s = sessions.get(e.getPlayer().getUniqueId());
        if (s == null) return;
        UUID winner = e.getPlayer().getUniqueId().equals(s.a) ? s.b : s.a;
        endDuel(s, winner, null);
    }

    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent e) {
        DuelSession s = sessions.get(e.getPlayer().getUniqueId());
        if (s == null || s.stage == Stage.ENDING) return;
        // Staying in spawnA's world is allowed. Any other world counts as a forfeit. The lobby
        // send after a duel happens once the session is gone, so it does not trigger this.
        if (s.spawnA.getWorld() != null && s.spawnA.getWorld().equals(e.getPlayer().getWorld())) return;
        // moved into some other world during a duel => forfeit
        UUID winner = e.getPlayer().getUniqueId().equals(s.a) ? s.b : s.a;
        endDuel(s, winner, null);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        // Removing the entry consumes the snapshot, so it is applied at most once.
        PlayerState s = pendingRestore.remove(e.getPlayer().getUniqueId());
        if (s == null) return;
        // Applied 10 ticks after join rather than inside the join event.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The player is fetched again because they may have left within the delay.
            Player p = Bukkit.getPlayer(e.getPlayer().getUniqueId());
            if (p != null && p.isOnline()) {
                try { p.setInvulnerable(false); } catch (Throwable ignored) {}
                restoreSelectedKit(p, s);
                restore(p, s);
                if (plugin.lobbyFlow() != null) plugin.lobbyFlow().sendToLobby(p);
            }
        }, 10L);
    }

    // ----- Internals -----

    private ItemStack simpleItem(Material mat, String name, String... lore) {
        ItemStack it = new ItemStack(mat);
        ItemMeta im = it.getItemMeta();
        // getItemMeta can return null, and then the item stays unnamed.
        if (im != null) {
            im.setDisplayName(name);
            // Lore is set only when at least one line is given.
            if (lore != null && lore.length > 0) im.setLore(Arrays.asList(lore));
            it.setItemMeta(im);
        }
        return it;
    }

    // ----- Data classes -----

    private record Challenge(UUID challenger, long createdAt) {}

    /**
     * Holds one duel. Its helper methods treat any id that is not a as b.
     */
    private static final class DuelSession {
        final UUID a;
        final UUID b;
        final Location spawnA;
        final Location spawnB;
        /**
         * Starts at SELECTING, and startDuel sets it to SELECTING again.
         */
        Stage stage = Stage.SELECTING;
        boolean aReady;
        boolean bReady;
        int countdownLeft;
        BukkitTask selectTask;
        BukkitTask countdownTask;
        BukkitTask timeLimitTask;
        PlayerState stateA;
        PlayerState stateB;

        DuelSession(UUID a, UUID b, Location spawnA, Location spawnB) {
            this.a = a; this.b = b; this.spawnA = spawnA; this.spawnB = spawnB;
        }
        boolean involves(UUID id) { return a.equals(id) || b.equals(id); }
        /**
         * Returns b for a, and a for any other id. Callers only pass participants.
         */
        UUID other(UUID id) { return a.equals(id) ? b : a; }
        /**
         * Returns stateA for a and stateB for any other id.
         */
        PlayerState stateOf(UUID id) { return a.equals(id) ? stateA : stateB; }
        boolean isReady(UUID id) { return a.equals(id) ? aReady : bReady; }
        /**
         * Any id other than a sets bReady.
         */
        void setReady(UUID id, boolean v) { if (a.equals(id)) aReady = v; else bReady = v; }
        boolean bothReady() { return aReady && bReady; }
    }

    /**
     * A per-player snapshot taken at duel start, plus the duel kit bookkeeping needed to undo the
     * forced kit level.
     */
    private static final class PlayerState {
        ItemStack[] inventory;
        ItemStack[] armor;
        ItemStack offhand;
        Location location;
        GameMode gameMode;
        double health;
        int food;
        float saturation;
        int level;
        float exp;
        /**
         * Empty by default, so restore can loop over it even before capture fills it.
         */
        List<PotionEffect> effects = new ArrayList<>();
        KitManager.Kit savedKit;       // kit that was selected BEFORE the duel
        KitManager.Kit duelKit;        // kit we assigned for the duel
        int duelKitOriginalLevel = 1;  // kit level before duel (we force-level during the duel)
    }
}
