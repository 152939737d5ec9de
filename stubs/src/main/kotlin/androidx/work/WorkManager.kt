// Stand-in for AndroidX WorkManager (androidx.work): only the members the library calls. Enqueued
// work really runs: each WorkManager runs its workers on one background thread, one-time work once,
// periodic work at once and then every interval, unique names kept with their policy.
package androidx.work

import android.content.Context
import java.time.Duration
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking

class Data(val keyValueMap: Map<String, Any?>)

fun workDataOf(vararg pairs: Pair<String, Any?>): Data = Data(mapOf(*pairs))

class WorkerParameters(val inputData: Data)

class Constraints private constructor() {
    companion object {
        @JvmField
        val NONE = Constraints()
    }
}

enum class OutOfQuotaPolicy { RUN_AS_NON_EXPEDITED_WORK_REQUEST }

enum class ExistingWorkPolicy { APPEND }

enum class ExistingPeriodicWorkPolicy { REPLACE }

class ForegroundInfo(val notificationId: Int, val notification: android.app.Notification)

abstract class ListenableWorker(private val appContext: Context, private val params: WorkerParameters) {
    val applicationContext: Context get() = appContext
    val inputData: Data get() = params.inputData

    sealed class Result {
        class Success : Result()
        class Retry : Result()

        companion object {
            @JvmStatic fun success(): Result = Success()
            @JvmStatic fun retry(): Result = Retry()
        }
    }
}

abstract class CoroutineWorker(context: Context, params: WorkerParameters) : ListenableWorker(context, params) {
    abstract suspend fun doWork(): Result
    open suspend fun getForegroundInfo(): ForegroundInfo = throw IllegalStateException("Not a foreground worker")
}

abstract class WorkRequest(
    val workerClass: Class<out ListenableWorker>,
    val inputData: Data,
    val constraints: Constraints,
)

class OneTimeWorkRequest(workerClass: Class<out ListenableWorker>, inputData: Data, constraints: Constraints) :
    WorkRequest(workerClass, inputData, constraints) {
    class Builder(private val workerClass: Class<out ListenableWorker>) {
        private var inputData = Data(emptyMap())
        private var constraints = Constraints.NONE
        fun setConstraints(constraints: Constraints) = apply { this.constraints = constraints }
        /**
         * The policy is dropped and nothing marks the request as expedited, so the built request
         * is the same as one made without this call; WorkManager would run it as expedited work
         * and use the policy when out of quota.
         */
        fun setExpedited(policy: OutOfQuotaPolicy) = apply { }
        fun setInputData(inputData: Data) = apply { this.inputData = inputData }
        fun build() = OneTimeWorkRequest(workerClass, inputData, constraints)
    }
}

inline fun <reified W : ListenableWorker> OneTimeWorkRequestBuilder() = OneTimeWorkRequest.Builder(W::class.java)

class PeriodicWorkRequest(
    workerClass: Class<out ListenableWorker>,
    val repeatInterval: Duration,
    inputData: Data,
    constraints: Constraints,
) : WorkRequest(workerClass, inputData, constraints) {
    class Builder(private val workerClass: Class<out ListenableWorker>, private val repeatInterval: Duration) {
        private var inputData = Data(emptyMap())
        private var constraints = Constraints.NONE
        fun setConstraints(constraints: Constraints) = apply { this.constraints = constraints }
        fun setInputData(inputData: Data) = apply { this.inputData = inputData }
        fun build() = PeriodicWorkRequest(workerClass, repeatInterval, inputData, constraints)
    }

    companion object {
        /** WorkManager runs periodic work no more often than this. */
        val MIN_PERIODIC_INTERVAL: Duration = Duration.ofMinutes(15)
    }
}

class WorkContinuation internal constructor(private val run: () -> Unit) {
    fun enqueue() = run()
}

class WorkManager private constructor(private val context: Context) {
    private val executor = Executors.newSingleThreadScheduledExecutor()
    private val periodic = HashMap<String, Future<*>>()

    /**
     * The name and policy are not recorded: each call queues one more run on this manager's single
     * thread, so work of different unique names waits on each other too, whereas WorkManager keeps
     * one chain per name and runs separate chains side by side.
     */
    fun beginUniqueWork(name: String, policy: ExistingWorkPolicy, request: OneTimeWorkRequest) =
        // APPEND: the single worker thread runs this after the unfinished work already queued.
        WorkContinuation { executor.execute { runWorker(request) } }

    fun enqueue(request: OneTimeWorkRequest) {
        executor.execute { runWorker(request) }
    }

    @Synchronized
    fun enqueueUniquePeriodicWork(name: String, policy: ExistingPeriodicWorkPolicy, request: PeriodicWorkRequest) {
        // REPLACE: the earlier work of this name is cancelled.
        periodic.remove(name)?.cancel(false)
        val interval = maxOf(request.repeatInterval, PeriodicWorkRequest.MIN_PERIODIC_INTERVAL).toMillis()
        periodic[name] = executor.scheduleAtFixedRate({ runWorker(request) }, 0, interval, TimeUnit.MILLISECONDS)
    }

    /**
     * Constraints are never checked, only a CoroutineWorker's doWork is run, and its Result is
     * dropped: a Retry is not rescheduled and a thrown exception is only printed, whereas
     * WorkManager reschedules retried work with backoff and counts a throwing worker as failed.
     */
    private fun runWorker(request: WorkRequest) {
        try {
            val worker = request.workerClass
                .getConstructor(Context::class.java, WorkerParameters::class.java)
                .newInstance(context, WorkerParameters(request.inputData))
            if (worker is CoroutineWorker) runBlocking { worker.doWork() }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        private val instances = HashMap<Context, WorkManager>()

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): WorkManager =
            instances.getOrPut(context.applicationContext ?: context) { WorkManager(context.applicationContext ?: context) }
    }
}
