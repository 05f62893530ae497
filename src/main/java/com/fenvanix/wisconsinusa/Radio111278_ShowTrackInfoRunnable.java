/*
 * Returned by Radio111278.itemTrackInfo as the item-only path for track info. It clears the
 * pending lookup and opens dialog 2 from the item's own data.
 */
package com.fenvanix.wisconsinusa;

final class Radio111278_ShowTrackInfoRunnable
                implements Runnable {

            final Radio111278 activity;
            final AudioItem item;

            Radio111278_ShowTrackInfoRunnable(Radio111278 radio111278, AudioItem audioitem) {
                super();
                activity = radio111278;
                item = audioitem;
            }

            /**
             * Shows dialog 2 with only the item's own title and description, blanking the rest.
             */
            @Override
			public final void run() {
                activity.removeDialog(3);
                // Clearing pendingTask and pendingTrack matches Radio111278_TrackInfoCallback, so
                // both paths leave the same lookup state.
                activity.pendingTask = null;
                activity.pendingTrack = null;
                activity.trackInfoTitle = item.title;
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
                activity.trackInfoShoutcast = "";
                activity.trackInfoDescription = item.description;
                // The scroll offset goes back to 0 for each item shown.
                activity.trackInfoScrollY = 0;
                activity.showingTrackInfo = true;
                activity.showDialog(2);
            }
        }
