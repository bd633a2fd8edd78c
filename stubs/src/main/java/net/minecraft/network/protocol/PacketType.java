// Stand-in for the server internals type net.minecraft.network.protocol.PacketType (id() only).
package net.minecraft.network.protocol;

public record PacketType<T>(String id) {}
