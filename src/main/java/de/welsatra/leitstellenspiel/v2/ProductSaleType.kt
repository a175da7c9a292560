/*
 * Parses product sale type strings and gives each a localized display label.
 */
package de.welsatra.leitstellenspiel.v2

import android.content.Context

enum class ProductSaleType(val rawValue: String)
{
    REGULAR("regular"),
    SALE("sale"),
    SPECIAL("special");

    companion object {
        /**
         * Exact, case-sensitive match on the raw value; null or unknown strings give null.
         */
        fun createFrom(rawValue: String?): ProductSaleType? {
            return when (rawValue) {
                "regular" -> REGULAR
                "sale"    -> SALE
                "special" -> SPECIAL
                else      -> null
            }
        }
    }

    fun localizedSaleType(context: Context): String
    {
        return when (this)
        {
            // Regular products get an empty label.
            REGULAR -> ""
            SALE -> context.getString(R.string.Sale)
            SPECIAL -> context.getString(R.string.Special)
        }
    }
}
