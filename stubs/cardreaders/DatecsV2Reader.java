// Stand-in for a Datecs V2 card reader as the phone's Bluetooth LE sees it: a peripheral with the
// reader's GATT service, whose PW characteristic says the reader is powered on (0x31), CN holds its
// connection value (and takes wake-up chains), TX takes containers from the phone and RX carries
// containers to it. A container is [0x11][flags: 0x80 encrypted][status:2][length:2][data][XOR].
// Plain data is a Crone frame; encrypted data is AES-CBC (zero IV) over [sequence:2][session:4]
// [frame length:2][frame][random padding][SHA-256 of all before it]. The reader was paired earlier:
// it holds the channel key. It answers the key check (2049, first data byte 1) with status 0 when
// the check value sent is its key's, and from then on takes and sends only encrypted containers.
// Inside, the Crone frames are answered as the V1 reader answers them (DatecsV1Reader); a container
// that fails its checksum, hash or key gets a container status 1.
// A reader not paired yet pairs in plain frames: its P-256 key for the phone's (2049), confirm values
// (2050) and nonces (2051) swapped, it checks the phone's confirm value, shows the six-digit code both
// sides derive (2052), and once the merchant accepts it on the reader (32932) it takes the channel key
// both derive from the shared secret when the phone's check value of it matches (2053).
package cardreaders;

import com.zalsavel.payments.android.bluetooth.Characteristic;
import com.zalsavel.payments.android.bluetooth.CharacteristicValueReader;
import com.zalsavel.payments.android.bluetooth.CharacteristicValueWriter;
import com.zalsavel.payments.android.bluetooth.Peripheral;
import com.zalsavel.payments.android.bluetooth.Service;
import com.zalsavel.payments.android.bluetooth.StreamableCharacteristic;
import com.zalsavel.payments.android.bluetooth.WritableCharacteristic;
import com.zalsavel.payments.android.core.DataChunk;
import com.zalsavel.payments.android.readers.vendors.datecs.ReaderV2TransportKt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.asn1.x9.ECNamedCurveTable;
import org.spongycastle.asn1.x9.X9ECParameters;
import org.spongycastle.crypto.digests.SHA256Digest;
import org.spongycastle.crypto.engines.AESEngine;
import org.spongycastle.crypto.generators.HKDFBytesGenerator;
import org.spongycastle.crypto.macs.CMac;
import org.spongycastle.crypto.params.HKDFParameters;
import org.spongycastle.crypto.params.KeyParameter;

public final class DatecsV2Reader implements Peripheral {
    public static final int START_PAIRING = 2049;
    private static final UUID PW = UUID.fromString("5aaa36f3-663e-55dd-fe3b-eea441abf1ae");
    private static final UUID RX = UUID.fromString("1fc1aa53-c454-cc24-2a76-e654afec4d9e");
    private static final UUID TX = UUID.fromString("c20de3bd-f3ef-40aa-314e-fab34daba1d4");
    private static final UUID CN = UUID.fromString("5e5314e2-2f7d-e430-550a-ff025e54feae");

    private final String address;
    private volatile SecretKeySpec key;
    private final CharacteristicValueWriter frames;
    private final LinkedBlockingQueue<byte[]> toPhone = new LinkedBlockingQueue<>();
    private final List<byte[]> received = Collections.synchronizedList(new ArrayList<>());
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private final SecureRandom random = new SecureRandom();
    private volatile boolean keyChecked;
    private static final X9ECParameters CURVE = ECNamedCurveTable.getByName("prime256v1");
    private final java.math.BigInteger privateKey = new java.math.BigInteger(255, random);
    private final byte[] nonce = new byte[16];
    private byte[] phoneKey;
    private byte[] phoneConfirm;
    private byte[] phoneNonce;
    private volatile String code;

    /** A reader not paired yet, in pairing mode. */
    public DatecsV2Reader(String address, long serial) throws IOException {
        this(address, serial, null);
    }

    public DatecsV2Reader(String address, long serial, byte[] key) throws IOException {
        this.address = address;
        this.key = key == null ? null : new SecretKeySpec(key, "AES");
        random.nextBytes(nonce);
        Characteristic spp = new DatecsV1Reader(address, serial).getServices().get(0).getCharacteristics().get(0);
        frames = ((WritableCharacteristic) spp).newWriter();
        CharacteristicValueReader answers = ((StreamableCharacteristic) spp).newReader();
        Thread pump = new Thread(() -> {
            try {
                for (DataChunk frame; (frame = answers.read()) != null; ) toPhone.add(container(frame.copyOfRange(0, frame.getSize()), true, 0));
            } catch (IOException ignored) {
            }
        }, "datecs-v2-frames");
        pump.setDaemon(true);
        pump.start();
    }

