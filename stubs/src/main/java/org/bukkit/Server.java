// Stand-in for the Paper server: loads a plug-in from its plugin.yml and runs its commands, events and tasks tick by tick.
package org.bukkit;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    public final World world = new World();
    public final Map<String, PluginCommand> commands = new HashMap<>();
    public final List<BossBar> bossBars = new ArrayList<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private JavaPlugin plugin;

    @SuppressWarnings("unchecked")
    public void load(ClassLoader loader) throws Exception {
        Map<String, Object> yml;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) { yml = new Yaml().load(in); }
        ((Map<String, Object>) yml.getOrDefault("commands", Map.of())).keySet().forEach(name -> commands.put(name, new PluginCommand()));
        plugin = (JavaPlugin) loader.loadClass((String) yml.get("main")).getConstructor().newInstance();
        plugin.server = this;
        plugin.onEnable();
    }

    public void shutdown() { plugin.onDisable(); }

    public void tick() {
        world.fullTime++;
        scheduler.tick();
    }

    public Player join(String name) { return players.computeIfAbsent(name, n -> new Player(this, n)); }
    public Player getPlayer(String name) { return players.get(name); }

    public void dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) sender.sendMessage("Unknown command: " + words[0]);
        else command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public Collection<Player> getOnlinePlayers() { return players.values(); }
    /**
     * Only players get the message; Bukkit's broadcast also reaches the console.
     */
    public void broadcastMessage(String message) { players.values().forEach(p -> p.sendMessage(message)); }
    /**
     * The holder is dropped, while Bukkit keeps it as the inventory's holder.
     */
    public Inventory createInventory(InventoryHolder holder, int size, Component title) { return new Inventory(this, size, title); }

    /**
     * Colour and style are ignored; a Bukkit boss bar keeps both.
     */
    public BossBar createBossBar(String title, BarColor color, BarStyle style) {
        BossBar bar = new BossBar(title);
        bossBars.add(bar);
        return bar;
    }

    public static String strip(String text) { return text.replaceAll("§.", ""); }
    public static String text(Component component) { return strip(((TextComponent) component).content()); }
}
