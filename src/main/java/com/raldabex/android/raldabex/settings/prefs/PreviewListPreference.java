package com.raldabex.android.raldabex.settings.prefs;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A list preference whose summary follows the current choice.
 */
public class PreviewListPreference extends ListPreference {

    /**
     * This two-argument constructor is the one used when the preference is inflated from XML.
     */
    public PreviewListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the chosen entry as the summary, falling back to the declared summary only when no
     * entry is chosen.
     */
    @Override
    public CharSequence getSummary() {
        // getEntry() is null when no value is stored, and also when the stored value matches none
        // of the entries.
        CharSequence entry = getEntry();
        if (entry != null)
            return entry;
        else
            return super.getSummary();
    }
}
