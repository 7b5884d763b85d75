/*
 * Task action that only logs that the repo task finished.
 */
package com.zenlador.publish

import org.gradle.api.Task

internal object RepoTaskAction : (Task) -> Unit {
    override fun invoke(t: Task) {
        println("task [publishRepoDir] finished")
    }
}
