// Stand-in for AndroidX Core's NotificationCompat (androidx.core.app): the builder calls the library
// makes, handed on to the platform's Notification.Builder.
package androidx.core.app

import android.app.Notification
import android.content.Context

class NotificationCompat {
    class Builder(context: Context, channelId: String) {
        /**
         * This platform constructor needs API 26, unlike the compat builder.
         */
        private val builder = Notification.Builder(context, channelId)
        fun setContentTitle(title: CharSequence?) = apply { builder.setContentTitle(title) }
        fun setSmallIcon(icon: Int) = apply { builder.setSmallIcon(icon) }
        fun build(): Notification = builder.build()
    }
}
