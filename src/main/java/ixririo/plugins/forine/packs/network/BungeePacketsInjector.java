package ixririo.plugins.forine.packs.network;

import net.md_5.bungee.protocol.Protocol;

import ixririo.plugins.forine.packs.network.packets.ResourcePackSendPacket;
import ixririo.plugins.forine.packs.network.packets.ResourcePackStatusPacket;

public class BungeePacketsInjector {

	/**
	 * Registers the send packet toward clients and the status packet from clients in the game
	 * protocol, each with two version-to-id mappings.
	 */
	public static void injectPackets() {
		Protocol.GAME.TO_CLIENT.registerPacket(
				ResourcePackSendPacket.class,
				Protocol.map(107, 50),
				Protocol.map(110, 50)
		);

		Protocol.GAME.TO_SERVER.registerPacket(
				ResourcePackStatusPacket.class,
				Protocol.map(107, 22),
				Protocol.map(110, 22)
		);
	}

}
