/*
 * Wraps one decoded barcode text and round-trips it through an Intent built from the action and
 * extra key below.
 */
package com.welviro.oetouch.barcode;

import android.content.Intent;

public class BarcodeResult {

    private static final String ACTION = "testing.testap.barcode.BARCODE_RESULT";
    private static final String EXTRA_BARCODE = "EXTRA_BARCODE";

    private String text;

    public static BarcodeResult fromIntent(Intent intent) {
        // Any other action yields null; a matching intent without the extra gives a result whose
        // text is null.
        if (ACTION.equals(intent.getAction())) {
            return new BarcodeResult(intent.getStringExtra(EXTRA_BARCODE));
        } else {
            return null;
        }
    }

    public BarcodeResult(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public Intent toIntent() {
        Intent intent = new Intent(ACTION);
        intent.putExtra(EXTRA_BARCODE, text);
        return intent;
    }

}
