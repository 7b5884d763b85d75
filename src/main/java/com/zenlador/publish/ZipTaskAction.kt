/*
 * Packs build/repo into <build dir>/zip/<name>_v<version>.zip with hutool's ZipUtil. This is the
 * archive the upload actions later read.
 */
package com.zenlador.publish

import cn.hutool.core.util.ZipUtil

import org.gradle.api.Project
import org.gradle.api.Task

internal class ZipTaskAction(
    private val project: Project,
    private val entryPoint: PluginEntryPoint
): (Task) -> Unit {
    override fun invoke(t: Task) {
        val srcFile = project.layout.buildDirectory.dir(entryPoint.repoDir).get().asFile.path
        val outFile =
            listOf(
                project.layout.buildDirectory.dir(entryPoint.zipDir).get().asFile.path,
                entryPoint.getZipFileName(project)
            ).joinToString(separator)

        // Runs after sign when both are requested, so the archive includes the signature files
        // that sign generated.
        ZipUtil.zip(srcFile, outFile)
        println("task [zip] finished")
    }
}
