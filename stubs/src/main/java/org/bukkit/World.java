// Stand-in for the Paper server API: one world of blocks, one biome, its time and weather.
package org.bukkit;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Biome;
import org.bukkit.block.Block;

public class World {
    public enum Environment { NORMAL, NETHER, THE_END }

    public long fullTime;
    public boolean storm;
    public Environment environment = Environment.NORMAL;
    public Biome biome = Biome.PLAINS;
    private final Map<List<Integer>, Block> blocks = new HashMap<>();

    public Block getBlockAt(int x, int y, int z) {
        // Unset blocks read as grass below y 64 and air above, with no terrain generated.
        return blocks.computeIfAbsent(List.of(x, y, z), k -> new Block(this, x, y, z, y < 64 ? Material.GRASS_BLOCK : Material.AIR));
    }
    public long getTime() { return fullTime % 24000; }
    public long getFullTime() { return fullTime; }
    public boolean hasStorm() { return storm; }
    public Environment getEnvironment() { return environment; }
    public Location getSpawnLocation() { return new Location(this, 0, 64, 0); }
}
