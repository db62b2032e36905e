package com.lannevel.listeners;

import com.lannevel.EnderTp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.entity.EnderPearl;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

/**
 * A thrown ender pearl becomes a teleport request. If the pearl is 6 or more blocks from the
 * thrower after one second, it is removed and the thrower waits up to 10 seconds. The first
 * allowed player who looks almost straight up pulls the thrower 4 blocks in front of them.
 */
public class TeleportListener implements Listener {

    private final Map<String, Map<String, Object>> configData;
    /**
     * Keyed by thrower UUID, with the request time in ms as the value. There is at most one
     * request per thrower, and a new throw resets its time.
     */
    private final Map<UUID, Long> pendingRequests = new HashMap<>(); // Para almacenar las solicitudes pendientes
    /**
     * Keyed by the accepting player's UUID, with the time of their last accept in ms.
     */
    private final Map<UUID, Long> acceptCooldowns = new HashMap<>();  // Para manejar el cooldown de aceptación
    private final EnderTp plugin; // Referencia al plugin principal

    /**
     * Milliseconds, compared against System.currentTimeMillis().
     */
    private static final long REQUEST_DURATION = 10000; // Duración de la solicitud 10 segundos
    private static final long ACCEPT_COOLDOWN_DURATION = 10000; // Duración del cooldown 10 segundos

    public TeleportListener(Map<String, Map<String, Object>> configData, EnderTp plugin) {
        this.configData = configData;
        this.plugin = plugin;

        // Tarea periódica para eliminar solicitudes expiradas
        new BukkitRunnable() {
            @Override
            public void run() {
                // Runs on the main thread every 20 ticks, the same thread as the event handlers. A
                // request made at t=0 is dropped on the first run at or after t=10000, so it lives
                // about 10 to 11 seconds. Offline throwers are dropped without a message.
                long currentTime = System.currentTimeMillis();
                pendingRequests.entrySet().removeIf(entry -> {
                    if (currentTime - entry.getValue() >= REQUEST_DURATION) {
                        // Enviar mensaje al jugador notificándole que no se aceptó la enderpearl
                        Player player = Bukkit.getPlayer(entry.getKey());
                        if (player != null) {
                            player.sendMessage(ChatColor.RED + "¡Nadie aceptó tu solicitud a tiempo!");
                        }
                        return true;
                    }
                    return false;
                });
            }
        }.runTaskTimer(plugin, 0, 20); // Ejecutar cada segundo (20 ticks)
    }

    @EventHandler
    public void onPlayerLaunchEnderpearl(ProjectileLaunchEvent event) {
        // Only pearls thrown by players count; other projectiles are ignored.
        if (event.getEntity().getShooter() instanceof Player && event.getEntity() instanceof EnderPearl) {
            Player shooter = (Player) event.getEntity().getShooter();

            Map<String, Object> shooterConfig = configData.get(shooter.getName());
            boolean enabled = shooterConfig != null && (boolean) shooterConfig.get("enabled");
            if (!enabled) {
                return;
            }

            if (shooterConfig != null) {

                // Read at throw time, so changing the setting during the one-second delay does not
                // change who is notified.
                boolean enabledWhitelist = (boolean) shooterConfig.get("enabledWhitelist");
                // Mostrar al jugador que ha lanzado la enderpearl
                shooter.sendMessage(ChatColor.DARK_AQUA + "Has lanzado una enderpearl.");

                // Comprobar tras un retraso la distancia recorrida por la enderpearl
                Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, () -> {
                    // The same pearl entity is checked 20 ticks after launch.
                    EnderPearl pearl = (EnderPearl) event.getEntity();

                    // Distance is measured from where the thrower is now. Below 6 blocks the pearl
                    // is left alone and lands normally.
                    if(pearl.getLocation().distance(shooter.getLocation()) < 6) return;

                    // Eliminar la enderpearl del mundo
                    pearl.remove();

                    // Guardar la solicitud pendiente
                    pendingRequests.put(shooter.getUniqueId(), System.currentTimeMillis());

                    // Notificar a los jugadores de la lista blanca, o a todos si está deshabilitada
                    if (enabledWhitelist) {
                        List<String> whitelist = (List<String>) shooterConfig.get("whitelist");
                        // Only online names from the thrower's list are notified, and never the
                        // thrower.
                        for (String whitelistedPlayerName : whitelist) {
                            Player whitelistedPlayer = Bukkit.getPlayer(whitelistedPlayerName);
                            if (whitelistedPlayer != null && !whitelistedPlayer.equals(shooter)) {
                                whitelistedPlayer.sendMessage(ChatColor.DARK_PURPLE + "¡" + shooter.getName() + " ha lanzado una enderpearl!");
                            }
                        }
                    } else {
                        // With whitelist mode off, everyone online except the thrower is notified.
                        for (Player player : Bukkit.getOnlinePlayers()) {
                            if (!player.equals(shooter)) {
                                player.sendMessage(ChatColor.DARK_PURPLE + "¡" + shooter.getName() + " ha lanzado una enderpearl!");
                            }
                        }
                    }
                }, 20L); // Retraso de 1 segundo (20 ticks)
            }
        }
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        Player playerB = event.getPlayer();

