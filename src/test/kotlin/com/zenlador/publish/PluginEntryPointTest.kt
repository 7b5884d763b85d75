/*
 * Tests the plugin through the example's demoProject and runTasks against one CentralStub that all
 * tests share. setUp runs once before any test: it makes a gpg key in a temporary home, writes a
 * settings file under a temporary user.home, and sets the user.home and central.url system
 * properties for the whole JVM. The tests then check the registered tasks, the files published to
 * build/repo, the signatures and zip contents, and the upload and publish exchange with the stub.
 * The stub and its deployments map outlive each test, so tests that read deployments clear the map
 * first, and holdValidation is reset after use.
 */
package com.zenlador.publish

import cn.hutool.core.util.ZipUtil
import com.zenlador.publish.example.demoProject
import com.zenlador.publish.example.runTasks
import com.zenlador.publish.stubs.CentralStub
import java.io.File
import java.nio.file.Files
import org.gradle.api.publish.PublishingExtension
import org.gradle.api.publish.maven.MavenPublication
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class PluginEntryPointTest {
    companion object {
        private val home: File = Files.createTempDirectory("home").toFile()
        private val gpgHome: File = Files.createTempDirectory("gnupg").toFile()
        /**
         * Port 0 lets the server take any free port, so tests and central.url read the actual one
         * from stub.port.
         */
        private val stub = CentralStub(0, "alice", "secret")

        // A fresh gpg key, the stub's credentials first of two servers in user.home/.m2/settings.xml, central.url at the stub
        @BeforeAll
        @JvmStatic
        fun setUp() {
            // waitFor blocks until gpg finishes, so the key exists before any test signs.
            ProcessBuilder("gpg", "--homedir", gpgHome.path, "--batch", "--passphrase", "",
                "--quick-gen-key", "Test <test@example.com>", "default", "default", "never")
                .inheritIO().start().waitFor()
            File(home, ".m2/settings.xml").apply { parentFile.mkdirs() }.writeText(
                "<settings><servers><server><username>alice</username><password>secret</password></server>" +
                    "<server><username>bob</username><password>hunter2</password></server></servers></settings>"
            )
            // These are JVM-wide properties set once in @BeforeAll, so they stay in force for
            // every test in the class.
            System.setProperty("user.home", home.path)
            System.setProperty("central.url", "http://localhost:${stub.port}")
        }
    }

    @TempDir
    lateinit var dir: File

    /**
     * Points the Gradle signing property at the gpg home holding setUp's key before the tasks run.
     */
    private fun run(vararg tasks: String) = demoProject(dir).also {
        it.extensions.extraProperties["signing.gnupg.homeDir"] = gpgHome.path
        runTasks(it, tasks.toList())
    }

    /**
     * Collects bare file names, so the checks below test only for the presence of names, not for
     * their directories.
     */
    private fun repoFiles() = File(dir, "build/repo").walk().filter { it.isFile }.map { it.name }.toSet()

    @Test
    fun `applying the plugin by id registers its tasks`() {
        val tasks = demoProject(dir).tasks
        listOf("pom", "repo", "sign", "zip", "upload", "one-key-publish").forEach { tasks.getByName(it) }
        val all = tasks.getByName("one-key-publish")
        // one-key-publish must depend on exactly these six tasks, clean included.
        assertEquals(
            setOf("clean", "pom", "publish", "sign", "zip", "upload"),
            all.taskDependencies.getDependencies(all).map { it.name }.toSet()
        )
    }

    @Test
    fun `repo publishes into build repo with the pom elements and keeps the build's own`() {
        val project = demoProject(dir)
        project.extensions.getByType(PublishingExtension::class.java).publications.withType(MavenPublication::class.java)
            .forEach { it.pom { pom -> pom.description.set("Demo library"); pom.scm { scm -> scm.url.set("https://example.com/demo") } } }
        runTasks(project, listOf("repo"))
        // containsAll rather than equality, because the publish also writes checksum files beside
        // each artifact.
        assertTrue(repoFiles().containsAll(listOf("demo-1.0.jar", "demo-1.0.pom", "maven-metadata.xml")))
        val pom = File(dir, "build/repo/com/example/demo/1.0/demo-1.0.pom").readText()
        // The description and scm url come from the build, and licenses and developers must also
        // appear in the published pom.
        listOf("<description>Demo library</description>", "<url>https://example.com/demo</url>", "<licenses>", "<developers>")
            .forEach { assertTrue(it in pom, it) }
    }

    @Test
    fun `sign signs artifacts but not checksums or xml and zip packs the repo`() {
        run("repo", "sign", "zip")
        val signed = repoFiles().filter { it.endsWith(".asc") }.toSet()
        // Only the jar and the pom get an .asc; checksum files and maven-metadata.xml must stay
        // unsigned.
        assertEquals(setOf("demo-1.0.jar.asc", "demo-1.0.pom.asc"), signed)
        val zip = File(dir, "build/zip/demo_v1.0.zip")
        val entries = ZipUtil.toZipFile(zip, Charsets.UTF_8).use { z -> z.entries().toList().map { it.name }.toSet() }
        assertTrue("com/example/demo/1.0/demo-1.0.jar.asc" in entries)
        // Equal counts mean the zip holds one entry per file in build/repo.
        assertEquals(File(dir, "build/repo").walk().count { it.isFile }, entries.size)
    }

    @Test
    fun `one-key-publish uploads and publishes the signed bundle`() {
        stub.deployments.clear()
        run("one-key-publish")
        // single() fails unless exactly one upload reached the stub, which is why the map is
        // cleared first.
        val deployment = stub.deployments.values.single()
        assertEquals("PUBLISHED", deployment.state)
        assertTrue(deployment.bundle.keys.containsAll(listOf("jar", "jar.asc", "pom", "pom.asc").map { "com/example/demo/1.0/demo-1.0.$it" }))
    }

    @Test
    fun `upload of an unsigned bundle fails with the stub's errors`() {
        stub.deployments.clear()
        // Without sign, the bundle has no .asc files, so the stub's validation reports a missing
        // signature and marks the deployment FAILED.
        val error = assertThrows(Exception::class.java) { run("repo", "zip", "upload") }
        assertTrue("Missing signature" in error.message!!, error.message)
        assertEquals("FAILED", stub.deployments.values.single().state)
    }

    @Test
    fun `upload fails when the deployment is not validated after ten queries or its publish is refused`() {
        stub.deployments.clear()
        // With validation held, the stub keeps the deployment VALIDATING, so upload's status
        // polling must give up with "not validated".
        stub.holdValidation = true
        val error = runCatching { run("repo", "sign", "zip", "upload") }.exceptionOrNull()
        // runCatching has already caught the failure, so this reset runs even when upload throws.
        stub.holdValidation = false
        assertTrue("not validated" in error?.message.orEmpty(), error?.message)
        assertEquals("VALIDATING", stub.deployments.values.single().state)
        // Publishing a deployment that is still VALIDATING gets a 400 from the stub, which must
        // surface as an exception.
        assertThrows(Exception::class.java) { MavenCentralWorker.publish(stub.deployments.keys.single()) }
    }
}
