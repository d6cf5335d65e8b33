package com.obtazo.pos.owner

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Starts the stand-in server (and printer) from stubs/ once per test run; control calls for tests. */
object OwnerStub {
    /**
     * Holds every stdout line each child prints after its port line, in arrival order.
     */
    private val console = java.util.concurrent.LinkedBlockingQueue<String>()

    /**
     * Port "0" is passed by callers so the OS picks a free port. The shutdown hook kills the child
     * when the JVM exits.
     */
    private fun start(vararg args: String): Int {
        val process = ProcessBuilder("python3", *args).redirectError(ProcessBuilder.Redirect.INHERIT).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val lines = process.inputStream.bufferedReader()
        // The first line must be the bound port. Anything else fails the toInt call.
        val port = lines.readLine().trim().toInt()
        // A daemon thread keeps draining stdout so the child never blocks on a full pipe.
        Thread { lines.forEachLine { console.add(it) } }.apply { isDaemon = true }.start()
        return port
    }

    /** The newest sign-in code the server printed, standing in for e-mail and SMS. */
    fun code(): String {
        var line: String
        // Each poll waits up to 10 s, and null (no output) throws through !!. Lines without " code
        // for " are consumed and lost.
        do line = console.poll(10, java.util.concurrent.TimeUnit.SECONDS)!! while (!line.contains(" code for "))
        // The code is taken as the last space-separated word of the line.
        return line.substringAfterLast(' ')
    }

    /**
     * Lazy, so the server starts once per JVM on first access.
     */
    val url: String by lazy { "http://127.0.0.1:${start("stubs/server.py", "0")}" }
    /**
     * The jobs folder is wiped on first access, which happens before the printer starts because
     * printerPort reads it.
     */
    val printerJobs: File by lazy { File("target/printer-jobs").apply { deleteRecursively() } }
    val printerPort: Int by lazy { start("stubs/printer.py", "0", printerJobs.path) }

    fun call(method: String, path: String, body: JSONObject? = null): JSONObject {
        val conn = URL(url + path).openConnection() as HttpURLConnection
        conn.requestMethod = method
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        // Error statuses read errorStream, so a 4xx or 5xx reply is still parsed as JSON rather
        // than thrown as an IOException.
        val stream = if (conn.responseCode < 400) conn.inputStream else conn.errorStream
        return JSONObject(stream.bufferedReader().readText())
    }

    fun business(): JSONObject = call("GET", "/stub/state").getJSONObject("businesses").getJSONObject("green-leaf")

    fun find(kind: String, id: String): JSONObject {
        val rows = business().getJSONArray(kind)
        // first throws if no row has that id.
        return (0 until rows.length()).map { rows.getJSONObject(it) }.first { it.optString("id") == id }
    }
}
