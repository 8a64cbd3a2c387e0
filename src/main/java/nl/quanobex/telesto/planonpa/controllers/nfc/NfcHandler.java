package nl.quanobex.telesto.planonpa.controllers.nfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.TagTechnology;
import android.os.CountDownTimer;
import android.os.Parcelable;
import android.os.Vibrator;

import java.io.IOException;

import nl.quanobex.telesto.planonpa.R;
import nl.quanobex.telesto.planonpa.utilities.XLog;

/**
 * The NFCHandler class handles the majority of the NFC parts of the system.
 * It intercepts incoming messages and forwards them to the right event
 * handlers
 **/
public class NfcHandler {
    // Constants
    public static final int NFC_FOREGROUND_READ_REQUEST = 87384;
    private static final int DEFAULT_VIBRATE_DURATION = 100;

    // Private Properties
    private final PendingIntent pendingIntent;
    private final IntentFilter[] readIntentFilters;
    private final IntentFilter[] writeTagFilters;
    private final Activity context;
    private final String mimeType;
    private final int readRestartDelay = 1000;

    private boolean isWriting = false;
    private boolean makeReadonly = false;
    private int vibrateDuration = DEFAULT_VIBRATE_DURATION;
    private OnNfcReadResultListener readResultListener;
    private OnNfcWriteResultListener writeResultListener;
    private String messageContent = "";

    /**
     * Create an NFC controller for the specified activity using the given mimetype
     *
     * @param context  The activity that wants to read NFC
     * @param mimeType The mimeType filter
     */
    public NfcHandler(final Activity context, final String mimeType) {
        this.mimeType = mimeType;
        this.context = context;

        // The activity's own class with SINGLE_TOP makes a detected tag come back to the running
        // instance rather than a new one, so resolveIntent can be fed from there.
        final Intent nfcIntent = new Intent(context, context.getClass());
        nfcIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        pendingIntent = PendingIntent.getActivity(context, NFC_FOREGROUND_READ_REQUEST, nfcIntent, 0);
        final IntentFilter ndefFilter = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        final IntentFilter tagFilter = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
        try {
            // If the mime type is malformed the filter keeps no data type, so NDEF dispatch for
            // the expected type will not match it.
            ndefFilter.addDataType(mimeType);
        } catch (final IntentFilter.MalformedMimeTypeException e) {
            e.printStackTrace();
        }
        readIntentFilters = new IntentFilter[]{ndefFilter};
        writeTagFilters = new IntentFilter[]{tagFilter};
    }

    private void disableNfcWriting() {
        final NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);

        // Set basics
        isWriting = false;

