// Stand-in for the Paper server API: a player clicked a slot of the inventory shown to it.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class InventoryClickEvent {
    private final HumanEntity who;
    private final InventoryView view;
    private final int slot;
    private boolean cancelled;

    public InventoryClickEvent(HumanEntity who, InventoryView view, int slot) { this.who = who; this.view = view; this.slot = slot; }
    public HumanEntity getWhoClicked() { return who; }
    public InventoryView getView() { return view; }
    /**
     * Always the top inventory; Bukkit may give the bottom one or null.
     */
    public Inventory getClickedInventory() { return view.getTopInventory(); }
    public int getSlot() { return slot; }
    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
}
