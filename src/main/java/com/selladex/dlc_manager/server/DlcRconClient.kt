package com.selladex.dlc_manager.server

import java.io.DataInputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.StandardCharsets

/**
 * A Source RCON client: logs in (packet type 3), sends one command (type 2) and returns the
 * reply's text, or null when the server can't be reached or refuses the password.
 */
object DlcRconClient {
    private const val LOGIN = 3
    private const val COMMAND = 2

    @JvmStatic
    fun execute(host: String, port: Int, password: String, command: String, timeoutMs: Int): String? {
        return try {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(host, port), timeoutMs)
                socket.soTimeout = timeoutMs
                val out = socket.getOutputStream()
                val input = DataInputStream(socket.getInputStream())
                out.write(packet(1, LOGIN, password))
                if (read(input).first == -1) return null
                out.write(packet(2, COMMAND, command))
                read(input).second
            }
        } catch (_: IOException) {
            null
        }
    }

    private fun packet(id: Int, type: Int, body: String): ByteArray {
        val bytes = body.toByteArray(StandardCharsets.UTF_8)
        val buf = ByteBuffer.allocate(14 + bytes.size).order(ByteOrder.LITTLE_ENDIAN)
        buf.putInt(10 + bytes.size).putInt(id).putInt(type).put(bytes).put(0).put(0)
        return buf.array()
    }

    /**
     * The id and body of the next packet.
     */
    private fun read(input: DataInputStream): Pair<Int, String> {
        val length = Integer.reverseBytes(input.readInt())
        val data = ByteArray(length)
        input.readFully(data)
        val id = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).int
        return id to String(data, 8, maxOf(0, length - 10), StandardCharsets.UTF_8)
    }
}
