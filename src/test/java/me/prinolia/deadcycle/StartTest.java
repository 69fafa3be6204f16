/*
 * Checks what the plug-in sets up on enable, driven through console lines on the booted server.
 * The default config is written into the plug-in folder. A kick with the flight reason is
 * cancelled while any other kick goes through. Bookshelves dropped near an enchanting table are
 * placed as blocks around it, and the surplus stays on the ground as an item.
 */
package me.prinolia.deadcycle;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StartTest extends ServerHarness {

    @Test
    void enableSavesTheDefaultConfigAndRegistersTheListeners() {
        assertTrue(new java.io.File(dir, "plugins/DeadCycle/config.yml").exists());
        // The state line prints only while Kim is online, so seeing it after the kick shows the
        // kick was cancelled.
        String out = run("Kim join", "Kim kick Flying is not enabled on this server", "Kim state");
        assertTrue(out.contains("kick of Kim was cancelled"), out);
        assertTrue(out.contains("[Kim state]"), out);
    }

    @Test
    void otherKicksGoThrough() {
        String out = run("Lee join", "Lee kick Banned by an operator", "Lee state");
        assertTrue(out.contains("Lee was kicked"), out);
        // The missing state line is what proves Lee left the server.
        assertFalse(out.contains("[Lee state]"), out);
    }

    @Test
    void droppedBookshelvesRingTheTableAndTheRestStaysOnTheGround() {
        // Of the 40 shelves dropped three blocks from the table, 32 are placed and the other 8
        // remain as an item entity; 38 64 38 and 38 65 38 are the same corner, two blocks out from
        // the table, on two heights.
        String out = run("setblock 40 64 40 ENCHANTING_TABLE", "Ann join", "Ann move 40 64 43",
                "Ann give BOOKSHELF 40", "Ann drop all", "block 38 64 38", "block 38 65 38", "entities");
        assertTrue(out.contains("Расставлено книжных полок: §f32"), out);
        assertTrue(out.contains("BOOKSHELF@world 38 64 38") && out.contains("BOOKSHELF@world 38 65 38"), out);
        assertTrue(out.contains("ITEM world"), out);
    }
}
