// Stand-in for the IDE host's reactive queries: a query is evaluated again after every change.
package fleet.kernel.rete

import com.jetbrains.rhizomedb.Db
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.filterNotNull as filterNotNullFlow
import kotlinx.coroutines.flow.first as firstOfFlow

class Query<T>(internal val values: Flow<T>)

fun <T> query(f: () -> T): Query<T> = Query(Db.version.map { f() }.distinctUntilChanged())

fun <T> Query<T>.asValuesFlow(): Flow<T> = values

fun <T : Any> Query<T?>.filterNotNull(): Query<T> = Query(values.filterNotNullFlow())

suspend fun <T> Query<T>.first(): T = values.firstOfFlow()
