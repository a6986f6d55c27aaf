// Stand-in for a Gradle distribution's lib folder. In class-path mode Gradle's module registry looks
// on java.class.path for jars named gradle-<module>-<version>.jar holding their module's
// gradle-<module>-classpath.properties, and for each jar that file names. The served gradle-api jar
// holds those files under another name, so this writes the jars the registry looks for.
package com.dordalia.contextPlugin

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.util.jar.Attributes
import java.util.jar.JarFile
import java.util.jar.Manifest
import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder
import org.gradle.util.GradleVersion

object GradleLibFolder {
    /**
     * Runs its body once per JVM on first read, so every later project reuses the same folder and
     * class path.
     */
    private val installed by lazy {
        val lib = Files.createTempDirectory("gradle-lib").toFile()
        val names = mutableSetOf<String>()
        // Opens the jar ProjectBuilder was loaded from and copies each classpath properties entry
        // out of it into its own module jar.
        JarFile(File(ProjectBuilder::class.java.protectionDomain.codeSource.location.toURI())).use { api ->
            api.entries().asSequence().filter { it.name.matches(Regex("^gradle-.*-classpath\\.properties$")) }.forEach { entry ->
                val bytes = api.getInputStream(entry).use { it.readAllBytes() }
                // For example, gradle-core-classpath.properties gives a jar named gradle-core-
                // followed by the running Gradle version and .jar.
                val module = "${entry.name.removeSuffix("-classpath.properties")}-${GradleVersion.current().version}.jar"
                SampleApp.jar(File(lib, module), mapOf(entry.name to bytes))
                names += module
                // Each name on a runtime= line gets an empty jar, so a file exists for every name
                // listed; names.add skips names already written.
                String(bytes).lines().filter { it.startsWith("runtime=") }.flatMap { it.removePrefix("runtime=").split(',') }
                    .filter { it.isNotBlank() && names.add(it) }.forEach { SampleApp.jar(File(lib, it), emptyMap()) }
            }
        }
        val manifest = Manifest().apply {
            mainAttributes[Attributes.Name.MANIFEST_VERSION] = "1.0"
            // Class-Path separates names with spaces, and they resolve against the folder holding
            // classpath.jar, which is lib itself.
            mainAttributes[Attributes.Name.CLASS_PATH] = names.joinToString(" ")
        }
        val bytes = ByteArrayOutputStream().also { manifest.write(it) }.toByteArray()
        val pathJar = SampleApp.jar(File(lib, "classpath.jar"), mapOf(JarFile.MANIFEST_NAME to bytes))
        // Changes the property for the whole JVM, not just for one project.
        System.setProperty("java.class.path", System.getProperty("java.class.path") + File.pathSeparator + pathJar)
    }

    /** A ProjectBuilder project in [dir], built once the lib folder is in place. */
    fun project(dir: File): Project {
        // Reading the lazy value forces the folder to be written before ProjectBuilder runs.
        installed
        return ProjectBuilder.builder().withProjectDir(dir).build()
    }
}
