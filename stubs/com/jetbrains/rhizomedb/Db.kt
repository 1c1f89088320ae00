// Stand-in for the IDE host's entity database: one in-memory set of entities. Not the real
// database; it only lets the project's code run.
package com.jetbrains.rhizomedb

import fleet.util.UID
import kotlinx.coroutines.flow.MutableStateFlow

abstract class Entity(val uid: UID = UID.random())

/** The one database: its entities and a version that grows with every change. */
object Db {
  internal val lock = Any()
  internal val entities = LinkedHashSet<Entity>()
  val version = MutableStateFlow(0L)
}

/** Every entity of type [T] now in the database. */
inline fun <reified T : Entity> all(): List<T> = snapshot().filterIsInstance<T>()

fun snapshot(): List<Entity> = synchronized(Db.lock) { Db.entities.toList() }

/** One change: entities are added, deleted or edited inside it; queries see it when it ends. */
class ChangeScope internal constructor() {
  internal val completions = mutableListOf<() -> Unit>()

  fun <T : Entity> add(entity: T): T = entity.also { Db.entities.add(it) }

  fun delete(entity: Entity) {
    Db.entities.remove(entity)
  }
}

fun <T> runChange(f: ChangeScope.() -> T): T {
  val scope = ChangeScope()
  val result = synchronized(Db.lock) {
    scope.f().also { Db.version.value++ }
  }
  scope.completions.forEach { it() }
  return result
}
