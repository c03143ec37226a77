package app.raltavik

import app.raltavik.stub.GameServer

/** One game-server stand-in per JVM; ApiClient reads its address from the "raltavik.api.base" setting. */
object TestServer {
    private val server: GameServer by lazy {
        GameServer().also {
            it.start()
            System.setProperty("raltavik.api.base", it.baseUrl)
        }
    }

    fun start(): GameServer = server
}
