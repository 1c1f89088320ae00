/*
 * Wraps one language server connection so callers can send requests and notifications and read
 * per-document results kept in DocumentStates. Requests pass through sendRequest, which switches
 * to lspDispatcher and then runs attempts in the client's scope. Each attempt has its own timeout,
 * and timeouts and content-modified errors are retried after waiting for server progress to
 * finish. Failures come back as a Result, while cancellation is rethrown. Commands also hold a
 * shared mutex that records the calling user while they run.
 */
package fleet.workspace.relsp

import fleet.api.BackendInfo
import fleet.api.Location
import fleet.api.ProjectRoot
import fleet.api.UserId
import fleet.common.document.DocumentEntity
import fleet.common.document.documentIdOrFail
import fleet.common.topology.Host
import fleet.kernel.byUidOrNull
import fleet.protocol.run.RunTask
import fleet.util.AtomicRef
import fleet.util.UID
import fleet.util.decrementAndGet
import fleet.util.incrementAndGet
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.future.await
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.eclipse.lsp4j.ExecuteCommandParams
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException
import org.eclipse.lsp4j.jsonrpc.messages.ResponseError
import org.eclipse.lsp4j.jsonrpc.messages.ResponseErrorCode

class LspLanguageClient(
    val scope: CoroutineScope,
    val connection: LspConnection,
    val config: LspConfiguration,
    val host: Host,
    val roots: List<ProjectRoot>,
    val progressReporter: LspProgressReporter,
    val docStates: DocumentStates,
) {

    val backendInfo = BackendInfo("LSP: " + config.identifier)

    /**
     * Reads the flow's current value, which is an empty ServerCapabilities until
     * updateServerCapabilities is first called.
     */
    val serverCapabilities: ServerCapabilities get() = serverCapabilitiesFlow.value
    private val serverCapabilitiesFlow = MutableStateFlow(ServerCapabilities())
    fun updateServerCapabilities(capabilities: ServerCapabilities) {
        // The new capabilities replace the old ones whole; nothing is merged.
        serverCapabilitiesFlow.update { capabilities }
    }

    internal enum class SubscriptionStatus {
        UPDATE, INDEXING
    }

    /**
     * Being an object, its mutex and user slot are shared by every client instance, so only one
     * command runs at a time across all of them, and userId is non-null only inside a withUserLock
     * block.
     */
    object CommandExecutionContext {
        private val mutex = Mutex()
        private val currentUserId: AtomicRef<UserId?> = AtomicRef(null)

        val userId: UserId?
            get() = currentUserId.get()

        /**
         * The user is set only after the lock is taken and is cleared in finally, so it is reset
         * even when the block throws or is cancelled.
         */
        suspend fun <T> withUserLock(id: UserId, block: suspend () -> T): T = mutex.withLock {
            currentUserId.set(id)
            try {
                block()
            }
            finally {
                currentUserId.set(null)
            }
        }
    }

    /**
     * Counts requests in flight, only for trace logs. It goes up when a request starts and down in
     * requestWithRetry's finally.
     */
    private val requestCount = AtomicRef(0)

    internal suspend fun executeCommand(userId: UserId, commandParams: ExecuteCommandParams): Any? {
        return CommandExecutionContext.withUserLock(userId) {
            // Commands get one attempt of up to 60 seconds. getOrNull turns any failure into null,
            // so callers see a failed command the same as a command that returned null.
            sendRequest(LspRequests.executeCommand(commandParams), timeout = 60.seconds, maxRetries = 0).getOrNull()
        }
    }

    internal fun shutdown() {
        logger.info { "Shutting down LSP ${config.identifier}" }
        progressReporter.clear()
    }

    /**
     * With the defaults, a request makes up to four attempts of six seconds each, not counting the
     * waits between them.
     */
    suspend fun <T : Any?> sendRequest(request: LspRequest<T>, timeout: kotlin.time.Duration = 6.seconds, maxRetries: Int = 3): Result<T> {
        return withContext(lspDispatcher) {
            requestWithRetry(timeout, maxRetries, request)
        }
    }

    private suspend fun <T> requestWithRetry(
        timeout: kotlin.time.Duration,
        maxRetries: Int,
        request: LspRequest<T>,
    ): Result<T> {
        val id = UID.random()
        logger.trace { "[$id] '${request.methodName}' Sending - ${requestCount.incrementAndGet()} concurrent requests" }
        var retryNo = 0
        try {
            // Attempts run in the client's scope rather than the caller's. ensureActive stops the
            // loop once that scope is cancelled, and await then rethrows the cancellation.
            return scope.async {
                while (true) {
                    scope.ensureActive()
                    try {
                        // The timeout covers a single attempt, so the total time can be much
                        // longer than timeout.
                        return@async withTimeout(timeout) {
                            val start = System.currentTimeMillis()
                            val res = request.send(connection.launcher).await()
                            val end = System.currentTimeMillis()
                            logger.trace { "[$id] '${request.methodName}' took ${end - start}ms" }
                            Result.success(res)
                        }
                    }
                    catch (t: TimeoutCancellationException) {
                        // This handler must stay before the CancellationException one, because
                        // TimeoutCancellationException is a subclass of it. With maxRetries 3,
                        // retryNo 0, 1 and 2 retry, and at 3 the request fails reporting 4
                        // attempts.
                        if (retryNo < maxRetries) {
                            logger.debug { "[$id] '${request.methodName}' timed out and will be retried (${retryNo + 1} of $maxRetries)" }
                            waitForProgress(retryNo)
                            ++retryNo
                        }
                        else {
                            val msg = "[$id] '${request.methodName}' timed out after ${retryNo + 1} attempts"
                            logger.error { msg }
                            return@async Result.failure(ResponseErrorException(ResponseError(ResponseErrorCode.RequestFailed, msg, null)))
                        }
                    }
                    catch (rx: ResponseErrorException) {
                        // Only ContentModified is retried. This branch does not consult
                        // maxRetries, so it keeps retrying while the server keeps answering that
                        // code.
                        if (rx.responseError.code != ResponseErrorCode.ContentModified.value) {
                            val msg = "'${request.methodName}' failed with '${rx.responseError.message}' after ${retryNo + 1} attempts"
                            logger.error { "[$id] $msg" }
                            return@async Result.failure(rx)
                        }
                        else {
                            logger.debug { "[$id] '${request.methodName}' returned content modified and will be retried" }
                            waitForProgress(retryNo)
                            ++retryNo
                        }
                    }
                    catch (e: CancellationException) {
                        // Rethrown so that cancellation propagates instead of being turned into a
                        // failed Result.
                        logger.debug { "[$id] '${request.methodName}' caught cancellation exception, re-throwing" }
                        throw e
                    }
                    catch (e: Exception) {
                        // Any other error becomes a RequestFailed response error that carries the
                        // original message.
                        val msg = "[$id] '${request.methodName}' failed"
                        logger.error(e) { msg }
                        return@async Result.failure(
                            ResponseErrorException(
                                ResponseError(
                                    ResponseErrorCode.RequestFailed,
                                    "$msg: ${e.message}",
                                    null
                                )
                            )
                        )
                    }
                }
                // Only there to give the async block a type; every loop path returns or throws
                // first.
                @Suppress("UNREACHABLE_CODE") error("the retry loop only ends by returning")
            }.await()
        }
        finally {
            // Runs on success, failure and cancellation alike, so the in-flight count stays
            // balanced.
            requestCount.decrementAndGet()
        }
    }

    /**
     * When the configuration asks for it, polls every 100 ms until no progress is active, then
     * backs off 1000 × retryNo ms. That gives 0 ms before the first retry, 1 s before the second
     * and 2 s before the third.
     */
    private suspend fun waitForProgress(retryNo: Int) {
        if (!config.shouldWaitForProgressToComplete()) {
            return
        }
        while (progressReporter.isProgressActive()) {
            delay(100)
        }
        delay(1_000L * retryNo)
    }

    suspend fun sendNotification(notification: LspNotification) {
        logger.trace { "'${notification.methodName}' Sending" }
        val start = System.currentTimeMillis()
        // runInterruptible lets a blocking send on lspDispatcher be interrupted when the caller is
        // cancelled.
        runInterruptible(lspDispatcher) {
            notification.send(connection.launcher)
        }
        val end = System.currentTimeMillis()
        logger.trace { "'${notification.methodName}' took ${end - start}ms" }
    }

    internal fun getRunConfigurationFor(documentId: UID, position: Position?): RunTask? {
        val state = docStates.currentStates[documentId]
        return if (position == null) {
            // With no position, returns the first run task in the map's iteration order. With a
            // position, only an exact key match counts. An unknown document gives null.
            state?.runTasks?.values?.firstOrNull()
        }
        else {
            state?.runTasks?.get(position)
        }
    }

    internal fun lookupApplicableDocument(documentId: UID): DocumentEntity? {
        val state = docStates.currentStates[documentId]
        // Only documents whose reporting options mark them open are resolved to an entity.
        return if (state != null && state.reportingOptions.open) {
            byUidOrNull(documentId)
        }
        else {
            null
        }
    }

    internal fun lookupApplicableDocument(sourcePosition: Location): DocumentEntity? {
        // If the location cannot yield a document id, runCatching turns that failure into null.
        val documentId = runCatching {
            sourcePosition.documentIdOrFail()
        }.getOrNull()
        return if (documentId == null) {
            null
        }
        else {
            lookupApplicableDocument(documentId)
        }
    }

    /**
     * Builds a text dump of the four cached result sets, each with its generation id and document
     * timestamp, for inspecting one document's state.
     */
    internal fun dumpDocumentState(documentId: UID) = buildString {
        val state = docStates.currentStates[documentId]
        if (state == null) {
            append("Document not found")
        }
        else {
            appendLine("Diagnostics(genId=${state.diagnostics.generationId}, timestamp=${state.diagnostics.documentTimestamp}): ${state.diagnostics.items().toList()}")

            appendLine("Lenses(genId=${state.lenses.generationId}, timestamp=${state.lenses.documentTimestamp}): ${state.lenses.items().toList()}")

            appendLine("Inlays(genId=${state.inlayHints.generationId}, timestamp=${state.inlayHints.documentTimestamp}): ${state.inlayHints.items().toList()}")

            appendLine("Colors(genId=${state.colors.generationId}, timestamp=${state.colors.documentTimestamp}): ${state.colors.items().toList()}")
        }
    }
}
