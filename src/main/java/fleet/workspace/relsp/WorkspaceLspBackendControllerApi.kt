/*
 * Runs a language server for each set of project roots on one host, restarting it after crashes.
 * forEachProjectRootSet turns root changes into a debounced stream of ProjectConfig values and
 * feeds them through a channel to a loop that runs one connection per config. Each connection goes
 * through withConnection, which launches the process and the lsp4j launcher, then
 * withLanguageClientScope, which wraps it in a client, then serveLanguageClient. The callback
 * handed to each run returns when a new config arrives or the channel closes, and a smart mode
 * termination closes that channel. A shared AtomicInteger limits server crashes per renewal
 * minute; going past it, or any other failure, marks the roots failed, reports a problem and
 * cancels the serving scope.
 */
package fleet.workspace.relsp

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import fleet.api.FileAddress
import fleet.api.exec.Process
import fleet.common.topology.TopologyEndpointEntity
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import fleet.api.HostId
import fleet.api.ProjectRoot
import fleet.api.ProjectRootStatus
import fleet.api.exec.ChannelInputStream
import fleet.api.exec.ChannelOutputStream
import fleet.common.topology.Fsdaemon
import fleet.common.topology.Host
import fleet.kernel.change
import fleet.kernel.onComplete
import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.filterNotNull
import fleet.kernel.rete.first
import fleet.kernel.rete.query
import fleet.kernel.waitForNotNullWithTimeoutOrNull
import fleet.plugins.smartMode.common.SmartModeProblemSeverity
import fleet.util.AtomicRef
import fleet.util.async.catching
import fleet.util.async.use
import fleet.util.async.withCoroutineScope
import fleet.workspace.relsp.lsp4jhacks.FleetLauncherBuilder
import fleet.workspace.relsp.lsp4jhacks.Lsp4jServiceRegistry
import java.util.concurrent.atomic.AtomicInteger
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.consume
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.produceIn
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.services.LanguageServer

suspend fun serveLspInternal(
  hostId: HostId,
  label: String,
  config: LspConfiguration,
  smartModeTerminationSignal: suspend () -> Unit,
) {
  // The endpoint id is the configuration identifier and the host id joined by '@'; the same string
  // is handed to the hook loop and to the serving client.
  val topologyEndpointId = "${config.identifier}@$hostId"

  // The body runs once per project config, and the LspExitStatus it returns decides whether that
  // run uses up a restart.
  forEachProjectRootSet(
    label = label,
    hostId = hostId,
    topologyEndpointId = topologyEndpointId,
    config = config,
    smartModeTerminationSignal = smartModeTerminationSignal,
  ) { projectConfig, docStates, terminationSignal ->
    withLanguageClient(
      hostId = hostId,
      config = config,
      projectSet = projectConfig.rootsSet,
      docStates = docStates,
    ) { cs, client ->
      serveLanguageClient(
        client = client,
        cs = cs,
        docStates = docStates,
        projectConfig = projectConfig,
        terminationSignal = terminationSignal,
        topologyEndpointId = topologyEndpointId,
        name = label,
        hostId = hostId,
      )
    }
  }
}

internal suspend fun <T : Entity> lifetimedEntity(parent: Job, entityFactory: (ChangeScope) -> T) =
  change {
    // The entity is created inside the same change transaction, so it is returned only once the
    // transaction has run.
    entityFactory(this).also { entity ->
      // binds the created entity to the lifetime of the parent job
      onComplete {
        // The debug callback and the completion binding are registered in onComplete, so they are
        // attached only after the change has finished.
        parent.invokeOnCompletion {
          logger.debug { "Lifetime of $entity ended" }
        }
        // The parent job and the new entity are passed to DeleteOnJobCompletion, which runs
        // against the completing scope.
        DeleteOnJobCompletion(parent, entity)(this)
      }
    }
  }

/**
 * runProjectConnection compares getAndDecrement with zero, so from 5 the failures see 5, 4, 3, 2
 * and 1 and restart, and a sixth failure inside one renewal window throws.
 */
private const val MAX_LSP_RESTARTS = 5

/**
 * restartLoop refills the counter at this interval, independent of when failures happen.
 */
internal val LSP_RESTARTS_RENEW_TIME: Duration = 1.toDuration(DurationUnit.MINUTES)

