/*
 * Turns host-side requests, which name documents by UID and places by character offset, into LSP
 * requests. Offsets become line and column Positions through the document entity's text lines.
 * Document ids become URIs through the client's shared document states. Requests go through the
 * client's sendRequest, and any document the client does not find applicable yields null without
 * anything being sent. Notifications, command execution and run configurations use the client
 * directly. markup returns the state already held rather than asking the server.
 */
package fleet.workspace.relsp

import andel.text.textLines
import com.google.gson.JsonParser
import fleet.api.FileAddress
import fleet.api.Location
import fleet.api.UserId
import fleet.common.document.DocumentEntity
import fleet.util.UID
import org.eclipse.lsp4j.*

/**
 * The language requests, commands and run configurations that the host reaches through the
 * server's service provider. A failed request gives null.
 */
class LspDefaultApi(private val client: LspLanguageClient, private val markupFetcher: DocumentMarkupFetcher, val label: String) {
  // Gives the document's identifier only when the client finds the document applicable; otherwise
  // null, and request() then sends nothing.
  private fun document(documentId: UID) = client.lookupApplicableDocument(documentId)?.let { identifier(documentId) }

  // getValue throws when the id has no entry in the shared document states.
  private fun identifier(documentId: UID) = TextDocumentIdentifier(client.docStates.currentStates.getValue(documentId).path.uri)

  // Null when the document is not applicable.
  private fun position(documentId: UID, offset: Int) = client.lookupApplicableDocument(documentId)?.position(offset)

  // Converts a character offset to a line and column in the entity's current text.
  private fun DocumentEntity.position(offset: Int) = text.view().textLines().offsetToColumnPosition(offset).toLsp()

  // A null request, from a document that is not applicable, returns null without sending anything.
  private suspend fun <T> request(request: LspRequest<T>?): T? = request?.let { client.sendRequest(it).getOrNull() }

  // Looks the document up from the location and converts its offset there, so every position
  // request below is null for a document that is not applicable.
  private suspend fun <T> at(location: Location, request: (TextDocumentIdentifier, Position) -> LspRequest<T>): T? {
    val document = client.lookupApplicableDocument(location) ?: return null
    return request(request(identifier(document.id), document.position(location.offset)))
  }

  suspend fun completion(location: Location) = at(location) { d, p -> LspRequests.completion(CompletionParams(d, p)) }

  suspend fun resolveCompletionItem(item: CompletionItem) = request(LspRequests.resolveCompletionItem(item))

  suspend fun hover(location: Location) = at(location) { d, p -> LspRequests.hover(HoverParams(d, p)) }

  suspend fun definition(location: Location) = at(location) { d, p -> LspRequests.definition(DefinitionParams(d, p)) }

  suspend fun typeDefinition(location: Location) = at(location) { d, p -> LspRequests.typeDefinition(TypeDefinitionParams(d, p)) }

  suspend fun implementation(location: Location) = at(location) { d, p -> LspRequests.implementation(ImplementationParams(d, p)) }

  // ReferenceContext(true) asks for the declaration among the references.
  suspend fun references(location: Location) = at(location) { d, p -> LspRequests.references(ReferenceParams(d, p, ReferenceContext(true))) }

  suspend fun documentHighlight(location: Location) = at(location) { d, p -> LspRequests.documentHighlight(DocumentHighlightParams(d, p)) }

  suspend fun signatureHelp(location: Location) = at(location) { d, p -> LspRequests.signatureHelp(SignatureHelpParams(d, p)) }

  // Asks for selection ranges at one position only.
  suspend fun selectionRange(location: Location) = at(location) { d, p -> LspRequests.selectionRange(SelectionRangeParams(d, listOf(p))) }

  suspend fun prepareRename(location: Location) = at(location) { d, p -> LspRequests.prepareRename(PrepareRenameParams(d, p)) }

  suspend fun rename(location: Location, newName: String) = at(location) { d, p -> LspRequests.rename(RenameParams(d, p, newName)) }

  suspend fun documentSymbol(documentId: UID) = request(document(documentId)?.let { LspRequests.documentSymbol(DocumentSymbolParams(it)) })

  // The default options are a tab size of 2, using spaces.
  suspend fun formatting(documentId: UID, options: FormattingOptions = FormattingOptions(2, true)) =
    request(document(documentId)?.let { LspRequests.formatting(DocumentFormattingParams(it, options)) })

