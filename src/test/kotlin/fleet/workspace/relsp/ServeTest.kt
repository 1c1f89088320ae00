/*
 * Checks the serving lifecycle through serve. After the stop signal, the server and the provider
 * registered for the host's endpoint must be gone. A killed server must be replaced, and its open
 * documents must get new diagnostics. A server that exits each time must fail the root with its
 * stderr and end serving.
 */
package fleet.workspace.relsp

import com.jetbrains.rhizomedb.all
import fleet.api.ProjectRootStatus
import fleet.common.topology.ServiceProviderEntity
import fleet.plugins.smartMode.common.SmartModeProblem
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ServeTest {
  @Test
  fun `serves the roots until the termination signal, then shuts the server down`() {
    lateinit var servers: List<ProcessHandle>
    lateinit var provider: ServiceProviderEntity
    serve(project("a.ts" to "export const a = 1;\n"), typescriptServer) { host, _ ->
      eventually { host.projectRoot.status.value == ProjectRootStatus.Ready }
      provider = all<ServiceProviderEntity>().single { it.endpoint.presentableName == host.endpointName }
      // serverProcesses lists the live child processes of this test, so one means one server.
      servers = serverProcesses()
      assertEquals(1, servers.size)
    }
    assertFalse(provider in all<ServiceProviderEntity>())
    assertTrue(servers.none { it.isAlive })
  }

  @Test
  fun `a crashed server is restarted and the open documents get markup from the new one`() {
    serve(project("a.ts" to "export const n: number = \"x\";\n"), typescriptServer) { host, _ ->
      val id = host.open(this, "a.ts")
      val first = host.api()
      eventually { first.markup(id)!!.diagnostics.elements.isNotEmpty() }
      val diagnostics = first.markup(id)!!.diagnostics
      serverProcesses().forEach { it.destroyForcibly() }
      eventually { host.api() !== first }
      // A new generationId shows the diagnostics came from the new server, not the state kept from
      // before.
      eventually { host.api().markup(id)!!.diagnostics.let { it.generationId != diagnostics.generationId && it.elements.isNotEmpty() } }
      assertEquals(ProjectRootStatus.Ready, host.projectRoot.status.value)
    }
  }

  @Test
  fun `a server that keeps exiting fails the roots with its stderr and ends serving`() {
    serve(project(), listOf("sh", "-c", "echo broken server >&2; exit 3")) { host, serving ->
      serving.join()
      val status = host.projectRoot.status.value
      assertTrue(status is ProjectRootStatus.Failed && "broken server" in status.message, "$status")
      assertEquals(listOf("LSP failure"), all<SmartModeProblem>().filter { host.projectRoot in it.roots }.map { it.title })
    }
  }
}
