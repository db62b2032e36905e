/*
 * Handles the seven endertp commands for a player sender. For each one it fetches or creates the
 * sender's entry in the settings map shared with EnderTp and TeleportListener, then changes the
 * entry's whitelist or flags. After each successful change it rewrites playerdata.json with the
 * full map. handleCommand picks the handler by command name, the handlers use getPlayerData and
 * getOrCreateWhitelist for lookups and savePlayerData for persistence, and each one replies to the
 * player in chat.
 */
package com.lannevel.commands;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class TeleportCommand {
    private final Gson gson = new Gson();
    private final Type type = new TypeToken<Map<String, Map<String, Object>>>(){}.getType();
    private Map<String, Map<String, Object>> configData;
    private final File configFile;

    /**
     * Keeps the caller's map by reference, so edits made here are seen by EnderTp.saveConfig and
     * TeleportListener without reloading.
     */
    public TeleportCommand(File configFile, Map<String, Map<String, Object>> sharedConfigData) {
        this.configFile = configFile;
        this.configData = sharedConfigData;
    }

    private void loadConfig() {
        try (FileReader reader = new FileReader(configFile)) {
            configData = gson.fromJson(reader, type);
            if (configData == null) {
                configData = new HashMap<>();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void saveConfig() {
        // Truncates and rewrites the whole file; any exception is printed and swallowed, so the
        // in-memory change stays even when the write fails.
        try (FileWriter writer = new FileWriter(configFile)) {
            gson.toJson(configData, writer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void savePlayerData(Player player, Map<String, Object> playerData) {
        // playerData is normally the very map already stored under this name, so the put changes
        // nothing then; the whole map is rewritten either way.
        configData.put(player.getName(), playerData);
        saveConfig();
    }

    public boolean handleCommand(CommandSender sender, Command command, String label, String[] args) {
        // Non-player senders such as the console get false, which makes Bukkit print the command's
        // usage text.
        if (!(sender instanceof Player)) return false;

        Player player = (Player) sender;
        // Called before dispatch, so any command, even endertp-listar, inserts a default entry for
        // a sender who has none; that entry reaches disk only when a handler saves.
        Map<String, Object> playerData = getPlayerData(player);

        String commandName = command.getName().toLowerCase();
        switch (commandName) {
            case "endertp-permitir":
                return handlePermitCommand(player, args, playerData);
            case "endertp-eliminar":
                return handleRemoveCommand(player, args, playerData);
            case "endertp-habilitar":
                return handleToggleCommand(player, true, playerData);
            case "endertp-deshabilitar":
                return handleToggleCommand(player, false, playerData);
            case "endertp-habilitar-lista":
                return handleWhitelistToggleCommand(player, true, playerData);
            case "endertp-deshabilitar-lista":
                return handleWhitelistToggleCommand(player, false, playerData);
            case "endertp-listar":
                return handleListCommand(player);
        }

        return false;
    }


    private boolean handlePermitCommand(Player player, String[] args, Map<String, Object> playerData) {
        // Exactly one argument is required; any other count returns false and shows the usage
        // text.
        if (args.length != 1) return false;
        String targetPlayerName = args[0];

        // This self-check ignores case, while the duplicate check below and removal compare names
        // exactly.
        if (player.getName().equalsIgnoreCase(targetPlayerName)) {
            player.sendMessage(ChatColor.RED + "No puedes agregarte a ti mismo a la lista de permitidos.");
            return true;
        }

        // The target must be online right now, and the stored entry is the argument exactly as
        // typed.
        Player targetPlayer = Bukkit.getPlayer(targetPlayerName);
        if (targetPlayer == null) {
            player.sendMessage(ChatColor.RED + "El jugador " + ChatColor.GOLD + targetPlayerName + " no está en línea.");
            return true;
        }

        List<String> whitelist = getOrCreateWhitelist(playerData);

        if (whitelist.contains(targetPlayerName)) {
            player.sendMessage(ChatColor.RED + "El jugador " + ChatColor.GOLD + targetPlayerName + " ya está en la lista de permitidos.");
            return true;
        }

        whitelist.add(targetPlayerName);
        playerData.put("whitelist", whitelist);
        savePlayerData(player, playerData);
        player.sendMessage(ChatColor.GREEN + "Jugador " + ChatColor.GOLD + targetPlayerName + " agregado a la lista de permitidos.");

        return true;
    }

    private boolean handleRemoveCommand(Player player, String[] args, Map<String, Object> playerData) {
        if (args.length != 1) return false;
        String targetPlayerName = args[0];

        List<String> whitelist = getOrCreateWhitelist(playerData);
        // List.remove(Object) drops the first exact, case-sensitive match; nothing is written when
        // no entry matched.
        boolean removed = whitelist.remove(targetPlayerName);
        if (removed) {
            savePlayerData(player, playerData);
            player.sendMessage(ChatColor.GREEN + "Jugador " + ChatColor.GOLD + targetPlayerName + " eliminado de la lista de permitidos.");
        } else {
            player.sendMessage(ChatColor.RED + "El jugador " + ChatColor.GOLD + targetPlayerName + " no se encontraba en la lista de permitidos.");
        }
        return true;
    }

    private boolean handleToggleCommand(Player player, boolean enable, Map<String, Object> playerData) {
        // Stores a Boolean that TeleportListener reads both when this player throws a pearl and
        // when this player tries to accept one.
        playerData.put("enabled", enable);
        savePlayerData(player, playerData);
        player.sendMessage(ChatColor.GREEN + "EnderTP " + (enable ? "habilitado." : "deshabilitado."));
        return true;
    }

    private boolean handleListCommand(Player player) {
        // getPlayerData returns the same map handleCommand already fetched, so no second entry is
        // made; listing never saves.
        List<String> whitelist = getOrCreateWhitelist(getPlayerData(player));
        if (whitelist.isEmpty()) {
            player.sendMessage(ChatColor.RED + "No hay jugadores en la lista de permitidos.");
        } else {
            player.sendMessage(ChatColor.GREEN + "Jugadores permitidos:");
            for (String name : whitelist) {
                player.sendMessage(ChatColor.GOLD + "- " + name);
            }
        }
        return true;
    }

    // Función para habilitar/deshabilitar el uso de EnderTP solo para jugadores en la lista
    private boolean handleWhitelistToggleCommand(Player player, boolean enable, Map<String, Object> playerData) {
        // TeleportListener reads this flag to choose between notifying and accepting only
        // whitelisted names or every online player.
        playerData.put("enabledWhitelist", enable);
        savePlayerData(player, playerData);
        player.sendMessage(ChatColor.GREEN + "Lista blanca de EnderTP " + (enable ? "habilitada." : "deshabilitada."));
        return true;
    }

    private Map<String, Object> getPlayerData(Player player) {
        // computeIfAbsent inserts these defaults only when the name has no entry yet; unlike the
        // join defaults in EnderTp, enabled starts true here, so the starting value depends on
        // which code created the entry first.
        return configData.computeIfAbsent(player.getName(), k -> {
            Map<String, Object> newPlayerData = new HashMap<>();
            newPlayerData.put("whitelist", new ArrayList<String>());
            newPlayerData.put("enabled", true);
            newPlayerData.put("enabledWhitelist", true);
            return newPlayerData;
        });
    }

    private List<String> getOrCreateWhitelist(Map<String, Object> playerData) {
        // Unchecked cast of whatever the map holds, either the ArrayList from the defaults or the
        // list Gson built on load; a missing key gets a new empty list stored back, so later adds
        // land in the map.
        List<String> whitelist = (List<String>) playerData.get("whitelist");
        if (whitelist == null) {
            whitelist = new ArrayList<>();
            playerData.put("whitelist", whitelist);
        }
        return whitelist;
    }
}
