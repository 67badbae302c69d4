/*
 * Feeds an Annex B byte stream into the NAL parser in chunks of several sizes and checks that
 * units split on both 3- and 4-byte start codes. Bytes before the first start code are dropped.
 * The last unit is emitted only on flush, because no further start code closes it.
 */
package app.cyrinix.probe.client

import org.junit.Assert.assertEquals
import org.junit.Test

class AnnexBNaluParserTest {
    @Test
    fun splitsOnThreeAndFourByteStartCodesWhateverTheReadSizes() {
        // The first unit contains 0, 0, 3, which is not a start code and must stay inside the
        // unit.
        val nalus = listOf(listOf<Byte>(0x67, 1, 0, 0, 3, 2), listOf<Byte>(0x68, 5), listOf<Byte>(0x65, 9, 9, 9))
        val stream = listOf<Byte>(9, 0, 0, 0, 0, 1) + nalus[0] + listOf<Byte>(0, 0, 1) + nalus[1] + listOf<Byte>(0, 0, 0, 1) + nalus[2]
        for (readSize in listOf(stream.size, 1, 2, 3, 5)) {
            val got = mutableListOf<List<Byte>>()
            val parser = AnnexBNaluParser { got += it.toList() }
            val buf = ByteArray(64)
            // One 64-byte buffer is reused for every feed, so the parser must copy what it keeps.
            // Read sizes of 1, 2, 3 and 5 split start codes across feeds.
            stream.chunked(readSize).forEach { it.toByteArray().copyInto(buf); parser.feed(buf, it.size) }
            assertEquals(nalus.take(2), got)
            parser.flush()
            assertEquals(nalus, got)
        }
    }
}
