/*
 * Checks when the plugin sends packs as a player moves between servers: the mode's pack on
 * entering it, nothing while he already holds it, vanilla back at the hub, a 10 second wait after
 * joining, a bar after a declined pack, and the dropping of per-player state on disconnect.
 */
package ixririo.plugins.forine.packs;

import static net.md_5.bungee.BungeeCord.answer;
import static org.junit.Assert.*;

import java.util.*;

import org.junit.Test;

import net.md_5.bungee.UserConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;

public class PackTest extends ProxyTest {

    @Test
    public void aSwitchSendsTheModesPackUnlessThePlayerHasItAndVanillaAtTheHub() throws Exception {
        // Protocol 201 is above 200, so answer sends the status without the hash string.
        UserConnection player = join(201, "sw-1");
        assertEquals(Arrays.asList(SKYWARS), awaitPacks(player, 1));
        answer(player, 3);
        answer(player, 0);
        // sw-lobby and sw-2 bring no packet as the player has loaded skywars, so only the hub adds
        // vanilla.
        player.connect(proxy.getServerInfo("sw-lobby"));
        player.connect(proxy.getServerInfo("sw-2"));
        player.connect(proxy.getServerInfo("hub"));
        assertEquals(Arrays.asList(SKYWARS, VANILLA), awaitPacks(player, 2));
    }

    @Test
    public void theFirstSwitchAfterJoiningWaits10Seconds() throws Exception {
        // proxy.join puts the player straight on sw-1 with no hub first, so this is his first
        // switch after joining.
        UserConnection player = proxy.join("player", 110, "sw-1");
        // At 9.5 s nothing is sent yet; awaitPacks then waits up to about 3 s more, 300 rounds of
        // 10 ms, for the pack.
        Thread.sleep(9500);
        assertEquals(Collections.emptyList(), packs(player));
        assertEquals(Arrays.asList(SKYWARS), awaitPacks(player, 1));
    }

    @Test
    public void aDeclinedPlayerIsKeptOffServersOfAnotherPackUntilHeLoadsOne() throws Exception {
        UserConnection player = join(110, "sw-1");
        awaitPacks(player, 1);
        // Status 1 declines the pack.
        answer(player, 1);
        player.connect(proxy.getServerInfo("sw-2"));
        // The switch to sw-2 is refused and he stays on sw-1, while the hub lets him in with a
        // warning as the second message.
        assertEquals("sw-1", player.getServer().getInfo().getName());
        player.connect(proxy.getServerInfo("hub"));
        assertEquals("hub", player.getServer().getInfo().getName());
        assertEquals(2, player.getMessages().size());
        assertTrue(player.getMessages().get(1).startsWith("§cБез текстур играть нельзя!"));
        // res sends the pack again, and accepting and loading it lifts the bar, so sw-2 then lets
        // him in.
        command(player, "res");
        answer(player, 3);
        answer(player, 0);
        player.connect(proxy.getServerInfo("sw-2"));
        assertEquals("sw-2", player.getServer().getInfo().getName());
    }

    @Test
    public void aDisconnectDropsThePlayersPackAndDeclinedAndDelayedState() throws Exception {
        UserConnection player = join(110, "sw-1");
        awaitPacks(player, 1);
        answer(player, 3);
        answer(player, 0);
        command(player, "res");
        awaitPacks(player, 2);
        answer(player, 1);
        // The event is called directly, with the player still in the proxy's player map.
        proxy.getPluginManager().callEvent(new PlayerDisconnectEvent(player));
        assertEquals(Collections.emptyMap(), state("players"));
        assertEquals(Collections.emptySet(), state("declined"));
        assertEquals(Collections.emptySet(), state("delayed"));
    }

    @Test
    public void theTexturesCommandMessageRunsPackOnClick() throws Exception {
        UserConnection player = join(110, "hub");
        Object pack = ((Map<?, ?>) state("packs")).get("skywars");
        // The method is found by the runtime class of the pack object, and its message must run
        // /pack with the pack's name on click.
        plugin.getClass().getMethod("sendTexturesCommand", ProxiedPlayer.class, pack.getClass()).invoke(plugin, player, pack);
        assertTrue(player.getMessages().get(0).contains("\"clickEvent\":{\"action\":\"run_command\",\"value\":\"/pack skywars\"}"));
    }
}
