/*
 * Sets up an LSP client session: it starts awaiting the topology, registers the server-request
 * handler and extensions, and sends initialise. It then launches document updates and markup
 * fetching in the client's scope, and suspends on the termination signal.
 */
package fleet.workspace.relsp

import fleet.api.HostId
import fleet.api.ProjectRootStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class ServeLspClient
  (
  private val config: LspConfiguration,
  private val docStates: DocumentStates,
  private val projectConfig: ProjectConfig,
  private val terminationSignal: suspend () -> Unit,
  private val topologyEndpointId: String,
  private val label: String,
  private val hostId: HostId,
) {
  suspend operator fun invoke(
    lspClient: LspLanguageClient
  ) {
    val readWriteHandler = ReadWriteHandler(lspClient.host.hostId, config)
    val markupFetcher = DocumentMarkupFetcher(lspClient, readWriteHandler, docStates)

    lspClient.scope.launch {
      awaitTopology(
        topologyEndpointId,
        config,
        lspClient,
        markupFetcher,
        label,
        hostId,
      )
    }

    // Registered before initialise is sent, so server requests that arrive during initialisation
    // already have a handler.
    lspClient.connection.serviceRegistry.register(
      LspServerRequestsHandler(config, lspClient, markupFetcher)
    )
    config.registerServiceExtensions(lspClient)

    val initializeResponse = lspClient.connection.initialise(
      config,
      lspClient.host,
      projectConfig.params
    )

    lspClient.updateServerCapabilities(initializeResponse.capabilities)
    projectConfig.rootsSet.changeStatus(ProjectRootStatus.Ready)

    val updater = LspDocumentStateUpdater(lspClient, markupFetcher, readWriteHandler, docStates)
    lspClient.scope.launch(Dispatchers.IO) {
      ServeDocumentUpdates(updater)()
    }

    markupFetcher.launchFetching(lspClient.scope)

    // Suspends until the termination signal returns; the launched jobs belong to the client's
    // scope, not to this call.
    terminationSignal()
  }
}
