// Stand-in for the Paper server API: a boss bar with its title, progress and the players who see it.
package org.bukkit.boss;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

public class BossBar {
    public String title;
    public double progress = 1.0;
    public final List<Player> players = new ArrayList<>();

    public BossBar(String title) { this.title = title; }
    public void addPlayer(Player p) { if (!players.contains(p)) players.add(p); }
    public void removeAll() { players.clear(); }
    public void setTitle(String title) { this.title = title; }
    /**
     * No 0 to 1 range check, unlike Bukkit, which throws.
     */
    public void setProgress(double progress) { this.progress = progress; }
}
