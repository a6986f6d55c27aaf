/*
 * Tests the plugin end to end on the sample app under ProjectBuilder. The first test builds and
 * evaluates the Android project, runs the debug variant's task and loads the output jar in its own
 * class loader. It checks that init, and only init, registers both helpers, the app's before the
 * library's, and that the jar holds exactly the compiled input classes. The second test applies
 * the plugin to a plain project and checks the message of the wrapped cause.
 */
package com.dordalia.contextPlugin

import java.io.File
import java.util.jar.JarFile
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class AppContextDispatcherPluginTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `registers a task per variant that injects every helper into the hook method`() {
        val project = SampleApp.androidProject(dir)
        assertTrue(project.tasks.names.containsAll(listOf("debugAppContextDispatcherTask", "releaseAppContextDispatcherTask")))

        val jar = SampleApp.runTask(project, "debug")

        val helper = "com.dordalia.contextPlugin.compiler.helper"
        assertEquals(listOf("$helper.MainActivity$\$Helper", "$helper.Library$\$Helper"), SampleApp.callDispatcher(jar, "init"))
        assertEquals(emptyList<String>(), SampleApp.callDispatcher(jar, "notHooked"))
        val entries = JarFile(jar).use { out -> out.entries().toList().map { it.name } }
        val inputs = listOf(
            "com/dordalia/contextPlugin/annotation/AppContextHookMethod.class",
            "com/dordalia/contextPlugin/api/AppContextDispatcher.class",
            "com/dordalia/contextPlugin/compiler/helper/Library$\$Helper.class",
            "com/dordalia/contextPlugin/compiler/helper/MainActivity$\$Helper.class"
        )
        // Sorting makes the check independent of the order in which entries were written.
        assertEquals(inputs, entries.sorted())
    }

    @Test
    fun `fails on a project without an Android plugin`() {
        val project = GradleLibFolder.project(dir)

        // Gradle wraps the plugin's exception, so the message is read from the cause.
        val error = assertThrows<Exception> { project.plugins.apply("com.dordalia.contextPlugin") }

        assertEquals(
            "AppContextDispatcherPlugin:[id = 'com.dordalia.contextPlugin'] can only be used under the android app module.",
            error.cause?.message
        )
    }
}
