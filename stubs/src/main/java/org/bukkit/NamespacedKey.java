// Stand-in for the Paper server API: the key of a namespaced key, such as plains of minecraft:plains.
package org.bukkit;

public class NamespacedKey {
    private final String key;

    public NamespacedKey(String key) { this.key = key; }
    public String getKey() { return key; }
}
