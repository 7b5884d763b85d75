/*
 * Task action that only logs that the publish task finished.
 */
package com.zenlador.publish

import org.gradle.api.Task

internal object PublishTaskAction : (Task) -> Unit {
    override fun invoke(t: Task) {
        println("task[publish] finished!")
    }
}
