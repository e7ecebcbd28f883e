package com.welviro.oetouch.helpers;

import android.content.Context;
import android.text.InputType;
import android.widget.EditText;

import com.welviro.oetouch.util.KeyboardUtils;

/**
 * Sets up the inputs of an address form.
 */
public final class AddressFieldHelper {

    private AddressFieldHelper() {
    }

    /**
     * The lines and city start words with capitals and the state is typed in capitals, on top of the
     * app's usual keyboard set-up.
     */
    public static void configureAddressFields(Context context, EditText line1, EditText line2, EditText city, EditText state) {
        KeyboardUtils.setupKeyboard(context, line1, line2, city, state);
        for (EditText input : new EditText[]{line1, line2, city}) {
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS
                    | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        }
        state.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
    }
}
