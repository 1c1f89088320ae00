/*
 * Builds a service provider entity inside a database change. The provider is bound to the one
 * topology endpoint whose presentable name equals topologyEndpointId. It gets a random provider
 * id, and API registration is delegated to RegisterApis. ServeUntilCancelled passes this builder
 * to lifetimedEntity.
 */
package fleet.workspace.relsp

import com.jetbrains.rhizomedb.ChangeScope
import fleet.api.HostId
import fleet.api.topology.ProviderId
import fleet.common.topology.ServiceProviderEntity
import fleet.common.topology.TopologyEndpointEntity
import fleet.common.topology.impl.buildServiceProvider
import kotlinx.coroutines.CoroutineScope

internal class ServiceProviderBuilder(
  private val topologyEndpointId: String,
  private val supervisor: CoroutineScope,
  private val config: LspConfiguration,
  private val lspClient: LspLanguageClient,
  private val markupFetcher: DocumentMarkupFetcher,
  private val label: String,
  private val hostId: HostId,
) : (ChangeScope) -> ServiceProviderEntity {
  override fun invoke(scope: ChangeScope): ServiceProviderEntity {
    val exclusiveRuntimeEndpoint =
      TopologyEndpointEntity.all().single { e -> topologyEndpointId == e.presentableName }
    return buildServiceProvider(
      scope,
      topologyEndpointId,
      exclusiveRuntimeEndpoint,
      ProviderId.random(),
      2,
      supervisor,
      RegisterApis(
        config = config,
        lspClient = lspClient,
        markupFetcher = markupFetcher,
        label = label,
        hostId = hostId
      )
    )
  }
}