private suspend fun forEachProjectRootSet(
  label: String,
  hostId: HostId,
  topologyEndpointId: String,
  config: LspConfiguration,
  smartModeTerminationSignal: suspend () -> Unit,
  body: suspend (ProjectConfig, DocumentStates, suspend () -> Unit) -> LspExitStatus,
) {
  // This starts as null, so filterNotNull below emits nothing until the hook API, which holds this
  // flow, has a root set in it.
  val projectRoots = MutableStateFlow<ProjectSet?>(null)
  // One DocumentStates instance is shared by the hook API and by every connection for the whole
  // serving lifetime, including restarts.
  val docStates = DocumentStates()
  // Every API class must have a qualified name, because the !! throws for classes without one,
  // such as anonymous ones; duplicates collapse in the set.
  val projectRootsHooksApi =
    LspProjectRootsHookApi(
      label = label,
      hostId = hostId,
      projectRoots = projectRoots,
      apis =
        (config.defaultApis() + config.customApisList())
          .map { it.qualifiedName!! }
          .toSet(),
      docStates = docStates,
    )
  // transformLatest cancels the query for the previous roots as soon as a new root set arrives, so
  // configs only ever describe the newest roots.
  val projectConfigsFlow = projectRoots
    .filterNotNull()
    .transformLatest { projectRoots ->
      val roots = projectRoots.roots.map { it.fileAddress }
      // debounce(1000) emits only after a second of quiet: changes at 0, 400 and 900 ms give a
      // single emission, at about 1900 ms, of the last value.
      emitAll(
        query { projectConfigsQuery(config = config, roots = roots) }
          .asValuesFlow()
          .debounce(1000L)
          .onEach { logger.debug { "Project configs changed: $it" } }
          .onEach(LogOptionsChange())
          .toProjectConfigs(projectRoots),
      )
    }
  // The child loops launched inside forEachProjectRootSetBody are tied to this scope, so they are
  // cancelled with it.
  withCoroutineScope {
    forEachProjectRootSetBody(
      projectConfigsFlow = projectConfigsFlow,
      smartModeTerminationSignal = smartModeTerminationSignal,
      topologyEndpointId = topologyEndpointId,
      projectRootsHooksApi = projectRootsHooksApi,
      body = body,
      docStates = docStates,
      config = config,
    )
  }
}

private suspend fun withLanguageClient(
  hostId: HostId,
  config: LspConfiguration,
  projectSet: ProjectSet,
  docStates: DocumentStates,
  body: suspend (
    cs: CoroutineScope,
    LspLanguageClient,
  ) -> Unit,
): LspExitStatus {
  // Host.lookup is retried until it yields a host or the wait times out, and a null result becomes
  // a connection failure.
  val host = waitForNotNullWithTimeoutOrNull {
    Host.lookup(hostId)
  } ?: throw LspFailedConnectionException("Unable to get 'exec' service to execute LSP process")
  // The progress reporter is created once per connection and shared by the process launcher and
  // the language client.
  val progressReporter = LspProgressReporter(lspName = config.identifier)
  return withConnection(
    host = host,
    config = config,
    projectSet = projectSet.roots,
    progressReporter = progressReporter,
  ) { cs, connection ->
    withCoroutineScope {
      withLanguageClientScope(
        cs = this,
        projectSet = projectSet,
        connection = connection,
        config = config,
        host = host,
        progressReporter = progressReporter,
        docStates = docStates,
        body = body,
      )
    }
  }
}

