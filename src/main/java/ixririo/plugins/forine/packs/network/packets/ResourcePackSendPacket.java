/*
 * Carries a resource pack's URL and hash as a protocol packet: write puts the URL and then the
 * hash as two strings, and read takes them back in that same order, so the two methods must keep
 * one order for a packet to read back as it was written.
 */
package ixririo.plugins.forine.packs.network.packets;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import net.md_5.bungee.protocol.AbstractPacketHandler;
import net.md_5.bungee.protocol.DefinedPacket;

@ToString
@EqualsAndHashCode(callSuper = false)
@NoArgsConstructor
@AllArgsConstructor
public class ResourcePackSendPacket extends DefinedPacket {

	private String url;
	private String hash;

	/**
	 * The packet goes to the client as it is.
	 */
	@Override
	public void handle(AbstractPacketHandler handler) throws Exception {
	}

	@Override
	public void read(ByteBuf buf) {
		url = readString(buf);
		hash = readString(buf);
	}

	@Override
	public void write(ByteBuf buf) {
		writeString(url, buf);
		writeString(hash, buf);
	}

}
