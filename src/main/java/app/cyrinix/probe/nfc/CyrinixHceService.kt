package app.cyrinix.probe.nfc

import android.nfc.cardemulation.HostApduService
import android.os.Bundle
import java.util.Arrays

/**
 * CyrinixHceService: Host Card Emulation de uma Type 4 Tag.
 * Responde aos comandos APDU SELECT e READ BINARY servindo o CC e o arquivo NDEF atual.
 */
class CyrinixHceService : HostApduService() {

    companion object {
        // Respostas de Status NFC (APDU)
        private val STATUS_SUCCESS = byteArrayOf(0x90.toByte(), 0x00.toByte())
        private val STATUS_FAILED = byteArrayOf(0x6F.toByte(), 0x00.toByte())
        private val STATUS_FILE_NOT_FOUND = byteArrayOf(0x6A.toByte(), 0x82.toByte())
        private val STATUS_INVALID_OFFSET = byteArrayOf(0x6A.toByte(), 0x86.toByte())
        private val STATUS_INS_NOT_SUPPORTED = byteArrayOf(0x6D.toByte(), 0x00.toByte())

        // AID da Aplicação Type 4 Tag (D2760000850101)
        private val AID_TYPE_4_TAG = byteArrayOf(
            0xD2.toByte(), 0x76.toByte(), 0x00.toByte(), 0x00.toByte(), 0x85.toByte(), 0x01.toByte(), 0x01.toByte()
        )

        // Capability Container File (CCEFile): Indica arquivo NDEF E104 com até 1024 bytes (0x0400), somente leitura
        private val CC_FILE = byteArrayOf(
            0x00.toByte(), 0x0F.toByte(), 0x20.toByte(), 0x00.toByte(), 0xFF.toByte(),
            0x00.toByte(), 0xFF.toByte(), 0x04.toByte(), 0x06.toByte(), 0xE1.toByte(),
            0x04.toByte(), 0x04.toByte(), 0x00.toByte(), 0x00.toByte(), 0xFF.toByte()
        )

        // Configuração atual dinâmica do Payload NDEF (a ser inicializada com Empty Tag ou Session Payload)
        @Volatile
        private var dynamicNdefFile: ByteArray = NdefPayloadBuilder.buildEmptyTagFile()

        /**
         * Injeta dinamicamente uma nova sessão tática sem reiniciar o serviço HCE.
         */
        fun updateSession(payload: NdefPayloadBuilder.SessionPayload) {
            // @Volatile makes the new array visible to the thread serving APDUs. A swap takes
            // effect from the next READ BINARY.
            dynamicNdefFile = NdefPayloadBuilder.buildType4TagFile(payload)
        }

        /**
         * Injeta dinamicamente bytes NDEF crus customizados.
         */
        fun updateNdefFile(rawFileBytes: ByteArray) {
            // The array is stored without copying, so later changes by the caller reach what
            // readers get.
            dynamicNdefFile = rawFileBytes
        }

        /**
         * Recupera o payload HCE no formato NDEF raw atualmente servindo NFC.
         */
        fun getCurrentPayload(): ByteArray {
            return dynamicNdefFile
        }
    }

    // Estado do fluxo de leitura do aparelho leitor
    private var selectedFile: SelectedFile = SelectedFile.NONE

    private enum class SelectedFile {
        NONE, CC, NDEF
    }

    override fun processCommandApdu(commandApdu: ByteArray?, extras: Bundle?): ByteArray {
        // Fewer than the four header bytes (CLA, INS, P1, P2) is answered with 6F00.
        if (commandApdu == null || commandApdu.size < 4) {
            return STATUS_FAILED
        }

        // CLA is read but never checked, so any class byte is accepted.
        val cla = commandApdu[0].toInt() and 0xFF
        val ins = commandApdu[1].toInt() and 0xFF
        val p1 = commandApdu[2].toInt() and 0xFF
        val p2 = commandApdu[3].toInt() and 0xFF

        // Roteamento por INS
        if (ins == 0xA4) { // SELECT COMMAND
            return handleSelectCommand(commandApdu, p1, p2)
        }

        if (ins == 0xB0) { // READ BINARY COMMAND
            return handleReadBinaryCommand(commandApdu, p1, p2)
        }

        return STATUS_INS_NOT_SUPPORTED
    }

