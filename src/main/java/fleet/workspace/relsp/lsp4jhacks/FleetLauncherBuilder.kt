/*
 * Builds an lsp4j launcher whose JSON handler can also parse messages for methods added after
 * launch. createJsonHandler creates a FleetMessageJsonHandler, and that handler looks a name up in
 * the launcher's own method table first, then in the Lsp4jServiceRegistry.
 */
package fleet.workspace.relsp.lsp4jhacks

import com.google.gson.GsonBuilder
import java.util.function.Consumer
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.jsonrpc.json.JsonRpcMethod
import org.eclipse.lsp4j.jsonrpc.json.MessageJsonHandler
import org.eclipse.lsp4j.services.LanguageServer

/**
 * So that we can lookup rpc methods
 */
class FleetLauncherBuilder(private val serviceRegistry: Lsp4jServiceRegistry) : Launcher.Builder<LanguageServer>() {
  /**
   * Uses the Gson-configuring constructor only when configureGson was set on the builder.
   */
  override fun createJsonHandler(): MessageJsonHandler =
    if (configureGson != null) {
      FleetMessageJsonHandler(getSupportedMethods(), configureGson)
    } else {
      FleetMessageJsonHandler(getSupportedMethods())
    }

  /**
   * Inner so that its lookup can reach the outer builder's serviceRegistry.
   */
  inner class FleetMessageJsonHandler : MessageJsonHandler {
    constructor(supportedMethods: Map<String, JsonRpcMethod>) : super(supportedMethods)
    constructor(supportedMethods: Map<String, JsonRpcMethod>, configureGson: Consumer<GsonBuilder>) : super(supportedMethods, configureGson)

    // Falls back to methods registered later with the service registry
    override fun getJsonRpcMethod(name: String): JsonRpcMethod? = super.getJsonRpcMethod(name) ?: serviceRegistry.getMethod(name)
  }
}