private suspend fun withConnection(
  host: Host,
  config: LspConfiguration,
  projectSet: List<ProjectRoot>,
  progressReporter: LspProgressReporter,
  body: suspend (
    parentCoroutineScope: CoroutineScope,
    connection: LspConnection,
  ) -> Unit,
): LspExitStatus {
  logger.debug { "Creating a new LSP connection" }
  // The launcher depends on the host and the current project roots, so each connection builds its
  // own.
  val executableLauncher = config.getExecutableLauncher(host, projectSet)
  // This suspends until a file system daemon exists for the host, with no timeout.
  val fsDaemon = Fsdaemon.query(host.hostId).filterNotNull().first()
  return executableLauncher.launch(fsDaemon, progressReporter) { cs, proc ->
    logger.debug { "Process ID: ${proc.processId}" }
    val output = ChannelOutputStream(proc.stdin)
    val input = ChannelInputStream(proc.stdout)
    // Stderr keeps at most 50 lines; once the buffer is full, newer lines are dropped and the
    // oldest 50 are kept.
    val stderr = Channel<String>(capacity = 50, onBufferOverflow = BufferOverflow.DROP_LATEST)
    // The stderr pump and the process watcher run as children of the launch scope, next to the
    // JSON-RPC connection.
    cs.launch {
      pipeStderr(proc, stderr)
    }
    cs.launch {
      watchProcess(proc, config)
    }
    // The same registry serves both as the builder's service registry and as the local service
    // object that answers server requests.
    val lspServices = Lsp4jServiceRegistry()
    val launcherBuilder = FleetLauncherBuilder(lspServices)
      .setLocalServices(listOf<Any>(lspServices))
      .setRemoteInterface(LanguageServer::class.java)
      .setClassLoader(LanguageServer::class.java.classLoader)
      .setInput(input)
      .setOutput(output)
      .validateMessages(true)
      .traceMessages(LspTraceLogger.DEFAULT)

    // The configuration can adjust the builder before create() builds the launcher.
    val launcher = config.configureLauncher(launcherBuilder).create()
    val connection = LspConnection(launcher, lspServices, proc, stderr)
    // The status starts as a server failure, so a run counts as a crash unless the connection or
    // the exit watcher records another status.
    val exitStatus = AtomicRef<LspExitStatus>(LspExitStatus.LspServerFailure)
    val processJob = cs.launch {
      runLspConnection(body, connection, exitStatus)
    }

    // The process exit watcher runs inside processJob.use, and the result of this block is what
    // launch returns.
    processJob.use {
      processExitWatcher(proc, exitStatus)
    }
  }
}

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
  // The flow has no replay, so smartModeStateLoop waits for a subscriber before it emits.
  val smartModeStateFlow = MutableSharedFlow<SmartModeState>()
  // Both loops are children of this scope, so the cancel after a failure also stops them and
  // removes the topology endpoint.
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

  // One counter, starting at MAX_LSP_RESTARTS, shared by the restart loop and every connection run.
  val restartsRemaining = AtomicInteger(MAX_LSP_RESTARTS)
  // The counter is refilled to MAX_LSP_RESTARTS every minute for as long as serving runs.
  launch {
    restartLoop(restartsRemaining)
  }

  projectConfigsChannel.consume {
    // This suspends until the first config arrives; the ref holds the config for the next pass and
    // is overwritten when a running connection receives a newer one.
    val projectConfigRef = AtomicRef(receive())
    // If a run returns without a new config and the channel is still open, the same config is run
    // again, which is how a crashed server restarts.
    while (!isClosedForReceive) {
      val projectConfig = projectConfigRef.get()
      // Exceptions are captured here rather than thrown, so the failure can be reported before the
      // scope is cancelled.
      val result = catching {
        runProjectConnection(body,
                             projectConfig,
                             docStates,
                             restartsRemaining,
                             projectConfigsChannel,
                             projectConfigRef)
      }
      if (result.isFailure) {
        val failure = result.exceptionOrNull()!!
        logger.error(failure) { "LSP failure" }

        // The first root set status update reports the failure message, or a generic text when the
        // exception has none.
        projectConfig.rootsSet.changeStatus(ProjectRootStatus.Failed(failure.message ?: "LSP connection failed"))
        SmartModeNotifications.createSmartModeProblem(
          "LSP failure",
          failure.message,
          SmartModeProblemSeverity.Error,
          config.identifier,
          projectConfig.rootsSet.roots
        )
        // Cancelling the enclosing scope stops the producer, the helper loops and this consumer
        // together.
        this@forEachProjectRootSetBody.cancel()
      }
    }
  }
}

/** What smart mode tells the serving loop; its termination signal turns it off. */
internal enum class SmartModeState { Off }

private suspend fun smartModeStateLoop(
  smartModeTerminationSignal: suspend () -> Unit,
  smartModeStateFlow: MutableSharedFlow<SmartModeState>,
) {
  smartModeTerminationSignal()
  // The flow keeps no replay, so wait until the config channel listens to it.
  smartModeStateFlow.subscriptionCount.first { it > 0 }
  // Emitting Off makes takeWhile stop the merged flow, which closes the config channel and ends
  // the serving loop.
  smartModeStateFlow.emit(SmartModeState.Off)
}

// Offers the hook API on this server's topology endpoint for as long as serving runs.
private suspend fun topologyHooksLoop(topologyEndpointId: String, projectRootsHooksApi: LspProjectRootsHookApi) {
  // The endpoint entity carries the hook API, so it can be reached for exactly as long as this
  // coroutine lives.
  val endpoint = change { add(TopologyEndpointEntity(topologyEndpointId, listOf(projectRootsHooksApi))) }
  try {
    awaitCancellation()
  }
  finally {
    // Cleanup runs after cancellation, so NonCancellable is needed, or the delete transaction
    // would be cancelled before it runs.
    withContext(NonCancellable) { change { delete(endpoint) } }
  }
}

private suspend fun restartLoop(restartsRemaining: AtomicInteger) {
  // The loop only ends when its scope is cancelled.
  while (true) {
    delay(LSP_RESTARTS_RENEW_TIME)
    restartsRemaining.set(MAX_LSP_RESTARTS)
  }
}

