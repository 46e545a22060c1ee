/*
 * Draws a circular loading indicator: a faint ring with a brighter arc on top, both painted in
 * onDraw from shared angle and alpha fields that the animators rewrite. restartProgress fades the
 * ring in while the arc grows from the top, and when that animation ends an endless spin rotates
 * the arc at a fixed length. restartLoop starts from whatever angles and alphas are current,
 * widens the arc to a full circle while dimming, fades out and then hides the view. Nothing is
 * drawn until onSizeChanged has filled in bounds.
 */
package com.mivotra.dejavu.view

import app.util.ScreenUtils
import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.view.animation.LinearInterpolator

class ImageLoaderView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    /**
     * Arc length in degrees that the arc reaches at the end of the fade-in and keeps while
     * spinning.
     */
    private val maxSweep = 136.8f
    /**
     * Full-progress alphas in the 0 to 1 range, so the ring peaks at 0.4 and the arc at 0.8.
     */
    private val bgAlphaScale = 0.4f
    private val foreAlphaScale = 0.8f
    private val fadeInDuration = 150L
    private val spinDuration = 500L
    private val loopDuration = 300L
    /**
     * Shared by both paints and also used to inset bounds by half its width.
     */
    private val strokeWidth = ScreenUtils.dpToPx(context, 3f)

    private var bgColor: Int = 0
    private var foreColor: Int = 0
    /**
     * Kept in the 0 to 1 range and scaled to 0..255 in onDraw.
     */
    private var bgAlpha = 0f
    private var foreAlpha = 0f

    // Arc start and sweep, in degrees
    private var startAngle: Float = 0f
    private var sweepAngle: Float = 0f
    private lateinit var bgPaint: Paint
    private lateinit var forePaint: Paint
    private val bounds = RectF()
    /**
     * Kept in fields so that stopAnimations can cancel whichever of them is running.
     */
    private var progressAnimator: ValueAnimator? = null
    private var spinAnimator: ValueAnimator? = null
    private var loadingSet: AnimatorSet? = null

    init {
        initPaints(context)
    }

    private fun initPaints(context: Context) {
        bgColor = Color.BLACK
        foreColor = Color.WHITE

        bgPaint = Paint().apply {
            isAntiAlias = true
            strokeCap = Paint.Cap.ROUND
            style = Paint.Style.STROKE
            strokeWidth = this@ImageLoaderView.strokeWidth
        }
        forePaint = Paint().apply {
            isAntiAlias = true
            strokeCap = Paint.Cap.ROUND
            style = Paint.Style.STROKE
            strokeWidth = this@ImageLoaderView.strokeWidth
        }
    }

    /**
     * Each animator is skipped while it is still null.
     */
    fun stopAnimations() {
        progressAnimator?.cancel()
        spinAnimator?.cancel()
        loadingSet?.cancel()
    }

    fun restartProgress() {
        // Progress is cancelled before spin: its cancel also runs onAnimationEnd, which starts a
        // new spin, and the spin cancel that follows stops that spin too. The loop set's listeners
        // are removed first so cancelling it does not hide the view.
        loadingSet?.removeAllListeners()
        stopAnimations()
        startProgress()
    }

    /**
     * Listeners stay attached here, so cancelling a running loop set sets the view to GONE before
     * the new loop begins.
     */
    fun restartLoop() {
        stopAnimations()
        startLoop()
    }

    /*阴影渐变入*/
    private fun startProgress() {
        // At percent 0.5 the ring alpha is 0.2, the arc alpha is 0.4 and the sweep is 68.4
        // degrees.
        progressAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = fadeInDuration
            addUpdateListener {
                val percent = it.animatedValue as Float
                bgAlpha = bgAlphaScale * percent
                foreAlpha = foreAlphaScale * percent
                //begin at 270
                startAngle = 270f
                sweepAngle = percent * maxSweep
                invalidate()
            }
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animator: Animator) {
                }

                // This also runs after a cancel, so the spin starts either way.
                override fun onAnimationEnd(animator: Animator) {
                    startSpin()
                }

                override fun onAnimationCancel(animator: Animator) {
                }

                override fun onAnimationStart(animator: Animator) {
                }
            })
            interpolator = LinearInterpolator()
        }
        progressAnimator?.start()
    }

    /*转圈*/
    private fun startSpin() {
        // Captured once, so each frame offsets from the fade-in's end angle rather than adding to
        // the last frame. From 270, an animated value of 120 gives 390, which wraps to 30.
        val startAngle = this.startAngle
        spinAnimator = ValueAnimator.ofFloat(0f, 360f).apply {
            duration = spinDuration
            addUpdateListener {
                val percent = it.animatedValue as Float
                bgAlpha = bgAlphaScale
                foreAlpha = foreAlphaScale
                this@ImageLoaderView.startAngle = startAngle + percent
                if (this@ImageLoaderView.startAngle > 360) {
                    this@ImageLoaderView.startAngle -= 360
                }
                sweepAngle = maxSweep
                invalidate()
            }
            interpolator = LinearInterpolator()
            // Runs until cancelled and never ends on its own.
            repeatCount = ValueAnimator.INFINITE
        }
        spinAnimator?.start()
    }

    /*闭合圆弧并淡出*/
    private fun startLoop() {
        // Snapshot of the current state, so the loop carries on from wherever progress or spin
        // left the arc.
        val loopStartAngle = startAngle
        val loopSweepAngle = sweepAngle
        val loopBgAlpha = bgAlpha
        val loopForeAlpha = foreAlpha
        // With 300 ms this gives roughly 252 ms for widening and dimming and roughly 48 ms for the
        // final fade.
        val effectiveLoading = (loopDuration * (1 - 0.16f)).toLong()
        val effectiveFadeOut = (loopDuration * 0.16f).toLong()
        //Arc + alpha change at the same time.
        val expandArcAnimator =
            ValueAnimator.ofFloat(0f, 360f - loopSweepAngle).apply {
                interpolator = LinearInterpolator()
                duration = effectiveLoading
                addUpdateListener {
                    val amount = it.animatedValue as Float
                    startAngle = loopStartAngle
                    sweepAngle = loopSweepAngle + amount
                    invalidate()
                }
            }
        // Calls no invalidate, and relies on the redraws of the animators that run alongside it to
        // show its value.
        val bgFadeOutAnimator = ValueAnimator.ofFloat(loopBgAlpha, 0.05f).apply {
            interpolator = LinearInterpolator()
            duration = effectiveLoading
            addUpdateListener {
                this@ImageLoaderView.bgAlpha = it.animatedValue as Float
            }
        }
        val foreFadeOutAnimator = ValueAnimator.ofFloat(loopForeAlpha, 0.05f).apply {
            interpolator = LinearInterpolator()
            duration = effectiveLoading
            addUpdateListener {
                this@ImageLoaderView.foreAlpha = it.animatedValue as Float
                Log.d("www", "wal=${foreAlpha}")
                invalidate()
            }
        }
        //Alpha change finally.(Fade out)
        val totalFadeOutAnimator = ValueAnimator.ofFloat(0.05f, 0f).apply {
            interpolator = LinearInterpolator()
            duration = effectiveFadeOut
            addUpdateListener {
                bgAlpha = it.animatedValue as Float
                foreAlpha = bgAlpha
                invalidate()
            }
        }

        // The widening and both dimming animators start together, and the final fade starts after
        // them.
        loadingSet = AnimatorSet().apply {
            play(expandArcAnimator)
                .with(bgFadeOutAnimator)
                .with(foreFadeOutAnimator)
                .before(totalFadeOutAnimator)

            this.addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animator: Animator) {
                }

                override fun onAnimationEnd(animator: Animator) {
                    // The view is hidden both on a normal end and on a cancel.
                    visibility = View.GONE
                }

                override fun onAnimationCancel(animator: Animator) {
                    visibility = View.GONE
                }

                override fun onAnimationStart(animator: Animator) {
                }
            })
        }
        loadingSet?.start()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Bounds stay empty until onSizeChanged has run.
        if (!bounds.isEmpty) {
            // Half the smaller side, so the ring fits a non-square area.
            val radius = Math.min(bounds.width(), bounds.height()) / 2
            bgPaint.color = Color.argb(
                (bgAlpha * 255).toInt(),
                Color.red(bgColor),
                Color.green(bgColor),
                Color.blue(bgColor)
            )
            canvas.drawCircle(
                bounds.centerX(),
                bounds.centerY(),
                radius.toFloat(),
                bgPaint
            )
            forePaint.color = Color.argb(
                (foreAlpha * 255).toInt(),
                Color.red(foreColor),
                Color.green(foreColor),
                Color.blue(foreColor)
            )
            // Angles run clockwise from three o'clock, so 270 is the top. With useCenter false
            // only the stroked curve is drawn.
            canvas.drawArc(
                bounds,
                startAngle,
                sweepAngle,
                false,
                forePaint
            )
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Inset by half the stroke so the stroke stays inside the view and its padding.
        bounds.set(
            paddingLeft.toFloat() + strokeWidth / 2f,
            paddingTop.toFloat() + strokeWidth / 2f,
            w.toFloat() - paddingRight - strokeWidth / 2f,
            h.toFloat() - paddingBottom - strokeWidth / 2f
        )
    }
}
