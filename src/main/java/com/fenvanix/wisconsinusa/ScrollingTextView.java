/*
 * Keeps a TextView behaving as if it always had focus, so focus-dependent behaviour such as
 * marquee scrolling continues when another view takes focus. It answers true to isFocused and
 * forwards only focus gains to TextView.
 */
package com.fenvanix.wisconsinusa;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that always reports itself as focused and ignores loss of focus
 */
public class ScrollingTextView extends TextView{
 
    public ScrollingTextView(Context context){
        super(context);
    }
    public ScrollingTextView(Context context, AttributeSet attrs){
        super(context, attrs);
    }
    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }
 
    /**
     * @see android.widget.TextView#isFocused()
     */
    @Override
    public boolean isFocused() {
        return true;
    }
 
    /**
     * @see android.widget.TextView#onFocusChanged(boolean, int, android.graphics.Rect)
     */
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Only focus gains reach TextView; a loss is dropped, so the view never runs its
        // lost-focus handling.
        if(focused)
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }
 
    /**
     * @see android.view.View#onWindowFocusChanged(boolean)
     */
    @Override
    public void onWindowFocusChanged(boolean focused) {
        // Window focus losses are swallowed the same way, while gains are passed on.
        if(focused)
            super.onWindowFocusChanged(focused);
    }
}
