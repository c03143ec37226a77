package app.raltavik

import app.raltavik.stub.GameServer

/**
 * The game-server stand-in; ApiClient reads its address from the "raltavik.api.base" setting. Each Robolectric
 * sandbox holds its own server while the setting is one per JVM, so every call points it at this one again.
 */
object TestServer {
    /**
     * Created and started on first use within this sandbox, then reused by later calls.
     */
    private val server: GameServer by lazy { GameServer().also { it.start() } }

    /**
     * The property is written again on every call, even when the server already exists, because
     * another sandbox may have changed it.
     */
    fun start(): GameServer = server.also { System.setProperty("raltavik.api.base", it.baseUrl) }
}
