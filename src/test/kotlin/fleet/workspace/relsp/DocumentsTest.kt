/*
 * Checks document sync and markup against real TypeScript and CSS servers. Then it checks two
 * pieces on their own: applying a semantic tokens delta, and how ReadWriteHandler queues a read
 * again when a document write overlaps it.
 */
package fleet.workspace.relsp

import example.ExampleConfiguration
import example.decodedSemanticTokens
import fleet.api.HostId
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.SemanticTokensDelta
import org.eclipse.lsp4j.SemanticTokensEdit
import org.eclipse.lsp4j.SemanticTokensLegend
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DocumentsTest {
  @Test
  fun `an open typescript document is kept in sync and gets its markup`() {
    val text = "export function twice(x: number) { return x * 2; }\nexport const s: string = twice(2);\n"
    serve(project("a.ts" to text), typescriptServer, typescriptSettings) { host, _ ->
      val id = host.open(this, "a.ts")
      val api = host.api()
      // twice(2) gives a number, which s, typed string, cannot take, so the server reports the
      // mismatch.
      eventually { api.markup(id)!!.diagnostics.elements.any { "not assignable" in it.message } }
      eventually {
        with(api.markup(id)!!) {
          // twice is used once, in s, so its lens reads 1 reference.
          lenses.elements.any { it.command?.title == "1 reference" } && inlayHints.elements.isNotEmpty() && semanticTokens != null && runTasks.isNotEmpty()
        }
      }
      assertTrue(("twice" to "function") in api.markup(id)!!.decodedSemanticTokens(text))
      // Retyping s as number ends the mismatch.
      host.edit("a.ts", text.indexOf("string"), "string".length, "number")
      eventually { api.markup(id)!!.diagnostics.elements.none { "not assignable" in it.message } }
      host.close("a.ts")
      eventually { api.markup(id) == null }
    }
  }

  @Test
  fun `a css document gets its colours and diagnostics`() {
    serve(project("s.css" to "a { color: #ff0000; background: rgb(0,0,255); foo: 1; }\n"), cssServer) { host, _ ->
      val id = host.open(this, "s.css")
      // Two colours, #ff0000 and rgb(0,0,255); foo is no CSS property.
      eventually { host.api().markup(id)!!.colors.elements.size == 2 }
      eventually { host.api().markup(id)!!.diagnostics.elements.any { "foo" in it.message } }
    }
  }

  @Test
  fun `a semantic tokens delta applies its edits against the old data`() {
    val state = SemanticTokenState(SemanticTokensLegend(listOf("type"), listOf()), 0, "1", listOf(0, 1, 2, 3, 4, 5, 6, 7, 8, 9))
    val delta = SemanticTokensDelta(listOf(SemanticTokensEdit(0, 1, listOf(10, 11)), SemanticTokensEdit(5, 5, listOf())), "2")
    val updated = state.updateDelta(delta, 7)
    // Both edit starts index the old data. 10 and 11 replace element 0, and the five elements from
    // index 5 on are deleted, leaving 10, 11, 1, 2, 3, 4.
    assertEquals(listOf(10, 11, 1, 2, 3, 4), updated.data)
    assertEquals("2", updated.resultId)
    assertEquals(7, updated.documentTimestamp)
  }

  @Test
  fun `a read that a document write overlapped is queued again`() = runBlocking {
    val handler = ReadWriteHandler(HostId("h"), ExampleConfiguration(listOf("server"), null))
    var queued = 0
    handler.executeWriteSensitiveReadRequest({}, { queued++ })
    assertEquals(0, queued)
    // The write starts and ends inside the read, so the counter moves by two and the read is
    // queued.
    handler.executeWriteSensitiveReadRequest({ handler.write {} }, { queued++ })
    assertEquals(1, queued)
    val writing = CompletableDeferred<Unit>()
    val release = CompletableDeferred<Unit>()
    val write = launch { handler.write { writing.complete(Unit); release.await() } }
    writing.await()
    // The read starts while the write runs, so the counter it sees is odd, 1 here. It is queued
    // though no write starts or ends during it.
    handler.executeWriteSensitiveReadRequest({}, { queued++ })
    release.complete(Unit)
    write.join()
    assertEquals(2, queued)
  }
}
