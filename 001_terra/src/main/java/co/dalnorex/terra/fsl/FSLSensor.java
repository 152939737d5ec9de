/*
 * Reads a sensor over NFC when a stored preference turns the feature on, and passes results to
 * other code through a one-slot static queue. onCreate checks the flag, sets up the NFC adapter
 * and handles the intent that launched it. Later tag intents arrive through onNewIntent while
 * foreground dispatch is active between onResume and onPause. doReading starts a read job that is
 * given the queue. When the job finishes, it vibrates, may open a configured activity, makes sure
 * the queue holds a result and closes.
 */
package co.dalnorex.terra.fsl;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import co.dalnorex.terra.R;
import co.dalnorex.terra.backend.models.TerraGlucoseData;
import co.dalnorex.terra.fsl.models.FSLSensorDetails;

import java.util.concurrent.ArrayBlockingQueue;

import kotlinx.coroutines.Job;

public class FSLSensor extends Activity {
    private final static String TAG = "FSLSensor";
    /**
     * Capacity one, so at most one result can wait for a consumer at a time.
     */
    private final static ArrayBlockingQueue<FSLSensorDetails> oliverQueue = new ArrayBlockingQueue<>(1);
    private final NFCNotAvailable nfcNotAvailableError = new NFCNotAvailable();
    private final NFCDisabled nfcDisabledError = new NFCDisabled();
    private NfcAdapter nfcAdapter;

    private String devId;
    private SharedPreferences preferencesEn;

    public static ArrayBlockingQueue<FSLSensorDetails> getOliverQueue() {
        return oliverQueue;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferencesEn = getSharedPreferences("co.dalnorex.terra.prefs", Context.MODE_PRIVATE);

        setContentView(R.layout.nfc_reader);

        // The flag defaults to false, so the activity closes at once unless the flag was saved as
        // true.
        boolean enableFslSdk = preferencesEn.getBoolean("co.dalnorex.terra.fslsdk", false);

        if (!enableFslSdk) {
            this.finish();
        } else {
            // Failures are only logged. On NFCDisabled the adapter is already stored, so onResume
            // still enables dispatch; on NFCNotAvailable it stays null and dispatch is skipped.
            try {
                initialiseSensor(this);
            } catch (
                    NFCNotAvailable |
                    NFCDisabled e
            ) {
                Log.e(TAG, e.getMessage());
            }

            // Runs even if setup failed; doReading ignores any intent whose action is not
            // ACTION_TECH_DISCOVERED.
            this.doReading(getIntent());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (nfcAdapter != null) {
            setupForegroundDispatch(this, nfcAdapter);
        }
    }

    @Override
    protected void onPause(){
        // Dispatch is disabled before super.onPause, while the activity is still in the resumed
        // state.
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }

        super.onPause();
    }


    @Override
    protected void onNewIntent(Intent intent) {
        // The flag is read again for each new intent, so a change made while the activity is open
        // takes effect.
        if(preferencesEn.getBoolean("co.dalnorex.terra.fslsdk", false)) {
            doReading(intent);
        }

        super.onNewIntent(intent);
    }

    void doReading(Intent intent) {
        SharedPreferences preferences = getSharedPreferences("co.dalnorex.co.devid", Context.MODE_PRIVATE);

        devId = preferences.getString("co.dalnorex.co.devid", null);
        preferencesEn = getSharedPreferences("co.dalnorex.terra.prefs", Context.MODE_PRIVATE);
        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {
            // With no stored device id, nothing is read and the activity stays open.
            if (devId != null) {
                Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

                Vibrator vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
                // A single 1000 ms pulse at amplitude 60 on the 1 to 255 scale.
                final VibrationEffect vibrationEffect = VibrationEffect.createOneShot(1000, 60);

                Job task = new SensorAsyncTask(devId, this).readData(oliverQueue, tag);

                // Runs whether the job succeeded or failed, because the throwable is never
                // checked.
                task.invokeOnCompletion(throwable -> {
                    vibrator.vibrate(vibrationEffect);

                    // Optionally hand over to the activity configured to show the scan result
                    String activityName = preferencesEn.getString("co.dalnorex.terra.fslsdkscan", null);

                    if (activityName != null) {
                        try {
                            // The preference must hold a fully qualified class name; if it is not
                            // found, the stack trace is printed and the steps go on.
                            Class<?> activityClass = Class.forName(activityName);
                            Intent resultIntent = new Intent(this, activityClass);
                            startActivity(resultIntent);
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    // Make sure waiting consumers always receive a result, even if the read failed
                    if (oliverQueue.isEmpty()) {
                        // A placeholder with status "error" is queued so a consumer waiting on the
                        // queue is not left blocked.
                        oliverQueue.add(new FSLSensorDetails("UNKNOWN", "error", "", new TerraGlucoseData()));
                    }

                    this.finish();

                    return null;
                });
            }
        }
    }

    public static void setupForegroundDispatch(final Activity activity, NfcAdapter adapter) {
        final Intent intent = new Intent(activity.getApplicationContext(), activity.getClass());
        // SINGLE_TOP sends dispatched tags to onNewIntent of the running instance instead of
        // starting a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The pending intent must be mutable so the system can attach the tag extras to it.
        final PendingIntent pendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 0, intent, PendingIntent.FLAG_MUTABLE);

        String[][] filters = new String[][]{};

        IntentFilter filter = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        adapter.enableForegroundDispatch(activity, pendingIntent, new IntentFilter[]{filter}, filters);
    }

    public void initialiseSensor(Context context) throws NFCNotAvailable, NFCDisabled {
        // The adapter is stored before the checks, so it stays set even when the NFCDisabled error
        // is thrown.
        this.nfcAdapter = NfcAdapter.getDefaultAdapter(context);

        if (nfcAdapter == null) {
            throw this.nfcNotAvailableError;
        }

        if (!nfcAdapter.isEnabled()) {
            throw this.nfcDisabledError;
        }

    }
}
