package com.zenlador.publish

import org.gradle.api.Task

internal object PluginEntryPointPublishTaskClosure1x1 : (Task) -> Unit {
    override fun invoke(it: Task) {
        println("task[publish] finished!")
    }
}
