// Stand-in for the IDE host's API types: ids, files, project roots, locations and users.
package fleet.api

import fleet.util.UID
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flow

data class HostId(val id: String) {
  override fun toString() = id
}

data class FileAddress(val path: String) {
  val uri: String get() = "file://$path"

  companion object {
    fun fromUri(uri: String) = FileAddress(java.net.URI(uri).path)
  }
}

fun FileAddress.toFile() = File(path)

/** A project root of the host; the host reads its status. */
class ProjectRoot(val fileAddress: FileAddress) {
  val status = MutableStateFlow<ProjectRootStatus?>(null)
}

sealed class ProjectRootStatus {
  object Ready : ProjectRootStatus() {
    override fun toString() = "Ready"
  }

  data class Failed(val message: String) : ProjectRootStatus()
}

sealed class ExitStatus {
  object Running : ExitStatus()

  data class ExitCode(val code: Int) : ExitStatus()

  fun isActive() = this == Running
}

/** A place in a document: its id and a character offset. */
data class Location(val documentId: UID?, val offset: Int)

data class UserId(val id: String)

data class BackendInfo(val name: String)

/** Splits a stream of bytes into lines of text. */
fun Flow<ByteArray>.lines(): Flow<String> = flow {
  val pending = StringBuilder()
  collect { bytes ->
    pending.append(String(bytes))
    while (true) {
      val end = pending.indexOf("\n").takeIf { it >= 0 } ?: break
      emit(pending.substring(0, end).trimEnd('\r'))
      pending.delete(0, end + 1)
    }
  }
  if (pending.isNotEmpty()) emit(pending.toString())
}
