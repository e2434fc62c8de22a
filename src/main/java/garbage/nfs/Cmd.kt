/*
 * Maps each command to the Nairud value that identifies it. Most commands use their dashed name as
 * bytes, while ICB uses a fixed 64-byte array.
 */
package garbage.nfs

import d.nairud.Nairud

enum class Cmd {
    GET_FILE_INFO,

    GET_FILE,

    GET_TIME,

    ICB,

    GET_APP_FILE,

    GET_LATEST_APP_FILE_INFO,

    UPDATE_APP_PING;

    /**
     * The when covers all seven constants, so adding a constant without a branch will not compile.
     * Names become UTF-8 bytes, since toByteArray() without a charset uses UTF-8.
     */
    fun to_nairud(): Nairud {
        val bytes = when (this) {
            GET_FILE_INFO -> "get-file-info".toByteArray()
            GET_FILE -> "get-file".toByteArray()
            GET_TIME -> "get-time".toByteArray()
            // This command is identified by raw bytes instead of a name.
            ICB -> intArrayOf(
                178, 9, 127, 13, 216, 247, 217, 197,
                142, 190, 136, 15, 43, 218, 132, 41,
                74, 77, 247, 57, 214, 17, 84, 212,
                230, 71, 207, 93, 78, 69, 100, 210,
                229, 30, 113, 100, 164, 34, 219, 200,
                193, 75, 195, 46, 0, 96, 85, 17,
                64, 212, 246, 248, 156, 123, 175, 248,
                85, 34, 191, 7, 205, 128, 194, 83,
            ).map {
                // Values above 127 wrap to negative bytes with the same bit pattern, e.g. 178
                // becomes -78.
                it.toByte()
            }.toByteArray()
            GET_APP_FILE -> "get-app-file".toByteArray()
            GET_LATEST_APP_FILE_INFO -> "get-latest-app-file-info".toByteArray()
            UPDATE_APP_PING -> "update-app-ping".toByteArray()
        }

        return Nairud.from(bytes)
    }
}
