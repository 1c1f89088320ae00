/*
 * Wraps a running language server process, its JSON-RPC launcher and a channel of its stderr
 * lines. Call initialise first: it starts listening, sends the initialize request, then the
 * initialized notification, and hands the result to the configuration. shutdown asks the server to
 * stop and escalates to terminate and kill if it lingers. consumeLatestStderrLines drains whatever
 * stderr output is buffered without suspending.
 */
package fleet.workspace.relsp

import fleet.api.exec.Process
import fleet.common.topology.Host
import fleet.util.async.catching
import fleet.workspace.relsp.lsp4jhacks.Lsp4jServiceRegistry
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializeResult
import org.eclipse.lsp4j.InitializedParams
import org.eclipse.lsp4j.jsonrpc.JsonRpcException
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.services.LanguageServer

class LspConnection(val launcher: Launcher<out LanguageServer>,
                             val serviceRegistry: Lsp4jServiceRegistry,
                             private val serverProcess: Process,
                             private val stderrBuffer: ReceiveChannel<String>) {
  /**
   * Cached for shutdown; initialise reads launcher.remoteProxy directly instead.
   */
  private val remoteProxy = launcher.remoteProxy

  suspend fun shutdown() {
    // A process that has already exited gets no shutdown or exit message at all.
    if (serverProcess.exitStatus.isActive()) {
      logger.debug { "LSP Connection is shutting down." }
      val shutdownResult = remoteProxy.shutdown().awaitOrLogError(2.seconds)
      logger.debug { "Shutdown status = $shutdownResult" }

      // Sent whatever the shutdown result was, since that result is only logged.
      remoteProxy.exit()

      // early return if the process is already gone
      withTimeoutOrNull(5.seconds) { serverProcess.wait() }?.let { return }

      // Escalation: up to 5 s for a voluntary exit, then terminate with 15 s more, so kill comes
      // roughly 20 s after exit was sent.
      withTimeoutOrNull(15.seconds) {
                          serverProcess.terminate()
                          serverProcess.wait()
                        }
      ?.let { return }

      serverProcess.kill()
      // we don't await after kill
    }
  }

  suspend fun initialise(
    config: LspConfiguration,
    host: Host,
    initializeParams: InitializeParams
  ): InitializeResult {
    logger.debug { "Listening to LSP process" }
    launcher.startListening()

    logger.debug { "Initializing LSP server" }
    val initializeResult = catching {
      // A timeout or other failure is rethrown with its message; a JsonRpcException becomes a
      // failed-start error carrying its cause.
      withTimeout(10.seconds) {
        launcher.remoteProxy.initialize(initializeParams)
          .await()
      }
    }.onFailure { e ->
      when (e) {
        is JsonRpcException -> throw LspFailedConnectionException("Failed to start LSP server process", e.cause)
        else -> throw LspFailedConnectionException("LSP server initialization failure: ${e.message}", e)
      }
    }.getOrThrow()
    // LSP requires this notification only after the initialize response has arrived.
    launcher.remoteProxy.initialized(InitializedParams())
    config.onInitializeResult(host.fs, launcher.remoteProxy, initializeResult)
    return initializeResult!!
  }

  fun consumeLatestStderrLines(): String {
    return buildString {
      while (true) {
        // tryReceive never suspends, so an empty or closed channel ends the loop; lines "a" and
        // "b" give "a\nb\n", and no lines give "".
        val line = stderrBuffer.tryReceive().getOrNull() ?: break
        append(line).append('\n')
      }
    }
  }

}
