// Stand-in for the Paper server API: an online player; what it is told is kept in log and printed as [name] ...
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class Player extends HumanEntity implements CommandSender {
    private final Server server;
    private final String name;
    private final UUID id;
    private Location location;
    private boolean onGround = true, sprinting, sneaking;
    public final List<String> log = new ArrayList<>();
    public String actionBar = "";
    public InventoryView view;

    public Player(Server server, String name) {
        this.server = server;
        this.name = name;
        this.id = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
        this.location = server.world.getSpawnLocation();
    }

    public UUID getUniqueId() { return id; }
    public String getName() { return name; }
    public Location getLocation() { return location; }
    public boolean isOnGround() { return onGround; }
    public boolean isSprinting() { return sprinting; }
    public boolean isSneaking() { return sneaking; }
    @Override public void sendMessage(String message) { tell(message); }
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) { tell("title: " + title + " / " + subtitle); }
    public void playSound(Location at, Sound sound, float volume, float pitch) { tell("sound: " + sound); }
    public void sendActionBar(Component bar) { actionBar = Server.text(bar); }

    public void openInventory(Inventory inventory) {
        closeInventory();
        view = new InventoryView(inventory);
    }

    public void closeInventory() {
        if (view == null) return;
        Inventory closed = view.getTopInventory();
        view = null;
        server.getPluginManager().callEvent(new InventoryCloseEvent(this, closed));
    }

    public void move(double x, double y, double z, boolean sprinting, boolean sneaking, boolean onGround) {
        this.sprinting = sprinting;
        this.sneaking = sneaking;
        this.onGround = onGround;
        location = new Location(server.world, x, y, z);
        // The location changes before the event and cannot be undone, while Bukkit's
        // PlayerMoveEvent carries the old location and can cancel the move.
        server.getPluginManager().callEvent(new PlayerMoveEvent(this, location));
    }

    public void click(int slot) {
        if (view == null || slot < 0 || slot >= view.getTopInventory().items.length) throw new IllegalArgumentException(name + " is shown no slot " + slot);
        // No items move whatever listeners do, so cancelling the click changes nothing here.
        server.getPluginManager().callEvent(new InventoryClickEvent(this, view, slot));
    }

    private void tell(String text) {
        log.add(Server.strip(text));
        System.out.println("[" + name + "] " + log.get(log.size() - 1));
    }
}
