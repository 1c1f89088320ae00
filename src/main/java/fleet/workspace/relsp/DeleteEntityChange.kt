/*
 * Wraps one entity as a change that deletes it from the given change scope.
 */
package fleet.workspace.relsp

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity

internal class DeleteEntityChange(
  private val entity: Entity,
) : (ChangeScope) -> Unit {
  override fun invoke(scope: ChangeScope) {
    scope.delete(entity)
  }
}
