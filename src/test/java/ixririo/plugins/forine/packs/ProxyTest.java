package ixririo.plugins.forine.packs;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.UserConnection;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.protocol.DefinedPacket;

/**
 * Runs the plugin jar on a new stand-in proxy for each test. The plugin's classes are loaded by the proxy's
 * PluginManager alone, so tests reach them through the API, the stand-in and reflection.
 */
public abstract class ProxyTest {

    static final String VANILLA = "http://packs.example/vanilla.zip 0a1b2c3d4e5f60718293a4b5c6d7e8f901234567";
    static final String SKYWARS = "http://packs.example/skywars.zip 89abcdef0123456789abcdef0123456789abcdef";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected File dataFolder;
    protected BungeeCord proxy;
    protected Plugin plugin;

    @Before
    public void start() throws Exception {
        start(null);
    }

    /**
     * Starts the plugin on a new proxy, with the given config.yml in its data folder, or none.
     */
    protected void start(String config) throws Exception {
        Field instance = ProxyServer.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);

        File plugins = folder.newFolder();
        Files.copy(new File("target/ForineResourcepacks.jar").toPath(), new File(plugins, "ForineResourcepacks.jar").toPath());
        dataFolder = new File(plugins, "ForineResourcepacks");
        if (config != null)
            writeConfig(config);

        proxy = new BungeeCord(plugins);
        proxy.start();
        plugin = proxy.getPluginManager().getPlugin("ForineResourcepacks");
    }

    protected void writeConfig(String config) throws Exception {
        dataFolder.mkdir();
        Files.write(new File(dataFolder, "config.yml").toPath(), config.getBytes(StandardCharsets.UTF_8));
    }

    protected Object state(String name) throws Exception {
        Field field = plugin.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(plugin);
    }

    /**
     * A player joined at the hub, whose next switches are sent after 10 ms.
     */
    protected UserConnection join(String name, int protocolVersion) {
        return proxy.join(name, protocolVersion, "hub");
    }

    /**
     * The url and hash of each pack sent to the player, read as the client reads them.
     */
    protected static List<String> packs(UserConnection player) {
        List<String> packs = new ArrayList<>();
        for (byte[] packet : player.getPackets()) {
            ByteBuf buf = Unpooled.wrappedBuffer(packet);
            assertEquals(50, DefinedPacket.readVarInt(buf));
            packs.add(DefinedPacket.readString(buf) + " " + DefinedPacket.readString(buf));
        }
        return packs;
    }

    protected static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
            Thread.sleep(10);
    }

    protected static void awaitPacks(UserConnection player, int count) throws InterruptedException {
        await(() -> player.getPackets().size() >= count);
        Thread.sleep(50);
    }
}
