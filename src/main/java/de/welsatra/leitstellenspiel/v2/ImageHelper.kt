/*
 * Maps a flag image URL to a bundled flag drawable by its file name, falling back to the no_flag
 * drawable, and returns it rescaled to 21 by 16 pixels.
 */
package de.welsatra.leitstellenspiel.v2

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import java.net.URI

class ImageHelper
{
    companion object {

        fun flagFromUrl(url: String, context: Context): Drawable
        {
            var drawable: Drawable? = null
            // if the image name can't be fetched, use no_flag as placeholder
            try
            {
                val uri = URI(url)
                // For a path of /img/flags/de.png the split gives ["", "img", "flags", "de.png"]
                // and the last element is de.png, so host, folders and query do not matter; a
                // trailing slash leaves an empty name that falls to no_flag.
                val lastPathComponent = uri.path.split("/").lastOrNull() ?: ""
                // Matching is exact and case sensitive, so DE.png or de.PNG land in the else
                // branch.
                drawable = when (lastPathComponent)
                {
                    "au.png" -> context.getDrawable(R.drawable.au)
                    "br.png" -> context.getDrawable(R.drawable.br)
                    "cz.png" -> context.getDrawable(R.drawable.cz)
                    "de.png" -> context.getDrawable(R.drawable.de)
                    "dk.png" -> context.getDrawable(R.drawable.dk)
                    "es.png" -> context.getDrawable(R.drawable.es)
                    "fi.png" -> context.getDrawable(R.drawable.fi)
                    "fr.png" -> context.getDrawable(R.drawable.fr)
                    "gb.png" -> context.getDrawable(R.drawable.gb)
                    "it.png" -> context.getDrawable(R.drawable.it)
                    "jp.png" -> context.getDrawable(R.drawable.jp)
                    "kr.png" -> context.getDrawable(R.drawable.kr)
                    "mx.png" -> context.getDrawable(R.drawable.mx)
                    "nl.png" -> context.getDrawable(R.drawable.nl)
                    "no.png" -> context.getDrawable(R.drawable.no)
                    "pl.png" -> context.getDrawable(R.drawable.pl)
                    "pt.png" -> context.getDrawable(R.drawable.pt)
                    "ro.png" -> context.getDrawable(R.drawable.ro)
                    "ru.png" -> context.getDrawable(R.drawable.ru)
                    "se.png" -> context.getDrawable(R.drawable.se)
                    "sk.png" -> context.getDrawable(R.drawable.sk)
                    "tr.png" -> context.getDrawable(R.drawable.tr)
                    "ua.png" -> context.getDrawable(R.drawable.ua)
                    "us.png" -> context.getDrawable(R.drawable.us)
                    else -> context.getDrawable(R.drawable.no_flag)
                }
            }
            catch (e: Exception)
            {
                // Reached when the URL fails to parse, or for an opaque URI, whose path is null so
                // the split throws.
                drawable = context.getDrawable(R.drawable.no_flag)
            }

            // Scales with filtering to a fixed 21x16 size and wraps the result with the context's
            // resources, so the drawable uses that display density.
            val bitmap = (drawable as BitmapDrawable).bitmap
            val newBitmap = Bitmap.createScaledBitmap(bitmap, 21, 16, true)
            return BitmapDrawable(context.resources, newBitmap)
        }
    }
}
