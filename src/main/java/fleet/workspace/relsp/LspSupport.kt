package fleet.workspace.relsp

import java.io.PrintWriter
import java.io.Writer
import java.util.concurrent.CompletableFuture
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withTimeout
import mu.KotlinLogging

internal val logger = KotlinLogging.logger("fleet.workspace.relsp")

// Requests and notifications may block on the server's pipe, so they run off the caller's threads.
internal val lspDispatcher: CoroutineDispatcher = Dispatchers.IO

enum class LspExitStatus { Ok, LspServerFailure }

class LspFailedConnectionException(message: String, cause: Throwable? = null) : Exception(message, cause)

/** The future's value, or null when it failed or took longer than [timeout]; the failure is logged. */
internal suspend fun <T> CompletableFuture<T>.awaitOrLogError(timeout: Duration): T? =
  try {
    withTimeout(timeout) { await() }
  }
  catch (e: TimeoutCancellationException) {
    logger.warn { "LSP request timed out after $timeout" }
    null
  }
  catch (e: Exception) {
    if (e is kotlin.coroutines.cancellation.CancellationException) throw e
    logger.warn(e) { "LSP request failed" }
    null
  }

/** Writes lsp4j's message trace to the log, one message per flush. */
class LspTraceLogger : Writer() {
  private val buffer = StringBuilder()

  override fun write(cbuf: CharArray, off: Int, len: Int) {
    synchronized(buffer) { buffer.append(cbuf, off, len) }
  }

  override fun flush() {
    val text = synchronized(buffer) { buffer.toString().also { buffer.clear() } }
    if (text.isNotBlank()) logger.trace { text.trimEnd() }
  }

  override fun close() = flush()

  companion object {
    // No tracer at all unless trace logging is on, so messages are not formatted for nothing.
    val DEFAULT: PrintWriter? get() = if (logger.isTraceEnabled) PrintWriter(LspTraceLogger(), true) else null
  }
}
