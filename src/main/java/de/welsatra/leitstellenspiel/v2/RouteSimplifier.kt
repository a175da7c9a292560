/*
 * Reduces a polyline of LatLng points with the Ramer–Douglas–Peucker scheme. simplifyRoute marks
 * both endpoints in a shared keep array, and simplifySection recursively marks the farthest
 * interior point of each span whose distance exceeds the tolerance. The marked points are then
 * copied in their original order. The result also carries a map from each kept original index to
 * its position in the new list. Distances treat latitude and longitude as flat x/y values, so the
 * tolerance is in degrees.
 */
package de.welsatra.leitstellenspiel.v2

import com.google.android.gms.maps.model.LatLng
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sqrt

object RouteSimplifier
{
    data class SimplifiedRoute(
        val points: List<LatLng>,
        val originalToSimplifiedIndex: Map<Long, Int>
    )

    fun simplifyRoute(points: List<LatLng>?, tolerance: Double): SimplifiedRoute?
    {
        if (points == null) return null
        if (points.isEmpty()) return SimplifiedRoute(emptyList(), emptyMap())
        /**
         * With one or two points there is no interior point to drop, so both are kept and each
         * index maps to itself.
         */
        if (points.size < 3)
        {
            val copy = ArrayList(points)
            return SimplifiedRoute(
                copy,
                points.indices.associate { it.toLong() to it }
            )
        }

        val keep = BooleanArray(points.size)
        keep[0] = true
        keep[points.lastIndex] = true

        simplifySection(points, 0, points.lastIndex, tolerance, keep)

        val result = ArrayList<LatLng>()
        val indexMap = mutableMapOf<Long, Int>()
        var index = 0

        for (i in points.indices)
        {
            if (keep[i])
            {
                indexMap[i.toLong()] = index
                result.add(points[i])
                index++
            }
        }

        return SimplifiedRoute(result, indexMap)
    }

    private fun simplifySection(
        points: List<LatLng>,
        startIndex: Int,
        endIndex: Int,
        tolerance: Double,
        keep: BooleanArray
    )
    {
        // Adjacent or equal indices leave no interior point to test, which ends the recursion.
        if (endIndex <= startIndex + 1) return

        var maxDistance = 0.0
        var maxIndex = 0

        val lineStart = points[startIndex]
        val lineEnd = points[endIndex]

        for (i in (startIndex + 1) until endIndex)
        {
            val distance = perpendicularDistance(points[i], lineStart, lineEnd)
            if (distance > maxDistance)
            {
                maxDistance = distance
                maxIndex = i
            }
        }

        // Points at or below the tolerance are dropped. Otherwise the farthest point is kept and
        // splits the span: for indices 0..4 with the peak at 2, the calls recurse into 0..2 and
        // 2..4, which share index 2.
        if (maxDistance > tolerance)
        {
            keep[maxIndex] = true
            simplifySection(points, startIndex, maxIndex, tolerance, keep)
            simplifySection(points, maxIndex, endIndex, tolerance, keep)
        }
    }

    // Distance from the point to the infinite line through lineStart and lineEnd
    private fun perpendicularDistance(
        point: LatLng,
        lineStart: LatLng,
        lineEnd: LatLng
    ): Double {
        val x = point.latitude
        val y = point.longitude
        val x1 = lineStart.latitude
        val y1 = lineStart.longitude
        val x2 = lineEnd.latitude
        val y2 = lineEnd.longitude

        val dy = y2 - y1
        val dx = x2 - x1

        val numerator = abs(x * dy - y * dx + x2 * y1 - y2 * x1)
        val denominator = sqrt(dy.pow(2.0) + dx.pow(2.0))

        // Coinciding endpoints give a zero denominator, so every interior point counts as distance
        // 0 and is dropped.
        return if (denominator != 0.0) numerator / denominator else 0.0
    }
}
