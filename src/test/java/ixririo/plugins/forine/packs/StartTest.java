package ixririo.plugins.forine.packs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

public class StartTest extends ProxyTest {

    @Test
    public void enableWritesTheDefaultConfigLoadsItAndRegistersTheCommands() throws Exception {
        assertTrue(new File(dataFolder, "config.yml").isFile());
        assertEquals(new HashSet<>(Arrays.asList("vanilla", "skywars")), ((Map<?, ?>) state("packs")).keySet());
        assertEquals(new HashSet<>(Arrays.asList("hub")), state("hubs"));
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
            start("packs:\n  skywars:\n    url: u\n    hash: h\nhubs: []\nservers: {}\n");
            Thread.sleep(1250);
        } finally {
            System.setOut(out);
        }
        assertEquals(2, printed.toString("UTF-8").split("ПАК vanilla НЕ НАЙДЕН В КОНФИГЕ!", -1).length - 1);
    }

    @Test
    public void aModeWithAnUnknownPackIsRefused() throws Exception {
        writeConfig("packs:\n  vanilla:\n    url: u\n    hash: h\nhubs: []\nservers:\n  bedwars:\n    pack: bedwars\n");
        try {
            plugin.getClass().getMethod("loadConfig").invoke(plugin);
            throw new AssertionError("loaded");
        } catch (InvocationTargetException e) {
            assertEquals("Pack 'bedwars' for 'bedwars' not found", e.getCause().getMessage());
            assertTrue(e.getCause() instanceof IllegalArgumentException);
        }
    }
}
