package com.obvotor.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.hypot

// On-screen gamepad drawn semi-transparent over the game. Held buttons, tap/swipe pulses
// and the stick vector are reported through onPad.
class TouchOverlay(context: Context) : View(context) {

    // Menu mode hides the controls; swipes then pulse directional bits instead of
    // driving onLook.
    var menuMode = false
        set(value) { if (field != value) { field = value; releaseAll(); invalidate() } }

    // Swipe deltas (in dp) from a touch that started outside any control, used for
    // looking around outside menus.
    var onLook: ((Float, Float) -> Unit)? = null

    // layout
    var slots = mutableListOf<Slot>()           // per-slot position, transparency and size are in here

    // edit mode
    var editing = false
        set(value) { field = value; if (value) hiddenByPad = false; dragging = false; if (!value) selected = null; invalidate() }
    var selected: Slot? = null
        set(value) { field = value; onSelectionChanged?.invoke(value); invalidate() }
    var onSelectionChanged: ((Slot?) -> Unit)? = null
    var onEdited: (() -> Unit)? = null          // fired when an edit settles (drag end), so it can persist
    private var dragging = false
    private val dragOffset = PointF()

    private val density = resources.displayMetrics.density
    private val gameOpacity = 0.5f
    // Knob takes this fraction of the pad's width, so it scales with the slot; well under
    // 1.0 so the ring art stays clearly visible around it.
    private val knobScale = 0.42f

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val outline = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 2f * density; color = 0xFFFFFFFF.toInt()
        pathEffect = android.graphics.DashPathEffect(floatArrayOf(10f * density, 6f * density), 0f)
    }
    private val bitmaps = HashMap<Control, Bitmap>()
    private fun load(name: String): Bitmap {
        val id = resources.getIdentifier(name, "drawable", context.packageName)
        return BitmapFactory.decodeResource(resources, id)
    }
    /**
     * Each Control's bitmap is decoded once, on first use, then kept.
     */
    private fun bitmap(c: Control) = bitmaps.getOrPut(c) { load(c.drawable) }
    private val knob by lazy { load("joy_knob") }

    // input state. Remember which control owns each pointer so a button stays held until
    // its pointer lifts, even if the finger slides off it.
    private val pointerOwner = HashMap<Int, Slot>()
    var hiddenByPad = false
        private set
    private var tapPointer = -1
    private var tapX = 0f
    private var tapY = 0f
    private var swipeX = 0f
    private var swipeY = 0f
    private var swiping = false
    private var tapStart = 0L
    private val stickVector = PointF()           // normalized pad stick that gets published
    private val knobOffset = PointF()            // rendered knob travel around its centre
    private var pulseBits = 0
    private var pulseSeq = 0

    // -- geometry ----------------------------------------------------------------

    private fun boundsOf(s: Slot): RectF = boundsAt(s, s.x * width, s.y * height)

    // Bounds for a slot drawn at (cx, cy) in view pixels; the height follows the
    // bitmap's aspect ratio.
    private fun boundsAt(s: Slot, cx: Float, cy: Float): RectF {
        val bmp = bitmap(s.control)
        val w = s.control.widthFraction * width * s.scale
        // Example: view width 1000, widthFraction 0.2, scale 1 gives w 200. A 256x128 bitmap then
        // gives h 100.
        val h = w * bmp.height / bmp.width
        return RectF(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2)
    }

    private fun hit(x: Float, y: Float): Slot? {
        if ((menuMode || hiddenByPad) && !editing) return null
        // scan reversed so the control drawn last wins over one underneath it. Count a
        // margin around each bitmap because transparent artwork should not be a precision puzzle.
        for (s in slots.reversed()) {
            val b = boundsOf(s)
            // Hit test is a circle around the centre, 15% wider than half the bitmap width.
            if (hypot(x - b.centerX(), y - b.centerY()) <= b.width() / 2 * 1.15f) return s
        }
        return null
    }

    // -- drawing -----------------------------------------------------------------

    fun refresh() = invalidate()

    // Flash one button bit without holding the button. The seq guard stops an older
    // release from cutting a newer flash short.
    fun pulse(bit: Int, ms: Long = 120) {
        // The bit replaces any pending pulse instead of being ORed in.
        pulseBits = bit; publish()
        val seq = ++pulseSeq
        postDelayed({ if (seq == pulseSeq) { pulseBits = 0; publish() } }, ms)
    }

    // Forget all in-flight touches and leave nothing held; used when switching menu mode
    // or when a physical pad takes over.
    fun releaseAll() {
        pointerOwner.clear(); resetStick(); tapPointer = -1; swiping = false; dragging = false
        pulseBits = 0
        // Publishing here lets listeners see all buttons up and the stick centred straight away.
        publish()
    }

    // Persist the current layout; also called when a drag ends.
    fun commitEdit() { onEdited?.invoke() }

    // A physical pad was used: hide the touch controls and release anything still down
    // until the screen is touched again. Ignored while editing.
    fun onControllerUsed() {
        if (editing || hiddenByPad) return
        hiddenByPad = true
        releaseAll()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if ((menuMode || hiddenByPad) && !editing) return
        for (s in slots) {
            val b = boundsOf(s)
            // opacity = overall game-transparency factor x this slot's own alpha
            paint.alpha = (s.alpha * gameOpacity * 255).toInt()
            canvas.drawBitmap(bitmap(s.control), null, b, paint)
            if (s.control.isStick) {
                val k = b.width() * knobScale
                val cx = b.centerX() + knobOffset.x
                val cy = b.centerY() + knobOffset.y
                canvas.drawBitmap(knob, null, RectF(cx - k/2, cy - k/2, cx + k/2, cy + k/2), paint)
            }
            if (editing && s === selected) canvas.drawRect(b, outline)
        }
        // Alpha is restored because the Paint is shared with other draws.
        paint.alpha = 255
    }

    // -- touch -------------------------------------------------------------------

    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (editing) return editTouch(e)
        if (hiddenByPad) {
            // While hidden, every event except a new finger is swallowed. The first down both
            // reveals the controls and is handled normally below.
            if (e.actionMasked != MotionEvent.ACTION_DOWN &&
                e.actionMasked != MotionEvent.ACTION_POINTER_DOWN) return true
            hiddenByPad = false
            invalidate()
        }
        // drop owners whose pointers are no longer in the event
        val activePointers = HashSet<Int>()
        for (i in 0 until e.pointerCount) activePointers.add(e.getPointerId(i))
        // Drops owners whose pointers have vanished without an up event, so their buttons do not
        // stay held forever.
        if (pointerOwner.keys.any { it !in activePointers }) {
            pointerOwner.keys.retainAll(activePointers)
            // Clears the stick only when no remaining pointer still owns a stick.
            if (pointerOwner.values.none { it.control.isStick }) resetStick()
        }
        if (tapPointer != -1 && tapPointer !in activePointers) tapPointer = -1

        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                val i = e.actionIndex
                val x = e.getX(i); val y = e.getY(i)
                val hitSlot = hit(x, y)
                if (hitSlot != null) {
                    pointerOwner[e.getPointerId(i)] = hitSlot
                    if (hitSlot.control.isStick) moveStick(hitSlot, x, y)
                } else startTap(e.getPointerId(i), x, y)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                val i = e.actionIndex
                val x = e.getX(i); val y = e.getY(i)
                // The tap ends before the owner is released. A pointer is either the tap pointer
                // or an owner, never both.
                endTap(e.getPointerId(i), x, y)
                release(e.getPointerId(i))
            }
            MotionEvent.ACTION_MOVE -> {
                for (i in 0 until e.pointerCount) if (e.getPointerId(i) == tapPointer) swipe(e.getX(i), e.getY(i))
                for (i in 0 until e.pointerCount) {
                    val slot = pointerOwner[e.getPointerId(i)] ?: continue
                    if (slot.control.isStick) moveStick(slot, e.getX(i), e.getY(i))
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                pointerOwner.clear(); resetStick(); tapPointer = -1; swiping = false
            }
        }
        publish(); return true
    }

    /**
     * Read each time rather than cached, so it follows the current display density.
     */
    private val tapSlop get() = 24f * resources.displayMetrics.density
    private val swipeStride get() = 36f * resources.displayMetrics.density

    private fun startTap(pointerId: Int, x: Float, y: Float) {
        // Only one untracked pointer is followed at a time. Later ones do nothing until it lifts.
        if (tapPointer != -1) return
        tapPointer = pointerId; tapX = x; tapY = y; swipeX = x; swipeY = y; tapStart = System.currentTimeMillis()
    }

    private fun swipe(x: Float, y: Float) {
        if (tapPointer == -1) return
        if (!swiping) {
            // Crossing the slop only arms the swipe and rebases the start point, so the first look
            // delta does not jump by the whole slop.
            if (hypot(x - tapX, y - tapY) <= tapSlop) return
            swiping = true; swipeX = x; swipeY = y
            return
        }
        if (!menuMode) {
            val dx = (x - swipeX) / density
            val dy = (y - swipeY) / density
            swipeX = x; swipeY = y
            onLook?.invoke(dx, dy)
            return
        }

        val dx = x - swipeX
        val dy = y - swipeY
        val stride = swipeStride
        // Vertical wins ties. The origin moves only when a pulse fires, so small moves add up
        // until they reach a full stride.
        if (abs(dy) >= stride && abs(dy) >= abs(dx)) {
            pulse(if (dy > 0) Pad.DOWN else Pad.UP, 90)
            swipeX = x; swipeY = y
        } else if (abs(dx) >= stride) {
            pulse(if (dx > 0) Pad.RIGHT else Pad.LEFT, 90)
            swipeX = x; swipeY = y
        }
    }

    private fun endTap(pointerId: Int, x: Float, y: Float) {
        if (pointerId != tapPointer) return
        tapPointer = -1
        // A tap needs to last under 250 ms, stay within the slop and never have turned into a
        // swipe.
        val tapped = System.currentTimeMillis() - tapStart < 250L && hypot(x - tapX, y - tapY) <= tapSlop && !swiping
        if (tapped) {
            pulse(Pad.CROSS)
        }
        swiping = false
    }

    private fun release(pointerId: Int) {
        val slot = pointerOwner.remove(pointerId) ?: return
        if (slot.control.isStick) resetStick()
    }

    private fun resetStick() { stickVector.set(0f, 0f); knobOffset.set(0f, 0f) }

    private fun moveStick(s: Slot, px: Float, py: Float) {
        val b = boundsOf(s); val radius = b.width() / 2
        val stickRadius = radius - b.width() * knobScale / 2
        val dx = px - b.centerX(); val dy = py - b.centerY()
        // Scales the knob back onto the ring's inner edge when the finger goes past it, so the
        // knob never leaves the art.
        val len = hypot(dx, dy); val travel = if (len > stickRadius) stickRadius / len else 1f
        knobOffset.set(dx * travel, dy * travel)
        val norm = len / radius
        val dead = 0.08f                        // dead zone around the centre
        // The len == 0 check also keeps max below from being zero.
        if (norm <= dead || len == 0f) { stickVector.set(0f, 0f); return }
        val mag = ((norm - dead) / (1f - dead)).coerceAtMost(1f)
        val max = maxOf(abs(dx), abs(dy))
        // Dividing by the larger of |dx| and |dy| stretches the vector to a square, so diagonals
        // reach full strength on both axes. With radius 100 and knob width 84, stickRadius is 58.
        // A touch 50 px straight right gives norm 0.5 and mag (0.5 - 0.08) / 0.92 ≈ 0.457, so the
        // vector is (0.457, 0). A touch at dx = dy gives (mag, mag).
        stickVector.set(dx / max * mag, dy / max * mag)
    }

    private fun publish() {
        var bits = pulseBits
        for (slot in pointerOwner.values) if (!slot.control.isStick) bits = bits or slot.control.padBit
        // Y is negated because screen y grows downward, so pushing the stick up publishes a
        // positive value.
        onPad?.invoke(bits, stickVector.x, -stickVector.y)
        invalidate()
    }

    var onPad: ((Int, Float, Float) -> Unit)? = null

    private fun editTouch(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> hit(e.x, e.y)?.let {
                selected = it; dragging = true
                // Remembers where inside the slot it was grabbed, so the slot does not jump its
                // centre under the finger.
                dragOffset.set(e.x - it.x * width, e.y - it.y * height)
            }
            MotionEvent.ACTION_MOVE -> selected?.let {
                if (dragging) {
                    // Clamping keeps the centre just inside the view so the slot can always be
                    // grabbed again.
                    it.x = ((e.x - dragOffset.x) / width).coerceIn(0.02f, 0.98f)
                    it.y = ((e.y - dragOffset.y) / height).coerceIn(0.02f, 0.98f)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // The drag ended -> persist the new layout.
                if (dragging) commitEdit()
                dragging = false
            }
        }
        invalidate(); return true
    }
}
