/*
 * Builds the same build/zip path as ZipTaskAction and uploads that file through
 * MavenCentralWorker. It neither polls nor publishes, and the upload result is discarded.
 */
package com.zenlador.publish

import java.io.File

import org.gradle.api.Project
import org.gradle.api.Task

internal class UploadTaskAction(
    private val project: Project,
    private val entryPoint: PluginEntryPoint
): (Task) -> Unit {
    override fun invoke(t: Task) {
        // Joined with the OS separator, for example <build dir>/zip/demo_v1.2.0.zip.
        val zipFile = File(
            listOf(
                project.layout.buildDirectory.dir(entryPoint.zipDir).get().asFile.path,
                entryPoint.getZipFileName(project)
            ).joinToString(separator)
        )
        MavenCentralWorker.uploadZipFile(zipFile)
        println("task [upload] finished")
    }
}
