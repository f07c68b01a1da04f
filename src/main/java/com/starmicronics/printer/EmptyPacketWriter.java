/*
 * Static helpers that append one, two or three new zero-length byte arrays to the caller's command
 * list. addEmptyPacket and addEmptySegment do the same thing. These arrays add no bytes when the
 * chunks are joined.
 */
package com.starmicronics.printer;

import java.util.List;

/**
 * Utility helpers that append zero-length packets to a command list.
 */
class EmptyPacketWriter {
    static void addEmptyPacket(List<byte[]> commands) {
        commands.add(new byte[] {});
    }

    static void addEmptySegment(List<byte[]> commands) {
        commands.add(new byte[] {});
    }

    static void addThreeEmptyPackets(List<byte[]> commands) {
        commands.add(new byte[] {});
        commands.add(new byte[] {});
        commands.add(new byte[] {});
    }

    static void addTwoEmptyPackets(List<byte[]> commands) {
        commands.add(new byte[] {});
        commands.add(new byte[] {});
    }
}
