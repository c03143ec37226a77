package app.raltavik.ui.scene

import app.raltavik.domain.CreatureState
import app.raltavik.domain.InteractionType
import java.util.Random

/**
 * Директор мини-сцены. Владеет всеми режиссируемыми анимациями:
 * реакциями на действия, событиями состояния (грязь/паутина/муха) и редкими визитами
 * (бабочка, копание). Отдаёт список объектов для отрисовки и даёт проверки попадания для тапа.
 */
class SceneDirector {

    val objects = ArrayList<SceneObject>()

    private var grime: Grime? = null
    private var cobweb: Cobweb? = null
    private var fly: Fly? = null
    private var butterfly: Butterfly? = null
    private var studyBook: StudyBook? = null

    private val rnd = Random()
    private var nextEvent = 25f + rnd.nextFloat() * 35f
    private var awake = true
    private var night = false

    /**
     * Итог серии уборки: доля смытых пятен, сколько смыто и сколько было всего.
     */
    var onCleanRound: ((cleaned: Float, slashed: Int, total: Int) -> Unit)? = null

    /**
     * Итог раунда кормления: результат, сколько нарезано и сколько было всего.
     */
    var onFeedRound: ((performance: Float, sliced: Int, total: Int) -> Unit)? = null

    /**
     * Число пятен грязи для текущей гигиены: от 0 (чисто, без пятен) до 9.
     */
    private fun grimeTargetFor(hygiene: Float): Int =
        (((52f - hygiene) / 4.5f).toInt()).coerceIn(0, 9)

    /** Поднимает/убирает грязь, паутину и муху по порогам состояния. */
    fun onState(s: CreatureState) {
        awake = !s.sleeping
        night = s.isNight

        // Грязь по гигиене
        val target = grimeTargetFor(s.hygiene)
        // For example, hygiene of 52 or more gives 0 spots, 25 gives 6, and 7 gives 10, clamped to
        // 9. Grime is created only when the target is above 0. A target of 0 updates the existing
        // grime without removing it.
        if (target > 0 && grime == null) Grime().also { objects += it; grime = it }
        grime?.setTarget(target)

        // Муха
        val wantFly = s.hygiene < 25f && !s.sleeping
        // A fly is dismissed, not dropped, and its field is cleared in update once it is done.
        if (wantFly && fly == null) Fly().also { objects += it; fly = it }
        else if (!wantFly) fly?.dismiss()

        // Паутина
        val wantWeb = s.mood == "apathetic" && !s.sleeping
        if (wantWeb && cobweb == null) Cobweb().also { objects += it; cobweb = it }
        else if (!wantWeb) cobweb?.dismiss()
    }

    /** Эхо действия: одна реакция на сцене на каждый тип. */
    fun onEvent(type: InteractionType) {
        when (type) {
            InteractionType.FEED -> addUnique { Crumbs() }
            InteractionType.PRAISE -> addUnique { Hearts() }
            InteractionType.PLAY -> addUnique { YarnBall() }
            InteractionType.SING -> addUnique { Notes() }
            InteractionType.SUNLIGHT -> addUnique { SunRays() }
            InteractionType.EXPLORE -> addUnique { Foraged() }
            InteractionType.SOOTHE -> addUnique { CalmRipple() }
            InteractionType.WAKE -> addUnique { WakeBurst() }
            InteractionType.CARESS -> addUnique { Sparkle() }
            InteractionType.OBSERVE -> addUnique { CuriosityMote() }
            InteractionType.CLEAN -> addUnique { Shine() }
            InteractionType.TALK -> addUnique { SpeechMotes() }
            InteractionType.ANNOY -> addUnique { AnnoyPuffs() }
            InteractionType.TICKLE -> addUnique { TickleMarks() }
            InteractionType.GIFT -> addUnique { Gift() }
            else -> Unit
        }
    }

    private inline fun <reified T : SceneObject> addUnique(factory: () -> T) {
        // The check is by class, so repeating an action while its reaction is still on screen adds
        // nothing.
        if (objects.none { it is T }) objects.add(factory())
    }

    private var studyOn = false

    /**
     * Режим учёбы. Книга на сцене показывается только при включённом режиме и withBook.
     */
    fun setStudyActive(on: Boolean, withBook: Boolean = false) {
        val showBook = on && withBook
        studyOn = on
        if (showBook) {
            if (studyBook == null) StudyBook().also { objects += it; studyBook = it }
        } else {
            // The book field is cleared right away, so a new book can appear while the old one is
            // still dismissing.
            studyBook?.dismiss(); studyBook = null
        }
    }

