/*
 * Keeps a service provider tied to a job's lifetime by handing the job and a
 * ServiceProviderBuilder to lifetimedEntity. It then suspends until cancelled, so it never returns
 * normally.
 */
package fleet.workspace.relsp

import fleet.api.HostId
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation

internal class ServeUntilCancelled(
  private val topologyEndpointId: String,
  private val supervisor: CoroutineScope,
  private val config: LspConfiguration,
  private val lspClient: LspLanguageClient,
  private val markupFetcher: DocumentMarkupFetcher,
  private val label: String,
  private val hostId: HostId,
) : suspend (CoroutineScope, CompletableJob) -> Unit {
  override suspend fun invoke(scope: CoroutineScope, job: CompletableJob) {
    // The builder receives the supervisor scope and forwards it to buildServiceProvider together
    // with the API registration.
    lifetimedEntity(
      job,
      ServiceProviderBuilder(
        topologyEndpointId = topologyEndpointId,
        supervisor = supervisor,
        config = config,
        lspClient = lspClient,
        markupFetcher = markupFetcher,
        label = label,
        hostId = hostId,
      )
    )
    // Keep the service provider registered until this coroutine is cancelled
    awaitCancellation()
  }
}
