// Stand-in for the Paper server API: an item's display name and lore.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;

public class ItemMeta {
    public Component name;
    public List<Component> lore = List.of();

    public void displayName(Component name) { this.name = name; }
    public void lore(List<Component> lore) { this.lore = lore; }
}