    @Override
    public String getAddress() {
        return address;
    }

    /** The code the reader shows while pairing, once it has one. */
    public String shownCode() {
        return code;
    }

    /** The merchant accepts the code on the reader. */
    public void acceptCode() {
        toPhone.add(container(DatecsV1Reader.frame(0, 32932, 0, new byte[0]), false, 0));
    }

    /** The Crone frames the phone has sent so far, decrypted. */
    public List<byte[]> received() {
        return new ArrayList<>(received);
    }

    @Override
    public List<Service> getServices() {
        List<Characteristic> characteristics = Arrays.asList(
                new Pipe(PW, () -> queueOf(new byte[]{0x31}), data -> { }),
                new Pipe(CN, () -> queueOf(new byte[]{1}), data -> { }),
                new Pipe(RX, () -> toPhone, data -> { }),
                new Pipe(TX, LinkedBlockingQueue::new, this::fromPhone));
        return Collections.singletonList(new Service() {
            @Override public UUID getUuid() { return ReaderV2TransportKt.getDATECS_V2_MAIN_SERVICE_UUID(); }
            @Override public List<Characteristic> getCharacteristics() { return characteristics; }
            @Override public void close() { }
        });
    }

    private static BlockingQueue<byte[]> queueOf(byte[] value) {
        return new LinkedBlockingQueue<>(Collections.singletonList(value));
    }

    private synchronized void fromPhone(byte[] bytes) {
        pending.write(bytes, 0, bytes.length);
        byte[] buffer = pending.toByteArray();
        int start = 0;
        while (buffer.length - start >= 6) {
            int size = ((buffer[start + 4] & 0xff) << 8) | (buffer[start + 5] & 0xff);
            if (buffer.length - start < size + 7) break;
            answer(Arrays.copyOfRange(buffer, start, start + size + 7));
            start += size + 7;
        }
        pending.reset();
        pending.write(buffer, start, buffer.length - start);
    }

