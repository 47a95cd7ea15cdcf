// Stand-in for the Paper server API: the base class of a plug-in that the server loads from its plugin.yml.
package org.bukkit.plugin.java;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;

public class JavaPlugin extends Plugin {
    public Server server;

    public Server getServer() { return server; }
    public PluginCommand getCommand(String name) { return server.commands.get(name); }
    public void onEnable() {}
    public void onDisable() {}
}
