// Stand-in for AndroidX Activity (androidx.activity): a contract turns an input into the intent of
// an activity to start for a result, and that activity's result into an output.
package androidx.activity.result.contract

import android.content.Context
import android.content.Intent

/**
 * This has no getSynchronousResult, unlike the AndroidX contract.
 */
abstract class ActivityResultContract<I, O> {
    abstract fun createIntent(context: Context, input: I): Intent

    abstract fun parseResult(resultCode: Int, intent: Intent?): O
}
