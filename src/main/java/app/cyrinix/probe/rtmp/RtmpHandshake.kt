package app.cyrinix.probe.rtmp

import java.io.InputStream
import java.io.OutputStream
import kotlin.random.Random

/**
 * Implementação do handshake RTMP "simple" (sem a variante encriptada).
 *
 * Sequência esperada (RTMP 1.0):
 *  1. Cliente envia C0 + C1 (1537 bytes).
 *  2. Servidor responde S0 + S1 + S2 (1 + 1536 + 1536 bytes).
 *  3. Cliente envia C2 (1536 bytes, eco de S1).
 *
 * O processo é orquestrado dentro de [perform] que bloqueia o thread
 * chamador. A versão é fixada em `3`.
 */
internal object RtmpHandshake {
    const val RTMP_VERSION: Byte = 3
    const val HANDSHAKE_SIZE = 1536

    fun perform(
        input: InputStream,
        output: OutputStream,
        randomSource: (ByteArray) -> Unit = { Random.nextBytes(it) },
    ) {
        // read() returns -1 at EOF, which also fails this check.
        val c0 = input.read()
        check(c0 == RTMP_VERSION.toInt()) {
            "Versão RTMP inválida: $c0 (esperado $RTMP_VERSION)"
        }
        val c1 = ByteArray(HANDSHAKE_SIZE)
        readFully(input, c1)

        val s0s1s2 = ByteArray(1 + HANDSHAKE_SIZE + HANDSHAKE_SIZE)
        s0s1s2[0] = RTMP_VERSION
        val randomPayload = ByteArray(HANDSHAKE_SIZE - 8)
        randomSource(randomPayload)
        // Offset 9 skips S0 and S1's first 8 bytes, which stay zero. Random bytes fill the other
        // 1528.
        System.arraycopy(randomPayload, 0, s0s1s2, 1 + 8, randomPayload.size)
        // S2 echoes C1 byte for byte.
        System.arraycopy(c1, 0, s0s1s2, 1 + HANDSHAKE_SIZE, HANDSHAKE_SIZE)
        output.write(s0s1s2)
        output.flush()

        val c2 = ByteArray(HANDSHAKE_SIZE)
        readFully(input, c2)
        // O conteúdo de C2 não é validado; basta ter o tamanho certo.
    }

    private fun readFully(input: InputStream, buffer: ByteArray) {
        var offset = 0
        while (offset < buffer.size) {
            // read may return fewer bytes than asked, so loop until the buffer is full.
            val read = input.read(buffer, offset, buffer.size - offset)
            if (read == -1) throw IllegalStateException("EOF inesperado no handshake RTMP")
            offset += read
        }
    }
}
