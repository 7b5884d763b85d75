/*
 * Uploads the archive from build/zip through MavenCentralWorker, then polls the returned
 * deployment id. It publishes the deployment once it is validated and fails the task otherwise.
 */
package com.zenlador.publish

import java.io.File

import org.gradle.api.Project
import org.gradle.api.Task

internal class UploadAndPublishTaskAction(
    private val project: Project,
    private val entryPoint: PluginEntryPoint
): (Task) -> Unit {
    override fun invoke(t: Task) {
        val zipFile = File(
            listOf(
                project.layout.buildDirectory.dir(entryPoint.zipDir).get().asFile.path,
                entryPoint.getZipFileName(project)
            ).joinToString(separator)
        )
        val depId = MavenCentralWorker.uploadZipFile(zipFile)
        println("task [upload] finished")

        // Poll the deployment status; publish once it has been validated
        for (i in 0 until 10) {
            Thread.sleep(3500)
            val s = MavenCentralWorker.status(depId)
            println("Upload status[${i + 1}/10]: $s")
            when (s) {
                "PENDING" -> continue
                "VALIDATED" -> {
                    MavenCentralWorker.publish(depId)
                    return
                }
            }
        }
        // Reached after ten non-VALIDATED statuses; the exception fails the Gradle task.
        throw Exception("Upload not validated after 10 status queries: Id = $depId")
    }
}
