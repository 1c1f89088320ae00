// Stand-in for the IDE host's run task: a command to run on a host.
package fleet.protocol.run

import fleet.api.HostId
import kotlinx.serialization.json.JsonElement

data class RunTask(val name: String, val command: String, val arguments: List<JsonElement>, val hostId: HostId)
