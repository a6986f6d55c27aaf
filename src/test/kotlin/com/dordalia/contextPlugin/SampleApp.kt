/*
 * Drives the sample through the steps a build would take. It compiles example sources with the JDK
 * compiler, packs class maps into jars, then builds and evaluates an Android app project with the
 * runtime jar as an implementation dependency and the plugin applied. Next it runs the variant's
 * task and calls the dispatcher in its output by reflection. androidProject must come before
 * runTask, which puts the app classes where the javac task would leave them and marks the upstream
 * tasks executed.
 */
package com.dordalia.contextPlugin

import com.android.build.api.dsl.ApplicationExtension
import java.io.File
import java.net.URLClassLoader
import java.util.jar.JarOutputStream
import java.util.zip.ZipEntry
import javax.tools.ToolProvider
import org.gradle.api.Project
import org.gradle.api.internal.TaskInternal
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.api.internal.tasks.TaskExecutionOutcome

/**
 * Does the host's part for the sample app in example/: Gradle's build runner is ProjectBuilder, and
 * the compile tasks upstream of the plugin's task are done here with the JDK's compiler.
 */
object SampleApp {
    /** Compiles example/[sources] into [out]. */
    fun compile(sources: String, out: File): File {
        // The path is relative to the working directory, so this must run from the folder holding
        // example.
        val files = File("example/$sources").walk().filter { it.isFile }.map { it.path }.toList()
        // run returns 0 on success; check turns any compile failure into IllegalStateException.
        check(ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", out.path, *files.toTypedArray()) == 0)
        return out
    }

    /** Writes [entries] (entry name to bytes) into the jar [file]. */
    fun jar(file: File, entries: Map<String, ByteArray>): File {
        JarOutputStream(file.outputStream()).use { jar ->
            entries.forEach { (name, bytes) -> jar.putNextEntry(ZipEntry(name)); jar.write(bytes) }
        }
        return file
    }

    /**
     * Maps each file's path relative to dir, with forward slashes, to its bytes, which gives jar
     * entry names such as com/dordalia/contextPlugin/api/AppContextDispatcher.class.
     */
    fun classes(dir: File) = dir.walk().filter { it.isFile }
        .associate { it.relativeTo(dir).invariantSeparatorsPath to it.readBytes() }

    /** An evaluated Android app project in [dir] with the sample's runtime jar and the plugin applied. */
    fun androidProject(dir: File): Project {
        val project = GradleLibFolder.project(dir)
        project.plugins.apply("com.android.application")
        project.extensions.getByType(ApplicationExtension::class.java).apply {
            namespace = "com.dordalia.sample"
            compileSdk = 34
        }
        val runtime = jar(File(dir, "runtime.jar"), classes(compile("runtime", File(dir, "build/runtime"))))
        // Added before the plugin and before evaluation, so the runtime classes reach the task's
        // jar inputs, as the plugin test expects.
        project.dependencies.add("implementation", project.files(runtime))
        project.plugins.apply("com.dordalia.contextPlugin")
        (project as ProjectInternal).evaluate()
        return project
    }

    /** Compiles the app's classes, marks the upstream tasks run and runs the variant's task; returns its jar. */
    fun runTask(project: Project, variant: String): File {
        // For debug, cap is Debug, which gives compileDebugJavaWithJavac and
        // processDebugResources.
        val cap = variant.replaceFirstChar { it.uppercase() }
        compile("app", project.file("build/intermediates/javac/$variant/compile${cap}JavaWithJavac/classes"))
        // Sets these upstream tasks' outcome to executed without running them, since
        // ProjectBuilder runs no tasks itself.
        listOf("process${cap}Resources", "compile${cap}JavaWithJavac").forEach {
            (project.tasks.getByName(it) as TaskInternal).state.setOutcome(TaskExecutionOutcome.EXECUTED)
        }
        return execute(project.tasks.getByName("${variant}AppContextDispatcherTask") as AppContextDispatcherTask)
    }

    /** Runs [task]'s actions as Gradle does, after creating its output's folder; returns its jar. */
    fun execute(task: AppContextDispatcherTask): File {
        val output = task.output.get().asFile
        // The task's actions write the jar but do not create its folder.
        output.parentFile.mkdirs()
        // Runs the actions in order against the task itself, with no up-to-date check.
        task.actions.forEach { it.execute(task) }
        return output
    }

    /** Calls [method] of the dispatcher in [jar], loaded on its own, and returns what it registered. */
    @Suppress("UNCHECKED_CAST")
    fun callDispatcher(jar: File, method: String): List<String> {
        // The parent is the platform loader, not the test's, so the dispatcher and helpers come
        // only from jar and each call sees a fresh REGISTERED list.
        URLClassLoader(arrayOf(jar.toURI().toURL()), ClassLoader.getPlatformClassLoader()).use { loader ->
            val dispatcher = loader.loadClass("com.dordalia.contextPlugin.api.AppContextDispatcher")
            // The receiver is null because the dispatcher's methods are static.
            dispatcher.getMethod(method).invoke(null)
            return dispatcher.getField("REGISTERED").get(null) as List<String>
        }
    }
}

/** The start: builds the sample app's debug variant with the plugin and prints what its dispatcher registered. */
fun main() {
    // Builds in a new temporary folder, so each run starts with no earlier output.
    val project = SampleApp.androidProject(kotlin.io.path.createTempDirectory("sample").toFile())
    val jar = SampleApp.runTask(project, "debug")
    println("Registered by the rewritten AppContextDispatcher.init():")
    // Prints each registered helper name on its own indented line.
    SampleApp.callDispatcher(jar, "init").forEach { println("  $it") }
    // Gradle leaves threads running.
    System.exit(0)
}
