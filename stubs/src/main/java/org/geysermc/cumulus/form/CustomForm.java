// Stand-in for the Cumulus type org.geysermc.cumulus.form.CustomForm (called members only).
package org.geysermc.cumulus.form;

import org.geysermc.cumulus.form.util.FormBuilder;
import org.geysermc.cumulus.response.CustomFormResponse;

public interface CustomForm extends Form {
    static Builder builder() { return new standin.Forms.Custom(); }
    interface Builder extends FormBuilder<Builder, CustomForm, CustomFormResponse> {
        Builder input(String label, String placeholder, String defaultText);
    }
}
