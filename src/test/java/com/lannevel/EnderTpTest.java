/*
 * Exercises the EnderTp plug-in end to end through the Server in stubs/. @BeforeEach starts a
 * server in a fresh temporary folder and loads the plug-in from the test class path. Each test
 * then types lines (join, quit, commands, tab, throw, look) and ticks through run(). Everything
 * players, console and server print goes to one buffer that run() clears first, so each assertion
 * sees only the output of its own lines. Saved state is checked by reading
 * plugins/EnderTp/playerdata.json with Gson, and tests that need a pending request build it with
 * steveThrows().
 */
package com.lannevel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import org.bukkit.Server;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives EnderTp through the stand-in server in stubs/, as players would. */
class EnderTpTest {
    /**
     * JUnit makes a new empty folder for every test, so no test sees another's data file.
     */
    @TempDir
    File dir;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Server server;

    /**
     * Each new Server becomes the one Bukkit.getServer() returns, so calling start() again
     * switches all later lines to the new server, which keeps the same folder.
     */
    @BeforeEach
    void start() throws Exception {
        server = new Server(dir, new PrintStream(out, true, StandardCharsets.UTF_8));
        // Reads plugin.yml from the test class path, makes the plug-in's main class and runs its
        // onEnable.
        server.load(getClass().getClassLoader());
    }

