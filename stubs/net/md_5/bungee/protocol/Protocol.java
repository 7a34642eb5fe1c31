/*
 * Stand-in for the proxy's packet registry (the served one hides map and registerPacket, and cannot initialise
 * without brigadier): the game protocol's packets in each direction, by protocol version.
 */
package net.md_5.bungee.protocol;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;

public enum Protocol {

    GAME;

    public final DirectionData TO_SERVER = new DirectionData();
    public final DirectionData TO_CLIENT = new DirectionData();

    public static ProtocolMapping map(int protocolVersion, int packetId) {
        return new ProtocolMapping(protocolVersion, packetId);
    }

    @RequiredArgsConstructor
    public static class ProtocolMapping {
        private final int protocolVersion;
        private final int packetId;
    }

    public static class DirectionData {

        private final Map<Class<? extends DefinedPacket>, ProtocolMapping[]> packets = new LinkedHashMap<>();

        /** Each mapping holds from its version up to the next mapping's. */
        public synchronized void registerPacket(Class<? extends DefinedPacket> packetClass, ProtocolMapping... mappings) {
            packets.put(packetClass, mappings);
        }

        /** The packet's id in the version, or -1. */
        public synchronized int getId(Class<? extends DefinedPacket> packetClass, int version) {
            int id = -1;
            for (ProtocolMapping mapping : packets.getOrDefault(packetClass, new ProtocolMapping[0]))
                if (mapping.protocolVersion <= version)
                    id = mapping.packetId;
            return id;
        }

        /** A new packet of the class registered last with this id in the version, or null. */
        public synchronized DefinedPacket createPacket(int id, int version) throws ReflectiveOperationException {
            Class<? extends DefinedPacket> found = null;
            for (Class<? extends DefinedPacket> packetClass : packets.keySet())
                if (getId(packetClass, version) == id)
                    found = packetClass;
            return found == null ? null : found.newInstance();
        }
    }
}
