/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package frog.makcrit.mak.plekenture;

import android.widget.Toast;

final class Audio48415$19 implements Runnable {
 final Audio48415 outer;

 
 Audio48415$19(Audio48415 audio) {
  super();
  this.outer=audio;
 }

 @Override
 public final void run() {
  outer.removeDialog(3);
  Toast.makeText(outer,R.string.unable_to_get_track_info,1).show();
 }

}
