// Stand-in for the server internals type net.minecraft.network.ProtocolInfo (the packet-table members /shop test protocol reads).
package net.minecraft.network;

import net.minecraft.network.protocol.PacketType;

public interface ProtocolInfo {
    interface DetailsProvider { Details details(); }
    interface Details {
        void listPackets(PacketVisitor visitor);
        interface PacketVisitor { void accept(PacketType<?> type, int id); }
    }
    // Stand-in helper: a table whose packet ids are the positions of the given names.
    static DetailsProvider of(String... names) {
        return () -> visitor -> { for (int i = 0; i < names.length; i++) visitor.accept(new PacketType<>("minecraft:" + names[i]), i); };
    }
}
