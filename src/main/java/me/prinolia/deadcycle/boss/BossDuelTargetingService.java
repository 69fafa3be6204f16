package me.prinolia.deadcycle.boss;

import java.util.UUID;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;

/**
 * Picks the boss's target among the main player and the ally: the nearest one that can still
 * fight, kept as the focus for a while so the boss does not flip between them every pass.
 */
final class BossDuelTargetingService {
    private static final long FOCUS_KEEP_MS = 3_000L;

    private final BossDuelContext context;
    private final Supplier<Player> duelPlayerSupplier;
    private final Supplier<Player> allyPlayerSupplier;
    private UUID focusUuid;
    private long focusUntil;

    BossDuelTargetingService(BossDuelContext context, Supplier<Player> duelPlayerSupplier, Supplier<Player> allyPlayerSupplier) {
        this.context = context;
        this.duelPlayerSupplier = duelPlayerSupplier;
        this.allyPlayerSupplier = allyPlayerSupplier;
    }

    void resetFocus() {
        focusUuid = null;
        focusUntil = 0L;
    }

    /** The targetPicker of the fight loop: null when nobody can be targeted. */
    LivingEntity pickTarget(Zombie boss) {
        if (boss == null) return null;
        long now = System.currentTimeMillis();
        if (focusUuid != null && now < focusUntil) {
            Player focus = Bukkit.getPlayer(focusUuid);
            if (canBeTargeted(focus, boss)) return focus;
        }
        Player best = null;
        for (Player candidate : new Player[]{duelPlayerSupplier.get(), allyPlayerSupplier.get()}) {
            if (!canBeTargeted(candidate, boss)) continue;
            if (best == null || candidate.getLocation().distanceSquared(boss.getLocation())
                    < best.getLocation().distanceSquared(boss.getLocation())) {
                best = candidate;
            }
        }
        if (best == null) {
            resetFocus();
            return null;
        }
        focusUuid = best.getUniqueId();
        focusUntil = now + FOCUS_KEEP_MS;
        return best;
    }

    private boolean canBeTargeted(Player p, Zombie boss) {
        return p != null && p.isOnline() && !p.isDead() && p.getGameMode() != GameMode.SPECTATOR
                && BossDuelArenaHelper.sameWorld(context.getDuelCenter(), p.getLocation())
                && BossDuelArenaHelper.sameWorld(p.getLocation(), boss.getLocation());
    }
}
