// Part of the stand-in for the Paper server (not Paper itself): only what DeadCycle calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public abstract class HumanEntity extends LivingEntity implements InventoryHolder {
    private final PlayerInventory inventory = new PlayerInventory(this);
    private InventoryView openView;
    private ItemStack cursor;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean blocking;
    private boolean handRaised;

    protected HumanEntity(Location location, UUID uuid) {
        super(location, uuid);
        setEquipment(inventory.asEquipment());
    }

    @Override
    public PlayerInventory getInventory() { return inventory; }
    /** The view of the menu the player has open, or null. */
    public InventoryView getOpenMenu() { return openView; }
    /**
     * No InventoryOpenEvent is fired here, unlike the server, so no handler can cancel the
     * opening.
     */
    public InventoryView openInventory(Inventory inv) {
        if (openView != null) closeInventory();
        openView = new InventoryView(inv, inventory, this, inv.getTitle());
        return openView;
    }
    public void closeInventory() {
        if (openView == null) return;
        InventoryView view = openView;
        Bukkit.getServer().getPluginManager().callEvent(new InventoryCloseEvent(view));
        if (openView == view) openView = null;
    }
    public ItemStack getItemOnCursor() { return cursor == null ? new ItemStack(Material.AIR) : cursor; }
    public void setItemOnCursor(ItemStack item) { this.cursor = item; }
    public GameMode getGameMode() { return gameMode; }
    public void setGameMode(GameMode mode) { this.gameMode = mode; }
    /**
     * Both always give false, as nothing sets them; on the server they follow the client.
     */
    public boolean isBlocking() { return blocking; }
    public boolean isHandRaised() { return handRaised; }

    @Override
    protected boolean takesDamage() { return gameMode == GameMode.SURVIVAL || gameMode == GameMode.ADVENTURE; }
}
