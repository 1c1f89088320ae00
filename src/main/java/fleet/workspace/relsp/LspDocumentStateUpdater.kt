/*
 * Mirrors the host's open documents to the server. serve watches the shared DocumentStates and
 * starts a sync job for each document newly reported open. The job sends didOpen at version 0 for
 * the first text, then the full text as didChange with the next version for each later one. Each
 * send happens inside readWriteHandler.write and is followed by asking for markup again. When a
 * document leaves the open set, its job is cancelled before didClose is sent, and its state is
 * removed unless it was reported open again.
 */
package fleet.workspace.relsp

import fleet.api.FileAddress
import fleet.api.workspace.CodeInsightDocumentId
import fleet.common.document.DocumentEntity
import fleet.kernel.byUidOrNull
import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.query
import fleet.util.UID
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.DidCloseTextDocumentParams
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.TextDocumentContentChangeEvent
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.TextDocumentItem
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier

/** Keeps the server's view of the host's open documents in sync with their text. */
class LspDocumentStateUpdater(
  private val client: LspLanguageClient,
  private val markupFetcher: DocumentMarkupFetcher,
  private val readWriteHandler: ReadWriteHandler,
  private val docStates: DocumentStates,
) {
  // Opens every document reported open, syncs its edits, and closes it once it is no longer open.
  suspend fun serve(): Unit = coroutineScope {
    // Maps the id of each document this serve call has opened on the server to its path and sync
    // job.
    val synced = mutableMapOf<UID, Pair<FileAddress, Job>>()
    docStates.states.collect { states ->
      val open = states.values.filter { it.reportingOptions.open }
      open.filter { it.id !in synced }.forEach { state ->
        synced[state.id] = state.path to launch { sync(state) }
      }
      (synced.keys - open.map { it.id }.toSet()).forEach { id ->
        val (path, job) = synced.remove(id)!!
        // The sync job is cancelled and joined before didClose, so no didOpen or didChange for the
        // document can follow the close.
        job.cancelAndJoin()
        client.sendNotification(LspRequests.didClose(DidCloseTextDocumentParams(TextDocumentIdentifier(path.uri))))
        // Removes the state only if it is still not open; a state reported open again meanwhile is
        // kept.
        docStates.updateDocumentState(id) { it?.takeIf { state -> state.reportingOptions.open } }
      }
    }
  }

  private suspend fun sync(state: DocumentState) {
    val uri = state.path.uri
    var version = 0
    // Follows the entity's text through a query, skipping any time the entity is missing.
    query { byUidOrNull<DocumentEntity>(state.id)?.text?.view()?.toString() }.asValuesFlow().filterNotNull().collect { text ->
      val documentVersion = version++
      readWriteHandler.write {
        // The first text opens the document at version 0, and each later one goes whole with the
        // next version, so versions run 0, 1, 2 and on.
        if (documentVersion == 0) {
          client.sendNotification(LspRequests.didOpen(DidOpenTextDocumentParams(TextDocumentItem(uri, languageId(state.path), 0, text))))
        }
        else {
          val change = DidChangeTextDocumentParams(VersionedTextDocumentIdentifier(uri, documentVersion), listOf(TextDocumentContentChangeEvent(text)))
          client.sendNotification(LspRequests.didChange(change))
          // Each change, but not the open, advances the state's documentTimestamp by one.
          docStates.updateDocumentState(state.id) { it?.copy(documentTimestamp = it.documentTimestamp + 1) }
        }
      }
      // After every open or change the fetcher is asked for lenses, inlay hints, semantic tokens
      // and colors; only the colors call names the document.
      markupFetcher.fetchCodeLensesLater()
      markupFetcher.fetchInlayHintsLater()
      markupFetcher.fetchSemanticTokensLater()
      markupFetcher.fetchColorsLater(CodeInsightDocumentId(state.id))
    }
  }

  /**
   * ts, tsx, js and jsx map to LSP language ids; any other extension is sent as written, so
   * main.py gives py.
   */
  private fun languageId(path: FileAddress) = when (val extension = path.path.substringAfterLast('.')) {
    "ts" -> "typescript"
    "tsx" -> "typescriptreact"
    "js" -> "javascript"
    "jsx" -> "javascriptreact"
    else -> extension
  }
}
