// Part of the stand-in for the Paper server (not Paper itself): only what DeadCycle calls.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * A player of the stand-in, played from the console. What he receives is printed as "[Name] text",
 * "[Name bar] text", "[Name title] title | subtitle" and kept for tests in {@link #received()}.
 */
public class Player extends HumanEntity {
    private final String name;
    private boolean online;
    private boolean dead;
    private int level;
    private float exp;
    private int foodLevel = 20;
    private float saturation = 5f;
    private boolean sneaking;
    private boolean flying;
    private String displayName;
    private String playerListName;
    private final Set<UUID> hidden = new HashSet<>();
    private final List<String> received = new ArrayList<>();
    private boolean justTeleported;

    public Player(String name, Location location) {
        super(location, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        this.name = name;
        this.displayName = name;
        this.playerListName = name;
    }

    @Override
    public EntityType getType() { return EntityType.PLAYER; }
    @Override
    public String getName() { return name; }
    public String getDisplayName() { return displayName; }
    public String getPlayerListName() { return playerListName; }
    public void setPlayerListName(String name) { this.playerListName = name == null ? this.name : name; }
    public boolean isOnline() { return online; }
    /** Set by the server on join and quit. */
    public void setOnline(boolean online) { this.online = online; }
    @Override
    public boolean isDead() { return dead || super.isDead(); }
    @Override
    public boolean isValid() { return online && !dead; }

    // --- What the player receives ---
    public void standinOutput(String tag, String text) {
        String line = "[" + name + (tag.isEmpty() ? "" : " " + tag) + "] " + text;
        received.add(line);
        Bukkit.getServer().print(line);
    }
    /** Every line this player received, oldest first. */
    public List<String> received() { return received; }
    @Override
    public void sendMessage(String message) { standinOutput("", message); }
    public void sendActionBar(Component message) { standinOutput("bar", plain(message)); }
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        standinOutput("title", (title == null ? "" : title) + " | " + (subtitle == null ? "" : subtitle));
    }
    private static String plain(Component c) {
        StringBuilder sb = new StringBuilder(c instanceof TextComponent t ? t.content() : "");
        for (Component child : c.children()) sb.append(plain(child));
        return sb.toString();
    }
    /**
     * This and updateInventory have empty bodies here, so no sound plays and nothing is sent,
     * unlike the server, which sends them to the client.
     */
    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }
    public void updateInventory() {
    }
    /** Opening a menu prints it, as a client would show it. */
    @Override
    public org.bukkit.inventory.InventoryView openInventory(org.bukkit.inventory.Inventory inv) {
        org.bukkit.inventory.InventoryView view = super.openInventory(inv);
        standin.Console.printMenu(this, view);
        return view;
    }

    // --- Visibility ---
    public void hidePlayer(Plugin plugin, Player other) { hidden.add(other.getUniqueId()); }
    public void showPlayer(Plugin plugin, Player other) { hidden.remove(other.getUniqueId()); }
    public boolean canSee(Player other) { return !hidden.contains(other.getUniqueId()); }

    // --- Experience, food, movement state ---
    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = Math.max(0, level); }
    public float getExp() { return exp; }
    public void setExp(float exp) { this.exp = exp; }
    public int getFoodLevel() { return foodLevel; }
    public void setFoodLevel(int food) { this.foodLevel = food; }
    public float getSaturation() { return saturation; }
    public void setSaturation(float value) { this.saturation = value; }
    public boolean isSneaking() { return sneaking; }
    public void setSneaking(boolean sneak) { this.sneaking = sneak; }
    @Override
    public boolean hasGravity() { return super.hasGravity() && !flying && getGameMode() != GameMode.SPECTATOR; }

    // --- Moves, teleports, death and respawn ---
    @Override
    public boolean teleport(Location to, PlayerTeleportEvent.TeleportCause cause) {
        if (!online) return false;
        Location dest = to.clone();
        if (dest.getWorld() == null) dest.setWorld(getWorld());
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), dest, cause);
        Bukkit.getServer().getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        changeLocation(event.getTo());
        setFallDistance(0);
        justTeleported = true;
        return true;
    }
    /** A move made by the player himself (console "move", or being pushed): fires PlayerMoveEvent. */
    public void moveByClient(Location to) {
        PlayerMoveEvent event = new PlayerMoveEvent(this, getLocation(), to.clone());
        justTeleported = false;
        Bukkit.getServer().getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            setVelocity(new org.bukkit.util.Vector());
            return;
        }
        // As on the server: a player teleported by a handler of his move stays where he was teleported.
        if (justTeleported) return;
        changeLocation(event.getTo());
    }
    private void changeLocation(Location to) {
        World from = getWorld();
        moveTo(to);
        if (from != getWorld()) Bukkit.getServer().getPluginManager().callEvent(new PlayerChangedWorldEvent(this, from));
    }
    @Override
    protected void applyMove(Location next) {
        if (online) moveByClient(next);
    }

    @Override
    protected void die() {
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack s : getInventory().getContents()) if (s != null) drops.add(s.clone());
        // The death message is always the name plus "died" here, where the server builds it from
        // the cause; the drops are copied from the inventory but never put in the world.
        PlayerDeathEvent event = new PlayerDeathEvent(this, drops, Math.min(100, level * 7), name + " died");
        dead = true;
        Bukkit.getServer().getPluginManager().callEvent(event);
        if (!event.getKeepInventory()) getInventory().clear();
        if (!event.getKeepLevel()) {
            level = 0;
            exp = 0;
        }
        if (event.getDeathMessage() != null) Bukkit.getServer().print("[server] " + event.getDeathMessage());
    }
    /** The respawn screen's button: fires PlayerRespawnEvent and puts the player back, healed. */
    public void respawn() {
        if (!dead) return;
        // The respawn location is always the first world's spawn here, where the server uses a bed
        // or respawn anchor the player set.
        PlayerRespawnEvent event = new PlayerRespawnEvent(this, Bukkit.getWorlds().get(0).getSpawnLocation());
        dead = false;
        setHealth(getMaxHealth());
        clearActivePotionEffects();
        setFireTicks(0);
        setFoodLevel(20);
        Bukkit.getServer().getPluginManager().callEvent(event);
        changeLocation(event.getRespawnLocation());
    }
    @Override
    public String toString() { return name; }
}
