/*
 * Exposes the running Application statically, set once onCreate runs.
 */
package co.dalnorex.terra

import android.app.Application

class TerraApplication: Application() {

    companion object {
        /**
         * Reading this before onCreate throws UninitializedPropertyAccessException.
         */
        lateinit var instance: TerraApplication
            private set
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }
}
