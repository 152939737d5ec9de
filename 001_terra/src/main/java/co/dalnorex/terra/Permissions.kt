/*
 * Lists permission kinds, with a decoder that turns a string of '0'/'1' flags into the permissions
 * set at known positions.
 */
package co.dalnorex.terra

public enum class Permissions {
    DAILY,
    BODY,
    SLEEP,
    ACTIVITY,
    ATHLETE,
    NUTRITION;

    public companion object{
        /**
         * For example "101110" sets indices 0, 2, 3 and 4, giving NUTRITION, SLEEP, DAILY and
         * BODY; characters past index 5 and at index 1 add nothing.
         */
        public fun fromScopes(scopes: String): Set<Permissions> {
            val permissionSet = mutableSetOf<Permissions>()

            scopes.forEachIndexed { idx, value ->
                val permission = if (value == '1') mapping[idx] else null
                if (permission != null) {
                    permissionSet.add(permission)
                }
            }

            return permissionSet
        }

        private val mapping = hashMapOf(
            0 to NUTRITION,
            1 to null,
            2 to SLEEP,
            3 to DAILY,
            4 to BODY,
            5 to ACTIVITY,
        )
    }
}
