package co.dalnorex.terra.healthconnect.getters

import androidx.health.connect.client.HealthConnectClient
import co.dalnorex.terra.TerraError
import co.dalnorex.terra.healthconnect.HealthConnect
import com.google.gson.Gson
import java.util.concurrent.Executors
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch

internal class Body(
    internal val healthConnectClient: HealthConnectClient,
    internal val devId: String,
    internal val healthConnect: HealthConnect
): CoroutineScope {


    /**
     * Parent of every coroutine launched by getBody; cancelling it stops all of them.
     */
    private val job = Job()

    // One shared pool per instance, so launching does not create new threads each time
    private val dispatcher = Executors.newFixedThreadPool(4).asCoroutineDispatcher()

    /**
     * Computed on each access, but job and dispatcher are fixed per instance, so every launch
     * shares them.
     */
    override val coroutineContext: CoroutineContext
        get() = job + dispatcher

    internal val gson = Gson()

    fun getBody(
        packageName: String,
        startDate: Long,
        endDate: Long,
        triggeredByScheduler: Boolean,
        toWebhook: Boolean,
        callback: (success: Boolean, summary: String?, error: TerraError?) -> Unit
    ): Job {
       // Argument order differs: toWebhook comes before triggeredByScheduler here, the reverse of
       // this method's parameters.
       return launch(block = getBodyRoutine(packageName, startDate, endDate, this, toWebhook, triggeredByScheduler, callback))
    }


}