    private fun handleSelectCommand(command: ByteArray, p1: Int, p2: Int): ByteArray {
        // Seleção por AID (P1=0x04, P2=0x00)
        if (p1 == 0x04 && p2 == 0x00) {
            if (command.size >= 12) {
                // The AID follows the Lc byte at index 4. Only seven bytes are compared, so a
                // command shorter than 12 bytes falls through to 6A82.
                val aidInCommand = command.copyOfRange(5, 12)
                if (java.util.Arrays.equals(aidInCommand, AID_TYPE_4_TAG)) {
                    // With the file choice cleared, READ BINARY answers 6A82 until CC or NDEF is
                    // selected again.
                    selectedFile = SelectedFile.NONE // Reseta seleção de arquivo ao selecionar app
                    return STATUS_SUCCESS
                }
            }
            return STATUS_FILE_NOT_FOUND
        }

        // Seleção de Arquivo EF por File ID (P1=0x00, P2=0x0C ou 0x00)
        if (p1 == 0x00 && (p2 == 0x0C || p2 == 0x00)) {
            if (command.size >= 7) {
                // The two file ID bytes follow Lc at index 4.
                val fileId0 = command[5].toInt() and 0xFF
                val fileId1 = command[6].toInt() and 0xFF

                // Capability Container EF: 0xE103
                if (fileId0 == 0xE1 && fileId1 == 0x03) {
                    selectedFile = SelectedFile.CC
                    return STATUS_SUCCESS
                }
                // NDEF File EF: 0xE104
                else if (fileId0 == 0xE1 && fileId1 == 0x04) {
                    selectedFile = SelectedFile.NDEF
                    return STATUS_SUCCESS
                }
            }
            return STATUS_FILE_NOT_FOUND
        }

        return STATUS_FILE_NOT_FOUND
    }

    private fun handleReadBinaryCommand(command: ByteArray, p1: Int, p2: Int): ByteArray {
        // Example: P1=0x01 and P2=0x02 give offset 258.
        val offset = (p1 shl 8) or p2 // Endereço de início da leitura (2 bytes no cabeçalho APDU)
        
        // Tamanho de bytes requisitados no final do comando (byte 4, ou 256 se for 0x00)
        var requestedLength = if (command.size > 4) command[4].toInt() and 0xFF else 0xFF
        // Le 0x00 means 256 in a short APDU. A command with no fifth byte is read as asking for
        // 255.
        if (requestedLength == 0) {
            requestedLength = 256
        }

        val targetData: ByteArray = when (selectedFile) {
            SelectedFile.CC -> CC_FILE
            SelectedFile.NDEF -> dynamicNdefFile
            SelectedFile.NONE -> return STATUS_FILE_NOT_FOUND
        }

        // Valida bounds
        if (offset >= targetData.size) {
            // An offset equal to the file size is also rejected, so a reply never carries zero
            // data bytes.
            return STATUS_INVALID_OFFSET
        }

        // Calcula tamanho real que pode ser enviado
        val availableLength = targetData.size - offset
        // Example: a 300-byte NDEF file read at offset 256 with Le 255 sends 44 bytes, or 46 with
        // the status word.
        val bytesToSend = minOf(availableLength, requestedLength)

        // Constrói buffer com success status 0x9000
        val response = ByteArray(bytesToSend + 2)
        System.arraycopy(targetData, offset, response, 0, bytesToSend)
        response[bytesToSend] = 0x90.toByte() // SW1 da sucesso
        response[bytesToSend + 1] = 0x00.toByte() // SW2 da sucesso

        return response
    }

    override fun onDeactivated(reason: Int) {
        // After deactivation, a reader must select the application and a file again before
        // reading.
        selectedFile = SelectedFile.NONE
    }
}
