package fleet.workspace.relsp

import fleet.api.ProjectRoot
import fleet.kernel.change
import fleet.plugins.smartMode.common.SmartModeProblem
import fleet.plugins.smartMode.common.SmartModeProblemSeverity

/** Problems of the language service that the host shows to the user. */
object SmartModeNotifications {
  suspend fun createSmartModeProblem(
    title: String,
    message: String?,
    severity: SmartModeProblemSeverity,
    source: String,
    roots: List<ProjectRoot>,
  ) {
    change { add(SmartModeProblem(title, message, severity, source, roots)) }
  }
}