  suspend fun rangeFormatting(documentId: UID, start: Int, end: Int, options: FormattingOptions = FormattingOptions(2, true)) =
    request(document(documentId)?.let { LspRequests.rangeFormatting(DocumentRangeFormattingParams(it, options, range(documentId, start, end))) })

  // The document's diagnostics that touch the range go with the request.
  suspend fun codeAction(documentId: UID, start: Int, end: Int) = request(document(documentId)?.let { document ->
    val range = range(documentId, start, end)
    // Only diagnostics whose range overlaps the requested one, ends included, go as context; they
    // come from the shared document state, not from a new request.
    val diagnostics = client.docStates.currentStates.getValue(documentId).diagnostics.items().filter { it.range.overlaps(range) }.toList()
    LspRequests.codeAction(CodeActionParams(document, range, CodeActionContext(diagnostics)))
  })

  suspend fun resolveCodeAction(action: CodeAction) = request(LspRequests.resolveCodeAction(action))

  // didSave carries only the identifier, no text; the result is null when the document is not
  // applicable.
  suspend fun save(documentId: UID) = document(documentId)?.let { client.sendNotification(LspRequests.didSave(DidSaveTextDocumentParams(it))) }

  internal fun subscribe(documentId: UID) = markupFetcher.subscribeFor(documentId)

  fun unsubscribe(documentId: UID) {
    markupFetcher.unsubscribe(documentId)
  }

  // Returns the stored state without asking the server; null for a document never reported.
  fun markup(documentId: UID): DocumentState? = client.docStates.currentStates[documentId]

  fun dumpDocumentState(documentId: UID) = client.dumpDocumentState(documentId)

  suspend fun workspaceSymbol(query: String) = request(LspRequests.workspaceSymbol(WorkspaceSymbolParams(query)))

  suspend fun resolveWorkspaceSymbol(symbol: WorkspaceSymbol) = request(LspRequests.resolveWorkspaceSymbol(symbol))

  // Goes through the client with the user id rather than through request(), so its result is
  // whatever client.executeCommand returns.
  suspend fun executeCommand(userId: UserId, command: String, arguments: List<Any>) =
    client.executeCommand(userId, ExecuteCommandParams(command, arguments))

  /** Runs the run configuration at the place (the document's first one without an offset). */
  suspend fun runConfiguration(userId: UserId, documentId: UID, offset: Int?): Any? {
    // A null offset passes a null position, as does an offset in a document that is not
    // applicable; a null task means nothing runs.
    val task = client.getRunConfigurationFor(documentId, offset?.let { position(documentId, it) }) ?: return null
    // Each argument is turned into a string and parsed back as a JSON element before being sent
    // with the task's command.
    return executeCommand(userId, task.command, task.arguments.map { JsonParser.parseString(it.toString()) })
  }

  suspend fun didCreateFiles(files: List<FileAddress>) =
    client.sendNotification(LspRequests.didCreateFiles(CreateFilesParams(files.map { FileCreate(it.uri) })))

  /** Asks the server for the edits a rename needs and applies them; the host then renames the file. */
  suspend fun willRenameFiles(from: FileAddress, to: FileAddress): WorkspaceEdit? {
    // A null edit is neither applied nor returned.
    val edit = request(LspRequests.willRenameFiles(RenameFilesParams(listOf(FileRename(from.uri, to.uri))))) ?: return null
    applyWorkspaceEdit(client, edit)
    return edit
  }

  suspend fun didRenameFiles(from: FileAddress, to: FileAddress) =
    client.sendNotification(LspRequests.didRenameFiles(RenameFilesParams(listOf(FileRename(from.uri, to.uri)))))

  suspend fun didChangeWatchedFiles(changes: List<FileEvent>) =
    client.sendNotification(LspRequests.didChangeWatchedFiles(DidChangeWatchedFilesParams(changes)))

  // The progress token is sent in its string form.
  suspend fun cancelProgress(token: String) = request(LspRequests.cancelProgress(WorkDoneProgressCancelParams(org.eclipse.lsp4j.jsonrpc.messages.Either.forLeft(token))))

  // Either end is null when the document is not applicable.
  private fun range(documentId: UID, start: Int, end: Int) = Range(position(documentId, start), position(documentId, end))
}

/**
 * The overlap is inclusive: a range ending where another starts counts as overlapping it.
 */
private fun Range.overlaps(other: Range): Boolean {
  fun Position.key() = line.toLong() shl 32 or character.toLong()
  return start.key() <= other.end.key() && other.start.key() <= end.key()
}
