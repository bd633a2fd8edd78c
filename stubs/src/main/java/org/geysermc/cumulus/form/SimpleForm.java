// Stand-in for the Cumulus type org.geysermc.cumulus.form.SimpleForm (called members only).
package org.geysermc.cumulus.form;

import org.geysermc.cumulus.form.util.FormBuilder;
import org.geysermc.cumulus.response.SimpleFormResponse;

public interface SimpleForm extends Form {
    static Builder builder() { return new standin.Forms.Simple(); }
    interface Builder extends FormBuilder<Builder, SimpleForm, SimpleFormResponse> {
        Builder content(String content);
        Builder button(String text);
    }
}
