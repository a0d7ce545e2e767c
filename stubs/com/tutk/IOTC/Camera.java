// Replacement for the P2P camera library, written for this project.
// It works on a stand-in camera kept in stubs/devices: one folder per UID (under the folder named
// by the system property "iotc.devices", default "stubs/devices") holding camera.properties
// (account, password, fps) and one H.264 stream per channel: ch0.264, ch1.264, ...
package com.tutk.IOTC;

import android.graphics.Bitmap;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rect;
import org.jcodec.common.model.Size;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Replays a camera from local files rather than reaching a device over the network as the
 * library's Camera does: connect picks the UID's folder, start compares the view account with its
 * settings and opens every channel that has a stream file, and startShow decodes that channel's
 * file with jcodec, looping at the set fps. Commands run in call order on one daemon thread per
 * camera, each show streams on its own thread, and listeners are called from those threads.
 */
public class Camera {
    private static final int PTZ_RESP = 4098;

    // Each jcodec decoder keeps a pool of threads for life, so idle decoders are shared and reused.
    private static final Queue<H264Decoder> idleDecoders = new ConcurrentLinkedQueue<>();

    private final CopyOnWriteArrayList<IRegisterIOTCListener> listeners = new CopyOnWriteArrayList<>();
    private ExecutorService commands;

    private volatile File device;
    private volatile Properties settings;
    private volatile boolean sessionConnected;

    private final Map<Integer, CountDownLatch> shows = new ConcurrentHashMap<>();
    private final Map<Integer, Bitmap> lastFrames = new ConcurrentHashMap<>();
    private final Set<Integer> channels = ConcurrentHashMap.newKeySet();
    private final Set<Integer> listening = ConcurrentHashMap.newKeySet();
    private final Set<Integer> speaking = ConcurrentHashMap.newKeySet();
    private final Set<Integer> muted = ConcurrentHashMap.newKeySet();

    public Camera() {
    }

    public void registerIOTCListener(IRegisterIOTCListener l) {
        listeners.addIfAbsent(l);
    }

    public void unregisterIOTCListener(IRegisterIOTCListener l) {
        listeners.remove(l);
    }

    public boolean isSessionConnected() {
        return sessionConnected;
    }

    public boolean isChannelConnected(int ch) {
        return channels.contains(ch);
    }

    /** 0 P2P, 1 relay, 2 LAN: the stand-in camera is on this machine. */
    public int getSessionMode() {
        return 2;
    }

    public void connect(final String uid) {
        run(() -> {
            for (IRegisterIOTCListener l : listeners) l.receiveSessionInfo(this, 1);
            File dir = uid == null ? null
                    : new File(System.getProperty("iotc.devices", "stubs/devices"), uid);
            Properties p = new Properties();
            if (dir != null && dir.isDirectory()) {
                try (InputStream in = new FileInputStream(new File(dir, "camera.properties"))) {
                    p.load(in);
                } catch (IOException e) {
                    // no settings: wrong password on every start
                }
                device = dir;
                settings = p;
                sessionConnected = true;
                for (IRegisterIOTCListener l : listeners) l.receiveSessionInfo(this, 2);
            } else {
                for (IRegisterIOTCListener l : listeners) l.receiveSessionInfo(this, 4);
            }
        });
    }

    public void start(final int channel, final String account, final String password) {
        run(() -> {
            if (!sessionConnected) return;
            Properties p = settings;
            if (account != null && account.equals(p.getProperty("account"))
                    && password != null && password.equals(p.getProperty("password"))) {
                for (int n = 0; new File(device, "ch" + n + ".264").isFile(); n++) channels.add(n);
                for (IRegisterIOTCListener l : listeners) l.receiveChannelInfo(this, channel, 2);
            } else {
                for (IRegisterIOTCListener l : listeners) l.receiveChannelInfo(this, channel, 5);
            }
        });
    }

