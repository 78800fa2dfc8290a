/*
 * Sealed, so a when over it must handle the default relays, a caller-supplied list of URLs, and no
 * relay.
 */
package app.beltera.iroh

/**
 * Choice of relay mode.
 */
sealed class RelayModeOption {
    data object Default : RelayModeOption()

    /**
     * Use the given relay server URLs.
     */
    data class Custom(val urls: List<String>) : RelayModeOption()

    /**
     * Don't use a relay server at all.
     */
    data object Disabled : RelayModeOption()
}
