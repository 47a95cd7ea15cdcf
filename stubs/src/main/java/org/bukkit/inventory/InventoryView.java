// Stand-in for the Paper server API: what a player sees while an inventory is shown to it.
package org.bukkit.inventory;

public class InventoryView {
    private final Inventory top;

    public InventoryView(Inventory top) { this.top = top; }
    public Inventory getTopInventory() { return top; }
}
