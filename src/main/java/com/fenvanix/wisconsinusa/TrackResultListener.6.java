package com.fenvanix.wisconsinusa;

// Passes track lookup results and status texts back to the activity
final class TrackResultListener implements TrackInfoFetcher.ResultListener
{
 final Radio111276 radio;
 final AudioItem item;

 TrackResultListener(Radio111276 radio, AudioItem item)
 {
  this.radio = radio;
  this.item = item;
 }

 @Override
 public final void onTrackResult(TrackResult result)
 {
  Radio111276.access$3100(radio, item, result);
 }

 @Override
 public final void onStatusChanged(String text, int code)
 {
  // 0xfffffffd and 0xffffffff are -3 and -1 as int. Only these codes store the text. All other
  // codes are ignored.
  switch(code)
  {
   case 0xfffffffd:
   case 0xffffffff:
    // only these two codes keep the text
    radio.lastBadHtml = text;
    break;
  }
 }
}
