// The start: does what a phone's launcher does and no more. Gives the device an ANDROID_ID, starts
// the real Viewer, creates and sizes its surface (Screen), lets the app run for -Dseconds, destroys
// the surface, then writes the last frame as target/phone.png and what the speaker (Speaker) played
// as target/phone.wav. Run through surefire: mvn test -Dtest=Phone -Dseconds=10 (see stubs/phone.sh).
package phone;

import android.graphics.Bitmap;
import android.provider.Settings;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Random;

import nl.selbevo.android.coversityviewer.R;
import nl.selbevo.android.coversityviewer.Viewer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Screen.class, Speaker.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {
    @Test
    public void run() throws Exception {
        String id = String.format("%016x", new Random().nextLong());
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                                  Settings.Secure.ANDROID_ID, id);
        System.out.println("ANDROID_ID " + id);
        Viewer viewer = Robolectric.buildActivity(Viewer.class).setup().get();
        Screen screen = Shadow.extract(viewer.findViewById(R.id.cover));
        screen.create();
        Thread.sleep(Long.parseLong(System.getProperty("seconds", "10")) * 1000);
        screen.destroy();

        File png = new File("target/phone.png");
        try (OutputStream out = new FileOutputStream(png)) {
            screen.frame().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File wav = new File("target/phone.wav");
        byte[] pcm = Speaker.played.toByteArray();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(wav))) {
            out.writeBytes("RIFF");
            out.writeInt(Integer.reverseBytes(36 + pcm.length));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));         // PCM
            out.writeShort(Short.reverseBytes((short) 1));         // mono
            out.writeInt(Integer.reverseBytes(Speaker.rate));
            out.writeInt(Integer.reverseBytes(Speaker.rate * 2));  // bytes per second
            out.writeShort(Short.reverseBytes((short) 2));         // bytes per frame
            out.writeShort(Short.reverseBytes((short) 16));        // bits per sample
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(pcm.length));
            out.write(pcm);
        }
        System.out.println("frame   " + png.getAbsolutePath());
        System.out.println("speaker " + wav.getAbsolutePath());
    }
}
