/*
 * Shares a connection URI received in the "uri" extra, either through the system share sheet or by
 * writing it to an NFC tag. A user command typed into the name and parameter fields is appended as
 * "uName" and "uParam" query parameters. While the activity is resumed, foreground dispatch routes
 * discovered tags back here as new intents, and onNewIntent writes the URI record to the tag.
 */
package com.raldabex.android.raldabex;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.raldabex.android.raldabex.settings.AppCompatActivityWithBackButton;

public class ShareConnectionActivity extends AppCompatActivityWithBackButton {
    private NfcAdapter mNfcAdapter;
    private TextView uCmdNameView;
    private TextView uCmdParamView;

    private String uri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_connection);

        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // Base URI that both sharing paths extend with the typed command.
        uri = getIntent().getStringExtra("uri");

        uCmdNameView = findViewById(R.id.share_conn_ucmd_name);
        uCmdParamView = findViewById(R.id.share_conn_ucmd_param);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // The record is built when the tag arrives, so it uses whatever is typed in the fields at
        // that moment.
        NdefRecord record = NdefRecord.createUri(getUriWithUserCmd());
        NdefMessage message = new NdefMessage(new NdefRecord[] { record });
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if(tag != null) {
            try {
                writeMessageToTag(message, tag);
                Toast.makeText(this, "NFC Tag written!", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private String getUriWithUserCmd() {
        String uName = uCmdNameView.getText().toString().trim();
        String uParam = uCmdParamView.getText().toString().trim();

        if(uName.isEmpty() || uParam.isEmpty()) {
            return uri;
        }

        Uri.Builder uriBuilder = Uri.parse(uri).buildUpon();

        uriBuilder.appendQueryParameter("uName", uName);
        uriBuilder.appendQueryParameter("uParam", uParam);

        return uriBuilder.build().toString();
    }

    /**
     * Prefers an NDEF tag, which must be writable. Otherwise it falls back to a formattable tag,
     * which is formatted with the message. A tag that supports neither raises "NFC Tag not
     * supported". Any write failure is reported as "write error", and the connection is closed in
     * every case.
     */
    private void writeMessageToTag(NdefMessage message, Tag tag)
            throws Exception {
        TagTechnology tt = Ndef.get(tag);
        if(tt == null) {
            tt = NdefFormatable.get(tag);
            if(tt == null) {
                throw new Exception("NFC Tag not supported");
            }
        } else {
            Ndef ndef = (Ndef)tt;
            if(!ndef.isWritable()) {
                throw new Exception("NFC Tag not writable");
            }
        }

        tt.connect();
        try {
            if(tt instanceof Ndef) {
                ((Ndef) tt).writeNdefMessage(message);
            } else {
                ((NdefFormatable)tt).format(message);
            }
        } catch (Exception e) {
            throw new Exception("write error");
        } finally {
            tt.close();
        }
    }



    @Override
    protected void onResume() {
        super.onResume();

        if(mNfcAdapter != null) {
            Log.i("NFC", "onResume() - NFC Adapter OK");
            // SINGLE_TOP delivers the tag to this running instance through onNewIntent instead of
            // starting a new one.
            PendingIntent pi = PendingIntent
                    .getActivity(this, 0, new Intent(this, ShareConnectionActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
            IntentFilter iFilter = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
            // Null tech lists let the filter match any discovered tag while this activity is in
            // the foreground.
            mNfcAdapter.enableForegroundDispatch(this, pi, new IntentFilter[] { iFilter }, null);
        }
    }

    @Override
    protected void onPause() {
        if(mNfcAdapter != null) {
            // Foreground dispatch must be turned off before the activity leaves the foreground, so
            // it happens before super.onPause.
            mNfcAdapter.disableForegroundDispatch(this);
        }

        super.onPause();
    }

    /**
     * Offers the URI, with any typed command added, as plain text to whichever app the user picks
     * in the chooser.
     */
    public void doShare(View v) {
        Intent i = new Intent();
        i.setAction(Intent.ACTION_SEND);
        i.putExtra(Intent.EXTRA_TEXT, getUriWithUserCmd());
        i.setType("text/plain");
        startActivity(Intent.createChooser(i, null));
    }
}
