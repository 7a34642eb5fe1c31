/*
 * Serverbound packet that carries a player's resource pack status; read decodes it and handle
 * passes it to the plugin. handle accepts only an UpstreamBridge and reads that bridge's private
 * connection field by reflection. It then compares the connection by identity with each online
 * player to find the ProxiedPlayer to pass along with the status.
 */
package ixririo.plugins.forine.packs.network.packets;

import io.netty.buffer.ByteBuf;

import java.lang.reflect.Field;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.UserConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.connection.UpstreamBridge;
import net.md_5.bungee.protocol.AbstractPacketHandler;
import net.md_5.bungee.protocol.DefinedPacket;
import net.md_5.bungee.protocol.ProtocolConstants;

import ixririo.plugins.forine.packs.ForineResourcepacks;

@ToString
@EqualsAndHashCode(callSuper = false)
@NoArgsConstructor
@AllArgsConstructor
public class ResourcePackStatusPacket extends DefinedPacket {
	
	private String hash;
	private int status;
	
	@Override
	public void handle(AbstractPacketHandler handler) throws Exception {
		if (!(handler instanceof UpstreamBridge)) {
			throw new UnsupportedOperationException("Only servers can receive ResourcePackStatus packet");
		}
		
		// The player connection is private in UpstreamBridge
		Field conField = UpstreamBridge.class.getDeclaredField("con");

		conField.setAccessible(true);
		
		UserConnection con = (UserConnection) conField.get(handler);
		
		for (ProxiedPlayer p : BungeeCord.getInstance().getPlayers()) {
			if (con == p) {
				ForineResourcepacks.getInstance().onResourcepackStatus(p, status);
				return;
			}
		}
		
		// Reached when no online player is the same object as the bridge's connection.
		throw new IllegalStateException("Player not found");
	}
	
	@Override
	public void read(ByteBuf buf, ProtocolConstants.Direction direction, int protoVersion) {
		// Protocol versions up to 200 send a hash string before the status. Later versions send
		// only the status, so hash keeps its previous value.
		if (protoVersion <= 200) {
			hash = readString(buf);
		}
		
		status = readVarInt(buf);
	}

	@Override
	public void read(ByteBuf buf) {
		hash = readString(buf);
		status = readVarInt(buf);
	}
	
	@Override
	public void write(ByteBuf buf) {
		writeString(hash, buf);
		writeVarInt(status, buf);
	}
	
}
