// Stand-in for a glucose sensor's NFC tag (the device): an ISO 15693 (NfcV) tag whose memory is
// the bytes a caller sets. It answers the commands a reader sends through the platform's NfcV, as
// the phone's NFC service would: the manufacturer's custom commands 0xA1 (patch info), 0xB0 (read
// one 8-byte block) and 0xB3 (read several blocks), each with the IC manufacturer code 0x07.
// tag() makes the android.nfc.Tag to hand to the code (in an intent or to a ReaderCallback).
// Under Robolectric, NfcV.connect()/close() are shadowed and never reach the tag service, while
// transceive() is real and wants the Tag connected to NfcV: so tag() hands the Tag out connected.
// A test also needs an NfcAdapter: ShadowNfcAdapter.setNfcHardwareExists(true) and the
// android.hardware.nfc system feature.
package stubs.nfc

import android.nfc.INfcTag
import android.nfc.Tag
import android.nfc.TransceiveResult
import android.nfc.tech.TagTechnology
import android.os.Bundle

/**
 * Keeps the given memory and patch info, answers each transceive from them while logging the
 * command, and refuses everything once inRange is false.
 */
class SensorTag(
    /** The tag's UID as Android reports it (least significant byte first, 0xE0 last). */
    val uid: ByteArray,
    /** The sensor's memory, 8 bytes per block. */
    @Volatile var memory: ByteArray,
    /** What 0xA1 answers with; null: the sensor does not know the command. */
    @Volatile var patchInfo: ByteArray? = null,
) : INfcTag.Default() {

    /** False: the tag is out of the phone's range, so nothing it is sent gets an answer. */
    @Volatile var inRange = true

    /** The commands the tag was sent, in order. */
    val received: MutableList<ByteArray> = java.util.Collections.synchronizedList(ArrayList())

    fun tag(): Tag = Tag(uid, intArrayOf(TagTechnology.NFC_V), arrayOf(Bundle()), HANDLE, COOKIE, this)
        .apply { setConnectedTechnology(TagTechnology.NFC_V) }

    override fun connect(nativeHandle: Int, technology: Int): Int =
        if (inRange && technology == TagTechnology.NFC_V) SUCCESS else ERROR_IO

    override fun reconnect(nativeHandle: Int): Int = if (inRange) SUCCESS else ERROR_IO

    override fun isPresent(nativeHandle: Int): Boolean = inRange

    override fun isTagUpToDate(cookie: Long): Boolean = cookie == COOKIE

    /**
     * The technology argument is ignored: every technology gets 253, the limit Android reports for
     * NfcV.
     */
    override fun getMaxTransceiveLength(technology: Int): Int = 253

    /**
     * The native handle and the raw flag are ignored, so a command sent with any handle reaches
     * the tag.
     */
    override fun transceive(nativeHandle: Int, data: ByteArray, raw: Boolean): TransceiveResult {
        if (!inRange) return TransceiveResult(TransceiveResult.RESULT_TAGLOST, null)
        received.add(data.copyOf())
        val answer = answer(data) ?: return TransceiveResult(TransceiveResult.RESULT_FAILURE, null)
        return TransceiveResult(TransceiveResult.RESULT_SUCCESS, answer)
    }

    /** The reply to one command: a flags byte (0 = fine) and the data; null: no reply (a timeout). */
    private fun answer(cmd: ByteArray): ByteArray? {
        if (cmd.size < 3) return null
        val code = cmd[1].toInt() and 0xFF
        // Custom commands carry the IC manufacturer's code; a tag ignores another maker's.
        if (cmd[2] != MANUFACTURER) return null
        return when (code) {
            0xA1 -> patchInfo?.let { byteArrayOf(0) + it } ?: error(0x01)
            0xB0 -> if (cmd.size < 5) error(0x0F) else blocks(address(cmd), 1)
            0xB3 -> if (cmd.size < 6) error(0x0F) else blocks(address(cmd), (cmd[5].toInt() and 0xFF) + 1)
            else -> error(0x01)
        }
    }

    private fun address(cmd: ByteArray) = (cmd[3].toInt() and 0xFF) or ((cmd[4].toInt() and 0xFF) shl 8)

    private fun blocks(first: Int, count: Int): ByteArray {
        val mem = memory
        if ((first + count) * BLOCK > mem.size) return error(0x10)
        return byteArrayOf(0) + mem.copyOfRange(first * BLOCK, (first + count) * BLOCK)
    }

    /** An ISO 15693 error reply: the error flag and the error code (0x01 unknown command, 0x0F
     * malformed, 0x10 block not available). */
    private fun error(code: Int) = byteArrayOf(1, code.toByte())

    private companion object {
        const val MANUFACTURER: Byte = 0x07
        const val BLOCK = 8
        const val HANDLE = 1
        const val COOKIE = 0x5EA5L
        const val SUCCESS = 0
        const val ERROR_IO = -1
    }
}
