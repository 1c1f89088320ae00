// Stand-in for the IDE host's coroutine helpers.
package fleet.util.async

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/** Runs [body] in a new scope; what the body launched there is cancelled once the body returns. */
suspend fun <T> withCoroutineScope(body: suspend CoroutineScope.() -> T): T = coroutineScope {
  body().also { coroutineContext.cancelChildren() }
}

/** Runs [body] with [job], which is completed when the body ends in any way. */
suspend fun <J : CompletableJob> use(job: J, body: suspend (CoroutineScope, J) -> Unit) {
  try {
    coroutineScope { body(this, job) }
  }
  finally {
    job.complete()
  }
}

/** Runs [body]; the job is cancelled and joined when the body ends in any way. */
suspend fun <T> Job.use(body: suspend (Job) -> T): T =
  try {
    body(this)
  }
  finally {
    cancelAndJoin()
  }

/** Like runCatching, but the cancellation of the calling coroutine is thrown on. */
suspend fun <T> catching(body: suspend () -> T): Result<T> =
  try {
    Result.success(body())
  }
  catch (e: Throwable) {
    if (e is CancellationException) currentCoroutineContext().ensureActive()
    Result.failure(e)
  }
