/*
 * Closes the loading dialog and opens the track info dialog for one item. Title and description
 * always come from the item, while artist, album and year come from the fetched info. The view is
 * filled before it is scrolled to the top and shown.
 */
package com.mivorio.dev804224.app910817;

/** Shows the track info dialog once the track info has been fetched. */
final class TrackInfoLoadedCallback implements TrackInfoCallback
{
   final Audio555803 audio;
   final AudioItem item;

   TrackInfoLoadedCallback(Audio555803 audio, AudioItem item)
   {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo)
   {
      audio.removeDialog(Audio555803.DIALOG_GET_TRACK_INFO);
      audio.clearTrackInfoFields();
      audio.trackInfoTitle = item.title;
      // With null info these fields get empty strings, not nulls, before the view is filled.
      if (trackInfo != null)
      {
         audio.trackInfoArtist = trackInfo.artist;
         audio.trackInfoAlbum = trackInfo.album;
         audio.trackInfoYear = trackInfo.year;
      }
      else
      {  // No track info was found.
         audio.trackInfoArtist = "";
         audio.trackInfoAlbum = "";
         audio.trackInfoYear = "";
      }
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      audio.fillTrackInfoView();
      audio.showingTrackInfo = true;
      audio.scrollTrackInfoToTop();
      audio.showDialog(Audio555803.DIALOG_TRACK_INFO);
   }
}
