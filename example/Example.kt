// Stands in for the Gradle command line: Gradle's ProjectBuilder makes a project that applies
// this plugin the way a build script would, then runs the named tasks' actions in Gradle's order.
package com.zenlador.publish.example

import java.io.File
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.publish.PublishingExtension
import org.gradle.api.publish.maven.MavenPublication
import org.gradle.testfixtures.ProjectBuilder
import kotlin.system.exitProcess

fun demoProject(dir: File): Project {
    val project = ProjectBuilder.builder().withProjectDir(dir).withName("demo").build()
    project.group = "com.example"
    project.version = "1.0"
    // The base plugin supplies the clean task that one-key-publish depends on.
    listOf("base", "maven-publish", "signing", "com.zenlador.publish").forEach(project.pluginManager::apply)
    val jar = File(dir, "demo.jar").apply { writeText("demo") }
    project.extensions.getByType(PublishingExtension::class.java).apply {
        publications.create("maven", MavenPublication::class.java) { it.artifact(jar) }
        // The repo task publishes into this build/repo directory, which the tests read back.
        repositories.maven { it.url = project.layout.buildDirectory.dir("repo").get().asFile.toURI() }
    }
    return project
}

// Dependencies first, mustRunAfter kept among the scheduled tasks, ties by name
fun runTasks(project: Project, names: List<String>) {
    val scheduled = mutableSetOf<Task>()
    fun schedule(task: Task) {
        // add returns false for a task already seen, so a shared dependency is walked only once.
        if (scheduled.add(task)) task.taskDependencies.getDependencies(task).forEach(::schedule)
    }
    names.forEach { schedule(project.tasks.getByName(it)) }
    val done = mutableSetOf<Task>()
    fun run(task: Task) {
        // A task needed by several others runs only once.
        if (task in done) return
        (task.taskDependencies.getDependencies(task) + task.mustRunAfter.getDependencies(task).filter { it in scheduled })
            .sortedBy { it.name }.forEach(::run)
        done.add(task)
        println("> Task :${task.name}")
        // An action that throws stops the remaining actions and tasks, and the error reaches main.
        task.actions.forEach { it.execute(task) }
    }
    names.forEach { run(project.tasks.getByName(it)) }
}

// Exits as Gradle's command line does: Gradle's exec threads would keep the JVM up for a minute
fun main(args: Array<String>) {
    // args[0] is the project directory and the rest are task names. With no arguments the index
    // error is caught here and exits 1.
    val result = runCatching { runTasks(demoProject(File(args[0]).absoluteFile.apply { mkdirs() }), args.drop(1)) }
    result.exceptionOrNull()?.printStackTrace()
    exitProcess(if (result.isSuccess) 0 else 1)
}
