// Stand-in for the relay server that feeds the app over UDP, written from the app's side of the
// protocol. Run: java stubs/relay/Relay.java REPEATERS [WAV] [--move PORT]
// REPEATERS: 24 lines, each a 24-character GPS record (DDMM.mmmm,N,DDDMM.mmmm,E) and a state 0 to 7,
// read afresh each second. WAV: 16-bit mono at 10 kHz, looped. To each client heard from in the last
// 5 seconds it sends each second the status packet of each group, every 2 seconds the GPS packet and,
// with audio, every 50 ms a 260-byte packet: a group's status and 500 samples as two IMA ADPCM blocks.
// With --move it tells each newly heard client to move to PORT, and serves it there.
package relay;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Relay {
    static final int[] STEPS = {
        7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66,
        73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408,
        449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
        2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630,
        9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767};
    static final int[] INDEX = {-1, -1, -1, -1, 2, 4, 6, 8};

    record Client(DatagramSocket socket, long heard) {}

    static final Map<SocketAddress, Client> clients = new ConcurrentHashMap<>();
    static int predictor = 16384, index = 0;

    public static void main(String[] args) throws Exception {
        Path repeaters = null;
        short[] audio = null;
        int move = 0;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--move")) move = Integer.parseInt(args[++i]);
            else if (repeaters == null) repeaters = Path.of(args[i]);
            else audio = readWav(Path.of(args[i]));
        }
        if (repeaters == null) {
            System.err.println("usage: java Relay.java REPEATERS [WAV] [--move PORT]");
            System.exit(2);
        }
        listen(new DatagramSocket(5902), move);
        if (move != 0) listen(new DatagramSocket(move), 0);

        String[] records = new String[24];
        int[] states = new int[24];
        int group = 0, pos = 0;
        for (long tick = 0; ; tick++) {
            long now = System.currentTimeMillis();
            clients.values().removeIf(c -> c.heard < now - 5000);
            if (tick % 20 == 0) {
                List<String> lines = Files.readAllLines(repeaters);
                for (int i = 0; i < 24; i++) {
                    records[i] = lines.get(i).substring(0, 24);
                    states[i] = Integer.parseInt(lines.get(i).substring(24).trim());
                }
                for (int g = 0; g < 3; g++) sendAll(status(g, states));
            }
            if (tick % 40 == 0) sendAll(("U" + String.join("", records)).getBytes());
            if (audio != null) {
                byte[] packet = new byte[260];
                System.arraycopy(status(group, states), 0, packet, 0, 4);
                group = (group + 1) % 3;
                for (int block = 0; block < 2; block++) {
                    int at = 4 + block * 128;
                    packet[at] = (byte) predictor;
                    packet[at + 1] = (byte) (predictor >> 8);
                    packet[at + 2] = (byte) index;
                    for (int n = 0; n < 250; n++, pos = (pos + 1) % audio.length) {
                        packet[at + 3 + n / 2] |= (byte) (encode(audio[pos]) << (n % 2 * 4));
                    }
                }
                sendAll(packet);
            }
            Thread.sleep(Math.max(0, now + 50 - System.currentTimeMillis()));
        }
    }

    /** Hears clients on a port; with move != 0 tells each new one to move there. */
    static void listen(DatagramSocket socket, int move) {
        new Thread(() -> {
            byte[] buffer = new byte[1500];
            while (true) {
                DatagramPacket in = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(in);
                    StringBuilder id = new StringBuilder();
                    for (int i = 1; i < in.getLength(); i++) id.append(String.format("%02x", buffer[i]));
                    System.out.printf("heard %s on %d: %02x %s%n", in.getSocketAddress(), socket.getLocalPort(),
                                      buffer[0], id);
                    boolean isNew = clients.put(in.getSocketAddress(),
                            new Client(socket, System.currentTimeMillis())) == null;
                    if (isNew && move != 0) {
                        socket.send(new DatagramPacket(String.valueOf(move).getBytes(), 4, in.getSocketAddress()));
                        System.out.println("moved " + in.getSocketAddress() + " to " + move);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    static void sendAll(byte[] data) {
        clients.forEach((address, client) -> {
            try {
                client.socket.send(new DatagramPacket(data, data.length, address));
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }

    /** Group g's eight 3-bit states, the group's first repeater in the highest bits. */
    static byte[] status(int g, int[] states) {
        int bits = 0;
        for (int i = 0; i < 8; i++) bits = bits << 3 | (states[g * 8 + i] & 7);
        return new byte[] {(byte) g, (byte) (bits >> 16), (byte) (bits >> 8), (byte) bits};
    }

    /** One IMA ADPCM nibble for a PCM sample, on the app's unsigned 15-bit predictor: PCM = (pred - 16384) * 2. */
    static int encode(short pcm) {
        int step = STEPS[index];
        int diff = (pcm >> 1) + 16384 - predictor;
        int nibble = 0;
        if (diff < 0) {
            nibble = 8;
            diff = -diff;
        }
        int delta = step >> 3;
        if (diff >= step) {
            nibble |= 4;
            diff -= step;
            delta += step;
        }
        if (diff >= step >> 1) {
            nibble |= 2;
            diff -= step >> 1;
            delta += step >> 1;
        }
        if (diff >= step >> 2) {
            nibble |= 1;
            delta += step >> 2;
        }
        predictor = Math.max(0, Math.min(32767, (nibble & 8) == 0 ? predictor + delta : predictor - delta));
        index = Math.max(0, Math.min(88, index + INDEX[nibble & 7]));
        return nibble;
    }

    /** The samples of a 16-bit mono WAV's data chunk. */
    static short[] readWav(Path path) throws IOException {
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(path)).order(ByteOrder.LITTLE_ENDIAN);
        wav.position(12);
        while (wav.getInt() != 0x61746164) {  // "data"
            int size = wav.getInt();
            wav.position(wav.position() + size);
        }
        short[] samples = new short[Math.min(wav.getInt(), wav.remaining()) / 2];
        wav.asShortBuffer().get(samples);
        return samples;
    }
}
