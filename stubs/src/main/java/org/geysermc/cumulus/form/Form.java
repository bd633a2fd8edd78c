// Stand-in for the Cumulus type org.geysermc.cumulus.form.Form (a built form; no members called).
package org.geysermc.cumulus.form;

public interface Form {}
