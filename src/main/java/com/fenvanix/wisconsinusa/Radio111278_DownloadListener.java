/*
 * Receives metadata fetch results for a single AudioItem and passes them to the Radio111278
 * activity for display.
 */
package com.fenvanix.wisconsinusa;

final class Radio111278_DownloadListener
                implements MetadataFetchTask.DownloadListener {

            final Radio111278 activity;
            final AudioItem item;

            Radio111278_DownloadListener(Radio111278 radio111278, AudioItem audioitem) {
                super();
                activity = radio111278;
                item = audioitem;
            }

            @Override
			public final void onResult(ListenerStats liststats) {
                activity.showTrackInfo(item, liststats);
            }

            @Override
			public final void onError(String s, int i) {
                // The error text is kept on the activity only for these two codes; every other
                // code is ignored.
                if(i == 0xfffffffd || i == 0xffffffff)
                    activity.lastBadHtml = s;
            }
        }
