// Stand-in for a Miura card reader as the phone's Bluetooth sees it: a bonded peripheral whose serial
// port (SPP) characteristic carries Miura frames [0x01][flags][length][APDU][XOR of all before].
// Each APDU the SDK writes is answered by its class and instruction, data then status 90 00:
// D0 02 the hardware (Contactless, Mag), D0 00 (soft reset) the serial and software versions,
// EE E0 the key status (tag DF AE 01), D0 62 the battery, DE D1 (start of a chip transaction) the
// card's online request; D0 60 the card status as an event (unsolicited, flag 0x40), at once or,
// with the events turned on, once the card is inserted; other commands (display text, the back-end's commands)
// with the status alone; DE C1 (start of a contactless transaction) is answered when the card is
// tapped, 300 ms later. The answers are TLV under root tag E1.
package cardreaders;

import com.zalsavel.payments.android.bluetooth.Characteristic;
import com.zalsavel.payments.android.bluetooth.CharacteristicValueReader;
import com.zalsavel.payments.android.bluetooth.CharacteristicValueWriter;
import com.zalsavel.payments.android.bluetooth.Peripheral;
import com.zalsavel.payments.android.bluetooth.Service;
import com.zalsavel.payments.android.bluetooth.StreamableCharacteristic;
import com.zalsavel.payments.android.bluetooth.WritableCharacteristic;
import com.zalsavel.payments.android.core.DataChunk;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class MiuraCardReader implements Peripheral {
    private final String address;
    private final String serial;
    private final LinkedBlockingQueue<byte[]> toPhone = new LinkedBlockingQueue<>();
    /** The APDUs the SDK has sent so far (frame header and checksum stripped). */
    public final List<byte[]> received = Collections.synchronizedList(new ArrayList<>());
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private volatile int keyStatus;
    private volatile boolean closed;
    private byte[] later;

    public MiuraCardReader(String address, String serial) {
        this.address = address;
        this.serial = serial;
    }

    /** The key status the reader reports (0x04: a valid key; 0x00: none). */
    public void setKeyStatus(int keyStatus) {
        this.keyStatus = keyStatus;
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public List<Service> getServices() {
        closed = false;
        return Collections.singletonList(new Service() {
            @Override public UUID getUuid() { return DatecsV1Reader.SPP; }
            @Override public List<Characteristic> getCharacteristics() { return Collections.singletonList(new Spp()); }
            @Override public void close() { closed = true; }
        });
    }

    private synchronized void fromPhone(byte[] bytes) {
        pending.write(bytes, 0, bytes.length);
        byte[] buffer = pending.toByteArray();
        int start = 0;
        while (buffer.length - start >= 3 && buffer.length - start >= (buffer[start + 2] & 0xff) + 4) {
            int size = buffer[start + 2] & 0xff;
            byte[] apdu = new byte[size];
            System.arraycopy(buffer, start + 3, apdu, 0, size);
            start += size + 4;
            received.add(apdu);
            byte[] answer = answer(apdu);
            byte[] out = answer[0] == 0x01 && answer[1] == 0x40 ? answer : frame(answer);
            if (((apdu[0] & 0xff) << 8 | (apdu[1] & 0xff)) == 0xDEC1) {
                // The contactless start is answered once a card is tapped, a moment later.
                new Thread(() -> {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException ignored) {
                    }
                    toPhone.add(out);
                }, "miura-card").start();
            } else {
                toPhone.add(out);
            }
            if (later != null) toPhone.add(later);
            later = null;
        }
        pending.reset();
        pending.write(buffer, start, buffer.length - start);
    }

    private byte[] answer(byte[] apdu) {
        int command = ((apdu[0] & 0xff) << 8) | (apdu[1] & 0xff);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        if (command == 0xD002) {
            byte[] contactless = concat(tlv(0xCD, ascii("Contactless")), tlv(0xDF7F, ascii("1")));
            byte[] mag = concat(tlv(0xCD, ascii("Mag")), tlv(0xDF7F, ascii("1")));
            data.writeBytes(tlv(0xE1, concat(tlv(0xED, contactless), tlv(0xED, mag))));
        } else if (command == 0xD000) {
            byte[] app = concat(tlv(0xCD, ascii("M000-MPI")), tlv(0xDF7F, ascii("1-45")));
            byte[] os = concat(tlv(0xCD, ascii("M000-OS")), tlv(0xDF7F, ascii("7-2")));
            data.writeBytes(tlv(0xE1, concat(tlv(0xDE, ascii(serial)), concat(tlv(0xEF, app), tlv(0xEF, os)))));
        } else if (command == 0xEEE0) {
            data.writeBytes(tlv(0xE1, tlv(0xDFAE01, new byte[]{(byte) keyStatus})));
        } else if (command == 0xD062) {
            data.writeBytes(tlv(0xE1, concat(tlv(0xDFA209, new byte[]{0}), tlv(0xDFA20A, new byte[]{80}))));
        } else if (command == 0xDED1) {
            // The chip asks to go online: its cryptogram request.
            data.writeBytes(tlv(0xE1, tlv(0xDF42, new byte[]{0x12, 0x34})));
        } else if (command == 0xD060) {
            // Card status: P1 bit 08 reports it at once, as an event only; bit 01 turns the events on, and
            // the customer inserts the card (tag C8, inserted bit).
            byte[] event = frame(concat(tlv(0xE1, tlv(0xC8, new byte[]{(byte) ((apdu[2] & 8) != 0 ? 0 : 1), 0})), new byte[]{(byte) 0x90, 0}));
            event[1] = 0x40;
            event[event.length - 1] ^= 0x40;
            if ((apdu[2] & 8) != 0) return event;
            later = event;
        }
        data.write(0x90);
        data.write(0x00);
        return data.toByteArray();
    }

    private static byte[] frame(byte[] data) {
        byte[] frame = new byte[data.length + 4];
        frame[0] = 0x01;
        frame[2] = (byte) data.length;
        System.arraycopy(data, 0, frame, 3, data.length);
        for (int i = 0; i < frame.length - 1; i++) frame[frame.length - 1] ^= frame[i];
        return frame;
    }

    private static byte[] tlv(int tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int shift = 16; shift >= 0; shift -= 8) if ((tag >> shift) != 0) out.write(tag >> shift);
        out.write(value.length);
        out.writeBytes(value);
        return out.toByteArray();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] both = new byte[a.length + b.length];
        System.arraycopy(a, 0, both, 0, a.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    private final class Spp implements StreamableCharacteristic, WritableCharacteristic {
        @Override
        public UUID getUuid() {
            return DatecsV1Reader.SPP;
        }

        @Override
        public CharacteristicValueReader newReader() {
            return new CharacteristicValueReader() {
                @Override
                public DataChunk read() {
                    try {
                        while (!closed) {
                            byte[] next = toPhone.poll(50, TimeUnit.MILLISECONDS);
                            if (next != null) return DataChunk.Companion.wrap(next, 0, next.length);
                        }
                    } catch (InterruptedException ignored) {
                    }
                    return null;
                }

                @Override
                public void close() {
                    closed = true;
                }
            };
        }

        @Override
        public CharacteristicValueWriter newWriter() {
            return new CharacteristicValueWriter() {
                @Override
                public void write(DataChunk data) {
                    fromPhone(data.copyOfRange(0, data.getSize()));
                }

                @Override
                public void close() {
                }
            };
        }

        @Override
        public void close() {
            closed = true;
        }
    }
}
