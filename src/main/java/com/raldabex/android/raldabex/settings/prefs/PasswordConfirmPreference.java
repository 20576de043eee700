/*
 * Keeps a password preference as a salted PBKDF2 hash and walks the dialog through up to three
 * steps: check the current password if one is set, enter a new one, then confirm it. The fields
 * currentPassword and newPassword track the step, with null meaning that step is still pending.
 * The positive button's handler moves through the steps and at the end saves the hash through
 * onDialogClosed. The neutral button clears the stored password, and matches also accepts values
 * stored as plain text.
 */
package com.raldabex.android.raldabex.settings.prefs;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.raldabex.android.raldabex.R;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class PasswordConfirmPreference extends EditTextPreference {

    /**
     * Marks a stored value as hashed; matches compares values without it as plain text.
     */
    private static final String HASH_PREFIX = "pbkdf2$";

    /**
     * Null while an existing password still has to be checked; set to empty when there is none to
     * check.
     */
    private String currentPassword;
    /**
     * Null until the new password is first entered; the next entry is compared with it.
     */
    private String newPassword;

    public PasswordConfirmPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public CharSequence getSummary() {
        if (isPasswordSet())
            return "Password set";
        else
            return "Password not set";
    }

    private boolean isPasswordSet() {
        String savedPassword = this.getText();
        return savedPassword != null && !savedPassword.isEmpty();
    }

    private boolean checkPassword(String entered) {
        return matches(entered, this.getText());
    }

    /**
     * The stored form of a password: "pbkdf2$salt$hash", with a new random salt, in Base64.
     */
    private static String hash(String password) {
        // 16 random bytes, so the same password stored twice gives different strings.
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        return hash(password, salt);
    }

    private static String hash(String password, byte[] salt) {
        try {
            // 10000 iterations and a 256-bit key; changing either stops existing stored hashes
            // from matching.
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 10000, 256);
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
            return HASH_PREFIX + Base64.encodeToString(salt, Base64.NO_WRAP) + "$" + Base64.encodeToString(key, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Whether entered is the stored password; one stored before passwords were hashed is compared
     * as it is.
     */
    public static boolean matches(String entered, String stored) {
        // A null stored value reaches equals, which returns false for any non-null entry.
        if (stored == null || !stored.startsWith(HASH_PREFIX)) {
            return entered.equals(stored);
        }
        // Splitting "pbkdf2$salt$hash" on '$' gives the prefix, the salt and the hash, so index 1
        // is the salt.
        byte[] salt = Base64.decode(stored.split("\\$")[1], Base64.NO_WRAP);
        // Rehashing with the stored salt gives the whole stored string again only when the
        // password is right.
        return MessageDigest.isEqual(hash(entered, salt).getBytes(), stored.getBytes());
    }

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);

        final AlertDialog dialog = (AlertDialog) this.getDialog();
        final Button removeButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        removeButton.setText(R.string.pref_button_password_remove);

        // A null currentPassword means the existing password must be verified first
        if (isPasswordSet()) {
            dialog.setTitle(R.string.pref_title_password_current);
            currentPassword = null;
        } else {
            dialog.setTitle(R.string.pref_title_password_new);
            currentPassword = "";
        }
        final EditText edit = this.getEditText();
        edit.setText("");
        newPassword = null;

        final Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Replacing the listener on the shown dialog's button keeps the dialog open between steps
        // instead of closing it on each click.
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPassword == null) {
                    currentPassword = edit.getText().toString();
                    if (checkPassword(currentPassword)) {
                        dialog.setTitle(R.string.pref_title_password_new);
                        removeButton.setVisibility(View.VISIBLE);
                    } else {
                        currentPassword = null;
                        dialog.setTitle(R.string.pref_title_password_wrong);
                    }
                    // Cleared after either outcome, so the next entry starts empty.
                    edit.setText("");
                } else if (newPassword == null) {
                    newPassword = edit.getText().toString();
                    dialog.setTitle(R.string.pref_title_password_confirm);
                    // Hidden during the confirm step.
                    removeButton.setVisibility(View.INVISIBLE);
                    edit.setText("");
                } else {
                    String newEntered = edit.getText().toString();
                    if (newPassword.equals(newEntered)) {
                        // Only the hash is stored: onDialogClosed saves the edit field's text.
                        edit.setText(hash(newEntered));
                        dialog.dismiss();
                        // Called with true directly because the button's own click handling was
                        // replaced, so the edit field's text is still saved.
                        onDialogClosed(true);
                    } else {
                        // A mismatch returns to the entry step, so the new password and its
                        // confirmation must both be typed again.
                        newPassword = null;
                        dialog.setTitle(R.string.pref_title_password_new);
                        edit.setText("");
                    }
                }
            }
        });

        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isPasswordSet treats empty text as no password, so the summary and the next
                // dialog treat the password as unset.
                setText("");
                dialog.dismiss();
                onDialogClosed(true);
            }
        });
    }
}
