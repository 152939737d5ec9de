/*
 * Test support shared by the suites below: ApiRule gives each test a fresh server and a fixed
 * ANDROID_ID, and awaitCallback turns the library's callback methods into blocking calls that
 * tests can assert on.
 */
package co.dalnorex.terra

import android.provider.Settings
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.rules.ExternalResource
import stubs.api.ApiServer

/** Starts the web API stand-in for a test, routes the library's https hosts to it and names the device. */
class ApiRule : ExternalResource() {
    lateinit var server: ApiServer
    val context: android.content.Context get() = RuntimeEnvironment.getApplication()

    override fun before() {
        server = ApiServer().start()
        ApiServer.routeHttpsHere()
        // Pushes carry this id as their user parameter (device-1, or device-1sfsl for FreeStyle
        // Libre), which the tests assert.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, DEVICE_ID)
    }

    override fun after() = server.stop()

    companion object {
        const val DEVICE_ID = "device-1"
    }
}

/** Runs start with a callback and waits (10 s at most) for the value it is called with. */
fun <T> awaitCallback(start: ((T) -> Unit) -> Unit): T {
    val latch = CountDownLatch(1)
    var value: T? = null
    start { value = it; latch.countDown() }
    // If start invoked the callback synchronously the latch is already open and await returns at
    // once; with no call in 10 s, check throws IllegalStateException.
    check(latch.await(10, TimeUnit.SECONDS)) { "no callback within 10 s" }
    @Suppress("UNCHECKED_CAST")
    return value as T
}
