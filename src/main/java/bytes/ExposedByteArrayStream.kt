package bytes

import java.io.ByteArrayOutputStream

/**
 * 可直接访问内部缓冲区 [buf] 的 [ByteArrayOutputStream]，不做拷贝。
 * 缓冲区长度可能大于 [size]，有效数据为前 [size] 个字节。
 */
internal class ExposedByteArrayStream : ByteArrayOutputStream {

    constructor() : super()

    /**
     * size is the starting buffer capacity, not a count of valid bytes.
     */
    constructor(size: Int) : super(size)

    /** 返回内部 [buf] 引用。 */
    fun getBuffer(): ByteArray? = buf

    /**
     * 获取内部 [buf] 引用（不加锁）。
     *
     * **警告**：返回的数组可能在下一次写入或扩容后被替换，
     * 调用方必须立即消费，不可跨线程或延迟使用。
     */
    fun getRawBuffer(): ByteArray = buf
}
