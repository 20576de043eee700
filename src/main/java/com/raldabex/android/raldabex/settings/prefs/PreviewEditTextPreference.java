/*
 * Shows the stored text as the preference's summary and falls back to the configured summary when
 * no text is stored.
 */
package com.raldabex.android.raldabex.settings.prefs;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

public class PreviewEditTextPreference extends EditTextPreference {

    public PreviewEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public CharSequence getSummary() {
        String summary = getText();
        // An empty stored string is not null, so it shows as an empty summary rather than the
        // fallback.
        if (summary != null)
            return summary;
        else
            return super.getSummary();
    }
}