    public void sendIOCtrl(final int channel, final int type, final byte[] data) {
        run(() -> {
            if (!isChannelConnected(channel)) return;
            byte[] resp = null;
            int respType = 0;
            if (type == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_REQ) {
                int n = 0;
                while (new File(device, "ch" + n + ".264").isFile()) n++;
                ByteBuffer b = ByteBuffer.allocate(4 + 4 * n).order(java.nio.ByteOrder.LITTLE_ENDIAN);
                b.putInt(n);
                for (int i = 0; i < n; i++) {
                    b.putShort((short) i);
                    b.putShort((short) i);
                }
                resp = b.array();
                respType = AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_RESP;
            } else if (type == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND && data != null && data.length >= 2) {
                resp = new byte[]{data[0], data[1]};
                respType = PTZ_RESP;
            }
            if (resp != null) {
                for (IRegisterIOTCListener l : listeners) l.receiveIOCtrlData(this, channel, respType, resp);
            }
        });
    }

    public void startShow(final int ch) {
        run(() -> {
            if (!isChannelConnected(ch) || shows.containsKey(ch)) return;
            final CountDownLatch stopped = new CountDownLatch(1);
            shows.put(ch, stopped);
            final File file = new File(device, "ch" + ch + ".264");
            final int fps = Math.max(1, Integer.parseInt(settings.getProperty("fps", "10").trim()));
            Thread t = new Thread(() -> stream(ch, file, fps, stopped), "IOTC-show-" + ch);
            t.setDaemon(true);
            t.start();
        });
    }

    public void stopShow(final int ch) {
        run(() -> endShow(ch));
    }

    public void stop(final int ch) {
        run(() -> {
            endShow(ch);
            channels.remove(ch);
        });
    }

    public void disconnect() {
        run(() -> {
            for (Integer ch : shows.keySet()) endShow(ch);
            channels.clear();
            sessionConnected = false;
        });
    }

    public Bitmap Snapshot(int ch) {
        return lastFrames.get(ch);
    }

    // The stand-in camera has no microphone or speaker: sound only keeps state.
    public void startListening(int ch) {
        listening.add(ch);
    }

    public void stopListening(int ch) {
        listening.remove(ch);
    }

    public void startSpeaking(int ch) {
        speaking.add(ch);
    }

    public void stopSpeaking(int ch) {
        speaking.remove(ch);
    }

    public void SetMute(int ch, boolean mute) {
        if (mute) muted.add(ch);
        else muted.remove(ch);
    }

