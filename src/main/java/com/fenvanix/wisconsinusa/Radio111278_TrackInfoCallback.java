/*
 * Built by Radio111278.trackInfoCallback for one item and handed the lookup result. It clears the
 * pending lookup, takes title and description from the item, takes artist, album and year from the
 * result, then opens dialog 2.
 */
package com.fenvanix.wisconsinusa;

final class Radio111278_TrackInfoCallback
                implements TrackInfoCallback {

            final Radio111278 activity;
            final AudioItem item;

            Radio111278_TrackInfoCallback(Radio111278 radio111278, AudioItem audioitem) {
                super();
                activity = radio111278;
                item = audioitem;
            }

            /**
             * Track info arrived; the activity swaps dialog 3 for dialog 2 with the item's
             * details.
             */
            @Override
			public final void onTrackInfo(TrackInfo trackinfo) {
                activity.removeDialog(3);
                activity.pendingTask = null;
                activity.pendingTrack = null;
                activity.trackInfoTitle = item.title;
                // A null result still opens the dialog. The three fields are blanked so an earlier
                // track's values are not kept.
                if(trackinfo != null) {
                    activity.trackInfoArtist = trackinfo.artist;
                    activity.trackInfoAlbum = trackinfo.album;
                    activity.trackInfoYear = trackinfo.year;
                } else {
                    activity.trackInfoArtist = "";
                    activity.trackInfoAlbum = "";
                    activity.trackInfoYear = "";
                }
                // Shoutcast is blank whatever the result, as on the item-only path.
                activity.trackInfoShoutcast = "";
                activity.trackInfoDescription = item.description;
                activity.trackInfoScrollY = 0;
                activity.showingTrackInfo = true;
                activity.showDialog(2);
            }
        }
