package app.raltavik

/** Пустой обработчик — заглушка под сигнатуру. */
internal object NewSceneNoticeNoOp : () -> Unit {
    /**
     * Empty body: calling it has no effect and never throws.
     */
    override fun invoke() {
    }
}
