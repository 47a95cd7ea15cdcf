// Stand-in for the Paper server API: one block of a world.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.World;

public class Block {
    private final World world;
    private final int x, y, z;
    private Material type;

    public Block(World world, int x, int y, int z, Material type) { this.world = world; this.x = x; this.y = y; this.z = z; this.type = type; }
    public Material getType() { return type; }
    public void setType(Material type) { this.type = type; }
    public Block getRelative(int dx, int dy, int dz) { return world.getBlockAt(x + dx, y + dy, z + dz); }
    /**
     * Every block reports the world's single biome, whatever its position.
     */
    public Biome getBiome() { return world.biome; }
}
