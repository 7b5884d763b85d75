// Stand-in for the Central Publisher API (upload, status, deployment) on this machine, for runs and tests.
// It keeps each uploaded bundle and validates it: at least one .pom, and beside each file but checksums,
// signatures and maven-metadata.xml an .asc and a matching .md5 and .sha1.
package com.zenlador.publish.stubs

import cn.hutool.crypto.digest.DigestUtil
import cn.hutool.http.server.HttpServerRequest
import cn.hutool.http.server.HttpServerResponse
import cn.hutool.http.server.SimpleServer
import cn.hutool.json.JSONUtil
import java.io.ByteArrayInputStream
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipInputStream

class Deployment(val bundle: Map<String, ByteArray>, var state: String, val errors: List<String>)

class CentralStub(port: Int, username: String, password: String) {
    private val token = "Bearer " + Base64.getEncoder().encodeToString("$username:$password".toByteArray())
    private val server = SimpleServer("localhost", port)
    val port get() = server.address.port
    val deployments = ConcurrentHashMap<String, Deployment>()
    // While set, new deployments stay VALIDATING, as a slow validation on Central does
    var holdValidation = false

    init {
        route("/api/v1/publisher/upload") { request, response ->
            val bundle = request.multipart.getFile("bundle")?.fileContent?.let(::unzip) ?: emptyMap()
            val errors = validate(bundle)
            val id = UUID.randomUUID().toString()
            val state = if (holdValidation) "VALIDATING" else if (errors.isEmpty()) "VALIDATED" else "FAILED"
            deployments[id] = Deployment(bundle, state, errors)
            response.write(id)
        }
        route("/api/v1/publisher/status") { request, response ->
            val id = request.getParam("id")
            val deployment = deployments[id] ?: return@route response.sendError(404, "Unknown deployment $id")
            val body = mutableMapOf<String, Any>("deploymentId" to id, "deploymentState" to deployment.state)
            if (deployment.state == "FAILED") body["errors"] = deployment.errors
            response.write(JSONUtil.toJsonStr(body), "application/json")
        }
        route("/api/v1/publisher/deployment/") { request, response ->
            val id = request.uri.path.substringAfterLast('/')
            val deployment = deployments[id]
            if (deployment?.state != "VALIDATED") return@route response.sendError(400, "Deployment $id is not validated")
            // Goes straight to PUBLISHED here, whereas Central first reports PUBLISHING while it
            // publishes.
            deployment.state = "PUBLISHED"
            response.sendOk()
        }
        server.start()
    }

    private fun route(path: String, action: (HttpServerRequest, HttpServerResponse) -> Any) {
        server.addAction(path) { request, response ->
            if (request.getHeader("Authorization") != token) response.sendError(401, "Unauthorized")
            else action(request, response)
        }
    }

    private fun unzip(bytes: ByteArray): Map<String, ByteArray> = ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
        generateSequence { zip.nextEntry }.filter { !it.isDirectory }.associate { it.name to zip.readBytes() }
    }

    /**
     * Checks only for a .pom, .asc signatures and md5/sha1 checksums. Central also requires
     * sources and javadoc jars and pom fields such as name, description, url, licenses, developers
     * and scm, so a bundle accepted here can still fail there.
     */
    private fun validate(bundle: Map<String, ByteArray>): List<String> {
        val errors = mutableListOf<String>()
        if (bundle.keys.none { it.endsWith(".pom") }) errors += "No .pom file in the bundle"
        val unsigned = listOf(".md5", ".sha1", ".sha256", ".sha512", ".asc", "maven-metadata.xml")
        bundle.filterKeys { name -> unsigned.none { name.endsWith(it) } }.forEach { (name, bytes) ->
            if ("$name.asc" !in bundle) errors += "Missing signature: $name.asc"
            mapOf("md5" to DigestUtil.md5Hex(bytes), "sha1" to DigestUtil.sha1Hex(bytes)).forEach { (ext, sum) ->
                val given = bundle["$name.$ext"]?.let { String(it).trim() }
                if (given == null) errors += "Missing checksum: $name.$ext"
                else if (!given.equals(sum, true)) errors += "Wrong checksum: $name.$ext"
            }
        }
        return errors
    }
}

fun main(args: Array<String>) {
    val stub = CentralStub(args[0].toInt(), args[1], args[2])
    println("Central Publisher API stub listening on http://localhost:${stub.port}")
}
