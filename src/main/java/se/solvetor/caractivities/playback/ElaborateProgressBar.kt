/*
 * Draws a horizontal bar filled to progressInMinutes out of totalInMinutes, with thin marker
 * stripes at each whole hour and an indicator drawable centred on the end of the fill. init reads
 * colours and the indicator from XML attributes, falling back to resource defaults, and builds the
 * three Paint objects. onDraw reads the two minute fields and the paints each time it runs, so
 * callers can change them and swap paintFg.
 */
package se.solvetor.caractivities.playback

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View

import se.solvetor.caractivities.R

/**
 * Horizontal progress bar with a marker every 60 minutes and an indicator drawable at the current progress.
 */
class ElaborateProgressBar : View {

    /**
     * These resource colours are the fallback values that init passes to getColor when the layout
     * sets no attribute.
     */
    private var progressBarBgColor = context.getColor(R.color.colorProgressBackground)
    private var progressBarColor = context.getColor(R.color.colorProgress)
    private var progressBarMarkerColor = context.getColor(R.color.colorPrimaryDark)

    lateinit var paintFg : Paint
    lateinit var paintBg : Paint
    lateinit var paintMarker : Paint
    /**
     * Replaced in init only when the progressIndicator attribute is present.
     */
    private var progressIndicator = context.getDrawable(R.drawable.baseline_room_24)

    var progressInMinutes = 68
    var totalInMinutes = 270

    constructor(context: Context) : super(context) {
        init(null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(attrs, defStyle)
    }

    private fun init(attrs: AttributeSet?, defStyle: Int) {
        // Load attributes
        val a = context.obtainStyledAttributes(
                attrs, R.styleable.ElaborateProgressBar, defStyle, 0)

        progressBarBgColor = a.getColor(
                R.styleable.ElaborateProgressBar_progressBarBgColor,
                progressBarBgColor)

        progressBarColor = a.getColor(
                R.styleable.ElaborateProgressBar_progressBarColor,
                progressBarColor)

        progressBarMarkerColor = a.getColor(
                R.styleable.ElaborateProgressBar_progressBarMarkerColor,
                progressBarMarkerColor)

        if (a.hasValue(R.styleable.ElaborateProgressBar_progressIndicator)) {
            progressIndicator = a.getDrawable(
                    R.styleable.ElaborateProgressBar_progressIndicator)
            // Setting the callback lets the drawable ask this view to redraw.
            progressIndicator?.callback = this
        }

        paintFg = Paint().apply {
            color = progressBarColor
        }

        paintBg = Paint().apply {
            color = progressBarBgColor
        }

        paintMarker = Paint().apply {
            color = progressBarMarkerColor
            style = Paint.Style.FILL  // default: FILL
        }

        // Recycled only after every attribute has been read.
        a.recycle()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val top  = paddingTop
        // Multiplying before dividing keeps integer precision, so width 540, progress 68 and total
        // 270 give 36720 / 270 = 136 px. totalInMinutes must be nonzero.
        val progressWidth = width * progressInMinutes / totalInMinutes
        val rectBg = Rect(0, top, width, height)
        val rectFg = Rect(0, top, progressWidth, height)
        canvas.drawRect(rectBg, paintBg)
        canvas.drawRect(rectFg, paintFg)

        // With a total of 270, markers fall at 60, 120, 180 and 240 minutes. A total of 60 or less
        // draws none.
        for (i in 60 until totalInMinutes step 60) {
            val x = (width.toFloat() * i / totalInMinutes)
            canvas.drawRect(RectF(x, top.toFloat(), x+3, height.toFloat()), paintMarker)
        }
        progressIndicator?.apply {
            // The indicator is centred horizontally on the fill's end and sized to its intrinsic
            // dimensions. Its top is the view's top, not paddingTop.
            setBounds(progressWidth - intrinsicWidth / 2, 0,
                    progressWidth + intrinsicWidth / 2, intrinsicHeight)
            draw(canvas)
        }
    }
}
