// Stand-in for androidx.appcompat (AppCompatActivity): the library's screens only use what
// android.app.Activity already offers (lifecycle, setContentView, findViewById, finish, ...).
package androidx.appcompat.app

import android.app.Activity

/**
 * This extends Activity, not FragmentActivity as in AndroidX.
 */
open class AppCompatActivity : Activity()
