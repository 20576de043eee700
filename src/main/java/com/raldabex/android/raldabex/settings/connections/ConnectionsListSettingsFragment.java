/*
 * Shows the connection list as a bare RecyclerView filled by ConnectionsListRecyclerViewAdapter,
 * which is handed both this fragment and the view. showConnectionSettingsFragment opens a
 * ConnectionSettingsFragment that carries the chosen connection id under the "id" argument.
 */
package com.raldabex.android.raldabex.settings.connections;

import android.app.Fragment;
import android.os.Bundle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lists the saved connections in the user's order; a tap opens that connection's settings.
 */
public class ConnectionsListSettingsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = new RecyclerView(inflater.getContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        recyclerView.setAdapter(new ConnectionsListRecyclerViewAdapter(this, recyclerView));
        return recyclerView;
    }

    void showConnectionSettingsFragment(String id) {
        ConnectionSettingsFragment fragment = new ConnectionSettingsFragment();
        Bundle args = new Bundle();
        args.putString("id", id);
        fragment.setArguments(args);
        // The whole content view is replaced and the step is put on the back stack, so back
        // returns to the list.
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment)
                .addToBackStack(null).commit();
    }
}
