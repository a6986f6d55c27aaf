/*
 * Tests the task alone, on jars built in memory instead of an Android build. runOnJars registers
 * the task on a plain project, gives it one jar per map and no directories, and runs its actions
 * through SampleApp.execute. runtime compiles the sample runtime once and maps each entry path to
 * its class bytes. The tests cover entries repeated across jars and the error raised when there is
 * nothing to inject.
 */
package com.dordalia.contextPlugin

import java.io.File
import java.util.jar.JarFile
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class AppContextDispatcherTaskTest {
    @TempDir
    lateinit var dir: File

    private val dispatcher = "com/dordalia/contextPlugin/api/AppContextDispatcher.class"
    private val helper = "com/dordalia/contextPlugin/compiler/helper/Library$\$Helper.class"

    /**
     * Lazy because property initializers run when JUnit constructs the class, before it injects
     * dir, and reading dir then would throw.
     */
    private val runtime by lazy { SampleApp.classes(SampleApp.compile("runtime", File(dir, "runtime"))) }

    /** Runs the task on jars holding the given entries of each map. */
    private fun runOnJars(vararg jars: Map<String, ByteArray>): File {
        val project = GradleLibFolder.project(dir)
        val task = project.tasks.register("x", AppContextDispatcherTask::class.java).get()
        // Map i is written to dir/i.jar, so the first map becomes 0.jar and is the first jar in
        // the list.
        task.allJars.set(jars.mapIndexed { i, entries -> project.layout.projectDirectory.file(SampleApp.jar(File(dir, "$i.jar"), entries).path) })
        task.allDirs.set(emptyList())
        task.output.set(File(dir, "out/classes.jar"))
        return SampleApp.execute(task)
    }

    @Test
    fun `keeps the first copy of an entry met in two jars`() {
        // x.txt and the helper appear in both jars; only the first jar's x.txt is expected in the
        // output, and each name only once.
        val jar = runOnJars(
            mapOf(dispatcher to runtime.getValue(dispatcher), helper to runtime.getValue(helper), "x.txt" to "first".toByteArray()),
            mapOf(helper to runtime.getValue(helper), "x.txt" to "second".toByteArray())
        )

        JarFile(jar).use { out ->
            assertEquals(listOf(dispatcher, helper, "x.txt"), out.entries().toList().map { it.name }.sorted())
            assertEquals("first", String(out.getInputStream(out.getEntry("x.txt")).readAllBytes()))
        }
    }

    @Test
    fun `fails with nothing to inject when the dispatcher or every helper is missing`() {
        // Each run gets a single jar that holds only one of the two, so it lacks either the
        // dispatcher or every helper.
        listOf(helper, dispatcher).forEach { only ->
            val error = assertThrows<IllegalArgumentException> { runOnJars(mapOf(only to runtime.getValue(only))) }
            assertEquals("AppContextDispatcherPlugin:Nothing to inject!", error.message)
        }
    }
}
