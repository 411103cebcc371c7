package com.caltania.cmod.feature.stores.steam.statsgen

import java.nio.ByteBuffer
import java.nio.ByteOrder

/** An achievement of a game, as its stats schema describes it, and whether the user unlocked it. */
data class Achievement(
    val name: String,
    val displayName: String,
    val description: String,
    val hidden: Boolean,
    val icon: String,
    val iconGray: String,
    val unlocked: Boolean,
) {
    companion object {
        /**
         * The achievements of a binary KeyValues stats schema: each bit of a stat of type 4 is one,
         * unlocked when that bit of the stat's value ([statValue] of its id) is set.
         */
        fun fromSchema(schema: ByteArray, statValue: (Int) -> Int): List<Achievement> {
            val root = readKeyValues(ByteBuffer.wrap(schema).order(ByteOrder.LITTLE_ENDIAN))
            val stats = root.values.filterIsInstance<Map<*, *>>().firstOrNull()?.get("stats") as? Map<*, *> ?: return emptyList()
            return stats.entries.flatMap { (statId, stat) ->
                stat as Map<*, *>
                if (stat["type"]?.toString() != "4") return@flatMap emptyList()
                val value = statValue(statId.toString().toInt())
                (stat["bits"] as? Map<*, *>).orEmpty().values.map { b ->
                    b as Map<*, *>
                    val display = b["display"] as? Map<*, *> ?: emptyMap<String, Any>()
                    fun text(key: String) = (display[key] as? Map<*, *>)?.get("english")?.toString() ?: display[key]?.toString().orEmpty()
                    Achievement(
                        name = b["name"].toString(),
                        displayName = text("name"),
                        description = text("desc"),
                        hidden = display["hidden"]?.toString() == "1",
                        icon = display["icon"]?.toString().orEmpty(),
                        iconGray = display["icon_gray"]?.toString().orEmpty(),
                        unlocked = (value shr b["bit"].toString().toInt()) and 1 == 1,
                    )
                }
            }
        }

        private fun readString(buf: ByteBuffer): String {
            val start = buf.position()
            while (buf.get() != 0.toByte()) Unit
            return String(buf.array(), start, buf.position() - start - 1, Charsets.UTF_8)
        }

        /** One level of binary KeyValues: strings, ints, floats, 64-bit ints and nested levels, up to its end marker. */
        private fun readKeyValues(buf: ByteBuffer): Map<String, Any> {
            val out = LinkedHashMap<String, Any>()
            while (buf.hasRemaining()) {
                val type = buf.get().toInt()
                if (type == 8 || type == 11) break
                val key = readString(buf)
                out[key] = when (type) {
                    0 -> readKeyValues(buf)
                    1 -> readString(buf)
                    2, 4, 6 -> buf.int
                    3 -> buf.float
                    7, 10 -> buf.long
                    else -> error("KeyValues type $type")
                }
            }
            return out
        }
    }
}
