package com.raldabex.android.raldabex;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Provide user controls for the options of qr/barcode scanner downloading and sharing.
 */
public class InstallBarcodeScannerFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout only. attachToRoot is false because the fragment manager adds the
        // view to the container itself.
        return inflater.inflate(R.layout.fragment_install_barcode_scanner, container, false);
    }

}
