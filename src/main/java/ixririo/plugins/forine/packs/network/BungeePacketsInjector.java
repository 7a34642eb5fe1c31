/*
 * Adds the plugin's two resource pack packet classes to the proxy's GAME protocol tables. The send
 * packet goes in the clientbound table and the status packet in the serverbound table. Each is
 * mapped to one packet id that is the same for the 1.9 and 1.9.4 protocol versions.
 */
package ixririo.plugins.forine.packs.network;

import net.md_5.bungee.protocol.Protocol;
import net.md_5.bungee.protocol.ProtocolConstants;

import ixririo.plugins.forine.packs.network.packets.ResourcePackSendPacket;
import ixririo.plugins.forine.packs.network.packets.ResourcePackStatusPacket;

public class BungeePacketsInjector {

	public static void injectPackets() {
		Protocol.GAME.TO_CLIENT.registerPacket(
				ResourcePackSendPacket.class,
				Protocol.map(ProtocolConstants.MINECRAFT_1_9, 50),
				Protocol.map(ProtocolConstants.MINECRAFT_1_9_4, 50)
		);

		Protocol.GAME.TO_SERVER.registerPacket(
				ResourcePackStatusPacket.class,
				Protocol.map(ProtocolConstants.MINECRAFT_1_9, 22),
				Protocol.map(ProtocolConstants.MINECRAFT_1_9_4, 22)
		);
	}

}
