/*
 * Draws a live survey view of captured measure points and the current GNSS fix. Coordinates are
 * projected onto a local plane around the points' centroid, or around the fix when there are no
 * points yet. They are fitted into the padded canvas with one uniform pixels-per-meter scale and
 * drawn as a filled closed polygon or an open polyline. The fix appears as a dot with an accuracy
 * halo and a dashed guide from the last point. A scale bar reuses the same scale, and when there
 * are neither points nor a fix only a waiting message is shown.
 */
package com.zalderex.areameter.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.min

import com.zalderex.areameter.geo.LocalPlane
import com.zalderex.areameter.geo.MeasurePoint
import com.zalderex.areameter.geo.PlanePoint
import com.zalderex.areameter.gnss.GnssFix

/**
 * Candidate scale-bar lengths in meters, scanned in ascending order by drawScaleBar; the first one
 * wide enough wins, and 1000 is the fallback.
 */
private val NICE_SCALE_STEPS = doubleArrayOf(1.0, 2.0, 5.0, 10.0, 20.0, 50.0, 100.0, 200.0, 500.0, 1000.0)
/**
 * Lower bound on each axis span, so a single point or a tight cluster is not zoomed to an extreme
 * scale; one lone point gives a 20 m by 20 m box.
 */
private const val MIN_SPAN_METERS = 20.0

/** 실시간 측량용 보기: 확보된 점/선/다각형, 자기교차 경고, 현재 위치 추적, 축척선. */
@Composable
fun ShapeCanvas(
    points: List<MeasurePoint>,
    currentFix: GnssFix?,
    isSelfIntersecting: Boolean,
    closed: Boolean,
    modifier: Modifier = Modifier,
    paddingStart: Dp = 16.dp,
    paddingEnd: Dp = 16.dp,
    paddingTop: Dp = 16.dp,
    paddingBottom: Dp = 16.dp,
    showScaleBar: Boolean = true,
) {
    val textMeasurer = rememberTextMeasurer()
    Box(modifier = modifier) {
        // After this guard either points is non-empty or currentFix is non-null, which keeps the
        // later `!!` and the minOf/maxOf calls on allPlane from failing.
        if (points.isEmpty() && currentFix == null) {
            Text("측위 신호를 기다리는 중", modifier = Modifier.align(Alignment.Center), color = AreaColors.muted)
            return@Box
        }

        Canvas(modifier = Modifier.fillMaxSize()) {
            // 투영 원점: 점이 있으면 중심, 없으면 현재 위치 (점 찍기 전 미리보기)
            val (refLat, refLon) = if (points.isNotEmpty()) {
                LocalPlane.centroidOf(points)
            } else {
                // Reached only when points is empty, so the guard above guarantees a fix here.
                currentFix!!.lat to currentFix.lon
            }
            val planePoints = LocalPlane.project(points, refLat, refLon)
            val currentPlane = currentFix?.let { LocalPlane.project(it.lat, it.lon, refLat, refLon) }
            val allPlane = planePoints + listOfNotNull(currentPlane)

            val minE = allPlane.minOf { it.e }
            val maxE = allPlane.maxOf { it.e }
            val minN = allPlane.minOf { it.n }
            val maxN = allPlane.maxOf { it.n }

            val drawLeft = paddingStart.toPx()
            val drawRight = paddingEnd.toPx()
            val drawTop = paddingTop.toPx()
            val drawBottom = paddingBottom.toPx()
            // Clamping to 1 px keeps the scale positive even when the padding exceeds the canvas
            // size.
            val padW = (size.width - drawLeft - drawRight).coerceAtLeast(1f)
            val padH = (size.height - drawTop - drawBottom).coerceAtLeast(1f)
            // Example: padW 300 px, padH 600 px, spans 20 m east and 100 m north give min(15, 6) =
            // 6 px per meter, so the north axis fills the height.
            val spanE = (maxE - minE).coerceAtLeast(MIN_SPAN_METERS)
            val spanN = (maxN - minN).coerceAtLeast(MIN_SPAN_METERS)
            // 단일 스케일: 가로세로비 보존 (다각형 형상이 왜곡되면 안 됨)
            val scale = min(padW / spanE, padH / spanN).toFloat()

            // The bounding-box centre maps to the centre of the padded area, so the axis with
            // spare room gets equal slack on both sides.
            val centerPx = Offset(drawLeft + padW / 2f, drawTop + padH / 2f)
            val centerE = (minE + maxE) / 2.0
            val centerN = (minN + maxN) / 2.0

            fun toScreen(p: PlanePoint): Offset = Offset(
                centerPx.x + ((p.e - centerE) * scale).toFloat(),
                // 북(+N)이 화면 위쪽
                centerPx.y - ((p.n - centerN) * scale).toFloat(),
            )

            val vertices = planePoints.map(::toScreen)
            val lineColor = if (isSelfIntersecting) AreaColors.warning else AreaColors.polygonStroke

            // 도형: 닫힘이면 다각형(채움+외곽), 미완성이면 순서대로 선분
            if (closed && vertices.size >= 3) {
                // close() joins the last vertex back to the first; the fill is drawn before the
                // stroke so the outline stays on top.
                val path = Path().apply {
                    moveTo(vertices[0].x, vertices[0].y)
                    for (i in 1 until vertices.size) lineTo(vertices[i].x, vertices[i].y)
                    close()
                }
                drawPath(path, AreaColors.polygonFill)
                drawPath(path, lineColor, style = Stroke(width = 2.5f.dp.toPx()))
            } else if (vertices.size >= 2) {
                // Segments follow capture order; a closed shape with fewer than three vertices
                // also lands here.
                for (i in 0 until vertices.size - 1) {
                    drawLine(lineColor, vertices[i], vertices[i + 1], strokeWidth = 2.5f.dp.toPx())
                }
            }

            // 마지막 점 → 현재 위치 잇는 기준선
            if (currentPlane != null && vertices.isNotEmpty()) {
                // Dash pattern is 8 dp drawn, 6 dp gap.
                drawLine(
                    AreaColors.survey,
                    vertices.last(),
                    toScreen(currentPlane),
                    strokeWidth = 1.5f.dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(8.dp.toPx(), 6.dp.toPx())),
                )
            }

            // 확보된 측점 표시 (너무 많으면 간격을 두고, 시작/끝은 항상)
            val stride = if (vertices.size > 60) vertices.size / 60 + 1 else 1
            // Stride example: 150 vertices give 150 / 60 + 1 = 3, so indices 0, 3, …, 147 plus the
            // last index 149 get markers, 51 in all.
            vertices.forEachIndexed { index, v ->
                val isEdge = index == 0 || index == vertices.lastIndex
                if (isEdge || index % stride == 0) {
                    val r = if (isEdge) 5.dp.toPx() else 3.5f.dp.toPx()
                    // The surface-coloured disc hides the lines beneath the marker before the ring
                    // is drawn over it.
                    drawCircle(AreaColors.surface, radius = r, center = v)
                    drawCircle(
                        if (index == 0) AreaColors.survey else AreaColors.vertex,
                        radius = r,
                        center = v,
                        style = Stroke(width = 2.dp.toPx()),
                    )
                }
            }

            // 현재 위치 (정확도 원 + 점)
            if (currentPlane != null) {
                val c = toScreen(currentPlane)
                // accuracyM in meters times px per meter gives the halo radius; halos of 2 px or
                // less are skipped. currentPlane is non-null only when currentFix is.
                val accRadiusPx = currentFix!!.accuracyM * scale
                if (accRadiusPx > 2f) {
                    drawCircle(AreaColors.survey.copy(alpha = 0.12f), radius = accRadiusPx, center = c)
                }
                drawCircle(AreaColors.survey, radius = 7.dp.toPx(), center = c)
                // The smaller surface-coloured disc hollows the fix dot into a ring.
                drawCircle(AreaColors.surface, radius = 3.dp.toPx(), center = c)
            }

            if (showScaleBar) {
                drawScaleBar(scale, textMeasurer, drawLeft)
            }
        }
    }
}

