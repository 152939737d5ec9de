package co.dalnorex.terra

import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The example run (README): an app's start of the SDK against the web API stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @get:Rule
    val api = ApiRule()

    @Test
    fun run() {
        // The developer's account on the API: scopes 0b1101 and webhook intervals in minutes.
        api.server.registerDeveloper("example-dev", "example-key", "1101", listOf(30, 240, 60))

        val (manager, error) = awaitCallback<Pair<TerraManager?, TerraError?>> { done ->
            Terra.instance("example-dev", "example-reference", api.context) { m, e -> done(m to e) }
        }
        check(manager != null) { "Terra.instance failed: ${error?.message}" }
        println("Terra.instance: permissions ${manager.permissions}")
        println("Terra.instance: timers (ms) body ${manager.bodyTimer}, sleep ${manager.sleepTimer}, " +
            "daily ${manager.dailyTimer}, nutrition ${manager.nutritionTimer}, activity ${manager.activityTimer}")
    }
}
