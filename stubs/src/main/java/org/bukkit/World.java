// Stand-in for the Bukkit API (a Minecraft server): the one world; particles are only counted,
// and the server prints one summary line per type (count and centre) with flush().
package org.bukkit;

import java.io.PrintStream;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class World {
    /** Per particle type: count, then the sums of x, y and z. */
    private final Map<Particle, double[]> spawned = new LinkedHashMap<>();

    /**
     * Offsets and extra are ignored and nobody sees anything; only count and position are summed.
     */
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra) {
        double[] sums = spawned.computeIfAbsent(particle, p -> new double[4]);
        sums[0] += count;
        sums[1] += count * location.getX();
        sums[2] += count * location.getY();
        sums[3] += count * location.getZ();
    }

    void flush(PrintStream out) {
        spawned.forEach((particle, s) -> out.println(String.format(Locale.ROOT, "particles %s x%d around %.1f %.1f %.1f",
                particle, (long) s[0], s[1] / s[0], s[2] / s[0], s[3] / s[0])));
        spawned.clear();
    }
}