    /** Runs the typed lines, then the ticks, and returns what they printed. */
    private String run(int ticks, String... lines) {
        // Clearing first keeps output from earlier calls out of the result.
        out.reset();
        for (String line : lines) {
            server.run(line);
        }
        // Ticks take no wall-clock time, so run(20) is a game second for pearls and scheduled
        // tasks but not for anything timed by the clock; hence the sleep in the expiry test.
        for (int i = 0; i < ticks; i++) {
            server.tick();
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    private File file() {
        return new File(dir, "plugins/EnderTp/playerdata.json");
    }

    private Map<?, ?> entry(String name) throws Exception {
        // Gson reads the whole file as a map of player name to entry, with arrays as lists and
        // booleans as Boolean, so entries compare equal to List.of and Map.of values; a name with
        // no entry gives null.
        return (Map<?, ?>) new Gson().fromJson(Files.readString(file().toPath()), Map.class).get(name);
    }

    /** Alex (at 0 64 10, facing -x) and Steve enable EnderTp, Steve allows Alex, then the extra lines run and Steve throws a pearl; returns what a second of ticks prints. */
    private String steveThrows(String... more) {
        // Steve joins at the default 0 64 0 with yaw 0 (facing +z); Alex's five numbers are x y z
        // yaw pitch.
        run(0, "join Steve", "join Alex 0 64 10 90 0", "Steve /endertp-permitir Alex", "Steve /endertp-habilitar", "Alex /endertp-habilitar");
        run(0, more);
        // A default throw moves (0, 0, 1.5) a tick along Steve's facing, so after 20 ticks the
        // pearl is 30 blocks out on z.
        return run(20, "throw Steve");
    }

    @Test
    void startCreatesTheFileStopWritesTheMapAndTheNextStartReadsIt() throws Exception {
        // length() is 0 for a missing file as well as an empty one, so this only shows nothing was
        // written yet.
        assertEquals(0, file().length());
        // A second server on the same folder takes over; the first is never stopped.
        start();
        run(0, "join Steve", "join Alex", "Steve /endertp-permitir Alex");
        // With the file gone, what entry() reads next can only come from the write done at stop.
        assertTrue(file().delete());
        // The exact match shows onDisable printed nothing of its own.
        assertEquals("stopped\n", run(0, "stop"));
        assertEquals(List.of("Alex"), entry("Steve").get("whitelist"));
        // The third server has only the file to go on, so listing the offline Alex proves the map
        // was read back.
        start();
        assertTrue(run(0, "join Steve", "Steve /endertp-listar").contains("Steve: - Alex"));
    }

    @Test
    void firstJoinWritesDefaultsAndARejoinKeepsTheEntry() throws Exception {
        run(0, "join Steve");
        assertEquals(Map.of("whitelist", List.of(), "enabled", false, "enabledWhitelist", true), entry("Steve"));
        // After quit and join the flag is still true, so a join keeps an existing entry; entry()
        // reads it with no stop, so the change was already on disk.
        run(0, "Steve /endertp-habilitar", "quit Steve", "join Steve");
        assertEquals(true, entry("Steve").get("enabled"));
    }

    @Test
    void permitAddsAnOnlinePlayerAndRefusesTheRest() throws Exception {
        run(0, "join Steve", "join Alex");
        assertTrue(run(0, "Steve /endertp-permitir Alex").contains("Steve: Jugador Alex agregado a la lista de permitidos."));
        assertEquals(List.of("Alex"), entry("Steve").get("whitelist"));

        assertTrue(run(0, "Steve /endertp-permitir sTEVE").contains("No puedes agregarte a ti mismo"));
        assertTrue(run(0, "Steve /endertp-permitir Bob").contains("El jugador Bob no está en línea."));
        assertTrue(run(0, "Steve /endertp-permitir Alex").contains("El jugador Alex ya está en la lista de permitidos."));
        // Exactly the plugin.yml usage: the server prints it only when the executor returns false.
        assertEquals("Steve: /endertp-permitir <jugador>\n", run(0, "Steve /endertp-permitir"));
        assertEquals(List.of("Alex"), entry("Steve").get("whitelist"));
    }

    @Test
    void removeTakesANameOffTheList() throws Exception {
        run(0, "join Steve", "join Alex", "Steve /endertp-permitir Alex");
        assertTrue(run(0, "Steve /endertp-eliminar Alex").contains("Jugador Alex eliminado"));
        assertEquals(List.of(), entry("Steve").get("whitelist"));
        assertTrue(run(0, "Steve /endertp-eliminar Bob").contains("El jugador Bob no se encontraba en la lista de permitidos."));
    }

    @Test
    void enableAndDisableSetEnabled() throws Exception {
        run(0, "join Steve");
        assertTrue(run(0, "Steve /endertp-habilitar").contains("EnderTP habilitado."));
        assertEquals(true, entry("Steve").get("enabled"));
        assertTrue(run(0, "Steve /endertp-deshabilitar").contains("EnderTP deshabilitado."));
        assertEquals(false, entry("Steve").get("enabled"));
    }

    @Test
    void listModeCommandsSetEnabledWhitelist() throws Exception {
        run(0, "join Steve");
        assertTrue(run(0, "Steve /endertp-deshabilitar-lista").contains("Lista blanca de EnderTP deshabilitada."));
        assertEquals(false, entry("Steve").get("enabledWhitelist"));
        assertTrue(run(0, "Steve /endertp-habilitar-lista").contains("Lista blanca de EnderTP habilitada."));
        assertEquals(true, entry("Steve").get("enabledWhitelist"));
    }

    @Test
    void listShowsTheNamesOrSaysItIsEmpty() {
        assertTrue(run(0, "join Steve", "Steve /endertp-listar").contains("Steve: No hay jugadores en la lista de permitidos."));
        // Each line a player receives is printed with their name before it and colour codes
        // removed.
        assertTrue(run(0, "join Alex", "Steve /endertp-permitir Alex", "Steve /endertp-listar").contains("Steve: Jugadores permitidos:\nSteve: - Alex\n"));
    }

    @Test
    void consoleGetsTheUsageAndNothingIsWritten() {
        // The usage means the executor returned false for a sender that is not a player.
        assertEquals("CONSOLE: /endertp-habilitar\n", run(0, "/endertp-habilitar"));
        assertEquals(0, file().length());
    }

    @Test
    void tabCompletionOffersWhomTheSenderCanAddOrRemove() {
        run(0, "join Steve", "join Alex", "join Bob", "join Carl", "Steve /endertp-permitir Alex", "Bob /endertp-permitir Steve");
        // Steve himself and Alex, already on his list, are left out; Bob's list holding Steve
        // plays no part.
        assertEquals("completions: [Bob, Carl]\n", run(0, "tab Steve endertp-permitir"));
        assertEquals("completions: [Bob]\n", run(0, "tab Steve endertp-permitir b"));
        run(0, "Steve /endertp-permitir Carl");
        // Removal offers names from Steve's list (Alex, Carl) that start with the typed "c".
        assertEquals("completions: [Carl]\n", run(0, "tab Steve endertp-eliminar c"));
        assertTrue(run(0, "Steve /endertp-listar").contains("- Alex"));
    }

    @Test
    void aLongThrowIsARequestToTheAllowedPlayers() {
        // Steve's list is Alex and Carl, but Carl leaves before the throw; Bob is online yet on no
        // list.
        String notified = steveThrows("join Bob", "join Carl", "Steve /endertp-permitir Carl", "quit Carl");
        assertTrue(notified.startsWith("Steve: Has lanzado una enderpearl.\n"), notified);
        assertTrue(notified.contains("Alex: ¡Steve ha lanzado una enderpearl!") && !notified.contains("Bob:"), notified);
        // One more tick lets a pearl removed during the last tick leave server.pearls.
        run(1);
        assertTrue(server.pearls.isEmpty());
        // With the list off, Bob is told too, though he never enabled EnderTp nor was allowed.
        notified = run(20, "Steve /endertp-deshabilitar-lista", "throw Steve");
        assertTrue(notified.contains("Alex: ¡Steve ha lanzado") && notified.contains("Bob: ¡Steve ha lanzado"), notified);
        assertFalse(notified.contains("Steve: ¡Steve"));
    }

    @Test
    void aDisabledThrowerOrAShortThrowMakesNoRequest() throws Exception {
        run(0, "join Steve", "join Alex", "Steve /endertp-permitir Alex");
        assertEquals("", run(20, "throw Steve"));
        run(0, "Steve /endertp-habilitar", "Alex /endertp-habilitar");
        // At 0.25 a tick the pearl covers only 5.25 blocks in 21 ticks, against 30 for a default
        // throw in 20.
        assertEquals("Steve: Has lanzado una enderpearl.\n", run(21, "throw Steve 0.25"));
        // The disabled throw's pearl and this one are both still in flight.
        assertEquals(2, server.pearls.size());
        assertEquals("", run(0, "look Alex 0 -90"));
        // Players online before the plug-in starts have no entry, and count as disabled.
        server = new Server(dir, new PrintStream(out, true, StandardCharsets.UTF_8));
        run(0, "join Bob", "join Carl");
        // Loading after the joins means the plug-in gets no PlayerJoinEvent for Bob or Carl.
        server.load(getClass().getClassLoader());
        assertEquals("", run(20, "throw Bob", "look Carl 0 -90"));
    }

    @Test
    void anAllowedPlayerLookingUpPullsTheThrowerInFrontOfThem() {
        steveThrows();
        // Alex faces -x (yaw 90) and looks nearly straight up (pitch -85).
        String accepted = run(0, "look Alex 90 -85");
        // The World sums spawns, so this is 720 leaves in all, centred one block above Steve's
        // feet.
        assertTrue(accepted.startsWith("Alex: ¡Solicitud aceptada!\nSteve: ¡Te has teletransportado a Alex!\n"
                + "particles CHERRY_LEAVES x720 around -4.0 65.0 10.0\n"), accepted);
        // Steve lands 4 blocks along Alex's yaw with pitch ignored: at pitch -85 the full
        // direction's x is only about -0.087, so 4 of it would give -0.35. Yaw 270 faces +x, back
        // at Alex.
        assertEquals("Steve is at -4.0 64.0 10.0, yaw 270.0, pitch 0.0\n", run(0, "where Steve"));
    }

    @Test
    void onlyAnAllowedPlayerWithoutARequestOfTheirOwnAccepts() {
        steveThrows("join Bob", "join Carl", "Steve /endertp-permitir Carl", "Bob /endertp-habilitar", "Carl /endertp-habilitar");
        run(20, "throw Carl");
        // Bob is not on Steve's list and Carl has a pending request of his own, so neither
        // accepts.
        assertEquals("", run(0, "look Bob 0 -90", "look Carl 0 -90"));
        assertTrue(run(0, "look Alex 0 -90").contains("Alex: ¡Solicitud aceptada!"));
    }

    @Test
    void aRequestExpiresAfterTenSecondsAndSoDoesTheAccepterCooldown() throws Exception {
        steveThrows();
        assertTrue(run(0, "look Alex 90 -90").contains("¡Solicitud aceptada!"));
        run(20, "throw Steve");
        // Alex accepted a moment ago, so this request is not taken yet.
        assertEquals("", run(20, "look Alex 90 -90"));
        // Only a real ten-second wait lets both the request and Alex's cooldown run out.
        Thread.sleep(10_000);
        assertTrue(run(20).contains("Steve: ¡Nadie aceptó tu solicitud a tiempo!"));
        run(20, "throw Steve");
        assertTrue(run(0, "look Alex 90 -90").contains("¡Solicitud aceptada!"));
    }
}
