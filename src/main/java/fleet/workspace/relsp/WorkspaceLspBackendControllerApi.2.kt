package fleet.workspace.relsp

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity

import fleet.api.HostId
import fleet.api.ProjectRoot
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
import fleet.util.AtomicRef
import fleet.util.async.use
import fleet.util.async.withCoroutineScope
import fleet.workspace.relsp.lsp4jhacks.FleetLauncherBuilder
import fleet.workspace.relsp.lsp4jhacks.Lsp4jServiceRegistry

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch

import org.eclipse.lsp4j.services.LanguageServer

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

suspend fun serveLspInternal(
  hostId: HostId,
  label: String,
  config: LspConfiguration,
  smartModeTerminationSignal: suspend () -> Unit,
) {
  // Joins the config identifier and the host id, so the same server configured on two hosts gets
  // distinct endpoint ids.
  val topologyEndpointId = "${config.identifier}@$hostId"

  forEachProjectRootSet(
    label = label,
    hostId = hostId,
    topologyEndpointId = topologyEndpointId,
    config = config,
    smartModeTerminationSignal = smartModeTerminationSignal,
  ) { projectConfig, docStates, cc ->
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
        smartModeTerminationSignal = cc,
        topologyEndpointId = topologyEndpointId,
        name = label,
        hostId = hostId,
      )
    }
  }
}

private suspend fun <T : Entity> lifetimedEntity(parent: Job, entityFactory: (ChangeScope) -> T) =
  change {
    entityFactory(this).also { entity ->
      // binds the created entity to the lifetime of the parent job
      onComplete {
        parent.invokeOnCompletion {
          logger.debug { "Lifetime of $entity ended" }
        }
      }
    }
  }

private const val MAX_LSP_RESTARTS = 5

internal val LSP_RESTARTS_RENEW_TIME: Duration = 1.toDuration(DurationUnit.MINUTES)

private suspend fun forEachProjectRootSet(
  label: String,
  hostId: HostId,
  topologyEndpointId: String,
  config: LspConfiguration,
  smartModeTerminationSignal: suspend () -> Unit,
  body: suspend (ProjectConfig, DocumentStates, suspend () -> Unit) -> LspExitStatus,
) {
  // Null until a root set is published; the filterNotNull below keeps the config query from
  // starting before then.
  val projectRoots = MutableStateFlow<ProjectSet?>(null)
  val docStates = DocumentStates()
  // Every API class must have a qualified name, otherwise the !! below throws.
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
  val projectConfigsFlow = projectRoots
    .filterNotNull()
    .transformLatest { projectRoots ->
      val roots = projectRoots.roots.map { it.fileAddress }
      // Changes arriving less than a second apart are collapsed into the last one; each config
      // list is paired with the root set it was queried for.
      emitAll(
        query { projectConfigsQuery(config = config, roots = roots) }
          .asValuesFlow()
          .debounce(1000L)
          .onEach { logger.debug { "Project configs changed: $it" } }
          .map { configs -> ProjectConfig(configs, projectRoots) },
      )
    }
  withCoroutineScope {
    forEachProjectRootSetScope(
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
  // Waits for the host entity to appear; if it never does within the timeout, the connection fails
  // with LspFailedConnectionException.
  val host = waitForNotNullWithTimeoutOrNull {
    Host.lookup(hostId)
  } ?: throw LspFailedConnectionException("Unable to get 'exec' service to execute LSP process")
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
  val executableLauncher = config.getExecutableLauncher(host, projectSet)
  // Suspends until this host has an fsdaemon entry.
  val fsDaemon = Fsdaemon.query(host.hostId).filterNotNull().first()
  return executableLauncher.launch(fsDaemon, progressReporter) { cs, proc ->
    logger.debug { "Process ID: ${proc.processId}" }
    val output = ChannelOutputStream(proc.stdin)
    val input = ChannelInputStream(proc.stdout)
    // Buffers at most 50 stderr lines; once full, newer lines are dropped, so the earliest output
    // is kept and sends never suspend.
    val stderr = Channel<String>(capacity = 50, onBufferOverflow = BufferOverflow.DROP_LATEST)
    // Stderr piping and process watching run in the process scope, alongside the connection.
    cs.launch {
      pipeStderr(proc, stderr)
    }
    cs.launch {
      watchProcess(proc, config)
    }
    val lspServices = Lsp4jServiceRegistry()
    val launcherBuilder = FleetLauncherBuilder(lspServices)
      .setLocalServices(listOf<Any>(lspServices))
      .setRemoteInterface(LanguageServer::class.java)
      .setClassLoader(LanguageServer::class.java.classLoader)
      .setInput(input)
      .setOutput(output)
      .validateMessages(true)
      .traceMessages(LspTraceLogger.DEFAULT)

    // Lets the configuration adjust the builder before the launcher is created.
    val launcher = config.configureLauncher(launcherBuilder).create()
    val connection = LspConnection(launcher, lspServices, proc, stderr)
    // Starts as LspServerFailure, so a connection that never records another status is reported as
    // a server failure.
    val exitStatus = AtomicRef<LspExitStatus>(LspExitStatus.LspServerFailure)
    val processJob = cs.launch {
      runLspConnection(body, connection, exitStatus)
    }

    // The process job is tied to this block, which waits on the process exit.
    processJob.use {
      processExitWatcher(proc, exitStatus)
    }
  }
}
