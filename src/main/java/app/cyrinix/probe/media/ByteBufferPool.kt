/*
 * Keeps a shared, thread-safe queue of reusable 128KB byte buffers. acquire takes a large-enough
 * buffer from the queue or allocates a new one, and release returns standard-size buffers, with
 * poolSize tracking the count.
 */
package app.cyrinix.probe.media

import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger

object ByteBufferPool {
    private const val BUFFER_SIZE = 128 * 1024 // 128KB per standard chunk
    private const val MAX_POOLED_BUFFERS = 64

    private val pool = ConcurrentLinkedQueue<ByteBuffer>()
    private val poolSize = AtomicInteger(0)

    fun acquire(minCapacity: Int = BUFFER_SIZE): ByteBuffer {
        val buffer = pool.poll()
        if (buffer != null && buffer.capacity() >= minCapacity) {
            poolSize.decrementAndGet()
            buffer.clear()
            return buffer
        }
        // A polled buffer that is too small is dropped from the pool
        if (buffer != null) {
            poolSize.decrementAndGet()
        }
        return try {
            // Requests above 128KB get exactly minCapacity; if direct allocation throws
            // OutOfMemoryError, a heap buffer of the same size is returned instead.
            ByteBuffer.allocateDirect(maxOf(minCapacity, BUFFER_SIZE))
        } catch (e: OutOfMemoryError) {
            ByteBuffer.allocate(maxOf(minCapacity, BUFFER_SIZE))
        }
    }

    fun release(buffer: ByteBuffer) {
        // Only buffers of exactly 128KB are pooled, so larger buffers from acquire are simply
        // dropped.
        if (poolSize.get() < MAX_POOLED_BUFFERS && buffer.capacity() == BUFFER_SIZE) {
            buffer.clear()
            if (pool.offer(buffer)) {
                poolSize.incrementAndGet()
            }
        }
    }
}
