/*
 * Reads a sensor over NFC on a screen and hands the result to a static consumer that callers set
 * before launching it. onCreate loads a feature flag and device id from shared preferences and
 * tries the launching intent. While the screen is resumed, reader mode delivers tags to
 * onTagDiscovered. Both paths reach doReading, whose task callback runs completeReading to notify
 * the consumer, clear the shared scanning flag and close the screen.
 */
package co.dalnorex.terra.fsl;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.appcompat.app.AppCompatActivity;

import co.dalnorex.terra.R;
import co.dalnorex.terra.TerraManager;
import co.dalnorex.terra.fsl.models.FSLSensorDetails;

import java.util.function.Consumer;

import kotlin.Unit;

public class FSLSensor extends AppCompatActivity implements NfcAdapter.ReaderCallback{


    private NfcAdapter nfcAdapter;
    private String devId;
    private static final String TAG = "FSLSensor";
    private SharedPreferences preferencesEn;
    /**
     * Static, so it outlives the activity instance; it is cleared after each delivery so a later
     * screen does not call a stale callback.
     */
    public static Consumer<FSLSensorDetails> dataConsumer = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nfc_reader);

        preferencesEn = getSharedPreferences("co.dalnorex.terra.prefs", Context.MODE_PRIVATE);
        devId = preferencesEn.getString("co.dalnorex.dev.id", null);

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        boolean fslEnabled = preferencesEn.getBoolean("co.dalnorex.terra.fslsdk", false);

        // With the feature off or no NFC hardware, the consumer receives null to signal that no
        // reading happened, and the screen closes without reading the tag.
        if (!fslEnabled || nfcAdapter == null) {
            if(dataConsumer != null) {
                dataConsumer.accept(null);
            }
            dataConsumer = null;
            finish();
            return;
        }

        // The dismiss button tells the consumer that no reading happened, the same way the
        // disabled path does.
        findViewById(R.id.dismiss_fsl).setOnClickListener(v -> {
            if(dataConsumer != null) {
                dataConsumer.accept(null);
            }
            dataConsumer = null;
            finish();
        });
        // With no tech-discovered action in the intent, nothing is read here and the screen stays
        // open for reader mode.
        doReading(getIntent());
    }

    @Override
    protected void onResume() {
        // An empty bundle runs reader mode with its default settings.
        Bundle options = new Bundle();

        // Enable ReaderMode for NFC-A/B/F/V cards without NDEF checking
        nfcAdapter.enableReaderMode(this,
        this,
        NfcAdapter.FLAG_READER_NFC_A |
                NfcAdapter.FLAG_READER_NFC_B |
                NfcAdapter.FLAG_READER_NFC_F |
                NfcAdapter.FLAG_READER_NFC_V |
                NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,
        options);
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Reader mode stays active only between onResume and onPause.
        nfcAdapter.disableReaderMode(this);
        super.onPause();
    }

    @Override
    public void onTagDiscovered(Tag tag) {
        doReading(null, tag);
    }

    void doReading(Intent intent, Tag... tag) {
        // Closes without reading when there is no tag source or stored device id, or when a scan
        // is already flagged as running; the consumer is not notified on this path.
        if((intent == null && tag.length == 0) || devId == null || TerraManager.Companion.getSensorScanning().get()) {
            finish();
            return;
        }

        SensorAsyncTask task = new SensorAsyncTask(devId, this);
        if(intent != null && NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {
            // Tag delivered by the system intent while the app was in the background
            Tag tag_ = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            task.readData(tag_, sensorDetails -> {
                completeReading(sensorDetails, tag_, true);
                return Unit.INSTANCE;
            });
        } else if (tag.length != 0) {
            Tag tag_ = tag[0];
            task.readData(tag_, sensorDetails -> {
                completeReading(sensorDetails, tag_, false);
                return Unit.INSTANCE;
            });
        }
    }

    private void completeReading(FSLSensorDetails sensorDetails, Tag tag, boolean backgroundDetected) {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrates once for 1000 ms at amplitude 60 out of 255.
        VibrationEffect effect = VibrationEffect.createOneShot(1000, 60);
        vibrator.vibrate(effect);

        if(dataConsumer != null) {
            dataConsumer.accept(sensorDetails);
        }


        // Ignores the same tag for 1500 ms so it is not read again right after this screen closes.
        nfcAdapter.ignore(tag, 1500, null, null);
        setDataConsumer(null);
        String returnActivity = preferencesEn.getString("co.dalnorex.terra.fslsdkscan", null);
        // Only intent-delivered detections open the stored activity, which is looked up by class
        // name; if the class is missing, the stack trace is printed and the screen still closes.
        if(returnActivity != null && backgroundDetected) {
            try {
                Class<?> clazz = Class.forName(returnActivity);
                Intent intent = new Intent(this, clazz);
                startActivity(intent);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Cleared before finishing so the next doReading call is not blocked.
        TerraManager.Companion.getSensorScanning().set(false);
        finish();
    }


    public static void setDataConsumer(Consumer<FSLSensorDetails> dataConsumer) {
        FSLSensor.dataConsumer = dataConsumer;
    }
}
