// Stand-in for the Cumulus type org.geysermc.cumulus.response.SimpleFormResponse (called members only).
package org.geysermc.cumulus.response;

public interface SimpleFormResponse { int clickedButtonId(); }
