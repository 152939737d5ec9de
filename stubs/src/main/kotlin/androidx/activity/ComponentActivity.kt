// Stand-in for AndroidX Activity (androidx.activity): an activity with a result registry; what a
// registered launcher starts comes back through onActivityResult to the launcher's callback.
package androidx.activity

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.contract.ActivityResultContract

open class ComponentActivity : Activity() {
    val activityResultRegistry: ActivityResultRegistry = object : ActivityResultRegistry() {
        override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I) {
            startActivityForResult(contract.createIntent(this@ComponentActivity, input), requestCode)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (!activityResultRegistry.dispatchResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }
}
