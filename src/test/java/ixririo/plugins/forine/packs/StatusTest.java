package ixririo.plugins.forine.packs;

import static net.md_5.bungee.BungeeCord.answer;
import static org.junit.Assert.*;

import java.util.*;

import org.junit.Test;

import net.md_5.bungee.UserConnection;
import net.md_5.bungee.protocol.*;

public class StatusTest extends ProxyTest {

    @Test
    public void aFailedLoadIsRetriedALoadedFirstIsIgnoredAndAFailureFirstRefused() throws Exception {
        // Protocol 200 is not above 200, so answer writes the hash string before the status.
        UserConnection player = join(200, "sw-1");
        awaitPacks(player, 1);
        answer(player, 3);
        // Status 2 after the accept makes the plugin warn once and send skywars a second time.
        answer(player, 2);
        assertEquals(Arrays.asList("§eПроизошла ошибка при загрузке пака, пробуем ещё раз..."), player.getMessages());
        assertEquals(Arrays.asList(SKYWARS, SKYWARS), packs(player));

        answer(player, 0);
        assertEquals(Collections.emptyMap(), state("players"));

        command(player, "res");
        assertThrows(IllegalArgumentException.class, () -> answer(player, 2));
    }

    @Test
    public void onlyAnOnlinePlayersAnswerThroughTheUpstreamBridgeIsTaken() throws Exception {
        // Id 22 at version 110 gives the status packet registered last for it, which throws when
        // handled by a bare AbstractPacketHandler.
        DefinedPacket packet = Protocol.GAME.TO_SERVER.createPacket(22, 110);
        assertThrows(UnsupportedOperationException.class, () -> packet.handle(new AbstractPacketHandler() {}));
        // A UserConnection never put in the proxy's player map is not online, so its answer is
        // refused.
        assertThrows(IllegalStateException.class, () -> answer(new UserConnection("ghost", 110), 3));
    }
}
