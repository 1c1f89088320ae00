/*
 * Completion handler that ignores the cause and hands the entity's deletion to the transactor.
 */
package fleet.workspace.relsp

import com.jetbrains.rhizomedb.Entity
import fleet.kernel.Transactor

internal class DeleteOnCompletion(
  private val transactor: Transactor,
  private val entity: Entity,
) : (Throwable?) -> Unit {
  override fun invoke(cause: Throwable?) {
    transactor.changeAsync(DeleteEntityChange(entity))
  }
}
