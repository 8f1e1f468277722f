/*
 * Shows the state of 24 slots as colored circles on a scaled background map and plays received
 * audio, using three threads that share the outer view's fields. UDPThread polls a UDP socket,
 * sends a device-ID packet once a second while connected, and fills RepStatus, GPS, UDPPort and
 * the AudioPack ring from incoming packets. CoversityThread redraws the map in a loop, placing
 * each slot by the positions in GPS and coloring it by RepStatus, and marks every slot offline
 * after 15 seconds without a status packet. AudioThread plays AudioPack in 100-sample blocks,
 * keeping AudioPackOut a few blocks behind AudioPackIn. The surface callbacks start all three
 * threads, and clearing mRun ends them.
 */
package nl.selbevo.android.coversityviewer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Owns the three worker threads and the fields they share; the callbacks registered in the
 * constructor decide when the threads start and stop.
 */
class CoversityView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Render loop for the map; it also holds the connect and audio toggles, which change shared
     * flags under the same surface holder lock that each frame takes.
     */
    class CoversityThread extends Thread {

        /**
         * Map corner coordinates in DDMM.mmm form, X for longitude and Y for latitude, as MapPoint
         * compares them; the constructor rewrites all four in place into degrees times 100.
         */
        private double MapXNW = 519.373;    // North West
        private double MapYNW = 5329.479;
        private double MapXSE = 718.157;
        private double MapYSE = 5149.150;    // South East
        /**
         * Map units (degrees times 100) per pixel, set in setSurfaceSize; MapResY is negative
         * because the south-east corner has the smaller latitude, so pixel y grows southward.
         */
        private double MapResX;
        private double MapResY;

        /**
         * Values stored in RepStatus; each slot receives a 3-bit field from the server, so 5 to 7
         * can also occur, and MapPoint draws every value other than 0 to 3 in blue.
         */
        public static final int STATE_IDLE      = 0;
        public static final int STATE_SQOPEN    = 1;
        public static final int STATE_ACTIVE    = 2;
        public  static final int STATE_OFFLINE  = 3;
        public  static final int STATE_GPS      = 4;

        private Bitmap mBackgroundImage;
        private Paint mCircleWhite;
        private Paint mCircleGreen;
        private Paint mCircleLGreen;
        private Paint mCircleRed;
        private Paint mCircleBlue;
        private float CircleRad;

        private SurfaceHolder mSurfaceHolder;

        public long TimeNow;

        private int MapX;
        private int MapY;
        private double mX;
        private double mY;
        /**
         * Loop counter kept as a field; the frame loop and doConnect both use it while holding the
         * holder lock.
         */
        private int slot;

        public CoversityThread(SurfaceHolder surfaceHolder, Context context,
                               Handler handler) {
            // UDPThread writes slots at group * 8 + bit with group 0 to 2, so the array needs 24
            // entries before any thread runs.
            RepStatus = new int[24];

            mSurfaceHolder = surfaceHolder;

            Resources res = context.getResources();
            // load the background map

            mBackgroundImage = BitmapFactory.decodeResource(res, R.drawable.land);

            // Initial GPS text; MapPoint draws nothing from it unless it passes the same length
            // and number checks that server data must pass.
            GPS = "                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                 ";

            // convert degrees/minutes (DDMM.mmm) to decimal degrees times 100
            double tmpdbl;
            // Example: 519.373 has 5 whole degrees, so it becomes 500 + 19.373 / 0.6 = 532.288;
            // dividing minutes by 0.6 equals minutes / 60 times 100, matching the degree part
            // scaled by 100.
            tmpdbl = ((long)(MapXNW/100));
            MapXNW = tmpdbl*100+(MapXNW-tmpdbl*100)/.6;
            tmpdbl = ((long)(MapYNW/100));
            MapYNW = tmpdbl*100+(MapYNW-tmpdbl*100)/.6;
            tmpdbl = ((long)(MapXSE/100));
            MapXSE = tmpdbl*100+(MapXSE-tmpdbl*100)/.6;
            tmpdbl = ((long)(MapYSE/100));
            MapYSE = tmpdbl*100+(MapYSE-tmpdbl*100)/.6;

            // One outline paint per circle color; stroke width is set only in setSurfaceSize, from
            // the surface width.
            mCircleWhite = new Paint();
            mCircleWhite.setAntiAlias(true);
            mCircleWhite.setStyle(Paint.Style.STROKE);
            // Idle slots are drawn half-transparent (alpha 150); the other colors are opaque.
            mCircleWhite.setARGB(150, 255, 255, 255);
            mCircleGreen = new Paint();
            mCircleGreen.setAntiAlias(true);
            mCircleGreen.setStyle(Paint.Style.STROKE);
            mCircleGreen.setARGB(255, 0, 128, 0);
            mCircleLGreen = new Paint();
            mCircleLGreen.setAntiAlias(true);
            mCircleLGreen.setStyle(Paint.Style.STROKE);
            mCircleLGreen.setARGB(255, 0, 0xFF, 0);
            mCircleRed = new Paint();
            mCircleRed.setAntiAlias(true);
            mCircleRed.setStyle(Paint.Style.STROKE);
            mCircleRed.setARGB(255, 0xFF, 0, 0);
            mCircleBlue = new Paint();
            mCircleBlue.setAntiAlias(true);
            mCircleBlue.setStyle(Paint.Style.STROKE);
            mCircleBlue.setARGB(255, 0, 0, 255);
        }

        /**
         * Draws frames until mRun is cleared; any exception ends the thread silently through the
         * outer catch.
         */
        @Override
        public void run() {
            Canvas c;
            try {
                TimeNow = System.currentTimeMillis();
                // The first deadline lies 15 seconds ahead, giving the server time to report
                // before every slot turns red.
                mLastTimeMap = TimeNow + 15000;
                while (mRun) {
                    c = null;
                    try {
                        c = mSurfaceHolder.lockCanvas(null);
                        // doConnect, the audio toggles and setSurfaceSize take this same lock, so
                        // their changes never land in the middle of a frame.
                        synchronized (mSurfaceHolder) {
                            TimeNow = System.currentTimeMillis();

                            // No status packet within 15 seconds: every slot is marked offline,
                            // and setting mStatusUpdated restarts the timer so this reset runs
                            // once per 15 seconds instead of every frame.
                            if (mLastTimeMap < TimeNow) {
                                for (slot = 0; slot < 24; slot++) {
                                    RepStatus[slot] = STATE_OFFLINE;
                                }
                                mStatusUpdated = true;
                            }
                            // Set by UDPThread after each status packet or just above; besides
                            // doConnect and the start of run, this is the only place the deadline
                            // moves forward.
                            if (mStatusUpdated) {
                                mLastTimeMap = TimeNow + 15000;
                                mStatusUpdated = false;
                            }

                            MapPoint(c);
                        }
                    } finally {
                        // do this in a finally so that if an exception is thrown
                        // during the above, we don't leave the Surface in an
                        // inconsistent state
                        if (c != null) {
                            mSurfaceHolder.unlockCanvasAndPost(c);
                        }
                    }
                }
            } catch (Exception e) { return; }
        }

        /**
         * Sets every slot back to idle and restarts the 15-second timeout, so white circles show
         * until fresh status arrives; mConnected also lets UDPThread resume sending and MapPoint
         * resume drawing circles.
         */
        public void doConnect() {
            synchronized (mSurfaceHolder) {
                // Connect
                mConnected = true;
                TimeNow = System.currentTimeMillis();
                for (slot = 0; slot < 24; slot++) {
                    RepStatus[slot] = STATE_IDLE;
                }
                mLastTimeMap = TimeNow + 15000;
            }
        }

        /**
         * While disconnected, MapPoint draws only the background and UDPThread stops sending,
         * though it keeps receiving and updating state.
         */
        public void doDisconnect() {
            synchronized (mSurfaceHolder) {
                // Disconnect
                mConnected = false;
            }
        }

        /**
         * Setting AudioStart makes UDPThread place AudioPackOut relative to AudioPackIn on the
         * next audio packet, so playback resumes with a fresh buffer gap.
         */
        public void doAudio() {
            synchronized (mSurfaceHolder) {
                // Audio on
                mAudio = true;
                AudioStart = true;
            }
        }

        public void doMute() {
            synchronized (mSurfaceHolder) {
                // Audio off
                mAudio = false;
            }
        }

        /**
         * Like doMute and doMap, this only clears mAudio; AudioThread then stops writing to the
         * track and UDPThread stops decoding.
         */
        public void doList() {
            synchronized (mSurfaceHolder) {
                // List
                mAudio = false;
            }
        }

        public void doMap() {
            synchronized (mSurfaceHolder) {
                // Map
                mAudio = false;
            }
        }

        /**
         * Called from surfaceChanged; recomputes the pixel scale, stroke widths and circle radius
         * from the width and rescales the background to fill the surface. Example: width 640 gives
         * stroke 640 / 100 = 6 and radius 640 / 64 = 10, both by integer division.
         */
        public void setSurfaceSize(int width, int height) {
            // synchronized to make sure these all change atomically
            synchronized (mSurfaceHolder) {
                MapX = width;
                MapY = height;
                MapResX = (MapXSE-MapXNW)/width;
                MapResY = (MapYSE-MapYNW)/height;
                mCircleWhite.setStrokeWidth(width / 100);
                mCircleGreen.setStrokeWidth(MapX / 100);
                mCircleLGreen.setStrokeWidth(MapX / 100);
                mCircleRed.setStrokeWidth(MapX / 100);
                mCircleBlue.setStrokeWidth(MapX / 100);
                CircleRad = MapX / 64;
                mBackgroundImage = Bitmap.createScaledBitmap(mBackgroundImage,
                                                             width, height, true);
            }
        }

        /**
         * Draws the background, then, if connected and GPS has exactly 577 characters, one circle
         * per slot. GPS is read as 24 fixed-width records of 24 characters: latitude in characters
         * 1 to 9 and longitude in 13 to 22 of each record, both in DDMM.mmm form.
         */
        private void MapPoint(Canvas c) {
            c.drawBitmap(mBackgroundImage, 0, 0, null);
            if ((GPS.length() == 577) && mConnected) {
                String lon;
                String lat;
                for (int i = 0; i < 24; i++) {
                    lon = GPS.substring(i * 24 + 13, i * 24 + 23);
                    lat = GPS.substring(i * 24 + 1, i * 24 + 10);
                    try {
                        // Whole degrees of each value; the range test keeps only longitude degrees
                        // 5 to 7 and latitude degrees 51 to 53, dropping out-of-area records
                        // before any pixel math.
                        double tmpdbl = ((long)(Double.parseDouble(lon)/100));
                        double tmplat = ((long)(Double.parseDouble(lat)/100));
                        if ((4 < tmpdbl) && (tmpdbl < 8) && (50 < tmplat) && (tmplat < 54)) {
                            // Same DDMM.mmm conversion as the constructor, then the offset from
                            // the north-west corner divided by the per-pixel step. Example:
                            // longitude 600.000 stays 600, and with width 640 MapResX is (730.262
                            // - 532.288) / 640 ≈ 0.3093, so x ≈ (600 - 532.288) / 0.3093 ≈ 219.
                            tmpdbl = tmpdbl*100+(Double.parseDouble(lon)-tmpdbl*100)/.6;
                            mX = (tmpdbl-MapXNW)/MapResX;
                            tmpdbl = tmplat*100+(Double.parseDouble(lat)-tmplat*100)/.6;
                            mY = (tmpdbl-MapYNW)/MapResY;
                            float x = (float)mX;
                            float y = (float)mY;
                            if (RepStatus[i] == STATE_IDLE) {
                                c.drawCircle(x, y, CircleRad, mCircleWhite);
                            } else if (RepStatus[i] == STATE_SQOPEN) {
                                c.drawCircle(x, y, CircleRad, mCircleGreen);
                            } else if (RepStatus[i] == STATE_ACTIVE) {
                                c.drawCircle(x, y, CircleRad, mCircleLGreen);
                            } else if (RepStatus[i] == STATE_OFFLINE){
                                c.drawCircle(x, y, CircleRad, mCircleRed);
                            } else {
                                c.drawCircle(x, y, CircleRad, mCircleBlue);
                            }
                        }
                    } catch(NumberFormatException e) {
                    }
                }
            }
        }

        public void setRunning(boolean b) {
            mRun = b;
            // Also resets UDPPort, so the next socket UDPThread opens uses port 5902 unless the
            // server moves it again.
            UDPPort = 5902;
        }
    }

    /**
     * Network loop; a reply is told apart by its length: 260 bytes carry status plus two audio
     * blocks, 4 bytes carry status or a new port, and 577 bytes with a leading 0x55 carry
     * positions.
     */
    class UDPThread extends Thread {
        private long mLastTimeUDP = 0;
        public String DataFromServer;
        public int NewPort;
        public boolean PortChanged = true;
        private int outlength;

        /**
         * The 89-entry IMA ADPCM step table; Index is always clamped to 0..88 before it is used
         * here.
         */
        private short StepSizeTable[] = {
            7,     8,     9,     10,    11,    12,    13,   14,
            16,    17,    19,    21,    23,    25,    28,   31,
            34,    37,    41,    45,    50,    55,    60,   66,
            73,    80,    88,    97,    107,   118,   130,  143,
            157,   173,   190,   209,   230,   253,   279,  307,
            337,   371,   408,   449,   494,   544,   598,  658,
            724,   796,   876,   963,   1060,  1166,  1282, 1411,
            1552,  1707,  1878,  2066,  2272,  2499,  2749, 3024,
            3327,  3660,  4026,  4428,  4871,  5358,  5894, 6484,
            7132,  7845,  8630,  9493,  10442, 11487, 12635,13899,
            15289, 16818, 18500, 20350, 22385, 24623, 27086,29794,
            32767
        };
        /**
         * Index change per 4-bit code, looked up by the whole nibble so the sign bit 8 does not
         * matter: magnitudes 0 to 3 step down by one, 4 to 7 step up by 2 to 8.
         */
        private short IndexTable[] = {
            -1, -1, -1, -1, 2, 4, 6, 8,
            -1, -1, -1, -1, 2, 4, 6, 8
        };
        /**
         * Decoder state kept as fields and reset from each block header; PredSamp is clamped to
         * 0..32767 rather than a signed range.
         */
        public  int  Samp;
        public  int  PredSamp;
        public  int  DiffQ;
        public  short Index;
        public  short Step;

        /**
         * Shared loop counter; as a short it covers the largest bound used, 2500.
         */
        public  short pos;

        /**
         * Hex device ID; run turns its digit pairs into the bytes of the outgoing packet.
         */
        private String android_id = Settings.Secure.getString(getContext().getContentResolver(),
                                                      Settings.Secure.ANDROID_ID);

        public long TimeNow;

        @Override
        public void run() {
            InetAddress server = null;
            DatagramSocket socket = null;
            DatagramPacket packet;
            DatagramPacket udpin;
            int newPort;

            // One marker byte plus one byte per two hex digits, so an odd trailing digit is
            // dropped. Example: a 16-digit ID gives a 9-byte packet, 0xAA followed by 8 bytes.
            byte[] messageout = new byte[android_id.length() / 2 + 1];

            messageout[0] = (byte)0xAA;
            outlength = messageout.length;
            for (pos = 0; pos < (outlength - 1); pos++) {
                messageout[pos + 1] = (byte)Integer.parseInt(android_id.substring(pos * 2, pos * 2 + 2), 16);
            }

            // Each pass builds a new socket on the current UDPPort and keeps it until mRun clears
            // or a port packet sets PortChanged.
            while (mRun) {
                byte[] messagein;
                try {
                    socket = new DatagramSocket(UDPPort);
                    socket.setReuseAddress(true);
                    // The ID packet is sent to this host on the same port number as the local
                    // socket.
                    server = InetAddress.getByName("relay.example");
                    // A 1 ms receive timeout turns receive into a poll, so the same loop can keep
                    // the once-a-second send schedule and notice mRun and PortChanged.
                    socket.setSoTimeout(1);
                    messagein = new byte[1500];
                    packet = new DatagramPacket(messageout, outlength,  server, UDPPort);
                    udpin = new DatagramPacket(messagein, messagein.length);
                    // Cleared only once the new socket is ready; setting it later from a port
                    // packet ends the inner loop so the socket is rebuilt on the new port.
                    PortChanged = false;
                } catch (SocketException e1) {
                    e1.printStackTrace();
                    continue;
                } catch (UnknownHostException e1) {
                    e1.printStackTrace();
                    socket.close();
                    continue;
                }
                try {
                    while (mRun && !PortChanged) {
                        TimeNow = System.currentTimeMillis();
                        // mLastTimeUDP starts at 0, so the first pass sends at once; after that
                        // one packet goes out per second, and only while mConnected.
                        if (mLastTimeUDP < TimeNow) {
                            mLastTimeUDP = TimeNow + 1000;
                            if (mConnected) {
                                socket.send(packet);
                            }
                        }

                        try {
                            socket.receive(udpin);
                            // The payload is also kept as text, because the port and position
                            // packets are read as strings.
                            DataFromServer = new String(udpin.getData(), 0, udpin.getLength());
                            // A 260-byte packet: byte 0 picks the group of 8 slots, bytes 1 to 3
                            // hold 24 status bits with byte 1 most significant, then two audio
                            // blocks, each a 2-byte little-endian predictor, a step index byte and
                            // 125 bytes of 4-bit codes (bytes 4 to 131 and 132 to 259).
                            if (udpin.getLength() == 260) {
                                long buffer;
                                buffer = ((long)(messagein[3]&0xFF) +
                                          ((long)(messagein[2]&0xFF))*256 +
                                          ((long)(messagein[1]&0xFF))*256*256);
                                // Folds byte 0 into 0..63 before the modulo, so the group index is
                                // never negative; group 0, 1 or 2 then selects slots 0-7, 8-15 or
                                // 16-23.
                                if ((messagein[0] > 0x3F) || (messagein[0] < 0)) messagein[0] &= 0x3F;
                                // Eight 3-bit fields, with the group's last slot in the lowest
                                // bits. Example: bytes 1 to 3 of 00 00 0A give slot 7 of the group
                                // status 2 (active), slot 6 status 1, and the rest 0.
                                for (pos = 7; pos >= 0; pos--) {
                                    RepStatus[pos + (messagein[0] % 3) * 8] = (int)(buffer & 0x7);
                                    buffer = buffer >>> 3;
                                }
                                mStatusUpdated = true;
                                if (mAudio) {
                                    // two IMA ADPCM blocks of 250 samples each
                                    short off;
                                    // AudioPack holds five 500-sample packets; AudioPackIn (0..4)
                                    // picks the packet this one overwrites, and its two 250-sample
                                    // blocks fill from off and off + 250.
                                    off = (short)(AudioPackIn * 500);
                                    // Block header: low byte unsigned plus signed high byte for
                                    // the starting predictor, then the starting step index clamped
                                    // to the table range.
                                    PredSamp = (messagein[4] & 0xFF) + messagein[5] * 256;
                                    Index = messagein[6];
                                    if (Index < 0) Index = 0;
                                    if (Index > 88) Index = 88;
                                    for (pos = 0; pos < 250; pos++) {
                                        // Even positions take the low nibble of byte 7 + pos / 2
                                        // and odd positions the high nibble, so 250 codes fill 125
                                        // bytes.
                                        if ((pos & 1) == 0) {
                                            Samp = messagein[7 + (pos >>> 1)] & 0xF;
                                        } else {
                                            Samp = (messagein[7 + (pos >>> 1)] >>> 4) & 0xF;
                                        }
                                        // IMA reconstruction: the difference is step / 8 plus
                                        // step, step / 2 and step / 4 for code bits 4, 2 and 1,
                                        // and bit 8 gives the sign. Example: Step 16 and code 5
                                        // add 2 + 16 + 4 = 22 to the predictor, and the index
                                        // rises by 4.
                                        Step = StepSizeTable[Index];
                                        DiffQ = Step >>> 3;
                                        if ((Samp & 4) == 4)
                                            DiffQ += Step;
                                        if ((Samp & 2) == 2)
                                            DiffQ += Step >>> 1;
                                        if ((Samp & 1) == 1)
                                            DiffQ += Step >>> 2;
                                        if ((Samp & 8) == 0){
                                            //Positive
                                            PredSamp += DiffQ;
                                            if (PredSamp > 32767) PredSamp = 32767;
                                        } else {
                                            //Negative
                                            PredSamp -= DiffQ;
                                            if (PredSamp < 0) PredSamp= 0;
                                        }
                                        Index += IndexTable[Samp];
                                        if (Index < 0) Index = 0;
                                        if (Index > 88) Index = 88;
                                        // Recentres the unsigned predictor and doubles it into
                                        // 16-bit PCM: 16384 maps to 0, 0 to -32768 and 32767 to
                                        // 32766.
                                        AudioPack[pos + off] = (short)((PredSamp - 16384) << 1);
                                    }
                                    off += 250;
                                    // The second block repeats the decoding from its own header at
                                    // bytes 132 to 134, writing the next 250 samples.
                                    PredSamp = (messagein[132] & 0xFF) + messagein[133] * 256;
                                    Index = messagein[134];
                                    if (Index < 0) Index = 0;
                                    if (Index > 88) Index = 88;
                                    for (pos = 0; pos < 250; pos++) {
                                        if ((pos & 1) == 0) {
                                            Samp = messagein[135 + (pos >>> 1)] & 0xF;
                                        } else {
                                            Samp = (messagein[135 + (pos >>> 1)] >>> 4) & 0xF;
                                        }
                                        Step = StepSizeTable[Index];
                                        DiffQ = Step >>> 3;
                                        if ((Samp & 4) == 4)
                                            DiffQ += Step;
                                        if ((Samp & 2) == 2)
                                            DiffQ += Step >>> 1;
                                        if ((Samp & 1) == 1)
                                            DiffQ += Step >>> 2;
                                        if ((Samp & 8) == 0){
                                            //Positive
                                            PredSamp += DiffQ;
                                            if (PredSamp > 32767) PredSamp = 32767;
                                        } else {
                                            //Negative
                                            PredSamp -= DiffQ;
                                            if (PredSamp < 0) PredSamp= 0;
                                        }
                                        Index += IndexTable[Samp];
                                        if (Index < 0) Index = 0;
                                        if (Index > 88) Index = 88;
                                        AudioPack[pos + off] = (short)((PredSamp - 16384) << 1);
                                    }
                                }
                                // Advanced for every 260-byte packet, even with audio off, so the
                                // write position keeps moving with the stream; it wraps from 4
                                // back to 0.
                                AudioPackIn++;
                                if (AudioPackIn > 4) AudioPackIn = 0;
                                if (AudioStart) {
                                    AudioStart = false;
                                    // Restarts playback 12 blocks of 100 samples behind the newest
                                    // data. Example: AudioPackIn 1 gives 1 * 5 - 12 = -7, wrapped
                                    // to 18, and AudioThread then sees 5 - 18 + 25 = 12 blocks
                                    // buffered.
                                    AudioPackOut = (short)(AudioPackIn * 5 - 12);
                                    if (AudioPackOut < 0) AudioPackOut += 25;
                                }
                            }
                            // A 4-byte packet: when byte 0 is 0, 1 or 2, bytes 1 to 3 carry one
                            // group's status as in the 260-byte case; when byte 0 is above 0x30,
                            // all four bytes are read as a decimal port number.
                            if (udpin.getLength() == 4) {
                                long buffer = messagein[3] & 0xFF;
                                short bits;
                                buffer += (long)(messagein[2] & 0xFF) << 8;
                                buffer += (long)(messagein[1] & 0xFF) << 16;
                                if ((messagein[0] >= 0) && (messagein[0] < 3)) {
                                    for (bits = 7; bits >= 0; bits--) {
                                        RepStatus[(messagein[0] % 3) * 8 + bits] = (int)(buffer & 0x7);
                                        buffer = buffer >>> 3;
                                    }
                                    mStatusUpdated = true;
                                }
                                if (messagein[0] > 0x30) {
                                    try {
                                        // Example: the text 5910 starts with 0x35, passes the test
                                        // above and parses to 5910, which lies in 5903..5999, so
                                        // UDPPort is set and the inner loop reopens the socket
                                        // there; NewPort records any parsed value, even out of
                                        // range.
                                        newPort = Integer.parseInt(DataFromServer);
                                        NewPort = newPort;
                                        if ((newPort > 5902) && (newPort < 6000)) {
                                            UDPPort = newPort;
                                            PortChanged = true;
                                        }
                                    } catch (NumberFormatException e) {
                                    }
                                }
                                // clear the audio buffer and resync playback
                                for (pos = 0; pos < 2500; pos++) {
                                    AudioPack[pos] = 0;
                                }
                                // AudioPackOut is recomputed from AudioPackIn on the next 260-byte
                                // packet, not here.
                                AudioStart = true;
                            }
                            // Position packets are told apart only by byte 0 and the 577-character
                            // length, which MapPoint checks again before drawing.
                            if ((messagein[0] == (byte)0x55) &&
                                (DataFromServer.length() == 577)) {
                                GPS = DataFromServer;
                            }
                        } catch (IOException e) {
                            // receive timed out or failed; poll again
                        }
                    }
                    // Reached when mRun clears or the port changes; the outer loop then opens a
                    // socket on the current UDPPort if still running.
                    socket.close();
                } catch (SocketException e) {
                    e.printStackTrace();
                    socket.close();
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                    socket.close();
                }
            }
        }
    }

    /**
     * Plays AudioPack as a ring of 25 blocks of 100 samples, 10 ms each at 10000 Hz mono 16-bit.
     * The gap between the block being filled (AudioPackIn * 5) and AudioPackOut decides each step:
     * under 5 blocks it plays silence, over 20 it skips a block to catch up, otherwise it plays
     * the next block.
     */
    class AudioThread extends Thread {
        int sr = 10000;
        short BuffSize;

        @Override
        public void run() {
            int buffsize = AudioTrack.getMinBufferSize(
                sr,
                AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT);

            AudioTrack audiotrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                                                   sr,
                                                   AudioFormat.CHANNEL_CONFIGURATION_MONO,
                                                   AudioFormat.ENCODING_PCM_16BIT,
                                                   buffsize,
                                                   AudioTrack.MODE_STREAM);
            short samples[] = new short[100];
            short samplesnull[] = new short[100];
            for (int pos = 0; pos < 100; pos++) {
                samplesnull[pos] = 0;
            }
            audiotrack.play();
            while (mRun) {
                if (mAudio) {
                    // Example: AudioPackIn 3 and AudioPackOut 12 give 15 - 12 = 3 blocks, so
                    // silence is written and AudioPackOut waits; AudioPackIn 0 and AudioPackOut 3
                    // give -3 + 25 = 22, so one block is dropped.
                    BuffSize = (short) (AudioPackIn * 5 - AudioPackOut);
                    if (BuffSize < 0) BuffSize += 25;
                    if (BuffSize < 5) {
                        // In stream mode write blocks until the track accepts the samples, which
                        // paces this loop to the playback rate while audio is on.
                        audiotrack.write(samplesnull, 0, 100);
                    } else if (BuffSize > 20) {
                        // Skips one block before playing the next, shrinking the backlog by two
                        // blocks per pass.
                        AudioPackOut += 1;
                        if(AudioPackOut > 24) AudioPackOut = 0;
                        for (int i = 0; i < 100; i++) {
                            samples[i] = AudioPack[AudioPackOut * 100 + i];
                        }
                        audiotrack.write(samples, 0, 100);
                        AudioPackOut += 1;
                        if(AudioPackOut > 24) AudioPackOut = 0;
                    } else {
                        for (int i = 0; i < 100; i++) {
                            samples[i] = AudioPack[AudioPackOut * 100 + i];
                        }
                        audiotrack.write(samples, 0, 100);
                        AudioPackOut += 1;
                        if(AudioPackOut > 24) AudioPackOut = 0;
                    }
                }
            }
            audiotrack.stop();
            audiotrack.release();
        }
    }

    /**
     * Shared by all three threads: UDPThread writes RepStatus, GPS, mStatusUpdated, AudioPack and
     * AudioPackIn, CoversityThread reads them to draw, and AudioThread reads AudioPack and moves
     * AudioPackOut.
     */
    private int UDPPort = 5902;
    private boolean mConnected = true;
    private boolean mStatusUpdated = false;
    /**
     * The stop signal checked by all three run loops, set through setRunning.
     */
    private volatile boolean mRun = false;
    private boolean mAudio = true;
    private String GPS;
    private int[] RepStatus;
    private long mLastTimeMap = 0;
    /**
     * Five packets of 500 samples to UDPThread, or 25 blocks of 100 to AudioThread; AudioPackIn
     * counts packets 0..4 and AudioPackOut counts blocks 0..24.
     */
    short AudioPack[] = new short[2500];
    short AudioPackIn = 0;
    short AudioPackOut = 0;
    boolean AudioStart = true;

    private CoversityThread thread;
    private UDPThread udpthread;
    private AudioThread audiothread;

    public CoversityView(Context context, AttributeSet attrs) {
        super(context, attrs);
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);

        // A Thread object can be started only once, so these are created here with the view and
        // started in surfaceCreated.
        thread = new CoversityThread(holder, context, new Handler() {});
        udpthread = new UDPThread();
        audiothread = new AudioThread();

        setFocusable(true);
    }

    public CoversityThread getThread() {
        return thread;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format,
                               int width, int height) {
        thread.setSurfaceSize(width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Sets mRun before starting the threads so their loops do not exit at once; Thread.start
        // throws if a thread was already started, and that exception is swallowed.
        thread.setRunning(true);
        try {
            udpthread.start();
        } catch (Exception e) {
        }
        try {
            audiothread.start();
        } catch (Exception e) {
        }
        try {
            thread.start();
        } catch (Exception e) {
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing mRun stops all three loops; the joins then wait for each thread, and an
        // interrupted join retries the whole sequence.
        boolean retry = true;
        thread.setRunning(false);
        while (retry) {
            try {
                udpthread.join();
                audiothread.join();
                thread.join();
                retry = false;
            } catch (Exception e) {
            }
        }
    }
}
