package util

/** Small numeric helpers of the overlay. */
object MediaTypes {
    /** [value] held within [min]..[max]: clamp(2.5f, 0.1f, 4.0f) is 2.5f, clamp(5f, 0f, 1f) is 1f. */
    fun clamp(value: Float, min: Float, max: Float): Float = value.coerceIn(min, max)
}
