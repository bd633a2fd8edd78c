// Stand-in for the server internals type net.minecraft.network.protocol.configuration.ConfigurationProtocols (packets of `join`).
package net.minecraft.network.protocol.configuration;

import net.minecraft.network.ProtocolInfo;

public final class ConfigurationProtocols {
    public static final ProtocolInfo.DetailsProvider CLIENTBOUND_TEMPLATE = ProtocolInfo.of("disconnect", "finish_configuration");
    public static final ProtocolInfo.DetailsProvider SERVERBOUND_TEMPLATE = ProtocolInfo.of("finish_configuration");
}
