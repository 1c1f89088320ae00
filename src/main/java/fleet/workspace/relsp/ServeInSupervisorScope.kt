/*
 * Runs ServeWithSupervisor inside a supervisorScope, so a failing child coroutine there does not
 * cancel its siblings or this caller; the passed-in scope is not used.
 */
package fleet.workspace.relsp

import fleet.api.HostId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.supervisorScope

internal class ServeInSupervisorScope(
  private val topologyEndpointId: String,
  private val config: LspConfiguration,
  private val lspClient: LspLanguageClient,
  private val markupFetcher: DocumentMarkupFetcher,
  private val label: String,
  private val hostId: HostId,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    supervisorScope(
      ServeWithSupervisor(topologyEndpointId, config, lspClient, markupFetcher, label, hostId)
    )
  }
}
