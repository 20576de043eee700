/*
 * Builds the about screen: it inflates the layout, makes the website and wiki text views open
 * links when tapped, and shows a fixed version string.
 */
package com.raldabex.android.raldabex;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Display App information
 */
public class AboutFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_about, container, false);

        TextView website = view.findViewById(R.id.about_raldabex_website);
        TextView wiki = view.findViewById(R.id.about_raldabex_wiki);
        // One shared LinkMovementMethod instance serves both views. Without it, links in their
        // text would display but not open.
        MovementMethod linker = LinkMovementMethod.getInstance();
        website.setMovementMethod(linker);
        wiki.setMovementMethod(linker);

        TextView version = view.findViewById(R.id.about_raldabex_version);
        version.setText("Version 1.4.1");

        return view;
    }

}
