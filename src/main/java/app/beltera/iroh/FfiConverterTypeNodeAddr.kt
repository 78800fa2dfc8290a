/*
 * Converts a NodeAddr to and from a byte buffer as three fields in a fixed order: the node id
 * string, the optional relay URL, then the list of direct addresses.
 */
package app.beltera.iroh

object FfiConverterTypeNodeAddr: FfiConverterRustBuffer<NodeAddr> {
  override fun read(buf: ByteBuffer): NodeAddr {
    return NodeAddr(
      FfiConverterString.read(buf),
      FfiConverterOptionalString.read(buf),
      FfiConverterSequenceString.read(buf),
    )
  }

  override fun allocationSize(value: NodeAddr): ULong = (
      FfiConverterString.allocationSize(value.nodeId) +
      FfiConverterOptionalString.allocationSize(value.relayUrl) +
      FfiConverterSequenceString.allocationSize(value.directAddresses)
  )

  /**
   * The write order must match read, because the fields are read back by position with no tags.
   */
  override fun write(value: NodeAddr, buf: ByteBuffer) {
        FfiConverterString.write(value.nodeId, buf)
        FfiConverterOptionalString.write(value.relayUrl, buf)
        FfiConverterSequenceString.write(value.directAddresses, buf)
  }
}
