package fleet.workspace.relsp

import andel.text.Text
import andel.text.TextLines
import andel.text.textLines
import com.google.gson.JsonObject
import fleet.kernel.change
import fleet.workspace.relsp.LspLanguageClient.SubscriptionStatus
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletableFuture.completedFuture
import kotlinx.coroutines.future.future
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.services.LanguageClient

/**
 * Answers what the server sends. Every request gets an answer, as some servers exit on an error
 * answer.
 */
class LspServerRequestsHandler(
  private val config: LspConfiguration,
  private val client: LspLanguageClient,
  private val markupFetcher: DocumentMarkupFetcher,
) : LanguageClient {
  override fun publishDiagnostics(params: PublishDiagnosticsParams) {
    val state = client.docStates.byUri(params.uri) ?: return
    client.docStates.updateDocumentState(state.id) { it?.copy(diagnostics = ListDocumentMarkupState(params.diagnostics, it.documentTimestamp)) }
    markupFetcher.subscriptionUpdated(state.id)
  }

  override fun createProgress(params: WorkDoneProgressCreateParams): CompletableFuture<Void> = completedFuture(null)

  // Subscribers see INDEXING while progress runs; when the last one ends, markup is fetched again.
  override fun notifyProgress(params: ProgressParams) {
    val notification = params.value.left ?: return
    if (client.progressReporter.onProgress(params.token.get().toString(), notification)) {
      markupFetcher.notifySubscribers(SubscriptionStatus.INDEXING)
    }
    else {
      markupFetcher.notifySubscribers(SubscriptionStatus.UPDATE)
      markupFetcher.fetchCodeLensesLater()
      markupFetcher.fetchInlayHintsLater()
      markupFetcher.fetchSemanticTokensLater()
      markupFetcher.fetchColorsLater(null)
    }
  }

  override fun applyEdit(params: ApplyWorkspaceEditParams): CompletableFuture<ApplyWorkspaceEditResponse> = client.scope.future {
    val userId = LspLanguageClient.CommandExecutionContext.userId
    logger.debug { "Applying edit '${params.label}' for ${userId ?: "the server"}" }
    ApplyWorkspaceEditResponse(applyWorkspaceEdit(client, params.edit))
  }

  // Nothing is configured beyond the defaults, so every section gets an empty object.
  override fun configuration(params: ConfigurationParams): CompletableFuture<List<Any>> =
    completedFuture(params.items.map { JsonObject() })

  override fun workspaceFolders(): CompletableFuture<List<WorkspaceFolder>> =
    completedFuture(client.roots.map { WorkspaceFolder(it.fileAddress.uri, File(it.fileAddress.path).name) })

  override fun registerCapability(params: RegistrationParams): CompletableFuture<Void> = completedFuture(null)

  override fun unregisterCapability(params: UnregistrationParams): CompletableFuture<Void> = completedFuture(null)

  override fun refreshCodeLenses(): CompletableFuture<Void> = completedFuture<Void>(null).also { markupFetcher.fetchCodeLensesLater() }

  override fun refreshInlayHints(): CompletableFuture<Void> = completedFuture<Void>(null).also { markupFetcher.fetchInlayHintsLater() }

  override fun refreshSemanticTokens(): CompletableFuture<Void> = completedFuture<Void>(null).also { markupFetcher.fetchSemanticTokensLater() }

  override fun showMessage(params: MessageParams) {
    logger.info { "${config.identifier} ${params.type}: ${params.message}" }
  }

  // The host has no dialog to ask the user, so no action is chosen.
  override fun showMessageRequest(params: ShowMessageRequestParams): CompletableFuture<MessageActionItem?> {
    showMessage(params)
    return completedFuture(null)
  }

  override fun logMessage(params: MessageParams) {
    logger.debug { "${config.identifier} ${params.type}: ${params.message}" }
  }

  override fun telemetryEvent(obj: Any?) {
    logger.debug { "${config.identifier} telemetry: $obj" }
  }
}

/** Applies the edit's text edits to the host's open documents; false when it names another one. */
internal suspend fun applyWorkspaceEdit(client: LspLanguageClient, edit: WorkspaceEdit): Boolean {
  val edits = edit.changes.orEmpty().toList() +
              edit.documentChanges.orEmpty().filter { it.isLeft }.map { it.left.textDocument.uri to it.left.edits }
  val documents = edits.map { (uri, textEdits) -> client.docStates.byUri(uri)?.let { client.lookupApplicableDocument(it.id) } to textEdits }
  if (documents.any { it.first == null }) return false
  change {
    documents.forEach { (document, textEdits) ->
      val lines = document!!.text.view().textLines()
      // From the last edit back, so earlier offsets stay right; inserts at one place keep their order.
      val text = textEdits.reversed().sortedByDescending { lines.offset(it.range.start) }.fold(document.text.view().toString()) { text, e ->
        text.replaceRange(lines.offset(e.range.start), lines.offset(e.range.end), e.newText)
      }
      document.text = Text(text)
    }
  }
  return true
}

private fun TextLines.offset(position: Position) = lineStartOffset(position.line) + position.character
