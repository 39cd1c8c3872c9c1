/*
 * Lets the user pull its scroll view down to request a refresh, with a round spinner that follows
 * the finger. onInterceptTouchEvent claims a downward gesture that starts at the top of the scroll
 * view, onTouchEvent then moves both views, and a release past the trigger distance calls
 * onRefresh with a done callback. The refreshing flag blocks new gestures until that callback runs
 * and animateReset returns both views to rest.
 */
package app.core

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.ProgressBar

class PullToRefreshLayout(context: Context) : FrameLayout(context) {

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    /**
     * Distances are in dp scaled to pixels: the pull must reach 64 dp to trigger and is capped at
     * 120 dp.
     */
    private val triggerDistance = 64f * resources.displayMetrics.density
    private val maxDrag = 120f * resources.displayMetrics.density

    private var downX = 0f
    private var downY = 0f
    private var dragging = false
    @JvmField var refreshing = false

    /**
     * Its translation is what the release check reads, so with no scroll view a pull can start but
     * never triggers.
     */
    var scrollView: android.widget.ScrollView? = null

    /**
     * The handler receives a done function; calling it, from any thread, posts the reset to this
     * view's thread.
     */
    var onRefresh: ((done: () -> Unit) -> Unit)? = null

    @JvmField val spinner = ProgressBar(context).apply {
        isIndeterminate = true
        indeterminateTintList = android.content.res.ColorStateList.valueOf(ThemeColors.accent)
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(ThemeColors.surfaceMid)
            val d = resources.displayMetrics.density
            setStroke((1 * d).toInt(), ThemeColors.accent)
        }
        val pad = (8 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad, pad, pad)
        visibility = GONE
        // The elevation keeps the spinner drawn above children added after it.
        elevation = 6f * resources.displayMetrics.density
    }

    init {
        setBackgroundColor(ThemeColors.backgroundDark)
        val size = (44 * resources.displayMetrics.density).toInt()
        addView(spinner, LayoutParams(size, size).apply {
            gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            topMargin = (10 * resources.displayMetrics.density).toInt()
        })
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (refreshing) return false
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x; downY = ev.y; dragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                val dy = ev.y - downY
                val dx = ev.x - downX
                val atTop = (scrollView?.scrollY ?: 0) == 0
                // Takes over only for a downward move past the touch slop that is more vertical
                // than horizontal, with the scroll view at its top, and asks ancestors not to
                // steal the rest of the gesture.
                if (atTop && dy > touchSlop && dy > kotlin.math.abs(dx)) {
                    dragging = true
                    parent?.requestDisallowInterceptTouchEvent(true)
                    return true
                }
            }
        }
        return false
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (!dragging) return super.onTouchEvent(ev)
        when (ev.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                val raw = ev.y - downY
                // Half the finger distance, clamped to 0..maxDrag; e.g. at density 2 a 200 px move
                // gives 100 px, frac 100/128 ≈ 0.78, alpha ≈ 0.85 and the spinner 60 px down,
                // turned 200°.
                val pulled = (raw * 0.5f).coerceAtMost(maxDrag).coerceAtLeast(0f)
                scrollView?.translationY = pulled
                spinner.visibility = VISIBLE
                spinner.translationY = pulled * 0.6f
                val frac = (pulled / triggerDistance).coerceAtMost(1f)
                spinner.alpha = 0.3f + 0.7f * frac
                spinner.scaleX = 0.6f + 0.4f * frac
                spinner.scaleY = 0.6f + 0.4f * frac
                spinner.rotation = pulled * 2f
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                dragging = false
                // The release is judged on where the scroll view was left, not on this event's
                // position, and only ACTION_UP may trigger; a cancel always resets.
                val pulled = scrollView?.translationY ?: 0f
                if (ev.actionMasked == MotionEvent.ACTION_UP && pulled >= triggerDistance) {
                    refreshing = true
                    spinner.visibility = VISIBLE
                    spinner.alpha = 1f
                    spinner.scaleX = 1f; spinner.scaleY = 1f; spinner.rotation = 0f
                    scrollView?.animate()?.translationY(triggerDistance)?.setDuration(180)?.start()
                    spinner.animate().translationY(triggerDistance * 0.6f).setDuration(180).start()
                    val cb = onRefresh
                    // Without a handler the refresh ends at once; otherwise refreshing stays true
                    // until the handler calls done.
                    if (cb == null) { refreshing = false; animateReset() }
                    else cb { post { refreshing = false; animateReset() } }
                } else {
                    animateReset()
                }
                return true
            }
        }
        // While dragging, every other action is consumed too.
        return true
    }

    private fun animateReset() {
        scrollView?.animate()?.translationY(0f)?.setDuration(200)?.start()
        spinner.animate().translationY(0f).alpha(0f).setDuration(200)
            .withEndAction(DeferredRunner(this, 1)).start()
    }
}
