package com.zenlador.publish

import org.gradle.api.Task

internal object PluginEntryPointRepoTaskClosure1x1 : (Task) -> Unit {
    override fun invoke(t: Task) {
        println("task [publishRepoDir] finished")
    }
}
