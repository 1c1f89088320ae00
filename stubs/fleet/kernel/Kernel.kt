// Stand-in for the IDE host's kernel: changes and look-ups over the in-memory database.
package fleet.kernel

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.all
import com.jetbrains.rhizomedb.runChange
import fleet.util.UID
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withTimeoutOrNull

interface Transactor {
  fun changeAsync(f: ChangeScope.() -> Unit)
}

object Kernel : Transactor {
  override fun changeAsync(f: ChangeScope.() -> Unit) {
    runChange(f)
  }
}

suspend fun <T> change(f: ChangeScope.() -> T): T = runChange(f)

/** Runs [f] once the change that registers it has ended. */
fun ChangeScope.onComplete(f: Transactor.() -> Unit) {
  completions.add { Kernel.f() }
}

inline fun <reified T : Entity> byUidOrNull(uid: UID): T? = all<T>().firstOrNull { it.uid == uid }

suspend fun <T : Any> waitForNotNullWithTimeoutOrNull(timeout: Duration = 10.seconds, f: () -> T?): T? =
  withTimeoutOrNull(timeout) { Db.version.map { f() }.first { it != null } }
