/*
 * Wraps a product identifier string. Equality and hashing use only that string, so any two
 * instances with equal values compare equal.
 */
package d.belmenia

sealed class ProductId(val value: String) {
    class Consumable(value: String) : ProductId(value)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ProductId) return false
        val product_id = other
        return value == product_id.value
    }

    override fun hashCode(): Int =
        value.hashCode()
}
