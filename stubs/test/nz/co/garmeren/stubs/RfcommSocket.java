/*
 * Stand-in for the far end of every Bluetooth RFCOMM socket the app connects, however it was
 * created: connect() attaches the stand-in device at that address (FarEnd) to the socket's
 * streams, or fails as an out-of-range device does. Not part of the product.
 */
package nz.co.garmeren.stubs;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;

@Implements(BluetoothSocket.class)
public class RfcommSocket extends ShadowBluetoothSocket {
    @RealObject
    private BluetoothSocket socket;
    private FarEnd farEnd;

    @Implementation
    protected void connect() throws IOException {
        farEnd = FarEnd.attach(socket.getRemoteDevice().getAddress(), getOutputStreamSink(), getInputStreamFeeder());
        super.connect();
    }

    @Implementation
    protected void close() throws IOException {
        super.close();
        if (farEnd != null) {
            farEnd.hangUp();
        }
    }
}