        // Verificar si el jugador B tiene activado EnderTP
        Map<String, Object> acceptConfig = configData.get(playerB.getName());
        // Runs on every move event, including turning the head without walking.
        boolean enabled = acceptConfig != null && (boolean) acceptConfig.get("enabled");
        if (!enabled) {
            return;
        }

        // Verificar si el jugador B ha lanzado una enderpearl
        if(pendingRequests.containsKey(playerB.getUniqueId())){
            // A player with a pending request of their own cannot accept anyone else's.
            return;
        }

        // Verificar si el jugador B está en cooldown
        Long cooldownStart = acceptCooldowns.get(playerB.getUniqueId());
        // For 10 seconds after accepting, further look-ups are ignored. An accept at t=0 allows
        // the next one at t=10000.
        if (cooldownStart != null && System.currentTimeMillis() - cooldownStart < ACCEPT_COOLDOWN_DURATION) {
            return; // Si está en cooldown, no hacer nada
        }

        // Verificar si el pitch del jugador B es menor a -80 grados
        if (playerB.getLocation().getPitch() < -80) {
            // A pitch below -80 means looking almost straight up. Requests are visited in HashMap
            // order, so which of several requesters is taken first is not fixed.
            for (UUID requesterId : pendingRequests.keySet()) {
                Player playerA = Bukkit.getPlayer(requesterId);
                // Offline requesters stay in the map until the timer removes them.
                if (playerA == null) continue;

                Map<String, Object> shooterConfig = configData.get(playerA.getName());
                if (shooterConfig == null) continue;

                boolean enabledWhitelist = (boolean) shooterConfig.get("enabledWhitelist");
                List<String> whitelist = (List<String>) shooterConfig.get("whitelist");

                // Verificar si solo la lista blanca está habilitada y si Player B no está en ella
                if (enabledWhitelist && !whitelist.contains(playerB.getName())) {
                    continue; // Si no está en la lista blanca, saltar este jugador
                }

                // Si no está el modo de lista habilitado o playerB si está en la lista, se cumplen las condiciones para teletransportar

                playerB.sendMessage(ChatColor.GREEN + "¡Solicitud aceptada!");

                // Cambiar el pitch del jugador B a 0 grados (mirar al frente)
                Location locationPlayerB = playerB.getLocation();
                // B's view is levelled first so the 4-block offset below runs horizontally instead
                // of mostly upward.
                locationPlayerB.setPitch(0);
                playerB.teleport(locationPlayerB);

                // Calcular el vector de dirección a partir del yaw y pitch
                Vector direction = playerB.getLocation().getDirection().multiply(4);

                // Calcular la ubicación de teletransporte a cuatro bloques delante del jugador B
                Location teleportLocationPlayerA = playerB.getLocation().add(direction);

                // Teletransportar al jugador A delante del jugador B
                playerA.teleport(teleportLocationPlayerA);

                // Modificar el yaw y pitch del jugador A
                float newYawPlayerA = (playerB.getLocation().getYaw() - 180) % 360;
                // Java's % keeps the sign, so negative results are wrapped into 0 to 360. B's yaw
                // 90 gives -90, which becomes 270, so A faces B.
                if (newYawPlayerA < 0) {
                    newYawPlayerA += 360;
                }

                Location locationPlayerA = playerA.getLocation();
                locationPlayerA.setYaw(newYawPlayerA);
                // B was set to pitch 0 above, so this is normally 0.
                locationPlayerA.setPitch(-playerB.getLocation().getPitch()); // Invertir el pitch

                // This second teleport only changes facing; the position is the one reached above.
                playerA.teleport(locationPlayerA);

                // Avisar al jugador A del teletransporte
                playerA.sendMessage(ChatColor.GREEN + "¡Te has teletransportado a " + playerB.getName() + "!");

                // Eliminar la solicitud pendiente
                pendingRequests.remove(requesterId);

                // Efecto de teletransportación
                playTeleportEffect(playerA.getLocation(), false);

                // Activar el cooldown para el jugador B
                acceptCooldowns.put(playerB.getUniqueId(), System.currentTimeMillis());

                // Returning right after pendingRequests.remove also ends the keySet loop, which
                // must not keep iterating after the map is modified.
                return; // Terminar después de teletransportar a uno
            }
        }
    }

    /**
     * Mutates the given location by raising it one block, so callers pass a fresh copy. True
     * selects portal particles and false selects cherry leaves; only false is used here.
     */
    private void playTeleportEffect(Location location, boolean typeParticle) {
        // Elevar la ubicación inicial en el eje Y por un bloque
        location.setY(location.getY() + 1);  // Subir 1 bloque en el eje Y

        // Radio del círculo
        double radius = 1.5; // Radio del círculo original
        // 72 ring points of radius 1.5, one every 5 degrees.
        for (int i = 0; i < 360; i += 5) {
            double angle1 = Math.toRadians(i); // Convertir el ángulo a radianes
            double x1 = Math.cos(angle1) * radius; // Coordenada X del círculo principal
            double z1 = Math.sin(angle1) * radius; // Coordenada Z del círculo principal

            // Crear puntas alrededor de cada punto del círculo, separadas 90 grados
            for (int j = 0; j < 10; j++) {
                // j runs from 0 to 9, so the angles 0, 90, 180 and 270 repeat. That gives 10
                // particles per ring point at 0.2 offsets, 720 in all.
                double angle2 = Math.toRadians(j * 90); // Dividir el círculo en 4 puntas
                double radiusPoint = 0.2; // Radio de la punta (más pequeño que el círculo principal)
                double x2 = Math.cos(angle2) * radiusPoint; // Coordenada X de la punta
                double z2 = Math.sin(angle2) * radiusPoint; // Coordenada Z de la punta

                // Agregar la variación de la punta a la posición del círculo principal
                location.add(x1 + x2, 0, z1 + z2); // Añadir las puntas a la ubicación

                // Generar las partículas en la nueva ubicación basada en el tipo de partícula

                if (typeParticle) {
                    Objects.requireNonNull(location.getWorld()).spawnParticle(Particle.PORTAL, location, 1, 0, 0, 0, 7); // Partícula de portal
                } else {
                    Objects.requireNonNull(location.getWorld()).spawnParticle(Particle.CHERRY_LEAVES, location, 1, 0, 0, 0, 2); // Partícula de hojas de cerezo
                }

                // Restar la variación para volver al punto del círculo principal
                location.subtract(x1 + x2, 0, z1 + z2);
            }
        }
    }
}
