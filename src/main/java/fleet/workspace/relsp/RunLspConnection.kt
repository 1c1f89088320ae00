/*
 * Runs the caller's body on the LSP connection, then shuts the connection down.
 */
package fleet.workspace.relsp

import fleet.util.AtomicRef
import kotlinx.coroutines.CoroutineScope

internal class RunLspConnection(
  private val body: suspend CoroutineScope.(LspConnection) -> Unit,
  private val lspConnection: LspConnection,
  private val exitStatus: AtomicRef<LspExitStatus>
) {
  suspend operator fun invoke(scope: CoroutineScope) {
    try {
      scope.body(lspConnection)
      // Reached only if the body returns normally; on an exception the shared status stays
      // unchanged.
      exitStatus.set(LspExitStatus.Ok)
    }
    finally {
      lspConnection.shutdown()
    }
  }
}
