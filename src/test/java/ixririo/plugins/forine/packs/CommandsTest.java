package ixririo.plugins.forine.packs;

import static net.md_5.bungee.BungeeCord.answer;
import static org.junit.Assert.*;

import java.util.*;

import org.junit.Test;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.UserConnection;
import net.md_5.bungee.api.CommandSender;

public class CommandsTest extends ProxyTest {

    final List<String> told = new ArrayList<>();
    /**
     * Every call on this console, whatever the method, adds its first argument to told, so told
     * holds what the console was sent.
     */
    final CommandSender console = BungeeCord.standIn(CommandSender.class, (self, method, args) -> told.add((String) args[0]));

    @Test
    public void packSendsTheNamedPackWhenThePlayerHasAnother() throws Exception {
        UserConnection player = join(107, "hub");
        command(player, "pack skywars");
        // The client accepts (status 3) and then reports the pack loaded (0), so the second pack
        // skywars finds him already holding it and sends nothing.
        answer(player, 3);
        answer(player, 0);
        command(player, "pack skywars");
        // An unknown pack name sends neither a packet nor a message, as the last two assertions
        // check.
        command(player, "pack nosuch");
        assertEquals(Arrays.asList(SKYWARS), packs(player));
        assertEquals(Collections.emptyList(), player.getMessages());
    }

    @Test
    public void resSendsThePlayersPackAgainOrHelpOrUsage() throws Exception {
        UserConnection player = join(110, "hub");
        command(player, "res");
        command(player, "res help");
        command(player, "res other");
        // The console is answered with Not a player, and res from it sends the player nothing.
        command(console, "res");
        assertEquals(Arrays.asList(VANILLA), packs(player));
        assertEquals("§cПерезагружаю пак...", player.getMessages().get(0));
        assertTrue(player.getMessages().get(1).endsWith("§bhttp://images.example/res-help.jpg"));
        assertEquals("§c/res [help]", player.getMessages().get(2));
        assertEquals(Arrays.asList("§cNot a player"), told);
    }

    @Test
    public void serverConnectsOrNamesTheCurrentServer() {
        UserConnection player = join(110, "hub");
        command(player, "server sw-lobby");
        command(player, "server");
        command(console, "server");
        assertEquals("sw-lobby", player.getServer().getInfo().getName());
        assertEquals(Arrays.asList("§asw-lobby"), player.getMessages());
        assertEquals(Arrays.asList("§cnot a player"), told);
    }

    @Test
    public void packsReloadLoadsTheConfigAgainOnlyWithPermission() throws Exception {
        UserConnection player = join(110, "hub");
        // The new config has only vanilla, but the first reload lacks forine.packs and is refused,
        // so the two packs of the default config stay until the second one.
        writeConfig("packs:\n  vanilla:\n    url: u\n    hash: h\nhubs: []\nservers: {}\n");
        command(player, "packs-reload");
        assertEquals(2, ((Map<?, ?>) state("packs")).size());
        player.setPermission("forine.packs", true);
        command(player, "packs-reload");
        assertEquals(Collections.singleton("vanilla"), ((Map<?, ?>) state("packs")).keySet());
        assertEquals(Arrays.asList("§cНет прав", "§aПлагин перезагружен"), player.getMessages());
    }
}
