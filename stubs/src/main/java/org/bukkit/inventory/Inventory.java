// Stand-in for the Paper server API: an inventory of item slots with a title.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

import org.bukkit.Server;
import org.bukkit.entity.Player;

public class Inventory {
    private final Server server;
    public final Component title;
    public final ItemStack[] items;

    public Inventory(Server server, int size, Component title) { this.server = server; this.items = new ItemStack[size]; this.title = title; }
    public void setItem(int slot, ItemStack item) { items[slot] = item; }
    public void close() {
        for (Player p : server.getOnlinePlayers()) if (p.view != null && p.view.getTopInventory() == this) p.closeInventory();
    }
}
