/*
 * Unlock screen that checks the typed password against the stored "pref_password" with
 * PasswordConfirmPreference.matches. On a match it hides the keyboard, sets "locked" to false,
 * records the unlock time, restarts the timeout lock and removes itself. On a mismatch it only
 * empties the field so the user can retry.
 */
package com.raldabex.android.raldabex;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.raldabex.android.raldabex.settings.prefs.PasswordConfirmPreference;

public class PasswordFragment extends Fragment implements View.OnClickListener {
    /**
     * Fragments need a public no-argument constructor so the system can recreate them.
     */
    public PasswordFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_password, container, false);

        Button btn = view.findViewById(R.id.password_ok);
        btn.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.password_ok) {
            EditText password = getView().findViewById(R.id.password);

            String pwdReal = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("pref_password", null);
            // pwdReal is null when no password was ever stored; how that case is judged is left to
            // matches.
            if(PasswordConfirmPreference.matches(password.getText().toString(), pwdReal)) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                if(imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                // Clearing "locked" and stamping "last_unlock" with the current time must happen
                // before startTimeoutLock.
                editor.putBoolean("locked", false);
                editor.putLong("last_unlock", System.currentTimeMillis());
                editor.apply();
                RaldabexApp.startTimeoutLock();
                // Removing the fragment reveals the screen it was covering.
                getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
            } else {
                password.setText("");
            }
        }
    }
}
