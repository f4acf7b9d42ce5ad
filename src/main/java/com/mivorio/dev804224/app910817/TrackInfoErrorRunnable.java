package com.mivorio.dev804224.app910817;

/** Removes the loading dialog and tells the user that the track info could not be fetched. */
final class TrackInfoErrorRunnable implements Runnable
{
   final Audio555803 audio;

   TrackInfoErrorRunnable(Audio555803 audio)
   {
      this.audio = audio;
   }

   @Override
   public final void run()
   {
      // The dialog is closed before the toast is shown, and no info dialog is opened.
      audio.removeDialog(Audio555803.DIALOG_GET_TRACK_INFO);
      // Show error toast.
      android.widget.Toast.makeText(audio, R.string.unable_to_get_track_info,
         android.widget.Toast.LENGTH_LONG).show();
   }
}
