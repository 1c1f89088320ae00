// Stand-in for the IDE host's topology: hosts, the fsdaemon that runs processes, topology
// endpoints and the service providers registered on them.
package fleet.common.topology

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.all
import fleet.api.FileAddress
import fleet.api.HostId
import fleet.api.exec.Process
import fleet.api.topology.ProviderId
import fleet.kernel.rete.Query
import fleet.kernel.rete.query
import java.io.File
import kotlin.reflect.KClass

class Host(val hostId: HostId) : Entity() {
  val fs: Fsdaemon? get() = all<Fsdaemon>().firstOrNull { it.hostId == hostId }

  companion object {
    fun lookup(hostId: HostId): Host? = all<Host>().firstOrNull { it.hostId == hostId }
  }
}

/** Runs processes on its host. */
class Fsdaemon(val hostId: HostId) : Entity() {
  fun exec(command: List<String>, workingDirectory: FileAddress): Process =
    Process(ProcessBuilder(command).directory(File(workingDirectory.path)).start())

  companion object {
    fun query(hostId: HostId): Query<Fsdaemon?> = query { all<Fsdaemon>().firstOrNull { it.hostId == hostId } }
  }
}

/** A named endpoint of the topology, offering the given APIs. */
class TopologyEndpointEntity(val presentableName: String, val apis: List<Any>) : Entity() {
  companion object {
    fun all(): List<TopologyEndpointEntity> = com.jetbrains.rhizomedb.all()
  }
}

class ApiRegistration {
  internal val apis = mutableMapOf<KClass<*>, Any>()

  fun <T : Any> register(api: KClass<T>, implementation: T) {
    apis[api] = implementation
  }
}

class ServiceProviderEntity(
  val name: String,
  val endpoint: TopologyEndpointEntity,
  val providerId: ProviderId,
  val apis: Map<KClass<*>, Any>,
) : Entity() {
  inline fun <reified T : Any> api(): T? = apis[T::class] as T?
}
