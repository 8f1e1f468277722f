package nl.selbevo.android.coversityviewer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;

import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Security;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

import phone.Screen;
import phone.Speaker;

/** The app as a phone runs it (stubs/phone), the test playing the relay on 127.0.0.1:5902. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Screen.class, Speaker.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerTest {
    // the land map and the circles' colours; idle is translucent white on the map
    static final int LAND = 0xFF303030, IDLE = 0xFFAAAAAA, GREEN = 0xFF008000, LGREEN = 0xFF00FF00,
                     RED = 0xFFFF0000, BLUE = 0xFF0000FF;
    // the map's corners in degrees
    static final double WEST = 5 + 19.373 / 60, EAST = 7 + 18.157 / 60, NORTH = 53 + 29.479 / 60,
                        SOUTH = 51 + 49.150 / 60;

    static {
        // look relay.example up afresh each time, so that the tests can take it offline
        Security.setProperty("networkaddress.cache.ttl", "0");
        Security.setProperty("networkaddress.cache.negative.ttl", "0");
    }

    // All four are set afresh for every test; createSurface replaces view and screen, and
    // restartDrivesTheNewView calls it a second time, so the new view is always read from here.
    private ActivityController<Viewer> controller;
    private Viewer viewer;
    private CoversityView view;
    private Screen screen;

    @Before
    public void start() {
        // The fixed id goes in before buildActivity, so every lifecycle call that setup() makes
        // already sees it.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                                  Settings.Secure.ANDROID_ID, "0123456789abcdef");
        controller = Robolectric.buildActivity(Viewer.class).setup();
        viewer = controller.get();
        createSurface();
    }

    private void createSurface() {
        view = viewer.findViewById(R.id.cover);
        screen = Shadow.extract(view);
        // create() gives the surface a Bitmap of the view's laid-out size and fires surfaceCreated
        // and then surfaceChanged on the app's callbacks.
        screen.create();
        // frame() stays null until the app's drawing posts its first frame, and gps and ring would
        // throw on that null, so every test waits here first.
        await(() -> screen.frame() != null);
    }

    @After
    public void stop() {
        // surfaceDestroyedEndsThreadsAndFreesPort shows this is what releases 5902, so the next
        // test can bind it again.
        screen.destroy();
    }

    @Test
    public void startShowsMapMenuAndStartsThreads() throws Exception {
        assertNotNull(viewer.getSupportActionBar());
        Menu menu = shadowOf(viewer).getOptionsMenu();
        // Items are compared by position, so reordering or adding menu entries fails this test
        // even though click finds items by title.
        String[] titles = {"Connect", "Disconnect", "Audio", "Mute", "List", "Map"};
        assertEquals(titles.length, menu.size());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], menu.getItem(i).getTitle().toString());
        }
        // Before any GPS packet arrives, the corner is expected to show bare land and no circle.
        assertEquals(LAND, screen.frame().getPixel(0, 0));
        await(() -> bound(5902));
        // Speaker.played is static and keeps growing across tests, so only bytes added after this
        // size count; sound is expected even before any audio packet.
        int played = Speaker.played.size();
        await(() -> Speaker.played.size() > played);
    }

    @Test
    public void statusSetsStatesByGroup() throws Exception {
        // Repeater 16 is the first of group 2 and repeater 23 its last, so states(1, ..., 3)
        // should colour the circle at (100, 100) GREEN and the one at (200, 100) RED.
        send(gps(16, 100, 100, 23, 200, 100));
        send(status(2, states(1, 0, 0, 0, 0, 0, 0, 3)));
        await(() -> near(ring(100, 100), GREEN) && near(ring(200, 100), RED));
    }

    @Test
    public void gpsPlacesRepeatersInStateColours() throws Exception {
        // Five circles sit 60 px apart on row 200 and get states 0 to 4, so each shows one colour
        // in the order of the colours array.
        send(gps(0, 40, 200, 1, 100, 200, 2, 160, 200, 3, 220, 200, 4, 280, 200));
        send(status(0, states(0, 1, 2, 3, 4, 0, 0, 0)));
        int[] colours = {IDLE, GREEN, LGREEN, RED, BLUE};
        await(() -> {
            for (int i = 0; i < 5; i++) {
                if (!near(ring(40 + i * 60, 200), colours[i])) return false;
            }
            return true;
        });
        // the unplaced records, blank or outside the map, draw nothing
        Bitmap frame = screen.frame();
        // A pixel must be LAND if it lies more than 10 px off row 200, or if (x + 30) % 60 > 20,
        // which means more than 10 px from every centre 40 + 60i. For example, x = 52 gives 82 %
        // 60 = 22. This also checks that the blank record and record 5, outside the map, draw
        // nothing.
        for (int x = 0; x < frame.getWidth(); x++) {
            for (int y = 0; y < frame.getHeight(); y++) {
                if (Math.abs(y - 200) > 10 || (x + 30) % 60 > 20) assertEquals(LAND, frame.getPixel(x, y));
            }
        }
    }

    @Test
    public void audioIsDecodedAndPlayed() throws Exception {
        int played = Speaker.played.size();
        // Twenty packets, 50 ms apart, are about a second of audio at the relay's pace.
        for (int i = 0; i < 20; i++) {
            send(audio(0, 0));
            Thread.sleep(50);
        }
        // Indexes 0 and 249 fall in a block decoded from predictor 0x4080 = 16512, and with the
        // relay's mapping PCM = (pred - 16384) * 2 that gives 256.
        assertEquals(256, view.AudioPack[0]);
        assertEquals(256, view.AudioPack[249]);
        // Nibble 4 adds step + step / 8 to the predictor. With STEPS[77] = 11487 that is 11487 +
        // 1435 = 12922, so 16384 + 12922 = 29306 and (29306 - 16384) * 2 = 25844.
        assertEquals(25844, view.AudioPack[250]);
        await(() -> {
            byte[] pcm = Speaker.played.toByteArray();
            boolean low = false, high = false;
            for (int i = played; i + 1 < pcm.length; i += 2) {
                // Rebuilds each sample low byte first, as Speaker writes them; starting at played
                // and stepping by 2 stays aligned because Speaker always writes whole two-byte
                // samples.
                int sample = (short) ((pcm[i] & 0xFF) | pcm[i + 1] << 8);
                low |= sample == 256;
                high |= sample == 25844;
            }
            return low && high;
        });
    }

    @Test
    public void portMoveInRangeMovesTheApp() throws Exception {
        // 6000 is expected to be ignored and 5903 obeyed; the 300 ms sleep gives the app time to
        // act on 6000 before bound is checked.
        send("6000".getBytes());
        Thread.sleep(300);
        assertTrue(bound(5902));
        send("5903".getBytes());
        await(() -> bound(5903) && !bound(5902));
    }

    @Test
    public void relayLookupFailingWhileOfflineIsTriedAgain() throws Exception {
        send(gps(0, 100, 100));
        await(() -> near(ring(100, 100), IDLE));
        // jdk.net.hosts.file points the JDK's resolver at a hosts file, so emptying it makes the
        // relay's name fail to resolve. The static block's zero TTLs keep a cached answer from
        // hiding that failure.
        Path hosts = Paths.get(System.getProperty("jdk.net.hosts.file"));
        byte[] online = Files.readAllBytes(hosts);
        // offline as the relay moves the app: its lookup fails, and it must let go of port 5903
        try {
            // The finally block restores the file even if a send throws, so later tests are not
            // left offline; the 100 ms lets the app attempt its lookup while the file is empty.
            Files.write(hosts, new byte[0]);
            send("5903".getBytes());
            Thread.sleep(100);
        } finally {
            Files.write(hosts, online);
        }
        // The app is expected to retry the lookup and rebind 5903 on its own. Packets sent before
        // it rebinds are lost, so the status is resent every 50 ms for up to 2 s, straight to
        // 5903.
        long deadline = System.currentTimeMillis() + 2000;
        do {
            send(5903, status(0, states(1, 0, 0, 0, 0, 0, 0, 0)));
            Thread.sleep(50);
        } while (!near(ring(100, 100), GREEN) && System.currentTimeMillis() < deadline);
        assertTrue(near(ring(100, 100), GREEN));
    }

    @Test
    public void noStatusFor15SecondsTurnsRepeatersOffline() throws Exception {
        send(gps(0, 100, 100));
        await(() -> near(ring(100, 100), IDLE));
        // Nothing is sent after the GPS packet, and 15 s must pass before RED is expected, so this
        // test waits up to 20 s instead of await's 5 s.
        long deadline = System.currentTimeMillis() + 20000;
        while (!near(ring(100, 100), RED) && System.currentTimeMillis() < deadline) Thread.sleep(100);
        assertTrue(near(ring(100, 100), RED));
    }

    @Test
    public void disconnectHidesCirclesAndConnectShowsThemIdle() throws Exception {
        send(gps(0, 100, 100));
        send(status(0, states(3, 0, 0, 0, 0, 0, 0, 0)));
        await(() -> near(ring(100, 100), RED));
        // Disconnect is expected to erase the circles to land; after Connect they come back IDLE
        // rather than RED, so the earlier state must not survive.
        click("Disconnect");
        await(() -> near(ring(100, 100), LAND));
        click("Connect");
        await(() -> near(ring(100, 100), IDLE));
    }

    @Test
    public void muteStopsDecodingAndAudioStartsIt() throws Exception {
        send(gps(0, 100, 100));
        // While muted, the status part of an audio packet still applies (RED), but AudioPack stays
        // zero and the speaker gets no new samples for 200 ms.
        click("Mute");
        send(audio(0, states(3, 0, 0, 0, 0, 0, 0, 0)));
        await(() -> near(ring(100, 100), RED));
        assertEquals(0, view.AudioPack[0]);
        int played = Speaker.played.size();
        Thread.sleep(200);
        assertEquals(played, Speaker.played.size());
        click("Audio");
        send(audio(0, states(1, 0, 0, 0, 0, 0, 0, 0)));
        await(() -> near(ring(100, 100), GREEN));
        assertEquals(256, view.AudioPack[500]);
        await(() -> Speaker.played.size() > played);
    }

    @Test
    public void listAndMapTurnAudioOff() throws Exception {
        send(gps(0, 100, 100));
        // Audio is clicked between List and Map, so the zeroed AudioPack at the end shows that Map
        // turns audio off again right after Audio.
        click("List");
        send(audio(0, states(3, 0, 0, 0, 0, 0, 0, 0)));
        await(() -> near(ring(100, 100), RED));
        click("Audio");
        click("Map");
        send(audio(0, states(1, 0, 0, 0, 0, 0, 0, 0)));
        await(() -> near(ring(100, 100), GREEN));
        assertArrayEquals(new short[2500], view.AudioPack);
    }

    @Test
    public void restartDrivesTheNewView() throws Exception {
        CoversityView old = view;
        // The steps follow the order a phone uses for an activity sent to the background: pause,
        // surface destroyed, stop, then restart and resume. idle() runs the work posted to the
        // main looper before the new surface is created.
        controller.pause();
        screen.destroy();
        controller.stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        createSurface();
        assertNotSame(old, view);
        send(gps(0, 100, 100));
        await(() -> near(ring(100, 100), IDLE));
        click("Disconnect");
        await(() -> near(ring(100, 100), LAND));
    }

    @Test
    public void surfaceDestroyedEndsThreadsAndFreesPort() throws Exception {
        // destroy() runs surfaceDestroyed on this thread, so the drawing thread must already be
        // dead and 5902 free when it returns; that is why these checks do not use await.
        await(() -> bound(5902));
        screen.destroy();
        assertFalse(view.getThread().isAlive());
        assertFalse(bound(5902));
        int played = Speaker.played.size();
        Thread.sleep(200);
        assertEquals(played, Speaker.played.size());
    }

    @Test
    public void fourBytePacketsIgnoreGroupsAbove2AndClearAudio() throws Exception {
        // Repeater 8 is the first of group 1. Waiting for AudioPack[0] to become 256 makes sure
        // audio is flowing before the 4-byte packets arrive.
        send(gps(0, 100, 100, 8, 200, 100));
        send(audio(0, 0));
        await(() -> view.AudioPack[0] == 256);
        // All states are 7 but group 3 is out of range, so nothing may change; the circle at (100,
        // 100) in group 0 must stay IDLE.
        send(status(3, states(7, 7, 7, 7, 7, 7, 7, 7)));
        send(status(1, states(3, 0, 0, 0, 0, 0, 0, 0)));
        await(() -> near(ring(200, 100), RED));
        assertTrue(near(ring(100, 100), IDLE));
        assertArrayEquals(new short[2500], view.AudioPack);
        assertTrue(view.AudioStart);
    }

    // ---- the relay's side

    static void send(byte... data) throws Exception {
        send(5902, data);
    }

    static void send(int port, byte... data) throws Exception {
        // Each packet comes from a fresh socket on a port the system picks, which is closed once
        // the packet is sent.
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
        }
    }

    /** A 4-byte status packet: the group, then its states. */
    static byte[] status(int group, int states) {
        // Only the low 24 bits of states are sent, high byte first. For example, states(1, 0, 0,
        // 0, 0, 0, 0, 3) = 0x200003 gives the bytes group, 0x20, 0x00, 0x03.
        return new byte[] {(byte) group, (byte) (states >> 16), (byte) (states >> 8), (byte) states};
    }

    /** Eight 3-bit states, the first in the highest bits. */
    static int states(int... states) {
        int bits = 0;
        // Nothing masks the values, so each state must fit in 3 bits (0 to 7); a larger one would
        // run into its neighbour's bits.
        for (int state : states) bits = bits << 3 | state;
        return bits;
    }

    /**
     * A 260-byte packet: a group's states, then a block from predictor 0x4080 at step index 0 with
     * zero nibbles (samples of 256), then one from 16384 at index 77, its first nibble 4 (25844).
     */
    static byte[] audio(int group, int states) {
        // copyOf pads with zeros, which are zero nibbles; a zero nibble at index 0 (step 7) adds 7
        // >> 3 = 0, so the predictor and the samples stay at 256.
        byte[] packet = Arrays.copyOf(status(group, states), 260);
        // The first block starts at byte 4: the predictor low byte first, then the step index at
        // byte 6 (0).
        packet[4] = (byte) 0x80;
        packet[5] = 0x40;
        // The second block starts at 4 + 128 = 132. Byte 132 stays 0, so the predictor is 0x4000 =
        // 16384. Byte 135 = 4 puts 4 in the low nibble, which holds the first sample.
        packet[133] = 0x40;
        packet[134] = 77;
        packet[135] = 4;
        return packet;
    }

    /** The GPS packet placing repeater, x, y, ... at those pixels of the frame; the rest blank. */
    byte[] gps(int... placed) {
        // The packet is 'U' and 24 records of 24 characters each, 577 bytes in all; record i
        // belongs to repeater i.
        String[] records = new String[24];
        Arrays.fill(records, " ".repeat(24));
        // A later entry in placed overwrites this record, which only stands as long as no test
        // places repeater 5.
        records[5] = "5400.0000,N,00800.0000,E";  // outside the map
        for (int i = 0; i < placed.length; i += 3) {
            // Pixels map to degrees linearly between the map's corners, with x growing east and y
            // growing south, so the app's inverse mapping should bring the circle back to this
            // pixel.
            double lon = WEST + (EAST - WEST) * placed[i + 1] / screen.frame().getWidth();
            double lat = NORTH - (NORTH - SOUTH) * placed[i + 2] / screen.frame().getHeight();
            // Each record is degrees then decimal minutes, with the fraction of a degree times 60.
            // Widths are 2 + 7 + 3 + 3 + 7 + 2 = 24 characters; for example, a latitude of 53.5
            // gives "5330.0000,N".
            records[placed[i]] = String.format("%02d%07.4f,N,%03d%07.4f,E", (int) lat, lat % 1 * 60,
                                               (int) lon, lon % 1 * 60);
        }
        return ("U" + String.join("", records)).getBytes();
    }

    // ---- the phone's side

    /** The colour of the ring of a circle drawn at x, y. */
    int ring(int x, int y) {
        Bitmap frame = screen.frame();
        // Reads width / 64 pixels right of the centre, on the ring rather than the fill; for
        // example, a frame 640 px wide is read at x + 10.
        return frame.getPixel(x + frame.getWidth() / 64, y);
    }

    static boolean near(int colour, int expected) {
        // Compares each of the four 8-bit channels (blue, green, red, alpha as shift rises) within
        // 3, to allow for blending of the translucent circles.
        for (int shift = 0; shift < 32; shift += 8) {
            if (Math.abs((colour >> shift & 0xFF) - (expected >> shift & 0xFF)) > 3) return false;
        }
        return true;
    }

    /** Whether the app holds a UDP port. */
    static boolean bound(int port) {
        // If the bind succeeds, the port is free, and try-with-resources closes it at once. A
        // BindException means another socket holds the port, and any other exception counts as not
        // bound.
        try (DatagramSocket socket = new DatagramSocket(port)) {
            return false;
        } catch (Exception e) {
            return e instanceof BindException;
        }
    }

    void click(String title) {
        // Clicks every item with that title, and does nothing if no item has it.
        Menu menu = shadowOf(viewer).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                shadowOf(viewer).clickMenuItem(menu.getItem(i).getItemId());
            }
        }
    }

    static void await(BooleanSupplier condition) {
        // The condition is tested before the deadline, so a condition that is already true passes.
        // Otherwise the wait fails with "timed out" once 5 s are up.
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
