package ixririo.plugins.forine.packs;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.*;

import org.junit.*;
import org.junit.rules.TemporaryFolder;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.UserConnection;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.protocol.DefinedPacket;

/** The plugin jar on a new stand-in proxy for each test; its classes are reached through the API and reflection. */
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

    /** Starts the plugin on a new proxy, with this config.yml in its data folder, or none. */
    protected void start(String config) throws Exception {
        Field instance = ProxyServer.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        File plugins = folder.newFolder();
        Files.copy(new File("target/ForineResourcepacks.jar").toPath(), new File(plugins, "plugin.jar").toPath());
        dataFolder = new File(plugins, "ForineResourcepacks");
        if (config != null)
            writeConfig(config);
        proxy = new BungeeCord(plugins);
        proxy.start();
        plugin = proxy.getPluginManager().getPlugin("ForineResourcepacks");
    }

    protected void writeConfig(String config) throws Exception {
        dataFolder.mkdir();
        Files.write(new File(dataFolder, "config.yml").toPath(), config.getBytes("UTF-8"));
    }

    protected Object state(String field) throws Exception {
        Field found = plugin.getClass().getDeclaredField(field);
        found.setAccessible(true);
        return found.get(plugin);
    }

    protected void command(CommandSender sender, String line) {
        proxy.getPluginManager().dispatchCommand(sender, line);
    }

    /** A player at a hub and then at this server, where he is sent packs 10 ms after the switch. */
    protected UserConnection join(int protocolVersion, String server) {
        UserConnection player = proxy.join("player", protocolVersion, "hub");
        player.connect(proxy.getServerInfo(server));
        return player;
    }

    /** Each pack sent to the player, read as his client reads it. */
    protected static List<String> packs(UserConnection player) {
        List<String> packs = new ArrayList<>();
        for (byte[] packet : player.getPackets()) {
            ByteBuf buf = Unpooled.wrappedBuffer(packet);
            assertEquals(50, DefinedPacket.readVarInt(buf));
            packs.add(DefinedPacket.readString(buf) + " " + DefinedPacket.readString(buf));
        }
        return packs;
    }

    protected static List<String> awaitPacks(UserConnection player, int count) throws InterruptedException {
        for (int i = 0; i < 300 && player.getPackets().size() < count; i++)
            Thread.sleep(10);
        Thread.sleep(50);
        return packs(player);
    }
}
