package app.cyrinix.probe.update

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * Utilitário para cálculo e verificação de hashes SHA-256 de ficheiros, streams e arrays de bytes.
 */
object Sha256Verifier {

    private const val BUFFER_SIZE = 8192

    /**
     * Calcula o hash SHA-256 de um ficheiro local em formato hexadecimal.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun computeSha256(file: File): String {
        // A missing or unreadable file raises IllegalArgumentException rather than IOException,
        // and verify turns either one into false.
        if (!file.exists() || !file.canRead()) {
            throw IllegalArgumentException("Arquivo não acessível: ${file.absolutePath}")
        }
        FileInputStream(file).use { fis ->
            return computeSha256(fis)
        }
    }

    /**
     * Calcula o hash SHA-256 de um fluxo de entrada (stream) em chunks para baixo consumo de memória.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun computeSha256(inputStream: InputStream): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(BUFFER_SIZE)
        var bytesRead: Int
        // A single read may fill only part of the buffer, so only bytesRead bytes go to the
        // digest. A return of -1 ends the loop.
        while (inputStream.read(buffer).also { bytesRead = it } != -1) {
            digest.update(buffer, 0, bytesRead)
        }
        val hashBytes = digest.digest()
        return bytesToHex(hashBytes)
    }

    /**
     * Calcula o hash SHA-256 de um array de bytes em memória.
     */
    @Throws(NoSuchAlgorithmException::class)
    fun computeSha256(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val hashBytes = digest.digest(bytes)
        return bytesToHex(hashBytes)
    }

    /**
     * Verifica se o hash SHA-256 de um ficheiro local coincide exatamente com o esperado.
     * Comparação feita de forma segura contra timing attacks.
     */
    fun verify(file: File, expectedSha256Hex: String): Boolean {
        return try {
            val actual = computeSha256(file).lowercase()
            // Surrounding whitespace and uppercase hex in the expected value are accepted. The
            // computed hex is always lowercase.
            val expected = expectedSha256Hex.trim().lowercase()
            constantTimeEquals(actual, expected)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Verifica se o hash SHA-256 de um array de bytes coincide exatamente com o esperado.
     */
    fun verify(bytes: ByteArray, expectedSha256Hex: String): Boolean {
        return try {
            val actual = computeSha256(bytes).lowercase()
            val expected = expectedSha256Hex.trim().lowercase()
            constantTimeEquals(actual, expected)
        } catch (e: Exception) {
            false
        }
    }

    private fun bytesToHex(bytes: ByteArray): String {
        val sb = StringBuilder(bytes.size * 2)
        for (byte in bytes) {
            // Masking with 0xff maps negative bytes into 0..255, so each byte becomes exactly two
            // hex digits. The 32 digest bytes give 64 characters.
            sb.append(String.format("%02x", byte.toInt() and 0xff))
        }
        return sb.toString()
    }

    private fun constantTimeEquals(a: String, b: String): Boolean {
        // Strings of different length return at once, and only equal-length strings are compared
        // character by character.
        if (a.length != b.length) {
            return false
        }
        var result = 0
        for (i in 0 until a.length) {
            // The OR of the XORs stays zero only if every position matches. The loop visits all
            // positions even after a mismatch.
            result = result or (a[i].code xor b[i].code)
        }
        return result == 0
    }
}
