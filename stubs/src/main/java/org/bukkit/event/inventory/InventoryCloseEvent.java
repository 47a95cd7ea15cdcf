// Stand-in for the Paper server API: an inventory shown to a player was closed.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;

public class InventoryCloseEvent {
    private final HumanEntity player;
    private final Inventory inventory;

    public InventoryCloseEvent(HumanEntity player, Inventory inventory) { this.player = player; this.inventory = inventory; }
    public HumanEntity getPlayer() { return player; }
    public Inventory getInventory() { return inventory; }
}