    fun update(dt: Float) {
        objects.forEach { it.update(dt) }

        // серия уборки закрывается по паузе или когда пятен не осталось
        if (cleanRoundOpen) {
            cleanIdle += dt
            if (cleanIdle >= CLEAN_IDLE_S) closeCleanRound()
            else if ((grime?.dirtyCount() ?: 0) == 0) closeCleanRound()
        }

        // A finished fruit round is reported exactly once, because fruits is cleared right after
        // the callback.
        val fr = fruits
        if (fr != null && fr.finished) {
            onFeedRound?.invoke(fr.performance(), fr.sliced, fr.total)
            fruits = null
        }

        // Finished objects leave the list first, and the matching fields are then nulled, so
        // onState and the event timer can create fresh instances.
        objects.removeAll { it.done }
        if (grime?.done == true) grime = null
        if (cobweb?.done == true) cobweb = null
        if (fly?.done == true) fly = null
        if (butterfly?.done == true) butterfly = null

        // таймер редких событий: бабочка или копание
        nextEvent -= dt
        if (nextEvent <= 0f) {
            // Later events are spaced 45 to 110 seconds apart. The first one comes after 25 to 60
            // seconds.
            nextEvent = 45f + rnd.nextFloat() * 65f
            // While grime, a cobweb or a fly is present, during study, or while asleep, the event
            // is dropped rather than postponed, since the timer has already been reset.
            if (awake && !studyOn && grime == null && cobweb == null && fly == null) {
                // Values 0 and 2 both give a butterfly, so a butterfly comes about two times in
                // three and a dig one time in three.
                when (rnd.nextInt(3)) {
                    0 -> if (butterfly == null) Butterfly(night).also { objects += it; butterfly = it }
                    1 -> if (objects.none { it is TreasureDig }) objects.add(TreasureDig())
                    else -> if (butterfly == null) Butterfly(night).also { objects += it; butterfly = it }
                }
            }
        }
    }

    /** Есть ли сейчас летающий посетитель? */
    fun hasVisitor(): Boolean = butterfly != null
    fun hasFly(): Boolean = fly != null
    fun hasGrime(): Boolean = (grime?.dirtyCount() ?: 0) > 0

    /** Попадание тапа в пятно. */
    fun grimeAt(nx: Float, ny: Float): Boolean = grime?.hitTest(nx, ny) == true

    // ── мини-игра кормления: нарезка фруктов взмахом ──

    fun feedRoundActive(): Boolean = fruits?.finished == false

    /**
     * Запускает раунд кормления, если он ещё не идёт. floor ограничивается диапазоном 0.5..1.
     * При showHint добавляется подсказка жеста.
     */
    fun startFeedRound(count: Int = 8, showHint: Boolean = false, floor: Float = 1f) {
        // A running round is never restarted, so count, floor and the hint are ignored.
        if (feedRoundActive()) return
        FruitRound(count, floor.coerceIn(0.5f, 1f)).also { objects += it; fruits = it }
        if (showHint) objects += SwipeHint()
    }

    /** Для тестов: фрукт в заданной точке, без случайных бросков. */
    internal fun addTestFruit(x: Float, y: Float, r: Float) {
        fruits?.addTestFruit(x, y, r)
    }

    private var fruits: FruitRound? = null

    private var cleanRoundOpen = false
    private var cleanRoundTotal = 0
    private var cleanRoundGot = 0
    /** Время без взмахов; по достижении CLEAN_IDLE_S серия уборки закрывается. */
    private var cleanIdle = 0f

    /**
     * Вызывается, когда одним взмахом задето 2 и больше целей.
     */
    var onCombo: ((Int) -> Unit)? = null

    /**
     * Взмах сначала идёт в активный раунд фруктов, иначе в уборку грязи.
     * Возвращает true, если что-то задето.
     */
    fun slash(s: Slash): Boolean {
        // An unfinished fruit round takes every slash, and it returns before grime is touched.
        val fr = fruits?.takeIf { !it.finished }
        if (fr != null) {
            val n = fr.slice(s)
            if (n >= 2) {
                onCombo?.invoke(n)
                fr.lastCutPoint()?.let { (cx, cy) -> objects += ComboPop(cx, cy, n) }
            }
            return n > 0
        }
        val g = grime ?: return false
        // A series opens on the first slash while spots remain, and its total is the spot count at
        // that moment.
        if (!cleanRoundOpen && g.dirtyCount() > 0) {
            // новая серия: total считаем от текущих пятен
            cleanRoundOpen = true
            cleanRoundTotal = g.dirtyCount()
            cleanRoundGot = 0
        }
        val n = g.swipe(s)
        // Every slash, hit or miss, restarts the idle countdown.
        cleanIdle = 0f
        if (n > 0) {
            cleanRoundGot += n
            // комбо: 2 и больше пятен за один взмах
            if (n >= 2) {
                onCombo?.invoke(n)
                g.lastWipedPoint(s)?.let { (cx, cy) -> objects += ComboPop(cx, cy, n) }
            }
        }
        return n > 0
    }

    /** Пальцы отпустили экран: сокращаем оставшееся ожидание закрытия серии уборки. */
    fun endSlashGesture() { if (cleanRoundOpen) cleanIdle = 0.54999995f }

    /** На сцене нет объектов. */
    fun isEmpty(): Boolean = objects.isEmpty()

    /** Закрытие серии уборки и отчёт через onCleanRound. */
    private fun closeCleanRound() {
        cleanRoundOpen = false
        // The divisor is at least 1 to avoid dividing by zero. Got can exceed the starting total
        // if more spots appear mid-series, so the ratio is clamped. For example, 3 wiped of 5
        // gives 0.6.
        val total = cleanRoundTotal.coerceAtLeast(1)
        val got = cleanRoundGot
        cleanRoundTotal = 0; cleanRoundGot = 0
        // A series where nothing was wiped produces no report.
        if (got > 0) onCleanRound?.invoke((got.toFloat() / total).coerceIn(0f, 1f), got, total)
    }

    private companion object {
        const val CLEAN_IDLE_S = 0.9f
    }
}
