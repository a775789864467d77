package app.mesh.ui

import net.almelix.mesh.config.ChazConfig

/** The Join Network dialog's settings update: network name, subnet octets, node octet and passphrase. */
class ProfileNameUpdate(
    val identifier: Int,
    val type: Int,
    val playType: Int,
    val name: String,
    val with: String,
) : (ChazConfig) -> ChazConfig {
    override fun invoke(update: ChazConfig): ChazConfig = update.copy(
        networkName = name, networkSecondOctet = identifier, networkThirdOctet = type,
        nodeLastOctet = playType, networkPassphrase = with,
    )
}
