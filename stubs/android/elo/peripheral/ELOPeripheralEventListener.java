// Stand-in for the Elo device firmware's hidden platform API (android.elo.peripheral), which no SDK or
// registry serves: the event listener its caller extends, with the events it handles.
package android.elo.peripheral;

public abstract class ELOPeripheralEventListener {

    public void onBCR_StateChange(int state, String data) {
    }

    public void onGPIO_StateChange(int state, String data) {
    }
}
