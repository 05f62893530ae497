package com.fenvanix.wisconsinusa;

// Passes track lookup results and status texts back to the activity
final class Radio111276_DownloadListener implements MetadataFetchTask.DownloadListener
{
 final Radio111276 radio;
 final AudioItem item;

 Radio111276_DownloadListener(Radio111276 radio, AudioItem item)
 {
  this.radio = radio;
  this.item = item;
 }

 @Override
 public final void onResult(ListenerStats result)
 {
  radio.showTrackInfo(item, result);
 }

 @Override
 public final void onError(String text, int code)
 {
  // 0xfffffffd and 0xffffffff are -3 and -1 as int. Only these codes store the text. All other
  // codes are ignored.
  switch(code)
  {
   case 0xfffffffd:
   case 0xffffffff:
    // only these two codes keep the text
    radio.last7Html = text;
    break;
  }
 }
}
