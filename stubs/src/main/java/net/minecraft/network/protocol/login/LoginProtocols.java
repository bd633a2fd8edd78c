// Stand-in for the server internals type net.minecraft.network.protocol.login.LoginProtocols (packets of `join`).
package net.minecraft.network.protocol.login;

import net.minecraft.network.ProtocolInfo;

public final class LoginProtocols {
    public static final ProtocolInfo.DetailsProvider CLIENTBOUND_TEMPLATE = ProtocolInfo.of("login_disconnect", "login_finished");
    public static final ProtocolInfo.DetailsProvider SERVERBOUND_TEMPLATE = ProtocolInfo.of("hello", "login_acknowledged");
}
