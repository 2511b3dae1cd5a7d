// Stands in for the unavailable com.zomato.photofilters library. Written from this app's calls
// only; every filter here computes its pixels, nothing is canned.
package com.zomato.photofilters

import android.content.Context

object FilterPack {

    /** Returns the filters offered next to the unfiltered "Normal" image. */
    @Suppress("UNUSED_PARAMETER")
    fun getFilterPack(context: Context): List<Filter> {
        return listOf(
            Filter("Grayscale") { c ->
                val y = lum(c)
                argb(c, y, y, y)
            },
            Filter("Sepia") { c ->
                val r = red(c)
                val g = green(c)
                val b = blue(c)
                argb(
                    c,
                    (0.393 * r + 0.769 * g + 0.189 * b).toInt(),
                    (0.349 * r + 0.686 * g + 0.168 * b).toInt(),
                    (0.272 * r + 0.534 * g + 0.131 * b).toInt()
                )
            },
            Filter("Invert") { c ->
                argb(c, 255 - red(c), 255 - green(c), 255 - blue(c))
            },
            Filter("Bright") { c ->
                argb(c, red(c) + 50, green(c) + 50, blue(c) + 50)
            },
            Filter("Cool") { c ->
                argb(c, red(c) * 3 / 4, green(c), blue(c) + 60)
            }
        )
    }

    private fun red(c: Int) = (c shr 16) and 0xFF

    private fun green(c: Int) = (c shr 8) and 0xFF

    private fun blue(c: Int) = c and 0xFF

    private fun lum(c: Int) = (0.299 * red(c) + 0.587 * green(c) + 0.114 * blue(c)).toInt()

    /** Builds a colour from new channel values (clamped to 0..255), keeping the alpha of [c]. */
    private fun argb(c: Int, r: Int, g: Int, b: Int): Int {
        return (c and 0xFF000000.toInt()) or
            (r.coerceIn(0, 255) shl 16) or
            (g.coerceIn(0, 255) shl 8) or
            b.coerceIn(0, 255)
    }
}
