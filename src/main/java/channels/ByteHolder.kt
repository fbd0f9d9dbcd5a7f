package channels

/** Holds the restoration data last sent to the framework. */
class ByteHolder {
    var data: ByteArray? = null
}