// Runs one connection for the config. It ends normally when a new config arrives (kept in the ref
// for the next pass) or the channel closes; a server failure uses up one restart.
private suspend fun runProjectConnection(
  body: suspend (ProjectConfig, DocumentStates, suspend () -> Unit) -> LspExitStatus,
  projectConfig: ProjectConfig,
  docStates: DocumentStates,
  restartsRemaining: AtomicInteger,
  projectConfigsChannel: ReceiveChannel<ProjectConfig>,
  projectConfigRef: AtomicRef<ProjectConfig>,
) {
  // The callback waits for the next config, or for the channel to close, in which case getOrNull
  // gives null and the ref stays as it is.
  val exitStatus = body(projectConfig, docStates) {
    projectConfigsChannel.receiveCatching().getOrNull()?.let { projectConfigRef.set(it) }
  }
  if (exitStatus == LspExitStatus.LspServerFailure) {
    // The value is read before it is decremented, so the warning shows the count after this
    // failure: the first crash from 5 logs 4 restarts left.
    if (restartsRemaining.getAndDecrement() <= 0) {
      throw LspFailedConnectionException("LSP server exited unexpectedly too many times\n${projectConfig.rootsSet.latestStderr}")
    }
    logger.warn { "LSP server exited unexpectedly, restarting (${restartsRemaining.get()} restarts left)" }
  }
}

private suspend fun withLanguageClientScope(
  cs: CoroutineScope,
  projectSet: ProjectSet,
  connection: LspConnection,
  config: LspConfiguration,
  host: Host,
  progressReporter: LspProgressReporter,
  docStates: DocumentStates,
  body: suspend (cs: CoroutineScope, LspLanguageClient) -> Unit,
) {
  // The client runs in the scope created by withLanguageClient for this connection.
  val client = LspLanguageClient(cs, connection, config, host, projectSet.roots, progressReporter, docStates)
  try {
    body(cs, client)
  }
  catch (e: CancellationException) {
    // The stderr lines are stored on the root set so that the too-many-restarts message in
    // runProjectConnection can include them.
    projectSet.latestStderr = connection.consumeLatestStderrLines()
    throw e
  }
  catch (e: Exception) {
    // Any other error becomes a connection failure that carries the recent server stderr after its
    // own message.
    throw LspFailedConnectionException("${e.message}\n${connection.consumeLatestStderrLines()}", e)
  }
  finally {
    // The client is shut down on every exit path, whether it returns, is cancelled or fails.
    client.shutdown()
  }
}

/**
 * The client's own configuration is forwarded to ServeLspClient, which then runs against the
 * client.
 */
@Suppress("UNUSED_PARAMETER")
private suspend fun serveLanguageClient(
  client: LspLanguageClient,
  cs: CoroutineScope,
  docStates: DocumentStates,
  projectConfig: ProjectConfig,
  terminationSignal: suspend () -> Unit,
  topologyEndpointId: String,
  name: String,
  hostId: HostId,
) = ServeLspClient(client.config, docStates, projectConfig, terminationSignal, topologyEndpointId, name, hostId)(client)

// Waits until the topology endpoint exists, then serves the provider on it.
internal suspend fun awaitTopology(
  topologyEndpointId: String,
  config: LspConfiguration,
  lspClient: LspLanguageClient,
  markupFetcher: DocumentMarkupFetcher,
  label: String,
  hostId: HostId,
) {
  // The reactive query is watched until some topology endpoint's presentable name equals the id.
  query { TopologyEndpointEntity.all().any { it.presentableName == topologyEndpointId } }.asValuesFlow().first { it }
  // Serving runs in the language client's scope, so it ends when that client's scope ends.
  ServeInSupervisorScope(topologyEndpointId, config, lspClient, markupFetcher, label, hostId)(lspClient.scope)
}

/**
 * Stderr lines from the process are passed into the bounded buffer created by withConnection.
 */
private suspend fun pipeStderr(process: Process, stderrBuffer: Channel<String>) = WatchStderr(process, stderrBuffer)()

/**
 * The process is watched together with the configuration until it exits.
 */
private suspend fun watchProcess(process: Process, config: LspConfiguration) = AwaitExit(process, config)()

/**
 * The connection body runs in this scope, and the exit status reference is available to record the
 * outcome.
 */
private suspend fun CoroutineScope.runLspConnection(
  body: suspend (CoroutineScope, LspConnection) -> Unit,
  connection: LspConnection,
  exitStatus: AtomicRef<LspExitStatus>,
) = RunLspConnection(body, connection, exitStatus)(this)

/**
 * The process exit is awaited, with the shared exit status reference passed along.
 */
private suspend fun processExitWatcher(process: Process, exitStatus: AtomicRef<LspExitStatus>) = AwaitProcessExit(process, exitStatus)()

/**
 * The query for the given configuration and roots is built by ProjectConfigsPair.
 */
private fun projectConfigsQuery(config: LspConfiguration, roots: List<FileAddress>) = ProjectConfigsPair(config, roots)()
