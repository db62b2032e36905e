/*
 * Bootstraps the plugin by keeping a per-player settings map keyed by player name, where each
 * entry holds a whitelist of names, an "enabled" flag and an "enabledWhitelist" flag. The map is
 * loaded from playerdata.json in the data folder, and that same map instance is handed to
 * TeleportCommand and TeleportListener so all three see each other's changes. Command execution is
 * delegated to TeleportCommand. Tab completion, default entries for joining players and writing
 * the map to disk on join and shutdown stay here.
 */
package com.lannevel;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lannevel.commands.TeleportCommand;
import com.lannevel.listeners.TeleportListener;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class EnderTp extends JavaPlugin implements Listener {
    private TeleportCommand teleportCommand;
    /**
     * Replaced wholesale by readConfigFile or createNewConfigFile, so any object holding a
     * reference must receive it only after loadConfig has run.
     */
    private Map<String, Map<String, Object>> configData = new HashMap<>();
    private final Gson gson = new Gson();
    private final File configFile = new File(getDataFolder(), "playerdata.json");

    @Override
    public void onEnable() {
        // The folder has to exist before loadConfig, otherwise createNewFile for playerdata.json
        // fails with an IOException.
        createDataFolderIfNotExist();

        getServer().getPluginManager().registerEvents(this, this);

        // Order matters: loadConfig swaps configData for a new map, and
        // initializeTeleportComponents then passes that final instance on; building the components
        // first would leave them holding the discarded map.
        loadConfig();
        initializeTeleportComponents();
        registerCommands();
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        String playerName = event.getPlayer().getName();
        // Only a first join creates an entry, with teleporting off (enabled false) and whitelist
        // mode on, and the file is rewritten at once.
        if (!configData.containsKey(playerName)) {
            Map<String, Object> defaultData = new HashMap<>();
            defaultData.put("whitelist", new ArrayList<String>());
            defaultData.put("enabled", false);
            defaultData.put("enabledWhitelist", true);
            configData.put(playerName, defaultData);
            saveConfig();
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return teleportCommand.handleCommand(sender, command, label, args);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // For endertp-permitir with one argument it suggests online players not yet on the
        // sender's whitelist, and for endertp-eliminar it suggests names already on it; returning
        // null leaves completion to Bukkit's default.
        if (sender instanceof Player) {
            if (command.getName().equalsIgnoreCase("endertp-permitir") && args.length == 1) {
                return filterAvailablePlayersFor((Player) sender, args[0]);
            } else if (command.getName().equalsIgnoreCase("endertp-eliminar")) {
                return filterWhitelistedPlayersFor((Player) sender, args[0]);
            }
        }
        return null;
    }

    @Override
    public void onDisable() {
        saveConfig();
    }

    private void createDataFolderIfNotExist() {
        if (!getDataFolder().exists()) {
            getDataFolder().mkdirs();
        }
    }

    private void initializeTeleportComponents() {
        teleportCommand = new TeleportCommand(configFile, configData);
        TeleportListener teleportListener = new TeleportListener(configData, this);
        getServer().getPluginManager().registerEvents(teleportListener, this);
    }

    /**
     * Example: with Alex, Bob and Cara online, sender Alex whose whitelist holds Bob, and input
     * "c", Alex is skipped as the sender and Bob as already listed, leaving [Cara].
     */
    private List<String> filterAvailablePlayersFor(Player player, String input) {
        List<String> playerNames = new ArrayList<>();
        for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
            if (!onlinePlayer.equals(player) && !isPlayerWhitelisted(onlinePlayer, player.getName())) {
                playerNames.add(onlinePlayer.getName());
            }
        }
        return filterListBasedOnInput(playerNames, input);
    }

    private List<String> filterWhitelistedPlayersFor(Player player, String input) {
        // Copia para no modificar la lista guardada al filtrar
        List<String> whitelist = new ArrayList<>(getWhitelistForPlayer(player));
        return filterListBasedOnInput(whitelist, input);
    }

    /**
     * Removes in place every name that does not start with input, ignoring case, and returns the
     * same list, so callers must pass a list they own; an empty input keeps every name.
     */
    private List<String> filterListBasedOnInput(List<String> list, String input) {
        list.removeIf(name -> !name.toLowerCase().startsWith(input.toLowerCase()));
        return list;
    }

    /**
     * True when ownerName's own stored whitelist contains player's name. False when ownerName
     * has no entry or no list.
     */
    private boolean isPlayerWhitelisted(Player player, String ownerName) {
        Map<String, Object> playerConfig = configData.get(ownerName);
        List<String> whitelist = playerConfig != null ? (List<String>) playerConfig.get("whitelist") : null;
        return whitelist != null && whitelist.contains(player.getName());
    }

    private List<String> getWhitelistForPlayer(Player player) {
        Map<String, Object> playerConfig = configData.get(player.getName());
        // Returns the live stored list rather than a copy, or an immutable empty list when the
        // player has no entry or no whitelist key.
        return playerConfig != null && playerConfig.containsKey("whitelist") ? (List<String>) playerConfig.get("whitelist") : Collections.emptyList();
    }

    private void registerCommands() {
        registerCommand("endertp-permitir");
        registerCommand("endertp-eliminar");
        registerCommand("endertp-deshabilitar");
        registerCommand("endertp-habilitar");
        registerCommand("endertp-deshabilitar-lista");
        registerCommand("endertp-habilitar-lista");
        registerCommand("endertp-listar");
    }

    private void registerCommand(String commandName) {
        // getCommand returns null for a name not declared in plugin.yml, so requireNonNull throws
        // and onEnable stops there.
        Objects.requireNonNull(getCommand(commandName)).setExecutor(this);
        Objects.requireNonNull(getCommand(commandName)).setTabCompleter(this);
    }

    @Override
    public void saveConfig() {
        // Overwrites the file with the whole map, every player included; an I/O failure is only
        // printed and not rethrown.
        try (FileWriter writer = new FileWriter(configFile)) {
            gson.toJson(configData, writer);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void loadConfig() {
        // A missing file is created empty, so the next load gets null from Gson and falls back to
        // an empty map.
        if (configFile.exists()) {
            readConfigFile();
        } else {
            createNewConfigFile();
        }
    }

    private void readConfigFile() {
        try (FileReader reader = new FileReader(configFile)) {
            Type type = new TypeToken<Map<String, Map<String, Object>>>() {}.getType();
            // This replaces configData with a new map built from the file, or an empty map when
            // the file is empty.
            configData = gson.fromJson(reader, type);
            if (configData == null) {
                configData = new HashMap<>();
            }
        } catch (IOException e) {
            // On a read failure configData keeps the map it already had.
            e.printStackTrace();
        }
    }

    private void createNewConfigFile() {
        try {
            configFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        configData = new HashMap<>();
    }
}
