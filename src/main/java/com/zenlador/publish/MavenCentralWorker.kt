/*
 * Uploads a bundle zip to the Maven Central publisher API, reads the deployment's state and
 * publishes it. Every call authenticates with a token built from credentials read once from Maven
 * settings. uploadZipFile returns the deployment id, which status and publish then take. Callers
 * are expected to upload, check status, then publish.
 */
package com.zenlador.publish

import cn.hutool.core.util.XmlUtil
import cn.hutool.http.HttpUtil
import cn.hutool.json.JSONUtil
import cn.hutool.system.SystemUtil
import java.io.File
import java.util.Base64

object MavenCentralWorker {
    /**
     * Assigned only inside init's runCatching; being lateinit, a failure before assignment leaves
     * it unset, so later reads throw.
     */
    private lateinit var username: String
    private lateinit var password: String
    /**
     * Overridable with -Dcentral.url; otherwise the public Central host is used.
     */
    private val baseUrl = System.getProperty("central.url", "https://central.sonatype.com")

    // Reads the first server's credentials from ~/.m2/settings.xml; failures are ignored here
    init {
        runCatching {
            val settingXML = File("${SystemUtil.getUserInfo().homeDir}${separator}.m2${separator}settings.xml")
            // A missing file only prints guidance; readXML below then throws, and runCatching
            // swallows it.
            if (!settingXML.exists()) {
                println(
                    """
                    Error: file not found
                    Create a file named settings.xml and put it in the path: user.home/.m2/settings.xml
                    Make sure the contents of the file are as follows
                    <settings ...>
                        <servers>
                            <server>
                                <username>xxx</username>
                                <password>xxx</password>
                            </server>
                        </servers>
                        ...
                    </settings>
                """.trimIndent()
                )
            }
            val str = XmlUtil.readXML(settingXML).let { XmlUtil.toStr(it) }
            // Matches on the serialized whole file, so the first username anywhere wins regardless
            // of server id, and an absent tag gives an empty string.
            username = """<username>([^<]*)</username>""".toRegex().findAll(str)
                .map { it.groupValues[1] }
                .firstOrNull().orEmpty()
            password = """<password>([^<]*)</password>""".toRegex().findAll(str)
                .map { it.groupValues[1] }
                .firstOrNull().orEmpty()
        }
    }

    /**
     * All three endpoints go through here as POST; the token is Base64 of "username:password",
     * e.g. "a:b" becomes "YTpi".
     */
    private fun createRequest(url: String) = HttpUtil.createPost(url).apply {
        addHeaders(
            mapOf(
                "Authorization" to "Bearer ${
                    "$username:$password".toByteArray()
                        .let { Base64.getEncoder().encode(it) }
                        .let { String(it) }
                }"
            )
        )
    }

    fun uploadZipFile(file: File): String {
        val url = "$baseUrl/api/v1/publisher/upload"
        val request = createRequest(url).apply {
            // The zip is sent as the multipart form field named bundle.
            this.form("bundle", file)
        }
        val response = request.execute()
        if (response.isOk) {
            "Upload finished: Id = ${response.body()}".let(::println)
            // The raw response body is used directly as the deployment id.
            return response.body()
        }
        throw Exception(
            """
                Upload fail:
                ${response.body()}
            """.trimIndent()
        )
    }

    fun status(depId: String): String {
        val url = "$baseUrl/api/v1/publisher/status?id=${depId}"
        val request = createRequest(url)
        val response = request.execute()
        if (response.isOk) {
            // Any state other than FAILED is returned as-is, and FAILED throws with the errors
            // field's text.
            val body = JSONUtil.parseObj(response.body())
            body.getStr("deploymentState").let {
                if (it == "FAILED") {
                    throw Exception(body.getStr("errors"))
                }
                return it
            }
        }
        """
                Upload status query fail:
                ${response.body()}
            """.trimIndent().let(::println)
        // For a non-OK response, the body is printed and only a generic message is thrown.
        throw Exception("Upload status query fail")
    }

    fun publish(depId: String) {
        // depId goes into the path without URL encoding.
        val url = "$baseUrl/api/v1/publisher/deployment/${depId}"
        val request = createRequest(url)
        val response = request.execute()
        if (!response.isOk) {
            throw Exception(
                """
                    Publish fail:
                    ${response.body()}
                """.trimIndent()
            )
        }
        """
            Publish finished: Id = $depId
            ${response.body()}
        """.trimIndent().let(::println)
    }
}
