// Stand-in for the Paper server's console: loads the plug-in jar, ticks 20 times a second and runs the lines read from standard input.
package org.bukkit;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.Component;

import org.bukkit.block.Biome;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class Console {
    private static final Server server = new Server();

    public static void main(String[] args) throws Exception {
        server.load(new URLClassLoader(new URL[]{Path.of(args[0]).toUri().toURL()}, Console.class.getClassLoader()));
        Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(() -> { synchronized (server) { try { server.tick(); } catch (Throwable e) { e.printStackTrace(); } } }, 50, 50, TimeUnit.MILLISECONDS);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            if (line.isBlank()) continue;
            synchronized (server) {
                try {
                    run(line.trim());
                } catch (RuntimeException e) {
                    System.out.println("Cannot use \"" + line.trim() + "\": " + e.getMessage());
                }
            }
        }
        synchronized (server) { server.shutdown(); }
        System.exit(0);
    }

    private static void run(String line) {
        String[] w = line.split("\\s+");
        World world = server.world;
        switch (w[0]) {
            case "join" -> System.out.println(server.join(w[1]).getName() + " joined");
            case "move" -> {
                List<String> flags = List.of(w).subList(5, w.length);
                player(w[1]).move(Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]), flags.contains("sprint"), flags.contains("sneak"), !flags.contains("air"));
            }
            case "set" -> world.getBlockAt(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3])).setType(Material.valueOf(w[4].toUpperCase(Locale.ROOT)));
            case "world" -> {
                switch (w[1]) {
                    case "time" -> world.fullTime = Long.parseLong(w[2]);
                    case "storm" -> world.storm = w[2].equals("on");
                    case "env" -> world.environment = World.Environment.valueOf(w[2].toUpperCase(Locale.ROOT));
                    case "biome" -> world.biome = Biome.valueOf(w[2].toUpperCase(Locale.ROOT));
                    default -> throw new IllegalArgumentException("no world setting " + w[1]);
                }
            }
            case "click" -> player(w[1]).click(Integer.parseInt(w[2]));
            case "close" -> player(w[1]).closeInventory();
            case "look" -> look(player(w[1]));
            case "as" -> server.dispatch(player(w[1]), line.split("\\s+", 3)[2]);
            default -> server.dispatch(message -> System.out.println("[console] " + Server.strip(message)), line);
        }
    }

    private static Player player(String name) {
        Player p = server.getPlayer(name);
        if (p == null) throw new IllegalArgumentException("no player " + name);
        return p;
    }

    private static void look(Player p) {
        String at = "[" + p.getName() + "] ";
        System.out.println(at + "action bar: " + p.actionBar);
        for (BossBar bar : server.bossBars) if (bar.players.contains(p)) System.out.printf("%sboss bar: %s (%.0f%%)%n", at, Server.strip(bar.title), bar.progress * 100);
        if (p.view == null) return;
        Inventory shown = p.view.getTopInventory();
        System.out.println(at + "shown: " + Server.text(shown.title));
        for (int i = 0; i < shown.items.length; i++) {
            ItemStack item = shown.items[i];
            if (item == null) continue;
            StringBuilder s = new StringBuilder(at + "slot " + i + ": " + item.type);
            if (item.getItemMeta().name != null) s.append(" ").append(Server.text(item.getItemMeta().name));
            for (Component lore : item.getItemMeta().lore) s.append(" | ").append(Server.text(lore));
            System.out.println(s);
        }
    }
}
