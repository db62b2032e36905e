// Stand-in for the Bukkit API (a Minecraft server): completes a command's last argument; null
// lets the server offer online player names.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
