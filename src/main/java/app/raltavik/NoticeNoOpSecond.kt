package app.raltavik

/** Пустой обработчик — заглушка под сигнатуру. */
internal object NoticeNoOpSecond : () -> Unit {
    /**
     * Empty body: calling it has no effect and never throws.
     */
    override fun invoke() {
    }
}
