package fleet.workspace.relsp

import fleet.api.FileAddress
import fleet.protocol.run.RunTask
import fleet.util.UID
import java.net.URI
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.eclipse.lsp4j.CodeLens
import org.eclipse.lsp4j.ColorInformation
import org.eclipse.lsp4j.Diagnostic
import org.eclipse.lsp4j.InlayHint
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.SemanticTokens
import org.eclipse.lsp4j.SemanticTokensDelta
import org.eclipse.lsp4j.SemanticTokensLegend

/** The state of every document the host reported, shared by all servers of one root set. */
class DocumentStates {
  private val statesFlow = MutableStateFlow<Map<UID, DocumentState>>(emptyMap())

  /** Every change of the states, for the updater. */
  val states: StateFlow<Map<UID, DocumentState>> get() = statesFlow

  val currentStates: Map<UID, DocumentState> get() = statesFlow.value

  /** Replaces the document's state by what [update] makes of it; null removes it. */
  fun updateDocumentState(id: UID, update: (DocumentState?) -> DocumentState?) {
    statesFlow.update { states ->
      when (val state = update(states[id])) {
        null -> states - id
        else -> states + (id to state)
      }
    }
  }

  fun byUri(uri: String): DocumentState? = URI(uri).path.let { path -> currentStates.values.firstOrNull { it.path.path == path } }
}

data class ReportingOptions(val open: Boolean)

data class DocumentState(
  val id: UID,
  val path: FileAddress,
  val reportingOptions: ReportingOptions,
  val editors: Set<String> = emptySet(),
  val documentTimestamp: Long = 0,
  val diagnostics: ListDocumentMarkupState<Diagnostic> = ListDocumentMarkupState(emptyList(), 0),
  val lenses: ListDocumentMarkupState<CodeLens> = ListDocumentMarkupState(emptyList(), 0),
  val inlayHints: ListDocumentMarkupState<InlayHint> = ListDocumentMarkupState(emptyList(), 0),
  val colors: ListDocumentMarkupState<ColorInformation> = ListDocumentMarkupState(emptyList(), 0),
  val semanticTokens: SemanticTokenState? = null,
  val runTasks: Map<Position, RunTask> = emptyMap(),
)

/** One kind of markup of a document, as fetched at [documentTimestamp]. */
class ListDocumentMarkupState<T>(val elements: List<T>, val documentTimestamp: Long) {
  val generationId: Long = generations.incrementAndGet()

  fun items(): Sequence<T> = elements.asSequence()

  private companion object {
    val generations = AtomicLong()
  }
}

/** A document's semantic tokens in the server's relative encoding, decoded through [legend]. */
data class SemanticTokenState(
  val legend: SemanticTokensLegend,
  val documentTimestamp: Long,
  val resultId: String,
  val data: List<Int> = emptyList(),
) {
  fun updateFull(tokens: SemanticTokens, timestamp: Long) =
    copy(data = tokens.data, resultId = tokens.resultId ?: resultId, documentTimestamp = timestamp)

  // The edits' offsets refer to the old data, so they are applied from the last one back.
  fun updateDelta(delta: SemanticTokensDelta, timestamp: Long): SemanticTokenState {
    val newData = data.toMutableList()
    delta.edits.sortedByDescending { it.start }.forEach { edit ->
      newData.subList(edit.start, edit.start + edit.deleteCount).clear()
      newData.addAll(edit.start, edit.data.orEmpty())
    }
    return copy(data = newData, resultId = delta.resultId ?: resultId, documentTimestamp = timestamp)
  }
}
