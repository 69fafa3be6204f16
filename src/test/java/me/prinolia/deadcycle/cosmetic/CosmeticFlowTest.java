/*
 * Checks that cosmetics granted straight through the profile can be applied from the /cosmetics
 * menu. Once applied, they show in chat and in the player-list name, while clicking an unowned one
 * is refused. The console's /cosmetics is refused as well.
 */
package me.prinolia.deadcycle.cosmetic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import me.prinolia.deadcycle.ServerHarness;

import org.junit.jupiter.api.Test;

class CosmeticFlowTest extends ServerHarness {

    @Test
    void anOwnedTitleAndColourDecorateChatAndTheListNameALockedOneIsRefused() {
        run("Cos join");
        UUID id = server.getPlayerExact("Cos").getUniqueId();
        synchronized (server) {
            plugin.profiles().addCosmetic(id, "TITLE_LEGEND");
            plugin.profiles().addCosmetic(id, "COLOR_RED");
        }
        // 20: TITLE_LEGEND, 29: COLOR_RED, 30: COLOR_GOLD (not owned)
        String out = run("Cos /cosmetics", "Cos click 20", "Cos click 29", "Cos click 30", "Cos say hi", "Cos state",
                "/cosmetics");
        // Slot 30 (COLOR_GOLD) is not owned. Its refusal leaves COLOR_RED active, which is why
        // chat shows §c before the name and why getActiveNameColor still returns COLOR_RED.
        assertTrue(out.contains("[Cos] §cЭта косметика ещё не открыта."), out);
        assertTrue(out.contains("[chat] §6[Легенда] §cCos§r§7: §rhi"), out);
        assertTrue(out.contains("list=§6[Легенда] §cCos§r"), out);
        assertEquals("COLOR_RED", plugin.profiles().getActiveNameColor(id));
        assertTrue(out.contains("[console] Only players."), out);
    }
}
