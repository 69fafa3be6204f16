package me.prinolia.deadcycle.boss;

import java.util.function.Supplier;

import org.bukkit.entity.Player;

/**
 * The boss's voice: phase lines and the lines that announce a counter to a learned skill. It
 * also keeps the counter cooldown, so the boss never counters twice within it.
 */
final class BossDuelNarrationService {
    private final Supplier<Player> duelPlayerSupplier;
    private final Supplier<Player> allyPlayerSupplier;
    private long nextCounterAt;

    BossDuelNarrationService(Supplier<Player> duelPlayerSupplier, Supplier<Player> allyPlayerSupplier) {
        this.duelPlayerSupplier = duelPlayerSupplier;
        this.allyPlayerSupplier = allyPlayerSupplier;
    }

    void resetAdaptationCounterCooldown() {
        nextCounterAt = 0L;
    }

    /** The bossMessageSender: one line to both fighters. */
    void say(String line) {
        for (Player p : new Player[]{duelPlayerSupplier.get(), allyPlayerSupplier.get()}) {
            if (p != null && p.isOnline()) p.sendMessage("§4§lБосс: §c" + line);
        }
    }

    boolean isCounterReady(long now) {
        return now >= nextCounterAt;
    }

    /** Says the counter line for the tier and starts the counter cooldown. */
    void announceCounter(int tier, long now, long cooldownMs) {
        nextCounterAt = now + cooldownMs;
        say(switch (tier) {
            case 1 -> "Этот приём я уже видел.";
            case 2 -> "Снова то же самое? Предсказуемо.";
            default -> "Ты повторяешься. Этот приём больше не сработает.";
        });
    }
}
