// Stand-in for the Bukkit API (a Minecraft server): a command declared in plugin.yml.
package org.bukkit.command;

public class PluginCommand extends Command {
    public final String usage;
    /**
     * Null until set; Bukkit's defaults to the owning plug-in.
     */
    public CommandExecutor executor;
    public TabCompleter tabCompleter;

    public PluginCommand(String name, String usage) {
        super(name);
        this.usage = usage;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter tabCompleter) {
        this.tabCompleter = tabCompleter;
    }
}
