/*
 * Describes how one language server is started and spoken to. Implementations must give the
 * identifier and the executable launcher; every other member has a default. The defaults are
 * initialize params naming this process, the roots as workspace folders and the capabilities from
 * clientCapabilities, registration of LspDefaultApi, a pass-through launcher builder, and no-op
 * hooks. LspExecutableLauncher starts the command through the Fsdaemon's exec in the first root's
 * directory. It hands the process to a block and kills it once the block returns or throws.
 */
package fleet.workspace.relsp

import fleet.api.FileAddress
import fleet.api.HostId
import fleet.api.ProjectRoot
import fleet.api.exec.Process
import fleet.common.topology.ApiRegistration
import fleet.common.topology.Fsdaemon
import fleet.common.topology.Host
import fleet.workspace.relsp.api.LspExperimentalMiddleware
import java.io.File
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.services.LanguageServer

/**
 * How to run and talk to one language server. The caller gives the identifier and the launcher;
 * everything else has a working default.
 */
interface LspConfiguration {
  /**
   * Names the server in log messages, such as the one in onConnectionClosedUnexpectedly.
   */
  val identifier: String

  fun getExecutableLauncher(host: Host, roots: List<ProjectRoot>): LspExecutableLauncher

  /**
   * With no roots, workspaceFolders is empty and rootUri is null. Otherwise rootUri is the first
   * root, and each folder is named by the last part of its path, so /work/app gives app.
   */
  fun createInitializeParams(roots: List<FileAddress>): InitializeParams = InitializeParams().apply {
    // ProcessHandle gives the pid as a Long, narrowed to Int for the LSP field.
    processId = ProcessHandle.current().pid().toInt()
    clientInfo = ClientInfo("relsp")
    workspaceFolders = roots.map { WorkspaceFolder(it.uri, File(it.path).name) }
    rootUri = roots.firstOrNull()?.uri
    capabilities = clientCapabilities()
  }

  /** Options whose change restarts the server with new initialize params. */
  fun requiresServerReloadOpts(): List<Any> = emptyList()

  /**
   * Only LspExperimentalMiddleware.id is mapped. An unknown id yields null cast to T, and a wrong
   * T surfaces only where the result is used.
   */
  @Suppress("UNCHECKED_CAST")
  fun <T> getMiddleware(id: String): T = mapOf(LspExperimentalMiddleware.id to LspExperimentalMiddleware.Default)[id] as T

  /**
   * Lists the same class that registerDefaultApis registers.
   */
  fun defaultApis(): List<KClass<*>> = listOf(LspDefaultApi::class)

  fun registerDefaultApis(registration: ApiRegistration, client: LspLanguageClient, markupFetcher: DocumentMarkupFetcher, label: String) {
    // Each server gets its own LspDefaultApi over its client and markup fetcher, with the given
    // label.
    registration.register(LspDefaultApi::class, LspDefaultApi(client, markupFetcher, label))
  }

  fun customApisList(): List<KClass<*>> = emptyList()

  fun registerCustomApis(registration: ApiRegistration, client: LspLanguageClient, hostId: HostId) {}

  /**
   * Returns the builder unchanged; overrides can add to it.
   */
  fun configureLauncher(builder: Launcher.Builder<LanguageServer>): Launcher.Builder<LanguageServer> = builder

  /** Called after initialized was sent, before documents are opened. */
  fun onInitializeResult(fs: Fsdaemon?, server: LanguageServer, result: InitializeResult) {}

  /** Registers further services for messages the server sends, see Lsp4jServiceRegistry. */
  fun registerServiceExtensions(client: LspLanguageClient) {}

  fun shouldWaitForProgressToComplete(): Boolean = true

  fun onConnectionClosedUnexpectedly() {
    logger.warn { "LSP server $identifier closed the connection unexpectedly" }
  }
}

