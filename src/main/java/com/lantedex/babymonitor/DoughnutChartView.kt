/*
 * Draws a ring chart in which each map entry becomes a coloured arc with a rotated percentage
 * label. setPercentages stores the map and calls invalidate. onDraw then paints a white
 * background, a full white ring, and one arc per entry, laid end to end clockwise from the 3
 * o'clock direction in the map's iteration order. onSizeChanged must run before the oval has any
 * size.
 */
package com.lantedex.babymonitor

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

class DoughnutChartView(context: Context, attrs: AttributeSet) : View(context, attrs) {

    private val oval = RectF()
    private val strokeWidthPx = 25f
    private val backgroundPaint = buildPaint(R.color.colorWhite)
    /**
     * Keys are colour resource ids handed to buildPaint, and values are percentages out of 100.
     */
    private var percentageValueList = mapOf<Int, Double>()

    private fun buildPaint(colorResId: Int) : Paint {
        return Paint().apply {
            isAntiAlias = true
            color = ContextCompat.getColor(context, colorResId)
            style = Paint.Style.STROKE
            strokeWidth = strokeWidthPx
        }
    }

    private fun buildTextPaint(colorResId: Int) : Paint {
        return Paint().apply {
            isAntiAlias = true
            color = ContextCompat.getColor(context, colorResId)
            style = Paint.Style.FILL_AND_STROKE
            strokeWidth = 1f
            textSize = 10f
            textAlign = Paint.Align.CENTER
        }
    }

    private fun buildFillPaint(colorResId: Int) : Paint {
        return Paint().apply {
            isAntiAlias = true
            color = ContextCompat.getColor(context, colorResId)
            style = Paint.Style.FILL
            strokeWidth = strokeWidthPx
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), buildFillPaint(R.color.colorWhite))
        canvas.drawArc(oval, 0f, 360f, false, backgroundPaint)

        var lastEndAngle = 0f
        percentageValueList.entries.forEach { (color, value) ->
            val sweepAngle = (value.toFloat() / 100) * 360
            // This is the segment's midpoint, lastEndAngle + sweepAngle/2. For example, start 90
            // and value 25 give a sweep of 90 and a midpoint of 135.
            val medianAngle = (lastEndAngle * 2.0f + sweepAngle) / 2.0f
            // cos and sin need radians. The canvas y axis points down, so angles grow clockwise.
            val medianRadian = medianAngle * PI / 180.0f
            canvas.drawArc(oval, lastEndAngle, sweepAngle, false, buildPaint(color))

            val displayStr = String.format("%.1f%%", value)

            // Label position along the middle of the segment, around the view's centre
            val x = (width / 2.0f + ((width - strokeWidthPx)/2.0f + (buildTextPaint(R.color.colorBlack).descent() + buildTextPaint(R.color.colorBlack).ascent()) / 2.0f)*cos(medianRadian)).toFloat()
            // The radius is half the dimension minus half the stroke, which is the ring's centre
            // line. The negative (descent+ascent)/2 term then moves the label inward by half the
            // text height. Width and height are used separately, so a non-square view gives an
            // elliptical path.
            val y = (height / 2.0f + ((height - strokeWidthPx)/2.0f + (buildTextPaint(R.color.colorBlack).descent() + buildTextPaint(R.color.colorBlack).ascent()) / 2.0f)*sin(medianRadian)).toFloat()

            // Each branch gives medianAngle plus 90 modulo 360, the tangent direction. For
            // example, 45 gives 135 and 200 gives -70.
            val rotateAngle = when {
                medianAngle < 90 -> medianAngle + 90
                medianAngle < 180 -> medianAngle - 270
                medianAngle < 270 -> medianAngle - 270
                else -> medianAngle + 90
            }

            canvas.rotate(rotateAngle, x, y)
            canvas.drawText(displayStr, x, y, buildTextPaint(R.color.colorBlack))
            // Undoing the rotation keeps the next segment's arc and label unrotated.
            canvas.rotate(-1.0f * rotateAngle, x, y)

            Log.d(MainActivity.DEBUG_TAG, String.format("Text: %s, Angle:%f,radian %f,x %f, y %f", displayStr, medianAngle, medianRadian, x, y))

            // The next segment starts where this one ends.
            lastEndAngle += sweepAngle
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // Insetting by half the stroke keeps the stroke, which is centred on the oval's edge,
        // inside the view. For example, a 200x200 view gives 12.5 to 187.5.
        oval.set(0 + strokeWidthPx/2, 0 + strokeWidthPx/2, w-strokeWidthPx/2, h-strokeWidthPx/2)
    }

    fun setPercentages(valueColorMap : Map<Int, Double>) {
        percentageValueList = valueColorMap
        invalidate()
    }

    /**
     * The result is dp times the display density, truncated, so 10 dp at density 2.0 gives 20.
     * MainActivity.mInstance must already be set.
     */
    fun dpToPx(dp: Int): Int {
        val displayMetrics = DisplayMetrics()
        MainActivity.mInstance.windowManager.defaultDisplay.getMetrics(displayMetrics)

        return (dp * displayMetrics.density).toInt()
    }
}
