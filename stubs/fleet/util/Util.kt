// Stand-in for the IDE host's utilities: atomic references and ids.
package fleet.util

import java.util.UUID
import java.util.concurrent.atomic.AtomicReference

class AtomicRef<T>(value: T) : AtomicReference<T>(value)

fun AtomicRef<Int>.incrementAndGet(): Int = updateAndGet { it + 1 }

fun AtomicRef<Int>.decrementAndGet(): Int = updateAndGet { it - 1 }

data class UID(val id: String) {
  override fun toString() = id

  companion object {
    fun random() = UID(UUID.randomUUID().toString())
  }
}
