/*
 * Wraps each call to a remote language server in a deferred value: every factory captures its
 * parameters in a lambda and returns either an LspRequest or an LspNotification with a string
 * label. The lambda takes an object exposing remoteProxy and calls the matching lsp4j method on
 * its textDocumentService or workspaceService. Requests wrap methods that return a
 * CompletableFuture, and notifications wrap methods that return nothing. The server method runs
 * only when the lambda is invoked, so the caller picks the connection and the moment of sending.
 * The object holds no state, and each call builds a new wrapper.
 */
package fleet.workspace.relsp

import java.util.concurrent.CompletableFuture

import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.CodeActionParams
import org.eclipse.lsp4j.CodeLens
import org.eclipse.lsp4j.CodeLensParams
import org.eclipse.lsp4j.CompletionItem
import org.eclipse.lsp4j.CompletionParams
import org.eclipse.lsp4j.CreateFilesParams
import org.eclipse.lsp4j.DefinitionParams
import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.DidChangeWatchedFilesParams
import org.eclipse.lsp4j.DidCloseTextDocumentParams
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.DidSaveTextDocumentParams
import org.eclipse.lsp4j.DocumentColorParams
import org.eclipse.lsp4j.DocumentFormattingParams
import org.eclipse.lsp4j.DocumentHighlightParams
import org.eclipse.lsp4j.DocumentOnTypeFormattingParams
import org.eclipse.lsp4j.DocumentRangeFormattingParams
import org.eclipse.lsp4j.DocumentSymbolParams
import org.eclipse.lsp4j.ExecuteCommandParams
import org.eclipse.lsp4j.HoverParams
import org.eclipse.lsp4j.ImplementationParams
import org.eclipse.lsp4j.InlayHint
import org.eclipse.lsp4j.InlayHintParams
import org.eclipse.lsp4j.PrepareRenameParams
import org.eclipse.lsp4j.ReferenceParams
import org.eclipse.lsp4j.RenameFilesParams
import org.eclipse.lsp4j.RenameParams
import org.eclipse.lsp4j.SelectionRangeParams
import org.eclipse.lsp4j.SemanticTokensDeltaParams
import org.eclipse.lsp4j.SemanticTokensParams
import org.eclipse.lsp4j.SignatureHelpParams
import org.eclipse.lsp4j.TypeDefinitionParams
import org.eclipse.lsp4j.WorkDoneProgressCancelParams
import org.eclipse.lsp4j.WorkspaceSymbol
import org.eclipse.lsp4j.WorkspaceSymbolParams

@Suppress("unused")
object LspRequests {
  /**
   * The label is a fixed literal that does not depend on params, so all code-action requests share
   * one label whatever document or range they target.
   */
  internal fun codeAction(params: CodeActionParams) = LspRequest("codeAction") { it.remoteProxy.textDocumentService.codeAction(params) }

  internal fun codeLens(params: CodeLensParams) = LspRequest("codeLens") { it.remoteProxy.textDocumentService.codeLens(params) }

  internal fun inlayHints(params: InlayHintParams) = LspRequest("inlayHints") { it.remoteProxy.textDocumentService.inlayHint(params) }

  internal fun colors(params: DocumentColorParams) = LspRequest("colors") { it.remoteProxy.textDocumentService.documentColor(params) }

  internal fun completion(params: CompletionParams) = LspRequest("completion") { it.remoteProxy.textDocumentService.completion(params) }

  internal fun definition(params: DefinitionParams) = LspRequest("definition") { it.remoteProxy.textDocumentService.definition(params) }

  /**
   * lsp4j declares didChange as void, which is why it gets an LspNotification and no future. Under
   * LSP, a server expects didOpen for a document before any didChange or didClose for it, so
   * callers must send these in that order.
   */
  internal fun didChange(params: DidChangeTextDocumentParams) = LspNotification("didChange") { it.remoteProxy.textDocumentService.didChange(params) }

  /**
   * This is a workspace-level notification, so it goes through workspaceService instead of
   * textDocumentService.
   */
  internal fun didChangeWatchedFiles(params: DidChangeWatchedFilesParams) =
    LspNotification("didChangeWatchedFiles") { it.remoteProxy.workspaceService.didChangeWatchedFiles(params) }

  internal fun didClose(params: DidCloseTextDocumentParams) = LspNotification("didClose") { it.remoteProxy.textDocumentService.didClose(params) }

  internal fun didCreateFiles(params: CreateFilesParams) = LspNotification("didCreateFiles") { it.remoteProxy.workspaceService.didCreateFiles(params) }

  internal fun didOpen(params: DidOpenTextDocumentParams) = LspNotification("didOpen") { it.remoteProxy.textDocumentService.didOpen(params) }

  internal fun didRenameFiles(params: RenameFilesParams) = LspNotification("didRenameFiles") { it.remoteProxy.workspaceService.didRenameFiles(params) }

  internal fun didSave(params: DidSaveTextDocumentParams) = LspNotification("didSave") { it.remoteProxy.textDocumentService.didSave(params) }

  internal fun documentHighlight(params: DocumentHighlightParams) = LspRequest("documentHighlight") { it.remoteProxy.textDocumentService.documentHighlight(params) }

