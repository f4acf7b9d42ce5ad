package com.mivorio.dev804224.app910817;

/** Passes the lookup result of a track on to the activity and remembers the url of some errors. */
final class TrackPlaylistListener implements ShoutcastMetadataTask.PlaylistListener
{
   /**
    * Results are passed on to this activity for the given item.
    */
   private final Audio555803 audio;
   private final AudioItem item;

   TrackPlaylistListener(Audio555803 audio, AudioItem item)
   {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onResult(Track result)
   {
      audio.showTrackInfo(item, result);
   }

   @Override
   public final void onError(String url, int code)
   {
      // For error codes -3 and -1 the url is kept as lastFailedUrl. Any other code is ignored.
      if (code == ShoutcastMetadataTask.ERROR_UNPARSEABLE
         || code == ShoutcastMetadataTask.ERROR_IO)
      {
         audio.lastFailedUrl = url;
      }
   }
}
