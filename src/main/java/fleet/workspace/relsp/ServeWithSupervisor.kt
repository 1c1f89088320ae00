/*
 * Creates a fresh Job and passes it to use together with a ServeUntilCancelled that carries the
 * supervisor scope.
 */
package fleet.workspace.relsp

import fleet.api.HostId
import fleet.util.async.use
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class ServeWithSupervisor(
  private val topologyEndpointId: String,
  private val config: LspConfiguration,
  private val lspClient: LspLanguageClient,
  private val markupFetcher: DocumentMarkupFetcher,
  private val label: String,
  private val hostId: HostId,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(
    supervisor: CoroutineScope,
  ) {
    // Job() is created without a parent, so it is not a child of the supervisor scope.
    val job = Job()
    use(job, ServeUntilCancelled(topologyEndpointId, supervisor, config, lspClient, markupFetcher, label, hostId))
  }
}
