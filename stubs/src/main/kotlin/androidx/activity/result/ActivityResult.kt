// Stand-in for AndroidX Activity (androidx.activity): the result registry. A launcher registered
// with a contract starts the contract's activity for a result; the result, once the activity hands
// it to dispatchResult, is parsed by the contract and given to the callback.
package androidx.activity.result

import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract

fun interface ActivityResultCallback<O> {
    fun onActivityResult(result: O)
}

abstract class ActivityResultLauncher<I> {
    abstract fun launch(input: I)

    abstract fun unregister()
}

abstract class ActivityResultRegistry {
    private class Entry<O>(val contract: ActivityResultContract<*, O>, val callback: ActivityResultCallback<O>) {
        fun deliver(resultCode: Int, data: Intent?) = callback.onActivityResult(contract.parseResult(resultCode, data))
    }

    private val requestCodes = HashMap<String, Int>()
    private val entries = HashMap<Int, Entry<*>>()
    /**
     * Request codes count up from 0x10000 here, while AndroidX picks them at random from 0x10000
     * upward.
     */
    private var nextRequestCode = 0x10000

    /** Starts the contract's activity for [requestCode] (a ComponentActivity starts it for a result). */
    abstract fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I)

    fun <I, O> register(
        key: String,
        contract: ActivityResultContract<I, O>,
        callback: ActivityResultCallback<O>,
    ): ActivityResultLauncher<I> {
        val requestCode = requestCodes.getOrPut(key) { nextRequestCode++ }
        entries[requestCode] = Entry(contract, callback)
        return object : ActivityResultLauncher<I>() {
            // This still launches after unregister, where AndroidX throws IllegalStateException.
            override fun launch(input: I) = onLaunch(requestCode, contract, input)

            override fun unregister() {
                requestCodes.remove(key)
                entries.remove(requestCode)
            }
        }
    }

    /** Hands an activity result to the callback registered for its request code, if any. */
    fun dispatchResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        val entry = entries[requestCode] ?: return false
        entry.deliver(resultCode, data)
        return true
    }
}
