package app.raltavik

/** Пустой обработчик — заглушка под сигнатуру. */
internal object FriendSceneNoticeNoOp : () -> Unit {
    /**
     * Does nothing; calling it any number of times has no effect.
     */
    override fun invoke() {
    }
}
