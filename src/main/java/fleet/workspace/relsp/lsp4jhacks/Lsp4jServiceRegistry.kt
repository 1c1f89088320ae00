/*
 * Lets services be added to an endpoint after it is built. register adds a service's handlers for
 * the inherited request and notify, and records their signatures for getMethod, which
 * FleetLauncherBuilder's handler consults.
 */
package fleet.workspace.relsp.lsp4jhacks

import java.util.concurrent.CompletableFuture
import org.eclipse.lsp4j.jsonrpc.json.JsonRpcMethod
import org.eclipse.lsp4j.jsonrpc.services.GenericEndpoint
import org.eclipse.lsp4j.jsonrpc.services.ServiceEndpoints

// Endpoint whose services can be registered after construction. Registration, method lookup,
// requests and notifications all share one lock.
class Lsp4jServiceRegistry() : GenericEndpoint(emptyList<Any>()) {
  private val mu = Any()
  private val methods: MutableMap<String, JsonRpcMethod> = mutableMapOf<String, JsonRpcMethod>()
  internal fun getMethod(name: String) = synchronized(mu) { methods[name] }

  @Suppress("unused")
  fun register(service: Any) =
    synchronized(mu) {
      // Fresh visited sets on each call mean classes seen in earlier registrations are walked
      // again.
      recursiveFindRpcMethods(service, mutableSetOf<Class<*>>(), mutableSetOf<Class<*>>())
      // On a duplicate name, the later service's signature replaces the earlier one.
      methods.putAll(ServiceEndpoints.getSupportedMethods(service.javaClass))
    }

  override fun request(method: String?, parameter: Any?): CompletableFuture<*> {
    synchronized(mu) {
      return super.request(method, parameter)
    }
  }

  override fun notify(method: String?, parameter: Any?) {
    synchronized(mu) {
      super.notify(method, parameter)
    }
  }
}
