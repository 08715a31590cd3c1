// Stand-in for the Mac: the program that listens behind the USB tunnel, streams its display to the
// tablet and commands it. Run with `java stubs/mac/FakeMac.java`; it takes one tablet at a time on
// 127.0.0.1:47831 (frames) and 127.0.0.1:47832 (sound), prints each frame the tablet sends and,
// once the tablet's hello has arrived, sends the frames that the commands on standard input build:
//   hello W H FPS CODEC [RATE] [GAMUT] [REQUIRES]   config HEX   video PTS KEY HEX   still W H HEX
//   mode 0|1   audio RATE CH HEX   tunnel RATE CH FORMAT HEX   sync BRIGHTNESS VOLUME MUTED
//   probe ID BYTES   ping   bye   raw TYPE HEX   wait MS
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;

public class FakeMac {
    static volatile OutputStream tablet, tunnel;
    static volatile boolean hello;

    public static void main(String[] args) throws Exception {
        ServerSocket frames = new ServerSocket(47831, 1, InetAddress.getLoopbackAddress());
        ServerSocket sound = new ServerSocket(47832, 1, InetAddress.getLoopbackAddress());
        System.out.println("Mac stand-in listening on 127.0.0.1:47831 and 127.0.0.1:47832");
        serve(frames, false);
        serve(sound, true);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] a = line.trim().split("\\s+");
            if (a[0].isEmpty() || a[0].startsWith("#")) continue;
            while (!hello) Thread.sleep(50);
            try {
                run(a);
            } catch (IOException | RuntimeException e) {
                System.out.println("! " + line + ": " + e);
            }
        }
        Thread.sleep(2000);
        System.exit(0);
    }

    /** Accepts one peer at a time and prints what it sends. */
    static void serve(ServerSocket server, boolean isTunnel) {
        Thread t = new Thread(() -> {
            while (true) {
                try (Socket s = server.accept()) {
                    s.setTcpNoDelay(true);
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    if (isTunnel) {
                        tunnel = s.getOutputStream();
                        System.out.println("tunnel: connected");
                        for (int b; (b = in.read()) >= 0; ) System.out.println("tunnel: ack " + b);
                    } else {
                        tablet = s.getOutputStream();
                        System.out.println("tablet: connected");
                        while (true) {
                            byte[] head = new byte[6];
                            in.readFully(head);
                            byte[] p = new byte[(int) le(head, 0, 4)];
                            in.readFully(p);
                            print(head[4] & 0xFF, p);
                        }
                    }
                } catch (IOException e) {
                    System.out.println((isTunnel ? "tunnel" : "tablet") + ": disconnected");
                }
                if (!isTunnel) hello = false;
            }
        });
        t.setDaemon(true);
        t.start();
    }

    static void print(int type, byte[] p) {
        switch (type) {
            case 1 -> {
                int n = p[6] & 0xFF;
                System.out.println("HELLO version " + le(p, 0, 2) + " " + le(p, 2, 2) + "x" + le(p, 4, 2)
                        + " name \"" + new String(p, 7, n, StandardCharsets.UTF_8) + "\"");
                fields(p, 7 + n);
                hello = true;
            }
            case 17 -> { System.out.println("DEVICE_UPDATE"); fields(p, 0); }
            case 11 -> System.out.println("FRAME_ACK pts " + le(p, 0, 8) + " rx->queue " + le(p, 8, 2) + " us, queue->render " + le(p, 10, 2) + " us");
            case 7 -> System.out.println("TOUCH action " + p[0] + " x " + (short) le(p, 1, 2) + " y " + (short) le(p, 3, 2));
            case 8 -> System.out.println("SCROLL dx " + (short) le(p, 0, 2) + " dy " + (short) le(p, 2, 2));
            case 18 -> System.out.println("DECODER_STATUS codec " + p[0] + " status " + p[1]);
            case 20 -> System.out.println("LINK_PROBE_ACK id " + le(p, 0, 4) + " bytes " + le(p, 4, 4) + " received at " + le(p, 8, 4) + " us");
            case 9 -> System.out.println("KEYFRAME");
            case 5 -> System.out.println("PING");
            case 6 -> System.out.println("BYE");
            default -> System.out.println("frame type " + type + ": " + hex(p));
        }
    }

    /** The device fields: tag u8, length u16, value. */
    static void fields(byte[] p, int at) {
        while (at + 3 <= p.length) {
            int tag = p[at] & 0xFF, n = (int) le(p, at + 1, 2), v = at + 3;
            if (v + n > p.length) break;
            StringBuilder s = new StringBuilder();
            switch (tag) {
                case 1 -> s.append("screen ").append(le(p, v, 2)).append("x").append(le(p, v + 2, 2)).append(" rotation ")
                        .append(p[v + 4]).append(" dpi ").append(le(p, v + 5, 2)).append(" ppi ").append(le(p, v + 7, 2));
                case 2 -> {
                    s.append("refresh");
                    for (int i = 0; i < n; i += 2) s.append(" ").append(le(p, v + i, 2) / 100.0).append(" Hz");
                }
                case 3 -> {
                    s.append("decoders");
                    for (int i = v; i + 14 <= v + n; i += 14)
                        s.append(" [codec ").append(p[i]).append((p[i + 1] & 1) != 0 ? " hardware" : " software")
                                .append((p[i + 1] & 2) != 0 ? " low-latency" : "").append(" landscape ")
                                .append(le(p, i + 2, 2)).append("x").append(le(p, i + 4, 2)).append("@").append(le(p, i + 6, 2))
                                .append(" portrait ").append(le(p, i + 8, 2)).append("x").append(le(p, i + 10, 2))
                                .append("@").append(le(p, i + 12, 2)).append("]");
                }
                case 4 -> s.append("colour wide ").append((p[v] & 1) != 0).append(" hdr10 ").append((p[v] & 2) != 0);
                case 5 -> {
                    int m = p[v + 2] & 0xFF;
                    s.append("device sdk ").append(le(p, v, 2)).append(" \"").append(new String(p, v + 3, m, StandardCharsets.UTF_8))
                            .append("\" \"").append(new String(p, v + 4 + m, p[v + 3 + m] & 0xFF, StandardCharsets.UTF_8)).append("\"");
                }
                case 6 -> s.append("requires ").append(le(p, v, 2));
                default -> s.append("field ").append(tag).append(": ").append(hex(java.util.Arrays.copyOfRange(p, v, v + n)));
            }
            System.out.println("  " + s);
            at = v + n;
        }
    }

    static void run(String[] a) throws Exception {
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        int type;
        switch (a[0]) {
            case "hello" -> {
                type = 2;
                put(p, 2, 2); put(p, i(a[1]), 2); put(p, i(a[2]), 2); put(p, i(a[3]), 1); put(p, i(a[4]), 1);
                if (a.length > 5) { put(p, 7, 1); put(p, 2, 2); put(p, i(a[5]), 2); }
                if (a.length > 6) { put(p, 8, 1); put(p, 1, 2); put(p, i(a[6]), 1); }
                if (a.length > 7) { put(p, 6, 1); put(p, 2, 2); put(p, i(a[7]), 2); }
            }
            case "config" -> { type = 3; p.write(bytes(a[1])); }
            case "video" -> { type = 4; put(p, Long.parseLong(a[1]), 8); put(p, i(a[2]), 1); p.write(bytes(a[3])); }
            case "still" -> {
                type = 10;
                byte[] rgba = bytes(a[3]);
                put(p, i(a[1]), 2); put(p, i(a[2]), 2); put(p, 1, 1); put(p, rgba.length, 4);
                // An LZ4 block of literals only: token, extra length bytes, the literals.
                int n = rgba.length;
                put(p, Math.min(n, 15) << 4, 1);
                for (n -= 15; n >= 0; n -= 255) put(p, Math.min(n, 255), 1);
                p.write(rgba);
            }
            case "mode" -> { type = 13; put(p, i(a[1]), 1); }
            case "audio" -> { type = 12; put(p, i(a[1]), 4); put(p, i(a[2]), 1); put(p, 1, 1); p.write(bytes(a[3])); }
            case "tunnel" -> {
                byte[] pcm = bytes(a[4]);
                put(p, 6 + pcm.length, 4); put(p, 12, 1); put(p, 0, 1);
                put(p, i(a[1]), 4); put(p, i(a[2]), 1); put(p, i(a[3]), 1); p.write(pcm);
                tunnel.write(p.toByteArray());
                return;
            }
            case "sync" -> { type = 16; put(p, i(a[1]), 1); put(p, i(a[2]), 1); put(p, i(a[3]), 1); }
            case "probe" -> { type = 19; put(p, i(a[1]), 4); p.write(new byte[Math.max(0, i(a[2]) - 4)]); }
            case "ping" -> type = 5;
            case "bye" -> type = 6;
            case "raw" -> { type = i(a[1]); if (a.length > 2) p.write(bytes(a[2])); }
            case "wait" -> { Thread.sleep(i(a[1])); return; }
            default -> { System.out.println("? " + String.join(" ", a)); return; }
        }
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        put(f, p.size(), 4); put(f, type, 1); put(f, 0, 1); p.writeTo(f);
        tablet.write(f.toByteArray());
    }

    static int i(String s) { return Integer.parseInt(s); }

    static void put(ByteArrayOutputStream out, long v, int n) {
        for (int k = 0; k < n; k++) out.write((int) (v >>> (8 * k)));
    }

    static long le(byte[] b, int at, int n) {
        long v = 0;
        for (int k = 0; k < n; k++) v |= (b[at + k] & 0xFFL) << (8 * k);
        return v;
    }

    static byte[] bytes(String hex) {
        byte[] out = new byte[hex.length() / 2];
        for (int k = 0; k < out.length; k++) out[k] = (byte) Integer.parseInt(hex.substring(2 * k, 2 * k + 2), 16);
        return out;
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }
}
