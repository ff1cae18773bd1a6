package com.selladex.dlc_manager

import com.selladex.dlc_manager.core.DlcConfig
import com.selladex.dlc_manager.core.DlcPaths
import com.selladex.dlc_manager.platform.neoforge.NeoForgePlatformServices
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.BlockingQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.components.AbstractWidget
import net.minecraft.client.gui.screens.Screen
import net.neoforged.api.distmarker.Dist
import net.neoforged.fml.loading.FMLEnvironment
import net.neoforged.fml.loading.FMLPaths
import standin.web.WebServer

/**
 * A game directory with the mod's runtime on the stand-in client, and the stand-in web server
 * over `<dir>/web`, which the download settings point at.
 */
class TestGame(val dir: Path) : AutoCloseable {
    val web: WebServer
    val mc: Minecraft

    init {
        Files.createDirectories(dir.resolve("web"))
        web = WebServer(dir.resolve("web"), 0)
        FMLPaths.loadAbsolutePaths(dir)
        FMLEnvironment.dist = Dist.CLIENT
        mc = Minecraft(dir.toFile())
        NeoForgePlatformServices.init()
        DlcConfig.load()
        DlcConfig.settings().apply {
            modrinthApiUrl = web.baseUrl() + "/modrinth"
            curseforgeApiUrl = web.baseUrl() + "/curseforge"
            releaseApiUrl = web.baseUrl() + "/releases"
            showOnFirstRun = false
            maxConcurrentDownloads = 1
        }
    }

    val dlc: Path get() = DlcPaths.dlcRoot()

    fun url(relative: String): String = web.baseUrl() + "/" + relative

    /** Writes a file under [base] (the game directory unless given) and returns it. */
    fun write(relative: String, text: String = relative, base: Path = dir): Path {
        val file = base.resolve(relative)
        Files.createDirectories(file.parent)
        Files.writeString(file, text)
        return file
    }

    fun open(screen: Screen?) {
        mc.setScreen(screen)
        mc.runTasks()
    }

    /** After a frame, as a player sees it: some screens place their widgets while drawing. */
    fun find(text: String): AbstractWidget? =
        mc.render(0, 0).let { mc.screen }?.children()?.filterIsInstance<AbstractWidget>()?.firstOrNull { it.visible && it.message.string.contains(text) }

    fun widget(text: String): AbstractWidget = find(text) ?: error("no widget \"$text\" on " + mc.screen + "\n" + shown())

    /** Clicks the first visible widget whose label contains [text], else the first such drawn text (the last: [topmost]). */
    fun click(text: String, topmost: Boolean = false) {
        val w = find(text)
        if (w != null) return clickAt(w.x + w.width / 2.0, w.y + w.height / 2.0)
        val matches = mc.render(0, 0).drawnAt().filter { it.text.contains(text) }
        val drawn = (if (topmost) matches.lastOrNull() else matches.firstOrNull()) ?: error("nothing shows \"$text\" on " + mc.screen + "\n" + shown())
        clickAt(drawn.x.toDouble(), drawn.y.toDouble())
    }

    /** Clicks the text [button] drawn on the same line as the text [row]. */
    fun clickInRow(row: String, button: String) {
        val drawn = mc.render(0, 0).drawnAt()
        val y = drawn.firstOrNull { it.text.contains(row) }?.y ?: error("no row \"$row\"\n" + shown())
        val target = drawn.firstOrNull { it.text.contains(button) && Math.abs(it.y - y) <= 6 } ?: error("no \"$button\" beside \"$row\"\n" + shown())
        clickAt(target.x.toDouble(), target.y.toDouble())
    }

    fun clickAt(x: Double, y: Double) {
        mc.mouseClicked(x, y, 0)
        mc.mouseReleased(x, y, 0)
        mc.runTasks()
    }

    /** The text of a fresh frame of the current screen. */
    fun shown(): String = mc.render(0, 0).drawnText().joinToString("\n")

    /** Runs the client's queued tasks until [done] holds (at most ten seconds). */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out; screen: " + mc.screen + "\n" + shown() }
            mc.runTasks()
            Thread.sleep(20)
        }
        mc.runTasks()
    }

    override fun close() = web.close()
}

/**
 * An HTTP server on 127.0.0.1 that answers each path of [bodies]. While [stall] is set, the answer
 * for [stalled] after [passes] whole ones sends one byte, counts down [reached] and waits for
 * [release].
 */
class StallingServer(private val bodies: Map<String, String>, private val stalled: String) : AutoCloseable {
    private val socket = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val released = CountDownLatch(1)
    val reached = CountDownLatch(1)
    @Volatile var stall = true
    @Volatile var passes = 0
    val url = "http://127.0.0.1:" + socket.localPort

    init {
        Thread {
            while (true) {
                val client = try { socket.accept() } catch (_: IOException) { break }
                Thread { answer(client) }.apply { isDaemon = true }.start()
            }
        }.apply { isDaemon = true }.start()
    }

    private fun answer(client: Socket) = client.use {
        val request = BufferedReader(InputStreamReader(it.getInputStream()))
        val line = request.readLine()?.split(" ") ?: return
        val path = line.getOrNull(1) ?: return
        while (!request.readLine().isNullOrEmpty()) continue
        val body = (bodies[path] ?: "").toByteArray()
        val out = it.getOutputStream()
        out.write("HTTP/1.1 ${if (path in bodies) "200 OK" else "404 Not Found"}\r\nContent-Length: ${body.size}\r\nConnection: close\r\n\r\n".toByteArray())
        if (line[0] == "HEAD") return
        if (path == stalled && stall && passes-- <= 0) {
            stall = false
            out.write(body, 0, 1)
            out.flush()
            reached.countDown()
            released.await()
            out.write(body, 1, body.size - 1)
        } else {
            out.write(body)
        }
        out.flush()
    }

    fun release() = released.countDown()

    override fun close() {
        release()
        socket.close()
    }
}

fun freePort(): Int = ServerSocket(0).use { it.localPort }

/** Starts the stand-in dedicated server on [dir] in its own process; its output lines go to [lines]. */
fun startServer(dir: Path, lines: BlockingQueue<String> = LinkedBlockingQueue()): Process {
    val process = ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
        "net.minecraft.server.Main", "--serverDir", dir.toString()).redirectErrorStream(true).start()
    Thread { BufferedReader(InputStreamReader(process.inputStream)).lines().forEach { lines.add(it) } }.apply { isDaemon = true }.start()
    return process
}

/** Takes lines until one starts with [prefix], and returns it. */
fun BlockingQueue<String>.next(prefix: String): String {
    while (true) {
        val line = poll(30, TimeUnit.SECONDS) ?: error("no line \"$prefix\"")
        if (line.startsWith(prefix)) return line
    }
}
