/*
 * Stand-in for the proxy's player connection (the proxy program is not served): what the plugin asks of a player,
 * and what a client would see, shown on standard output and kept for tests.
 */
package net.md_5.bungee;

import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import io.netty.buffer.*;
import lombok.*;
import lombok.experimental.Delegate;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.*;
import net.md_5.bungee.api.event.*;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.chat.ComponentSerializer;
import net.md_5.bungee.connection.UpstreamBridge;
import net.md_5.bungee.protocol.*;

@Getter
@RequiredArgsConstructor
public class UserConnection implements ProxiedPlayer {

    private final String name;
    private final int protocolVersion;
    private final Set<String> permissions = new HashSet<>();
    private final UpstreamBridge upstreamBridge = new UpstreamBridge(this);
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final List<byte[]> packets = new CopyOnWriteArrayList<>();
    private Server server;

    /** Every member of ProxiedPlayer that is not written below throws UnsupportedOperationException. */
    @Delegate
    @Getter(AccessLevel.NONE)
    private final ProxiedPlayer unsupported = BungeeCord.standIn(ProxiedPlayer.class, (self, method, args) -> {
        throw new UnsupportedOperationException(method.getName());
    });

    @Override
    public boolean hasPermission(String permission) {
        // No PermissionCheckEvent is fired, so plugins cannot change the answer as they can in
        // BungeeCord.
        return permissions.contains(permission);
    }

    @Override
    public void setPermission(String permission, boolean value) {
        if (value)
            permissions.add(permission);
        else
            permissions.remove(permission);
    }

    @Override
    public void sendMessage(String message) {
        show(message);
    }

    @Override
    public void sendMessage(ChatMessageType position, BaseComponent message) {
        show(ComponentSerializer.toString(message));
    }

    private void show(String message) {
        messages.add(message);
        System.out.println(name + ": " + message);
    }

    @Override
    public void connect(ServerInfo target) {
        PluginManager plugins = BungeeCord.getInstance().getPluginManager();
        ServerConnectEvent event = plugins.callEvent(new ServerConnectEvent(this, target));
        if (event.isCancelled())
            return;

        ServerInfo info = event.getTarget();
        server = BungeeCord.standIn(Server.class, (self, method, args) -> {
            if (method.getName().equals("getInfo"))
                return info;
            throw new UnsupportedOperationException(method.getName());
        });
        System.out.println(name + " connected to " + info.getName());
        // The switch is immediate, in the calling thread, and no ServerSwitchEvent follows, unlike
        // BungeeCord, which connects to the backend over the network first.
        plugins.callEvent(new ServerConnectedEvent(this, server));
    }

    /** Packets are encoded as the proxy sends them: the VarInt id for the player's version, then the packet. */
    @Override
    public Unsafe unsafe() {
        return packet -> {
            int id = Protocol.GAME.TO_CLIENT.getId(packet.getClass(), protocolVersion);
            ByteBuf buf = Unpooled.buffer();
            DefinedPacket.writeVarInt(id, buf);
            packet.write(buf, ProtocolConstants.Direction.TO_CLIENT, protocolVersion);
            packets.add(ByteBufUtil.getBytes(buf));
            System.out.println(name + " < packet " + id + " (protocol " + protocolVersion + "): " + packet);
        };
    }
}
