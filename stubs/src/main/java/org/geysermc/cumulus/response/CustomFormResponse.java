// Stand-in for the Cumulus type org.geysermc.cumulus.response.CustomFormResponse (called members only).
package org.geysermc.cumulus.response;

public interface CustomFormResponse { String asInput(int index); }
