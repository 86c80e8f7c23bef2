/*
 * The new-order alarm: the system's alarm sound in a loop with vibration until stop(). One alarm at
 * a time; starting it again with the same key leaves it ringing.
 */
package kg.tezal.core;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.VibrationEffect;
import android.os.Vibrator;

public class AlertSound {
    static String key = null;
    static MediaPlayer player = null;
    static Vibrator vibrator = null;

    public static void start(Context c, String k) {
        if (k.equals(key)) return;
        stop();
        key = k;
        player = play(c, true);
        vibrator = c.getSystemService(Vibrator.class);
        vibrator.vibrate(VibrationEffect.createWaveform(new long[]{0, 800, 600}, 0));
    }

    public static void stop() {
        if (player != null) player.release();
        if (vibrator != null) vibrator.cancel();
        player = null; vibrator = null; key = null;
    }

    /** Plays the alarm sound once. */
    public static void preview(Context c) { MediaPlayer p = play(c, false); if (p != null) p.setOnCompletionListener(MediaPlayer::release); }

    static MediaPlayer play(Context c, boolean loop) {
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        MediaPlayer p = new MediaPlayer();
        try {
            p.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
            p.setDataSource(c, uri);
            p.setLooping(loop);
            p.prepare();
            p.start();
            return p;
        } catch (Exception e) { p.release(); return null; }
    }
}
