/*
 * One package card of the buy page: either one paid profile (profileIndex 3..10) for its days, or
 * every paid profile at once (profileIndex null). Prices are in rupiah; normalPrice, when set, is
 * shown struck as the regular price and badge marks the best seller.
 */
package app.core

data class BuyPackage(
    val id: String,
    val title: String,
    val days: Int,
    val price: Int,
    val profileIndex: Int?,
    val normalPrice: Int? = null,
    val badge: String? = null
) {
    val isAllProfiles: Boolean get() = profileIndex == null

    companion object {
        /** Rp10.000 style, dot as the thousands separator. */
        fun rupiah(amount: Int): String = "Rp" + String.format(java.util.Locale.ROOT, "%,d", amount).replace(',', '.')
    }
}
