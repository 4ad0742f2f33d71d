package it.norbero.callforwarding_app.views;

/**
 * Told by Slider when its handle has been dragged far enough.
 */
public interface SliderTriggered {
    void onHandleTriggered();
}
