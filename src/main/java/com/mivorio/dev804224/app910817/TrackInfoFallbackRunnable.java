package com.mivorio.dev804224.app910817;

/** Shows the track info dialog with only the item's own title and description. */
final class TrackInfoFallbackRunnable implements Runnable
{
   private final Audio555803 audio;
   private final AudioItem item;

   TrackInfoFallbackRunnable(Audio555803 audio, AudioItem item)
   {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run()
   {
      // This follows the same steps as TrackInfoLoadedCallback with no track info found, except
      // that the scroll position is reset before the fields are set.
      audio.removeDialog(Audio555803.DIALOG_GET_TRACK_INFO);
      audio.clearTrackInfoFields();
      audio.scrollTrackInfoToTop();
      audio.trackInfoTitle = item.title;
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      audio.fillTrackInfoView();
      audio.showingTrackInfo = true;
      audio.showDialog(Audio555803.DIALOG_TRACK_INFO);
   }
}
