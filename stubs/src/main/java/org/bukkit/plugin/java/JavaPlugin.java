// Stand-in for the Bukkit API (a Minecraft server): the base of a plug-in's main class. The
// server is set before the class is made, so getDataFolder() answers in field initialisers.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.List;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;

public abstract class JavaPlugin implements CommandExecutor, TabCompleter {
    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return null;
    }

    /** The server's own version writes config.yml; EnderTp keeps none. */
    public void saveConfig() {
    }

    public Server getServer() {
        return Bukkit.getServer();
    }

    /** Null for a command that plugin.yml does not declare. */
    public PluginCommand getCommand(String name) {
        return getServer().getPluginCommand(name);
    }

    /** plugins/NAME/ under the server's working directory. */
    public File getDataFolder() {
        // One folder per server here; Bukkit gives each plug-in its own folder when it is made.
        return getServer().getDataFolder();
    }
}
