// Stand-in for the Paper server API: a few biomes, one for each of MelriRex's biome checks.
package org.bukkit.block;

import java.util.Locale;

import org.bukkit.NamespacedKey;

public enum Biome {
    PLAINS, OCEAN, JUNGLE, MEADOW, MUSHROOM_FIELDS, SWAMP;

    public NamespacedKey getKey() { return new NamespacedKey(name().toLowerCase(Locale.ROOT)); }
}
