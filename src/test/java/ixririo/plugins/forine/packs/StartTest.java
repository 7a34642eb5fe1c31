/*
 * Checks the plugin's start: the default config written and loaded with its packs, one game mode
 * and four commands, a repeated warning when vanilla is missing, and an error for a mode naming an
 * unknown pack.
 */
package ixririo.plugins.forine.packs;

import static org.junit.Assert.*;

import java.io.*;
import java.lang.reflect.InvocationTargetException;
import java.util.*;
import java.util.stream.Collectors;

import org.junit.Test;

public class StartTest extends ProxyTest {

    @Test
    public void enableWritesTheDefaultConfigLoadsItAndRegistersTheCommands() throws Exception {
        assertTrue(new File(dataFolder, "config.yml").isFile());
        assertEquals(new HashSet<>(Arrays.asList("vanilla", "skywars")), ((Map<?, ?>) state("packs")).keySet());
        assertEquals(1, ((List<?>) state("gameModes")).size());
        assertEquals(new HashSet<>(Arrays.asList("packs-reload", "pack", "res", "server")),
                proxy.getPluginManager().getCommands().stream().map(Map.Entry::getKey).collect(Collectors.toSet()));
    }

    @Test
    public void aConfigWithoutVanillaIsWarnedOfEvery500Ms() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            // start runs again inside the capture, so a new proxy comes up with this config and
            // prints into printed.
            start("packs: {}\nhubs: []\nservers: {}\n");
            Thread.sleep(1250);
        } finally {
            System.setOut(out);
        }
        // Each warning adds one piece to the split, so 3 pieces stand for two warnings within 1250
        // ms when a line end follows the last.
        assertEquals(3, printed.toString("UTF-8").split("ПАК vanilla НЕ НАЙДЕН В КОНФИГЕ!").length);
    }

    @Test
    public void aModeWithAnUnknownPackIsRefused() throws Exception {
        writeConfig("packs: {}\nhubs: []\nservers:\n  bedwars:\n    pack: bedwars\n");
        try {
            // loadConfig is called by reflection on the new config, so the
            // IllegalArgumentException it throws arrives wrapped in InvocationTargetException.
            plugin.getClass().getMethod("loadConfig").invoke(plugin);
            fail();
        } catch (InvocationTargetException e) {
            assertEquals(IllegalArgumentException.class, e.getCause().getClass());
        }
    }
}
