/*
 * Lets a vertical ScrollView pass mostly horizontal drags on to its children: it takes over a
 * touch stream only when the scroll view itself would intercept and the gesture detector reports a
 * scroll whose y distance is at least its x distance.
 */
package cn.telnolio.telnolio.ui.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class CustomScrollView extends ScrollView {
 // Returns true while the scroll is mainly in the y direction
 class YScrollDetector extends GestureDetector.SimpleOnGestureListener {
  @Override
  public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
    float distanceY) {
	  
   // Once a gesture is judged horizontal the flag stays false for the rest of that gesture, even
   // if it later turns vertical.
   if (canScroll ) {
    if (Math.abs(distanceY) >= Math.abs(distanceX)) {
     canScroll = true;
    } else {
     canScroll = false;
    }
   }

   return canScroll ;
  }
 }

 View.OnTouchListener mGestureListener;
 // Gesture detection
 private GestureDetector mGestureDetector = new GestureDetector(
   new YScrollDetector());

 private boolean canScroll = true;
 public CustomScrollView(Context context, AttributeSet attrs) {
  super(context, attrs);

 }

 @Override
 public boolean onInterceptTouchEvent(MotionEvent ev) {
	 // A finger lift resets the flag so the next gesture is judged afresh.
	 if(ev.getAction() == MotionEvent.ACTION_UP){
		 canScroll =  true;
	 }
	 return super.onInterceptTouchEvent(ev)&& mGestureDetector.onTouchEvent(ev);
 }
}