    private void answer(byte[] container) {
        int size = container.length - 7;
        boolean encrypted = (container[1] & 0x80) != 0;
        byte[] frame;
        if (checksum(container, container.length - 1) != container[container.length - 1] || encrypted != keyChecked) {
            frame = null;
        } else if (encrypted) {
            System.arraycopy(cipher(Cipher.DECRYPT_MODE, container, 6, size), 0, container, 6, size);
            boolean hashed = Arrays.equals(sha256(container, container.length - 33), Arrays.copyOfRange(container, container.length - 33, container.length - 1));
            frame = hashed ? Arrays.copyOfRange(container, 14, 14 + (((container[12] & 0xff) << 8) | (container[13] & 0xff))) : null;
        } else {
            frame = Arrays.copyOfRange(container, 6, 6 + size);
        }
        if (frame == null) {
            toPhone.add(container(new byte[0], false, 1));
            return;
        }
        received.add(frame);
        int command = ((frame[1] & 0xff) << 8) | (frame[2] & 0xff);
        if (command == START_PAIRING && frame[6] == 1) {
            // The key check: [1][1][length][check value].
            keyChecked = Arrays.equals(Arrays.copyOfRange(frame, 9, 9 + frame[8]), checkValue());
            toPhone.add(container(DatecsV1Reader.frame(frame[0], command, keyChecked ? 0 : 1, new byte[0]), false, 0));
        } else if (command >= START_PAIRING && command <= START_PAIRING + 4 && !keyChecked) {
            byte[] data = Arrays.copyOfRange(frame, 6, 6 + ((frame[4] & 0xff) << 8 | frame[5] & 0xff));
            byte[] answer = new byte[0];
            int status = 0;
            byte[] ourKey = CURVE.getG().multiply(privateKey).getEncoded(true);
            if (command == START_PAIRING) {
                // [0][1][length][the phone's compressed public key]: ours goes back the same way.
                phoneKey = Arrays.copyOfRange(data, 3, 3 + data[2]);
                answer = new byte[ourKey.length + 2];
                answer[0] = 1;
                answer[1] = (byte) ourKey.length;
                System.arraycopy(ourKey, 0, answer, 2, ourKey.length);
            } else if (command == START_PAIRING + 1) {
                phoneConfirm = data;
                answer = cmac(nonce, x(ourKey), x(phoneKey), new byte[1]);
            } else if (command == START_PAIRING + 2) {
                phoneNonce = data;
                status = Arrays.equals(phoneConfirm, cmac(phoneNonce, x(phoneKey), x(ourKey), new byte[1])) ? 0 : 1;
                answer = nonce;
            } else if (command == START_PAIRING + 3) {
                byte[] digest = cmac(phoneNonce, x(phoneKey), x(ourKey), nonce);
                long value = (digest[12] & 0xffL) << 24 | (digest[13] & 0xffL) << 16 | (digest[14] & 0xff) << 8 | (digest[15] & 0xff);
                code = String.format("%06d", value % 1000000);
            } else {
                // [status][3][check value of the channel key]
                byte[] secret = CURVE.getCurve().decodePoint(phoneKey).multiply(privateKey).normalize().getAffineXCoord().getEncoded();
                byte[] channelKey = new byte[32];
                HKDFBytesGenerator hkdf = new HKDFBytesGenerator(new SHA256Digest());
                hkdf.init(new HKDFParameters(secret, new byte[0], new byte[]{0x45, 0x4E, 0x43}));
                hkdf.generateBytes(channelKey, 0, 32);
                key = new SecretKeySpec(channelKey, "AES");
                status = data[0] == 0 && Arrays.equals(Arrays.copyOfRange(data, 2, 5), checkValue()) ? 0 : 1;
            }
            toPhone.add(container(DatecsV1Reader.frame(frame[0], command, status, answer), false, 0));
            keyChecked = command == START_PAIRING + 4 && status == 0;
        } else {
            try {
                frames.write(DataChunk.Companion.wrap(frame, 0, frame.length));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private byte[] container(byte[] frame, boolean encrypt, int status) {
        int size = encrypt ? (frame.length + 40) / 16 * 16 + 16 : frame.length;
        byte[] container = new byte[size + 7];
        random.nextBytes(container);
        container[0] = 0x11;
        container[1] = (byte) (encrypt ? 0x80 : 0);
        container[2] = (byte) (status >> 8);
        container[3] = (byte) status;
        container[4] = (byte) (size >> 8);
        container[5] = (byte) size;
        if (encrypt) {
            container[6] = 0;
            container[7] = frame[0];
            Arrays.fill(container, 8, 12, (byte) 0);
            container[12] = (byte) (frame.length >> 8);
            container[13] = (byte) frame.length;
            System.arraycopy(frame, 0, container, 14, frame.length);
            System.arraycopy(sha256(container, container.length - 33), 0, container, container.length - 33, 32);
            System.arraycopy(cipher(Cipher.ENCRYPT_MODE, container, 6, size), 0, container, 6, size);
        } else {
            System.arraycopy(frame, 0, container, 6, frame.length);
        }
        container[container.length - 1] = checksum(container, container.length - 1);
        return container;
    }

    private static byte[] x(byte[] compressedKey) {
        return Arrays.copyOfRange(compressedKey, 1, compressedKey.length);
    }

    private static byte[] cmac(byte[] key, byte[]... parts) {
        CMac cmac = new CMac(new AESEngine());
        cmac.init(new KeyParameter(key));
        for (byte[] part : parts) cmac.update(part, 0, part.length);
        byte[] mac = new byte[cmac.getMacSize()];
        cmac.doFinal(mac, 0);
        return mac;
    }

    private static byte checksum(byte[] bytes, int length) {
        byte checksum = 0;
        for (int i = 0; i < length; i++) checksum ^= bytes[i];
        return checksum;
    }

    private byte[] checkValue() {
        return Arrays.copyOf(cipher(Cipher.ENCRYPT_MODE, new byte[16], 0, 16), 3);
    }

    private byte[] cipher(int mode, byte[] data, int offset, int length) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(mode, key, new IvParameterSpec(new byte[16]));
            return cipher.doFinal(data, offset, length);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] sha256(byte[] data, int length) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(data, 0, length);
            return digest.digest();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A characteristic: each reader takes the values of its queue until it is closed; writes go to the sink. */
    private static final class Pipe implements StreamableCharacteristic, WritableCharacteristic {
        private final UUID uuid;
        private final Supplier<BlockingQueue<byte[]>> values;
        private final Consumer<byte[]> sink;

        Pipe(UUID uuid, Supplier<BlockingQueue<byte[]>> values, Consumer<byte[]> sink) {
            this.uuid = uuid;
            this.values = values;
            this.sink = sink;
        }

        @Override
        public UUID getUuid() {
            return uuid;
        }

        @Override
        public CharacteristicValueReader newReader() {
            BlockingQueue<byte[]> queue = values.get();
            return new CharacteristicValueReader() {
                private volatile boolean closed;

                @Override
                public DataChunk read() {
                    try {
                        while (!closed) {
                            byte[] next = queue.poll(50, TimeUnit.MILLISECONDS);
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
                    sink.accept(data.copyOfRange(0, data.getSize()));
                }

                @Override
                public void close() {
                }
            };
        }

        @Override
        public void close() {
        }
    }
}
