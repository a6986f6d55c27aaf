/*
 * Merges every class directory and jar of a variant into one output jar. While doing so it
 * collects helper class file names that match `REGEX_PROXY_CLASS`, and sets aside the bytes of the
 * hook class instead of copying it. `hook` then rewrites those bytes with `AppContextClassVisitor`
 * and writes the result as the jar's final entry. `scanFile` must run first, because `hook`
 * depends on the helper set and hook bytes it fills. Both steps share `jarOutput`, which is opened
 * on first use and closed only by `hook`.
 */
package com.dordalia.contextPlugin

import java.io.BufferedOutputStream
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.util.jar.JarEntry
import java.util.jar.JarFile
import java.util.jar.JarOutputStream
import java.util.zip.ZipException
import org.gradle.api.DefaultTask
import org.gradle.api.file.Directory
import org.gradle.api.file.RegularFile
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassWriter

@Suppress("UnstableApiUsage")
abstract class AppContextDispatcherTask : DefaultTask() {

    @get:InputFiles
    abstract val allJars: ListProperty<RegularFile>

    @get:InputFiles
    abstract val allDirs: ListProperty<Directory>

    @get:OutputFile
    abstract val output: RegularFileProperty

    /**
     * Holds class file names with the ".class" suffix, for example "Foo$$Helper.class". As a set,
     * it keeps one copy of a name found in several places.
     */
    private val helperClasses by lazy {
        mutableSetOf<String>()
    }

    /**
     * Stays null unless the hook class is found in a jar; directories are never checked for it. If
     * several jars contain it, the last one read wins.
     */
    private var hookClassBytes: ByteArray? = null

    /**
     * Lazy, so the output file is created on the first write. If nothing was written, it is
     * created by the close in `hook`.
     */
    private val jarOutput by lazy {
        JarOutputStream(BufferedOutputStream(FileOutputStream(output.get().asFile)))
    }

    @TaskAction
    fun taskAction() {
        scanFile()
        hook()
    }

    private fun scanFile() {
        println("AppContextDispatcherPlugin:scan file")
        println("AppContextDispatcherPlugin:match rule：${GlobalConfig.REGEX_PROXY_CLASS}")
        println("AppContextDispatcherPlugin:scan file in dir")
        allDirs.get().forEach { dir ->
            dir.asFile.walk().forEach { file ->
                if (file.isFile) {
                    // For example, directory /out/classes and file /out/classes/com/a/B.class give
                    // "com/a/B.class".
                    val relativePath = dir.asFile.toURI().relativize(file.toURI()).path
                    if (file.name.matches(Regex(GlobalConfig.REGEX_PROXY_CLASS))) {
                        println("AppContextDispatcherPlugin:target, ${file.name}")
                        helperClasses.add(file.name)
                    }
                    // Every file is copied, whether or not it matched as a helper.
                    jarOutput.run {
                        putNextEntry(JarEntry(relativePath.replace(File.separatorChar, '/')))
                        file.inputStream().use { it.copyTo(this) }
                        closeEntry()
                    }
                }
            }
        }
        println("AppContextDispatcherPlugin:scan file in jar")
        // Names found in one jar are added to the shared set only after that whole jar has been
        // read.
        val tempList = arrayListOf<String>()
        allJars.get().forEach { jar ->
            tempList.clear()
            val jarFile = JarFile(jar.asFile)
            val entries = jarFile.entries()
            while (entries.hasMoreElements()) {
                val file = entries.nextElement()
                if (file.isDirectory || file.name.isEmpty()) {
                    continue
                }
                try {
                    // For example, `INJECT_CLASS_NAME` "a.b.C" gives the entry name "a/b/C.class".
                    val hookName = GlobalConfig.INJECT_CLASS_NAME.replace(".", "/") + GlobalConfig.CLAZZ
                    if (hookName == file.name) {
                        println("AppContextDispatcherPlugin:hook class, ${file.name}")
                        hookClassBytes = jarFile.getInputStream(file).use { it.readAllBytes() }
                        // Skipping the copy keeps the unmodified hook class out of the jar; `hook`
                        // writes the rewritten version instead.
                        continue
                    }
                    if (file.name.matches(Regex(GlobalConfig.REGEX_PROXY_CLASS))) {
                        // Keeps only the part after the last '/', so "com/x/Foo$$Helper.class"
                        // becomes "Foo$$Helper.class". This matches the bare names collected from
                        // directories.
                        val className = file.name.substring(file.name.lastIndexOf("/") + 1)
                        if (className.isNotEmpty()) {
                            println("AppContextDispatcherPlugin:target, ${file.name}")
                            tempList.add(className)
                        }
                    }
                    jarOutput.run {
                        putNextEntry(JarEntry(file.name))
                        jarFile.getInputStream(file).use {
                            it.copyTo(this)
                        }
                        closeEntry()
                    }
                } catch (e: Exception) {
                    // Merging several jars may occur [java.util.zip.ZipException: duplicate entry: xxx]
                    // Because there are multiple same entry file, we only need one to meet our needs.
                    // So just skip repeated files
                    if (e is ZipException && e.message?.startsWith("duplicate entry:") == true) {
                        continue
                    }
                    println("AppContextDispatcherPlugin:Merge jar error. entry:[${file.name}], error message:$e")
                }
            }
            helperClasses.addAll(tempList)
            jarFile.close()
        }
    }

    private fun hook() {
        // The jar is closed before throwing, so the output stream is released even when the task
        // fails.
        if (hookClassBytes == null || helperClasses.isEmpty()) {
            jarOutput.close()
            throw IllegalArgumentException("AppContextDispatcherPlugin:Nothing to inject!")
        } else {
            println("AppContextDispatcherPlugin:inject code")
            val classReader = ClassReader(hookClassBytes)
            // COMPUTE_MAXS recomputes max stack and locals to account for the injected LDC.
            // EXPAND_FRAMES provides the expanded frames that `AdviceAdapter` needs.
            val classWriter = ClassWriter(ClassWriter.COMPUTE_MAXS)
            val classVisitor = AppContextClassVisitor(helperClasses, classWriter)
            classReader.accept(classVisitor, ClassReader.EXPAND_FRAMES)
            val resultByteArray = classWriter.toByteArray()
            // `use` closes `jarOutput` after this last entry, which finishes the merged jar.
            jarOutput.use { output ->
                output.putNextEntry(JarEntry(GlobalConfig.INJECT_CLASS_NAME.replace(".", "/") + GlobalConfig.CLAZZ))
                ByteArrayInputStream(resultByteArray).use {
                    it.copyTo(output)
                }
                output.closeEntry()
            }
        }
    }
}