    private synchronized void run(Runnable command) {
        if (commands == null) {
            ThreadPoolExecutor e = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(), r -> {
                Thread t = new Thread(r, "IOTC-commands");
                t.setDaemon(true);
                return t;
            });
            e.allowCoreThreadTimeOut(true);
            commands = e;
        }
        commands.execute(command);
    }

    private void endShow(int ch) {
        CountDownLatch stopped = shows.remove(ch);
        if (stopped != null) stopped.countDown();
    }

    /** Sends the channel's stream frame by frame at fps, from its start again at its end. */
    private void stream(int ch, File file, int fps, CountDownLatch stopped) {
        List<byte[]> units;
        try {
            units = splitAccessUnits(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            return;
        }
        if (units.isEmpty()) return;
        H264Decoder decoder = idleDecoders.poll();
        if (decoder == null) decoder = new H264Decoder();
        try {
            Size size = decoder.getCodecMeta(ByteBuffer.wrap(units.get(0))).getSize();
            int w = size.getWidth(), h = size.getHeight();
            byte[][] buffer = new byte[3][((w + 15) & ~15) * ((h + 15) & ~15)];
            long t0 = System.currentTimeMillis();
            long windowStart = t0, windowBytes = 0;
            int windowFrames = 0, frameCount = 0, incomplete = 0;
            for (long n = 0; ; n++) {
                long ts = n * 1000 / fps;
                long wait = t0 + ts - System.currentTimeMillis();
                if (stopped.await(Math.max(0, wait), TimeUnit.MILLISECONDS)) break;
                long now = System.currentTimeMillis();
                if (now - windowStart >= 1000) {
                    for (IRegisterIOTCListener l : listeners) {
                        l.receiveFrameInfo(this, ch, windowBytes * 8 / 1000, windowFrames, 1, frameCount, incomplete);
                    }
                    windowStart += 1000;
                    if (now - windowStart >= 1000) windowStart = now;
                    windowBytes = 0;
                    windowFrames = 0;
                }
                byte[] data = units.get((int) (n % units.size())).clone();
                byte[] head = new byte[16];
                head[0] = 78;
                head[2] = (byte) (isKeyFrame(data) ? 1 : 0);
                head[4] = 1;
                for (int i = 0; i < 4; i++) head[12 + i] = (byte) (ts >> (8 * i));
                for (IRegisterIOTCListener l : listeners) {
                    l.receiveOriginalFrameData(this, ch, head, 16, data, data.length);
                }
                frameCount++;
                windowFrames++;
                windowBytes += data.length;

                Picture pic;
                try {
                    pic = decoder.decodeFrame(ByteBuffer.wrap(data.clone()), buffer);
                } catch (RuntimeException e) {
                    pic = null;
                }
                if (pic == null) {
                    incomplete++;
                    continue;
                }
                Bitmap bmp = Bitmap.createBitmap(toArgb(pic, w, h), w, h, Bitmap.Config.ARGB_8888);
                lastFrames.put(ch, bmp);
                for (IRegisterIOTCListener l : listeners) l.receiveFrameData(this, ch, bmp);
            }
        } catch (InterruptedException e) {
            // end of show
        } finally {
            idleDecoders.add(decoder);
        }
    }

    /** Cuts an H.264 Annex B stream before each access-unit delimiter (NAL type 9). */
    private static List<byte[]> splitAccessUnits(byte[] s) {
        List<byte[]> units = new ArrayList<>();
        int start = 0;
        for (int i = 0; i + 3 < s.length; i++) {
            if (s[i] == 0 && s[i + 1] == 0 && s[i + 2] == 1) {
                int at = (i > 0 && s[i - 1] == 0) ? i - 1 : i;
                if ((s[i + 3] & 0x1f) == 9 && at > start) {
                    units.add(Arrays.copyOfRange(s, start, at));
                    start = at;
                }
                i += 2;
            }
        }
        if (start < s.length) units.add(Arrays.copyOfRange(s, start, s.length));
        return units;
    }

    /** True when the access unit holds an IDR slice (NAL type 5). */
    private static boolean isKeyFrame(byte[] s) {
        for (int i = 0; i + 3 < s.length; i++) {
            if (s[i] == 0 && s[i + 1] == 0 && s[i + 2] == 1 && (s[i + 3] & 0x1f) == 5) return true;
        }
        return false;
    }

    /** YUV 4:2:0 (jcodec planes: signed, value - 128), BT.601 limited range, to w x h ARGB. */
    private static int[] toArgb(Picture pic, int w, int h) {
        Rect crop = pic.getCrop();
        int x0 = crop == null ? 0 : crop.getX(), y0 = crop == null ? 0 : crop.getY();
        byte[] yp = pic.getPlaneData(0), up = pic.getPlaneData(1), vp = pic.getPlaneData(2);
        int yw = pic.getPlaneWidth(0), cw = pic.getPlaneWidth(1);
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int px = x0 + x, py = y0 + y;
                int c = 298 * (yp[py * yw + px] + 128 - 16);
                int ci = (py >> 1) * cw + (px >> 1);
                int d = up[ci], e = vp[ci];
                int r = clamp((c + 409 * e + 128) >> 8);
                int g = clamp((c - 100 * d - 208 * e + 128) >> 8);
                int b = clamp((c + 516 * d + 128) >> 8);
                out[y * w + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return out;
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }
}
