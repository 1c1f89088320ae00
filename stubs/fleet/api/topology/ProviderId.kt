// Stand-in for the IDE host's service provider id.
package fleet.api.topology

import java.util.UUID

data class ProviderId(val id: String) {
  companion object {
    fun random() = ProviderId(UUID.randomUUID().toString())
  }
}
