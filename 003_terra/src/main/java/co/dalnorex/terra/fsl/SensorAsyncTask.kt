package co.dalnorex.terra.fsl

import android.nfc.TagLostException
import android.nfc.tech.NfcV
import java.io.IOException

/**
 * Tries at most 50 times and returns null if every attempt fails. A lost tag triggers a reconnect
 * before the next try.
 */
fun NfcV.transceiveUntilResponse(cmd: ByteArray): ByteArray? {
    var retries = 50
    var res: ByteArray? = null
    while (retries > 0) {
        try {
            res = this.transceive(cmd)
            break
        } catch (e: TagLostException) {
            // tag out of range, retry, no need to idle
            retries--
            this.tryConnect()
        } catch (e: IOException) {
            // tag out of range, retry, no need to idle
            retries--
        }
    }
    return res
}

/**
 * Gives up silently after 50 failed attempts.
 */
fun NfcV.tryConnect() {
    var retries = 50
    while (retries > 0) {
        try {
            this.connect()
            break
        } catch (e: IOException) {
            // tag out of range, retry, no need to idle
            retries--
        }
    }
}

private fun NfcV.readBlocks(
    manufacturerTag: Byte, startBlock: Int, blockCount: Int, requesting: Int = 3
): ByteArray {
    var remaining = blockCount
    var data = byteArrayOf()
    var cmd: ByteArray
    var requesting_ = requesting
    while (remaining > 0) {
        // Each block adds 8 bytes. With startBlock 3 and 24 bytes read, the next block is 6.
        val blockToRead = startBlock + data.size / 8
        cmd = if (requesting_ == 1) {
            byteArrayOf(
                0x02.toByte(),
                0xB0.toByte(),
                manufacturerTag,
                (blockToRead and 0xFF).toByte(),
                (blockToRead shr 8).toByte()
            )
        } else {
            byteArrayOf(
                0x02.toByte(),
                0xB3.toByte(),
                manufacturerTag,
                (blockToRead and 0xFF).toByte(),
                (blockToRead shr 8).toByte(),
                (requesting_ - 1).toByte()
            )
        }
        var res = this.transceiveUntilResponse(cmd)
        if (res == null) {
            // A failed read becomes zeros of the expected length (status byte plus 8 per block),
            // so later block offsets stay aligned.
            res = byteArrayOf(*ByteArray(requesting_ * 8 + 1))
        }
        data += res.slice(1 until res.size)
        remaining -= requesting_
        // Shrinks the final request. With blockCount 7 and requesting 3, the requests are 3, 3,
        // then 1.
        if (remaining != 0 && remaining < requesting_) {
            requesting_ = remaining
        }
    }
    return data
}
