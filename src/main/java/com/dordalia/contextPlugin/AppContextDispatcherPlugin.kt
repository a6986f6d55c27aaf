/*
 * Gradle entry point that, for every Android variant, registers a merging task and plugs it in as
 * the transform of all the variant's compiled classes. It first refuses to run on modules where no
 * app, library or dynamic-feature plugin has been applied.
 */
package com.dordalia.contextPlugin

import com.android.build.api.artifact.ScopedArtifact
import com.android.build.api.variant.AndroidComponentsExtension
import com.android.build.api.variant.ScopedArtifacts
import com.android.build.gradle.internal.plugins.AppPlugin
import com.android.build.gradle.internal.plugins.DynamicFeaturePlugin
import com.android.build.gradle.internal.plugins.LibraryPlugin
import org.gradle.api.Plugin
import org.gradle.api.Project

@Suppress("unused")
class AppContextDispatcherPlugin : Plugin<Project> {

    override fun apply(project: Project) {
        println("AppContextDispatcherPlugin entrance")

        // The check only sees plugins already applied when `apply` runs, so the Android plugin
        // must be applied before this one.
        val isApp = project.plugins.hasPlugin(AppPlugin::class.java)
        val isAndroid =
            isApp || project.plugins.hasPlugin(LibraryPlugin::class.java) || project.plugins.hasPlugin(
                DynamicFeaturePlugin::class.java
            )
        if (!isAndroid) {
            throw IllegalArgumentException("AppContextDispatcherPlugin:[id = \'com.dordalia.contextPlugin\'] can only be used under the android app module.")
        }

        val androidComponents =
            project.extensions.getByType(AndroidComponentsExtension::class.java)
        androidComponents.onVariants {
            // The task name is prefixed with the variant name, so variant "debug" gets
            // "debugAppContextDispatcherTask".
            val taskProvider = project.tasks.register("${it.name}AppContextDispatcherTask", AppContextDispatcherTask::class.java)
            // Scope ALL hands the jars and class directories of both the project and its
            // dependencies to the task. The single jar written to `output` then replaces CLASSES
            // for the later build steps.
            it.artifacts.forScope(ScopedArtifacts.Scope.ALL)
                .use(taskProvider)
                .toTransform(
                    ScopedArtifact.CLASSES,
                    AppContextDispatcherTask::allJars,
                    AppContextDispatcherTask::allDirs,
                    AppContextDispatcherTask::output
                )
        }
    }
}
