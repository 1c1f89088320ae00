/*
 * Checks what the server sends back: a workspace edit applied while a command runs, and progress
 * turned into subscription statuses.
 */
package fleet.workspace.relsp

import fleet.api.UserId
import fleet.common.document.DocumentEntity
import fleet.kernel.byUidOrNull
import fleet.workspace.relsp.LspLanguageClient.SubscriptionStatus
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ServerRequestsTest {
  @Test
  fun `a workspace edit sent while a command runs changes the document and reaches the server`() {
    val root = project("a.ts" to "import { b } from \"./b\";\nimport { c } from \"./b\";\nexport const x = c;\n", "b.ts" to "export const b = 1;\nexport const c = 2;\n")
    serve(root, typescriptServer) { host, _ ->
      val id = host.open(this, "a.ts")
      val api = host.api()
      eventually { api.markup(id)!!.diagnostics.elements.isNotEmpty() }
      // Organizing imports drops the unused import of b. The server sends the edit back through
      // applyEdit, and the document already holds it when executeCommand returns.
      api.executeCommand(UserId("user"), "_typescript.organizeImports", listOf(File(root, "a.ts").path))
      assertEquals("import { c } from \"./b\";\nexport const x = c;\n", byUidOrNull<DocumentEntity>(id)!!.text.view().toString())
      // Markup with timestamp 1 shows the edit reached the server.
      eventually { api.markup(id)!!.documentTimestamp == 1L }
    }
  }

  @Test
  fun `subscribers see indexing while the server reports progress, then an update`() {
    serve(project("a.ts" to "export const a = 1;\n", "tsconfig.json" to "{}"), typescriptServer) { host, _ ->
      val id = host.open(this, "a.ts")
      val statuses = CopyOnWriteArrayList<SubscriptionStatus>()
      // UNDISPATCHED starts collecting before launch returns, so no status sent early is missed.
      launch(start = CoroutineStart.UNDISPATCHED) { host.api().subscribe(id).collect { statuses.add(it) } }
      // INDEXING comes while progress runs, then UPDATE once the last progress ends.
      eventually { statuses.indexOf(SubscriptionStatus.INDEXING).let { it >= 0 && SubscriptionStatus.UPDATE in statuses.drop(it + 1) } }
    }
  }
}
