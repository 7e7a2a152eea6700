package android.view;

public interface PivotListener {
    public void onViewLoadIfVisible(View v);
    public void onViewEnter(View v);
    public void onViewExit(View v);
    public void onPivotAnimationStart();
    public void onPivotAnimationEnd();
    public void onPreAnimate();
    
    public void onGestureDown();
    public void onGestureUp();
    public void onGestureLeft();
    public void onGestureRight();
    
}
