package app.mesh.ui

import net.almelix.mesh.config.ChazConfig

/** The Join Network dialog's settings update: network name, subnet octets, node octet and passphrase. */
class ProfileNameUpdate(
    val secondOctet: Int,
    val thirdOctet: Int,
    val nodeLastOctet: Int,
    val networkName: String,
    val passphrase: String,
) : (ChazConfig) -> ChazConfig {
    override fun invoke(config: ChazConfig): ChazConfig = config.copy(
        networkName = networkName, networkSecondOctet = secondOctet, networkThirdOctet = thirdOctet,
        nodeLastOctet = nodeLastOctet, networkPassphrase = passphrase,
    )
}
