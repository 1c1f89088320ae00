// Stand-in for the IDE host's smart-mode problems, which the host shows to the user.
package fleet.plugins.smartMode.common

import com.jetbrains.rhizomedb.Entity
import fleet.api.ProjectRoot

enum class SmartModeProblemSeverity { Error }

class SmartModeProblem(
  val title: String,
  val message: String?,
  val severity: SmartModeProblemSeverity,
  val source: String,
  val roots: List<ProjectRoot>,
) : Entity()
