package fleet.workspace.relsp

import fleet.api.ProjectRoot
import fleet.api.ProjectRootStatus
import org.eclipse.lsp4j.InitializeParams

/** The project roots that one server serves. */
class ProjectSet(val roots: List<ProjectRoot>) {
  // The stderr lines of the last server that ended, for a failure message.
  @Volatile
  internal var latestStderr: String = ""

  fun changeStatus(status: ProjectRootStatus) {
    roots.forEach { it.status.value = status }
  }
}

data class ProjectConfig(val rootsSet: ProjectSet, val params: InitializeParams)