/**
 * Draws a horizontal bar with end caps near the bottom edge, starting at margin, labelled with its
 * length.
 */
private fun DrawScope.drawScaleBar(pixelsPerMeter: Float, measurer: TextMeasurer, margin: Float) {
    if (pixelsPerMeter <= 0) return
    // 화면 폭의 약 22% 이상이 되는 '알기 좋은' 거리 선택
    val targetPx = size.width * 0.22f
    // Example: 6 px/m on a 360 px wide canvas gives a 79.2 px target; 10 m is only 60 px, so 20 m
    // at 120 px is chosen.
    val meters = NICE_SCALE_STEPS.firstOrNull { pixelsPerMeter * it >= targetPx } ?: NICE_SCALE_STEPS.last()
    val lengthPx = (pixelsPerMeter * meters).toFloat()
    val y = size.height - 10.dp.toPx()
    val cap = 5.dp.toPx()

    drawLine(AreaColors.muted, Offset(margin, y), Offset(margin + lengthPx, y), strokeWidth = 1.5f.dp.toPx())
    drawLine(AreaColors.muted, Offset(margin, y - cap), Offset(margin, y + cap), strokeWidth = 1.5f.dp.toPx())
    drawLine(AreaColors.muted, Offset(margin + lengthPx, y - cap), Offset(margin + lengthPx, y + cap), strokeWidth = 1.5f.dp.toPx())

    // Lengths of 1000 m or more are shown in km, so 1000 becomes "1 km".
    val label = if (meters >= 1000) "${(meters / 1000).toInt()} km" else "${meters.toInt()} m"
    val layout = measurer.measure(label, TextStyle(color = AreaColors.muted, fontSize = 11.sp))
    // The label sits above the top of the left cap with a 2 dp gap.
    drawText(layout, topLeft = Offset(margin, y - cap - layout.size.height - 2.dp.toPx()))
}
