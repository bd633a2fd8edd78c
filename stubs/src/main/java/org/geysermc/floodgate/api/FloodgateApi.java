// Stand-in for the Floodgate API entry point org.geysermc.floodgate.api.FloodgateApi (called members only).
package org.geysermc.floodgate.api;

import java.util.UUID;
import org.geysermc.cumulus.form.Form;
import standin.Forms;

public final class FloodgateApi {
    private static final FloodgateApi INSTANCE = new FloodgateApi();
    public static FloodgateApi getInstance() { return INSTANCE; }
    public boolean isFloodgatePlayer(UUID id) { return Forms.isBedrock(id); }
    public boolean sendForm(UUID id, Form form) { return Forms.send(id, form); }
}
