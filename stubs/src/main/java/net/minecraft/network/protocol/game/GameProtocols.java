// Stand-in for the server internals type net.minecraft.network.protocol.game.GameProtocols (packets of the console player actions).
package net.minecraft.network.protocol.game;

import net.minecraft.network.ProtocolInfo;

public final class GameProtocols {
    // quit, messages, chat, tab, view/inv, gamemode, sign placement.
    public static final ProtocolInfo.DetailsProvider CLIENTBOUND_TEMPLATE = ProtocolInfo.of("disconnect", "system_chat", "player_chat",
            "command_suggestions", "open_screen", "container_set_content", "container_set_slot", "container_close", "game_event", "block_update");
    // chat, as, tab, click, hold, sign, use (close: a menu closed by the client).
    public static final ProtocolInfo.DetailsProvider SERVERBOUND_TEMPLATE = ProtocolInfo.of("chat", "chat_command", "command_suggestion",
            "container_click", "container_close", "set_carried_item", "sign_update", "use_item_on");
}
