// Stand-in for the IDE host's service provider registration.
package fleet.common.topology.impl

import com.jetbrains.rhizomedb.ChangeScope
import fleet.api.topology.ProviderId
import fleet.common.topology.ApiRegistration
import fleet.common.topology.ServiceProviderEntity
import fleet.common.topology.TopologyEndpointEntity
import kotlinx.coroutines.CoroutineScope

/** Adds a provider carrying the APIs that [register] names; its calls are served in [supervisor]. */
fun buildServiceProvider(
  scope: ChangeScope,
  name: String,
  endpoint: TopologyEndpointEntity,
  providerId: ProviderId,
  @Suppress("UNUSED_PARAMETER") version: Int,
  @Suppress("UNUSED_PARAMETER") supervisor: CoroutineScope,
  register: (ApiRegistration) -> Unit,
): ServiceProviderEntity {
  val registration = ApiRegistration().also(register)
  return scope.add(ServiceProviderEntity(name, endpoint, providerId, registration.apis.toMap()))
}
