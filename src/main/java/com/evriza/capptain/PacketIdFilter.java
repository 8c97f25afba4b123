package com.evriza.capptain;

/**
 * Filters for packets with a particular packet ID.
 *
 */
public final class PacketIdFilter implements PacketFilter {

	private String packetId;

	/**
	 * Creates a new packet ID filter using the specified packet ID. The packet
	 * ID cannot be <tt>null</tt>.
	 *
	 * @param packetId the packet ID to filter for.
	 */
	public PacketIdFilter(String packetId) {
		// Rejecting null keeps accept from ever throwing on its own id. A packet with a null id
		// simply does not match.
		if (packetId == null) {
			throw new IllegalArgumentException("Packet ID cannot be null.");
		}
		this.packetId = packetId;
	}

	public final boolean accept(Packet packet) {
		return packetId.equals(packet.getPacketId());
	}

	@Override
	public final String toString() {
		return "PacketIDFilter by id: " + packetId;
	}
}
