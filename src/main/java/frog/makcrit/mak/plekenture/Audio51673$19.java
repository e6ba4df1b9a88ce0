/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package frog.makcrit.mak.plekenture;

import android.widget.Toast;

final class Audio51673$19 implements Runnable {
   final Audio51673 this$0;

   Audio51673$19(Audio51673 audio) {
      this.this$0 = audio;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
