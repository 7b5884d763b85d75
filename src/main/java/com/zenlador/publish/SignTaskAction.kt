/*
 * Switches signing to the gpg command, then signs the eligible files under build/repo. isPresent
 * tests only that the directory provider has a value, not that the directory exists on disk.
 */
package com.zenlador.publish

import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.plugins.signing.SigningExtension

internal class SignTaskAction(
    private val project: Project,
    private val entryPoint: PluginEntryPoint,
    private val signing: SigningExtension
): (Task) -> Unit {
    override fun invoke(t: Task) {
        with(project.layout.buildDirectory.dir(entryPoint.repoDir)) {
            if (isPresent) {
                signing.useGpgCmd()
                entryPoint.signAllFile(get().asFile, signing)
            }
        }
        println("task [sign] finished")
    }
}
