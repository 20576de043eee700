/*
 * Stores the preference text with every run of whitespace removed and shows it as the summary
 * through the parent preference.
 */
package com.raldabex.android.raldabex.settings.prefs;

import android.content.Context;
import android.util.AttributeSet;

public class NoWhiteSpacesPreviewEditTextPreference extends PreviewEditTextPreference {

    public NoWhiteSpacesPreviewEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setText(String text) {
        if (text != null) {
            // Whitespace inside the text is removed as well as at its ends, so "a b" is saved as
            // "ab".
            text = text.replaceAll("\\s+", "");
        }
        super.setText(text);
    }
}
