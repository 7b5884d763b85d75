/*
 * Registers a Maven release workflow on a Gradle project. It creates the pom, sign, zip, upload,
 * repo and one-key-publish tasks, and adds log actions to the existing clean and publish tasks.
 * Files are signed in place under build/repo, packed into build/zip, then uploaded. The action
 * classes read repoDir, zipDir and getZipFileName from this instance, so every step resolves the
 * same paths. Run order comes from dependsOn and mustRunAfter.
 */
package com.zenlador.publish

import cn.hutool.system.SystemUtil
import java.io.File
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.publish.PublishingExtension
import org.gradle.api.publish.maven.MavenPublication
import org.gradle.plugins.signing.SigningExtension

/**
 * Backslash on Windows and slash elsewhere, used to join the zip directory and the archive name.
 */
val separator = if (SystemUtil.getOsInfo().isWindows) "\\" else "/"

@Suppress("unused")
class PluginEntryPoint : Plugin<Project> {

    private val groupName = "maven"
    /**
     * Directory names under the build directory: the contents of repo are signed and zipped, and
     * zip receives the archive.
     */
    internal val repoDir = "repo"
    internal val zipDir = "zip"

    /**
     * Tasks looked up by name here are read at apply time, so clean and publish get no log action
     * if they are absent. signTask throws unless the signing extension is already registered.
     */
    override fun apply(project: Project) {
        cleanTask(project)
        pomXMLTask(project)
        publishTask(project)
        repoTask(project)
        signTask(project)
        zipTask(project)
        uploadAndPublishTask(project)
        allTask(project)
    }

    private fun allTask(project: Project) {
        project.tasks.create("one-key-publish") { task ->
            task.group = groupName
            // mustRunAfter in sign and zip, together with upload's dependsOn zip, orders this
            // chain as publish, sign, zip, upload.
            task.dependsOn("clean", "pom", "publish", "sign", "zip", "upload")
        }
    }

    private fun uploadAndPublishTask(project: Project) {
        project.tasks.create("upload") { task ->
            task.group = groupName
            task.dependsOn("zip")

            task.doLast(UploadAndPublishTaskAction(project, this@PluginEntryPoint))
        }
    }

    private fun uploadTask(project: Project) {
        project.tasks.create("upload") { task ->
            task.group = groupName
            task.mustRunAfter("zip")

            task.doLast(UploadTaskAction(project, this@PluginEntryPoint))
        }
    }

    private fun zipTask(project: Project) {
        project.tasks.create("zip") { task ->
            task.group = groupName
            task.mustRunAfter("sign")

            task.doLast(ZipTaskAction(project, this@PluginEntryPoint))
        }
    }

    /**
     * For example, project demo at version 1.2.0 gives demo_v1.2.0.zip.
     */
    internal fun getZipFileName(project: Project) = "${project.name}_v${project.version}.zip"

    private fun signTask(project: Project) {
        project.tasks.create("sign") { task ->
            task.group = groupName
            val signingExtension = project.extensions.getByType(SigningExtension::class.java)
            task.mustRunAfter("publish")
            task.doLast(SignTaskAction(project, this@PluginEntryPoint, signingExtension))
        }
    }

    /**
     * Signs depth-first. listFiles yields null for a missing directory, so nothing is signed in
     * that case.
     */
    internal fun signAllFile(file: File, signingExtension: SigningExtension) {
        file.listFiles()?.forEach {
            if (it.isDirectory) {
                this.signAllFile(it, signingExtension)
            } else {
                // Checksums, existing signatures and xml files are not signed
                val noNeedSignFilePattern = listOf(
                    "md5",
                    "sha1",
                    "sha256",
                    "sha512",
                    "asc",
                    "xml"
                )
                // Compares the text after the last dot: demo.jar is signed and demo.jar.asc is
                // skipped. A name with no dot is compared whole, so it is signed.
                val fileExtName = it.name.split(".").last()
                if (!noNeedSignFilePattern.contains(fileExtName)) {
                    signingExtension.sign(it)
                }
            }
        }
    }

    private fun repoTask(project: Project) {
        project.tasks.create("repo") { task ->
            task.group = groupName
            task.dependsOn("clean", "pom", "publish")
            // Only logs; the work is done by the clean, pom and publish tasks it depends on.
            task.doLast(RepoTaskAction)
        }
    }

    private fun publishTask(project: Project) {
        project.tasks.findByName("publish")?.doLast(PublishTaskAction)
    }

    private fun pomXMLTask(project: Project) {
        project.tasks.create("pom") { task ->
            task.doLast {
                val publishingExtension = project.extensions.getByType(PublishingExtension::class.java)
                publishingExtension.publications.forEach { publication ->
                    if (publication is MavenPublication) {
                        publication.pom { pom ->
                            pom.description.convention("")
                            pom.url.convention("")
                            pom.scm {
                                it.url.convention("")
                            }
                            pom.developers { developer ->
                                developer.developer {
                                }
                            }

                            pom.licenses { licenses ->
                                licenses.license {
                                }
                            }
                        }
                    }
                }

                println("task [pom] finished")

            }

        }
    }

    private fun cleanTask(project: Project) {
        project.tasks.findByName("clean")?.doLast {
            println("task[clean] finished!")
        }
    }

}
