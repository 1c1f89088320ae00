package fleet.workspace.relsp

import fleet.api.FileAddress
import fleet.api.HostId
import fleet.api.ProjectRoot
import fleet.util.UID
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Offered on the server's topology endpoint: through it the host hands over the project roots and
 * reports its documents.
 */
class LspProjectRootsHookApi(
  val label: String,
  val hostId: HostId,
  private val projectRoots: MutableStateFlow<ProjectSet?>,
  private val apis: Set<String>,
  private val docStates: DocumentStates,
) {
  /** The names of the APIs that the server's provider carries. */
  fun apis(): Set<String> = apis

  /** Serves these roots from now on; other roots than before restart the server. */
  fun setProjectRoots(roots: List<ProjectRoot>) {
    projectRoots.value = ProjectSet(roots)
  }

  /** Reports a document: open or not, and the editors that show it. */
  fun documentReported(id: UID, path: FileAddress, open: Boolean, editors: Set<String>) {
    docStates.updateDocumentState(id) { state ->
      (state ?: DocumentState(id, path, ReportingOptions(open))).copy(reportingOptions = ReportingOptions(open), editors = editors)
    }
  }
}
