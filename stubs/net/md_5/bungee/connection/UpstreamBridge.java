/*
 * Stand-in for the proxy's handler of the packets from a client (the proxy program is not served).
 */
package net.md_5.bungee.connection;

import io.netty.buffer.ByteBuf;
import lombok.RequiredArgsConstructor;
import net.md_5.bungee.UserConnection;
import net.md_5.bungee.protocol.*;

@RequiredArgsConstructor
public class UpstreamBridge extends AbstractPacketHandler {

    private final UserConnection con;

    /** A frame from the client: a packet registered toward the server is read and handled, any other passed on. */
    public void receive(ByteBuf frame) throws Exception {
        int version = con.getProtocolVersion();
        DefinedPacket packet = Protocol.GAME.TO_SERVER.createPacket(DefinedPacket.readVarInt(frame), version);
        if (packet != null) {
            packet.read(frame, ProtocolConstants.Direction.TO_SERVER, version);
            packet.handle(this);
        }
    }
}