  internal fun documentSymbol(params: DocumentSymbolParams) = LspRequest("documentSymbol") { it.remoteProxy.textDocumentService.documentSymbol(params) }

  /**
   * Unlike every other factory, this one takes its label from params.command. Each command sent
   * this way therefore carries its own name instead of one shared label.
   */
  internal fun executeCommand(params: ExecuteCommandParams) = LspRequest(params.command) { it.remoteProxy.workspaceService.executeCommand(params) }

  internal fun formatting(params: DocumentFormattingParams) = LspRequest("formatting") { it.remoteProxy.textDocumentService.formatting(params) }

  internal fun hover(params: HoverParams) = LspRequest("hover") { it.remoteProxy.textDocumentService.hover(params) }

  internal fun implementation(params: ImplementationParams) = LspRequest("implementation") { it.remoteProxy.textDocumentService.implementation(params) }

  /**
   * Because this factory is private, only code inside this object can build an on-type formatting
   * request.
   */
  private fun onTypeFormatting(params: DocumentOnTypeFormattingParams) =
    LspRequest("onTypeFormatting") { it.remoteProxy.textDocumentService.onTypeFormatting(params) }

  internal fun prepareRename(params: PrepareRenameParams) = LspRequest("prepareRename") { it.remoteProxy.textDocumentService.prepareRename(params) }

  internal fun rangeFormatting(params: DocumentRangeFormattingParams) =
    LspRequest("rangeFormatting") { it.remoteProxy.textDocumentService.rangeFormatting(params) }

  internal fun references(params: ReferenceParams) = LspRequest("references") { it.remoteProxy.textDocumentService.references(params) }

  internal fun rename(params: RenameParams) = LspRequest("rename") { it.remoteProxy.textDocumentService.rename(params) }

  /**
   * The resolve factories take an item that an earlier request returned, such as a CompletionItem
   * from completion, and send it back so the server can fill in fields it left out the first time.
   */
  internal fun resolveCompletionItem(params: CompletionItem) =
    LspRequest("resolveCompletionItem") { it.remoteProxy.textDocumentService.resolveCompletionItem(params) }

  internal fun resolveCodeAction(params: CodeAction) = LspRequest("resolveCodeAction") { it.remoteProxy.textDocumentService.resolveCodeAction(params) }

  internal fun resolveCodeLens(codeLens: CodeLens) = LspRequest("resolveCodeLens") { it.remoteProxy.textDocumentService.resolveCodeLens(codeLens) }

  internal fun resolveInlayHint(inlayHint: InlayHint) = LspRequest("resolveInlayHint") { it.remoteProxy.textDocumentService.resolveInlayHint(inlayHint) }

  internal fun resolveWorkspaceSymbol(symbol: WorkspaceSymbol) =
    LspRequest("resolveWorkspaceSymbol") { it.remoteProxy.workspaceService.resolveWorkspaceSymbol(symbol) }

  internal fun selectionRange(params: SelectionRangeParams) = LspRequest("selectionRange") { it.remoteProxy.textDocumentService.selectionRange(params) }

  /**
   * This asks for the whole token set of a document, and the result carries an id that a later
   * delta request can refer to.
   */
  internal fun semanticTokensFull(params: SemanticTokensParams) =
    LspRequest("semanticTokensFull") { it.remoteProxy.textDocumentService.semanticTokensFull(params) }

  /**
   * The delta form takes the result id from an earlier full response in its params. The server
   * then returns only the edits against that result.
   */
  internal fun semanticTokensFullDelta(params: SemanticTokensDeltaParams) =
    LspRequest("semanticTokensFullDelta") { it.remoteProxy.textDocumentService.semanticTokensFullDelta(params) }

  internal fun signatureHelp(params: SignatureHelpParams) = LspRequest("signatureHelp") { it.remoteProxy.textDocumentService.signatureHelp(params) }

  internal fun typeDefinition(params: TypeDefinitionParams) = LspRequest("typeDefinition") { it.remoteProxy.textDocumentService.typeDefinition(params) }

  /**
   * Unlike didRenameFiles, this is a request: the server answers with a future that may hold
   * workspace edits, and it is sent before the rename is carried out.
   */
  internal fun willRenameFiles(params: RenameFilesParams) = LspRequest("willRenameFiles") { it.remoteProxy.workspaceService.willRenameFiles(params) }

  /**
   * The label says workspaceSymbol, but lsp4j names the method symbol on workspaceService.
   */
  internal fun workspaceSymbol(params: WorkspaceSymbolParams) = LspRequest("workspaceSymbol") { it.remoteProxy.workspaceService.symbol(params) }

  // cancelProgress is fire-and-forget on the server side, so the request completes at once
  internal fun cancelProgress(params: WorkDoneProgressCancelParams) = LspRequest("cancelProgress") {
    // This call goes straight to remoteProxy and not to one of its sub-services. If it throws, the
    // lambda exits with that exception and no future is built.
    it.remoteProxy.cancelProgress(params)
    // An already completed future with Unit fits the LspRequest shape, so any code waiting on the
    // result never blocks.
    CompletableFuture.completedFuture(Unit)
  }
}
