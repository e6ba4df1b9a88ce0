package frog.makcrit.mak.plekenture;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports with a long toast that the track info could not be fetched.
 */
final class Audio47347ToastRunnable implements Runnable
{
    /** The activity that the runnable is for. */
    final Audio47347 audio;

    /**
     * Constructor - creates the runnable instance.
     */
    Audio47347ToastRunnable(Audio47347 audio)
    {
        this.audio = audio;
    }

    public final void run()
    {
        audio.removeDialog(3);

        // Show that the track info could not be fetched.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
