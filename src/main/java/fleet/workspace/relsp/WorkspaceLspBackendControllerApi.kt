package fleet.workspace.relsp

import fleet.api.ProjectRootStatus
import fleet.plugins.smartMode.common.SmartModeProblemSeverity
import fleet.util.AtomicRef
import fleet.util.async.catching
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.consume
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.produceIn
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.launch
import org.eclipse.lsp4j.InitializeParams

// Turns each received initialize request into a project config for the given roots state.
private fun Flow<Pair<InitializeParams, *>>.toProjectConfigs(projectRootsState: ProjectSet): Flow<ProjectConfig> =
  map { (initializeParams, _) -> ProjectConfig(projectRootsState, initializeParams) }

private suspend fun CoroutineScope.forEachProjectRootSetBody(
  projectConfigsFlow: Flow<ProjectConfig>,
  smartModeTerminationSignal: suspend () -> Unit,
  topologyEndpointId: String,
  projectRootsHooksApi: LspProjectRootsHookApi,
  body: suspend (ProjectConfig, DocumentStates, suspend () -> Unit) -> LspExitStatus,
  docStates: DocumentStates,
  config: LspConfiguration,
) {
  val smartModeStateFlow = MutableSharedFlow<SmartModeState>()
  launch {
    smartModeStateLoop(smartModeTerminationSignal, smartModeStateFlow)
  }
  launch {
    topologyHooksLoop(topologyEndpointId, projectRootsHooksApi)
  }

  // Stops as soon as the smart mode flow emits a termination state.
  val projectConfigsChannel = merge(
    projectConfigsFlow,
    smartModeStateFlow
  ).takeWhile { it is ProjectConfig }
    .filterIsInstance<ProjectConfig>()
    .produceIn(this)

  // One counter, starting at 5, shared by the restart loop and every connection run.
  val restartsRemaining = AtomicInteger(5)
  launch {
    restartLoop(restartsRemaining)
  }

  projectConfigsChannel.consume {
    // Suspends until the first config arrives. The connection also gets this ref, so each pass of
    // the loop runs whatever config the ref holds at that point.
    val projectConfigRef = AtomicRef(receive())
    // Ends once the channel closes, either after a smart mode termination state or when the config
    // flow completes.
    while (!isClosedForReceive) {
      val projectConfig = projectConfigRef.get()
      val catching = catching {
        runProjectConnection(body,
                             projectConfig,
                             docStates,
                             restartsRemaining,
                             projectConfigsChannel,
                             projectConfigRef)
      }
      if (catching.isFailure) {
        val failure = catching.exceptionOrNull()!!
        logger.error(failure) { "LSP failure" }

        // Falls back to a generic message when the exception carries none.
        projectConfig.rootsSet.changeStatus(ProjectRootStatus.Failed(failure.message ?: "LSP connection failed"))
        SmartModeNotifications.createSmartModeProblem(
          "LSP failure",
          failure.message,
          SmartModeProblemSeverity.Error,
          config.identifier,
          projectConfig.rootsSet.roots
        )
        // Any failure cancels this whole scope instead of retrying, which stops the smart mode,
        // topology and restart loops and the config producer.
        cancel()
      }
    }
  }
}