        // Check for support
        if (nfcAdapter != null && nfcAdapter.isEnabled()) {
            nfcAdapter.disableForegroundDispatch(context);
        }
    }

    private void enableNfcWriting() {
        final NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);

        // Set basics
        isWriting = true;

        // Check for support
        if (nfcAdapter != null && nfcAdapter.isEnabled()) {
            // Write mode listens for any tag, not only the configured mime type, so blank and
            // foreign tags can be overwritten.
            nfcAdapter.enableForegroundDispatch(context, pendingIntent, writeTagFilters, null);
        }
    }

    private void formatAndWriteMessageToTag(final Tag tag, final NdefMessage message)
                                      throws FormatException, NfcWriteException {
        final NdefFormatable formatter = NdefFormatable.get(tag);
        if (formatter == null) {
            throw new NfcWriteException("Tag doesn't support NDEF");
        }
        try {
            formatter.connect();
            formatter.format(message);
            XLog.debug("Formatted tag and wrote first message");
        } catch (final IOException e) {
            throw new NfcWriteException("Unable to format tag");
        } finally {
            closeTech(formatter);
        }
    }

    private void closeTech(final TagTechnology tech) {
        try {
            tech.close();
        } catch (final IOException e) {
            XLog.debug("Unable to close tag connection");
        }
    }

    private NdefMessage getNdefMessage() {
        // Mime type and content use the platform default charset; a reader with another charset
        // may decode the payload differently.
        final byte[] mimeBytes = mimeType.getBytes();
        final byte[] messageBytes = messageContent.getBytes();

        // Set up Relevant records
        final NdefRecord contents = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, mimeBytes, new byte[0], messageBytes);

        // Create message
        return new NdefMessage(new NdefRecord[]{contents});
    }

    private void lockTag(final Ndef tag) throws IOException {
        tag.makeReadOnly();
    }

    private void vibrate() {
        // Zero or a negative duration disables vibration.
        if (vibrateDuration > 0) {
            final Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(vibrateDuration);
        }
    }

    /**
     * Writes a message to an NDEF tag
     *
     * @param message  The message you want to write to the tag
     * @param ndefTech The NDEF tech of this tag
     * @throws IOException Unable to connect / write tag
     * @throws FormatException Message format is incorrect
     */
    private void writeMessageToTag(final NdefMessage message, final Ndef ndefTech)
                             throws IOException, FormatException, NfcWriteException {
        // The tag must be connected before isWritable, getMaxSize and writeNdefMessage are used.
        ndefTech.connect();
        if (!ndefTech.isWritable()) {
            XLog.debug("Tag is read-only");
            throw new NfcWriteException(context.getString(R.string.text_error_tag_read_only));
        }
        // The whole serialized message, including record headers, must fit the tag capacity, not
        // just the payload.
        final int messageSize = message.toByteArray().length;
        if (messageSize > ndefTech.getMaxSize()) {
            throw new NfcWriteException(context.getString(R.string.text_error_message_too_long));
        }
        ndefTech.writeNdefMessage(message);
        XLog.debug("Message written to tag");
    }

    private void writeTag(final Tag tag, final NdefMessage message, final boolean makeReadonly)
            throws NfcWriteException {
        try {
            final Ndef ndefTech = Ndef.get(tag);

            // Test whether the tag supports NDEF
            if (ndefTech != null) {
                try {
                    writeMessageToTag(message, ndefTech);
                    if (makeReadonly) {
                        lockTag(ndefTech);
                    }
                } finally {
                    closeTech(ndefTech);
                }
            } else if (makeReadonly) {
                // The tag is not formatted yet, so it is formatted and locked read-only in one
                // step.
                final NdefFormatable formatter = NdefFormatable.get(tag);
                if (formatter == null) {
                    throw new NfcWriteException("Tag doesn't support NDEF");
                }
                try {
                    formatter.connect();
                    formatter.formatReadOnly(message);
                } finally {
                    closeTech(formatter);
                }
            } else {
                formatAndWriteMessageToTag(tag, message);
            }
        } catch (final IOException e) {
            // Both I/O and format failures are reported to the listener with the same localized
            // message.
            throw new NfcWriteException(context.getString(R.string.text_error_unable_to_write_tag));
        } catch (final FormatException e) {
            throw new NfcWriteException(context.getString(R.string.text_error_unable_to_write_tag));
        }
    }

    public void disableForegroundReading(final Activity context) {
        final NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);

        // Test Nfc support
        if (nfcAdapter != null && nfcAdapter.isEnabled()) {
            nfcAdapter.disableForegroundDispatch(context);
        }
    }

    public void enableForegroundReading() {
        final NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);

        // Test Nfc support
        if (nfcAdapter != null && nfcAdapter.isEnabled()) {
            // Null filters dispatch every tag to the activity; resolveIntent then ignores all but
            // NDEF_DISCOVERED intents while not writing.
            nfcAdapter.enableForegroundDispatch(context, pendingIntent, null, null);
        }
    }

    public void removeOnReadResultListener() {
        readResultListener = null;
    }

    public void resolveIntent(final Intent intent) {
        XLog.debug("Resolve intent is called");
        final String action = intent.getAction();
        // Tag-discovered intents only count as writes while write mode is on; otherwise they fall
        // through and are ignored.
        if (action != null && isWriting && NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
            vibrate();

            final Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            try {
                writeTag(tag, getNdefMessage(), makeReadonly);
                // Notify listener
                if (writeResultListener != null) {
                    // A null argument tells the listener the write succeeded.
                    writeResultListener.onNfcWriteResult(null);
                }
            } catch (final NfcWriteException e) {
                // Notify listener
                if (writeResultListener != null) {
                    writeResultListener.onNfcWriteResult(e);
                }
            }
        } else if (action != null && NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            final Parcelable[] rawMessages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            if (rawMessages != null) {
                final NdefMessage[] messages = new NdefMessage[rawMessages.length];
                for (int i = 0; i < rawMessages.length; i++) {
                    messages[i] = (NdefMessage) rawMessages[i];
                }

                if (messages.length > 0 && messages[0].getRecords().length > 0) {
                    // Only the first record of the first message is read
                    vibrate();

                    // The payload is decoded with the default charset, matching how getNdefMessage
                    // encoded it.
                    final String payload = new String(messages[0].getRecords()[0].getPayload());

                    if (readResultListener != null) {
                        readResultListener.onNfcReadResult(payload);
                    }
                }
            }
        }
    }

    public void setOnNfcWriteResultListener(final OnNfcWriteResultListener listener) {
        writeResultListener = listener;
    }

    public void setOnReadResultListener(final OnNfcReadResultListener listener) {
        readResultListener = listener;
    }

    public void setVibrateDuration(final int duration) {
        vibrateDuration = duration;
    }

    public void startWriting(final String contents, final boolean readonly, final Activity contextActivity) {
        if (contents != null) {
            makeReadonly = readonly;
            // Null contents leave the handler unchanged and write mode is not enabled.
            messageContent = contents;

            // Run on uiThread for writing
            contextActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Reading dispatch is turned off first so write mode replaces it rather than
                    // competing with it.
                    disableForegroundReading(contextActivity);

                    // Enable writing mode
                    enableNfcWriting();
                }
            });
        }
    }

    public void stopWriting() {
        // Disable writing mode after short delay
        new CountDownTimer(readRestartDelay, 1000) {

            @Override
            public void onFinish() {
                // Clearing readonly here means a later write locks the tag only if startWriting
                // asks again.
                makeReadonly = false;

                disableNfcWriting();
                enableForegroundReading();
            }

            @Override
            public void onTick(final long millisUntilFinished) {
            }
        }.start();
    }

    /**
     * The OnNfcReadResultListener interface is an interface implemented
     * by anyone wanting to get messages from the NfcHandler
     */
    public interface OnNfcReadResultListener {
        /**
         * Called when the NfcHandler read something
         *
         * @param contents Contents of the detected NFC tag
         */
        void onNfcReadResult(String contents);
    }

    /**
     * The OnNfcWriteResultListener interface is an interface implemented by anyone wanting
     * to get notified when a write action succeeds or fails.
     */
    public interface OnNfcWriteResultListener {
        /**
         * Called when the NfcHandler wrote something to a tag
         *
         * @param exception Exception occurred during writing, or null on success.
         */
        void onNfcWriteResult(NfcWriteException exception);
    }

    /**
     * NfcWriteException just serves for identification and holding a custom message
     */
    public class NfcWriteException extends Exception {

        /**
         * Create a new (empty) exception
         */
        public NfcWriteException() {
            super();
        }

        /**
         * Create a new exception with a specific message
         *
         * @param msg The exception message
         */
        public NfcWriteException(final String msg) {
            super(msg);
        }
    }
}