/** The capabilities this client handles. */
private fun clientCapabilities() = ClientCapabilities(
  WorkspaceClientCapabilities().apply {
    // applyEdit and documentChanges let the server send workspace edits with per-document changes.
    applyEdit = true
    workspaceEdit = WorkspaceEditCapabilities().apply { documentChanges = true }
    didChangeConfiguration = DidChangeConfigurationCapabilities()
    didChangeWatchedFiles = DidChangeWatchedFilesCapabilities()
    symbol = SymbolCapabilities()
    executeCommand = ExecuteCommandCapabilities()
    workspaceFolders = true
    configuration = true
    // The true arguments announce refresh support, so the server may ask for code lenses, inlay
    // hints and semantic tokens to be fetched again.
    codeLens = CodeLensWorkspaceCapabilities(true)
    inlayHint = InlayHintWorkspaceCapabilities(true)
    semanticTokens = SemanticTokensWorkspaceCapabilities(true)
    // Matches the file notifications LspDefaultApi sends: didCreateFiles, willRenameFiles and
    // didRenameFiles.
    fileOperations = FileOperationsWorkspaceCapabilities().apply {
      didCreate = true
      willRename = true
      didRename = true
    }
  },
  TextDocumentClientCapabilities().apply {
    // Of willSave, willSaveWaitUntil and didSave only didSave is on, the notification
    // LspDefaultApi.save sends.
    synchronization = SynchronizationCapabilities(false, false, true)
    // The true flag announces snippet support in completion items.
    completion = CompletionCapabilities(CompletionItemCapabilities(true))
    // Markdown is listed before plain text for hover; false turns dynamic registration off.
    hover = HoverCapabilities(listOf(MarkupKind.MARKDOWN, MarkupKind.PLAINTEXT), false)
    signatureHelp = SignatureHelpCapabilities()
    definition = DefinitionCapabilities()
    typeDefinition = TypeDefinitionCapabilities()
    implementation = ImplementationCapabilities()
    references = ReferencesCapabilities()
    documentHighlight = DocumentHighlightCapabilities()
    documentSymbol = DocumentSymbolCapabilities().apply { hierarchicalDocumentSymbolSupport = true }
    // Code actions come as literals of the quick-fix, refactor and source kinds, without dynamic
    // registration.
    codeAction = CodeActionCapabilities(
      CodeActionLiteralSupportCapabilities(CodeActionKindCapabilities(listOf(CodeActionKind.QuickFix, CodeActionKind.Refactor, CodeActionKind.Source))),
      false,
    ).apply {
      // The server may leave out an action's edit and fill it in through codeAction/resolve, which
      // resolveCodeAction sends; dataSupport keeps the data field that resolving needs.
      resolveSupport = CodeActionResolveSupportCapabilities(listOf("edit"))
      dataSupport = true
    }
    codeLens = CodeLensCapabilities()
    formatting = FormattingCapabilities()
    rangeFormatting = RangeFormattingCapabilities()
    // Prepare-rename support is on and dynamic registration off; LspDefaultApi.prepareRename
    // relies on the first.
    rename = RenameCapabilities(true, false)
    publishDiagnostics = PublishDiagnosticsCapabilities()
    selectionRange = SelectionRangeCapabilities()
    colorProvider = ColorProviderCapabilities()
    inlayHint = InlayHintCapabilities()
    // Asks for full-document tokens with delta updates, every token type and modifier constant
    // lsp4j defines, and only the relative format. The constants are read by reflection from their
    // public static String fields. SemanticTokenState.updateDelta and decodedSemanticTokens rely
    // on the relative format.
    semanticTokens = SemanticTokensCapabilities(
      SemanticTokensClientCapabilitiesRequests(SemanticTokensClientCapabilitiesRequestsFull(true)),
      SemanticTokenTypes::class.java.fields.map { it.get(null) as String },
      SemanticTokenModifiers::class.java.fields.map { it.get(null) as String },
      listOf(TokenFormat.Relative),
    )
  },
  WindowClientCapabilities().apply { workDoneProgress = true },
  null,
)

/**
 * Runs the server's command through the host's exec in the first root's directory, hands the
 * process to the block and ends the process when the block ends.
 */
class LspExecutableLauncher(private val command: List<String>, private val roots: List<ProjectRoot>) {
  // coroutineScope makes the block's child coroutines finish before the finally kills the process;
  // the kill also runs on an exception or cancellation.
  suspend fun <T> launch(
    fsdaemon: Fsdaemon,
    progressReporter: LspProgressReporter,
    block: suspend (CoroutineScope, Process) -> T,
  ): T = coroutineScope {
    // roots.first() throws on an empty root list.
    val workingDirectory = roots.first().fileAddress
    logger.info { "Starting ${progressReporter.lspName}: ${command.joinToString(" ")} in ${workingDirectory.path}" }
    val process = fsdaemon.exec(command, workingDirectory)
    try {
      block(this, process)
    }
    finally {
      process.kill()
    }
  }
}
