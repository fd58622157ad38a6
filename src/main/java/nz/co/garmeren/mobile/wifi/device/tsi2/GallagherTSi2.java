/*
 * Talks to a device over UDP on local port 15000. discover waits for one datagram, keeps the
 * sender's address and reports it as a single network entry whose SSID label comes from the
 * datagram's text. initialise opens a socket held in a field, waits for a datagram and answers its
 * sender with two one-byte messages. terminate uses that same field socket to wait for another
 * datagram, replies with one byte, then closes and clears it, so initialise must succeed first.
 * The overloads only store the timeout or SSID and then delegate.
 */
package nz.co.garmeren.mobile.wifi.device.tsi2;

import android.net.wifi.WifiManager;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

import nz.co.garmeren.mobile.wifi.device.WifiDevice;

import org.apache.cordova.CordovaInterface;
import org.json.JSONArray;
import org.json.JSONObject;

public class GallagherTSi2 implements WifiDevice {
    private static String TAG = "GallagherTSi2";

    private int timeout = 15 * 1000;
    private int port = 15000;
    private String ipAddress = null;
    private String wifiSSID = "TSi2";

    private DatagramSocket socket = null;

    private CordovaInterface cordova;

    @Override
    public JSONArray discover() {

        JSONArray networks = new JSONArray();

        // The advertised port is one above the listening port, so with the default 15000 the
        // address ends in ":15001".
        int remotePort = port + 1;

        // Datagrams longer than 255 bytes are cut to this length by the receive.
        byte[] data = new byte[ 255 ];
        DatagramSocket socket = null;

        try {
            // The socket is created unbound so that address reuse can be switched on before bind,
            // where it takes effect.
            socket = new DatagramSocket( null );
            socket.setSoTimeout( timeout );
            socket.setReuseAddress( true );
            socket.bind( new InetSocketAddress( port ) );
            DatagramPacket packet = new DatagramPacket( data, data.length );
            // Blocks for at most timeout milliseconds (15000 by default); a timeout throws, is
            // caught below, and the method then returns an empty array.
            socket.receive( packet );
            Thread.sleep( 250 );

            ipAddress = packet.getAddress().getHostAddress();

            data = packet.getData();

            // The whole 255-byte buffer is decoded, trailing zero bytes included; the startsWith
            // checks below only look at the prefix, so that padding does not change the result.
            String string = new String( data, "US-ASCII" );
            
            // The text is lower-cased first, so prefix matching ignores case.
            if (string.toLowerCase().startsWith("ggl-tw1")) {
                wifiSSID = "TW-1";       // TW-1       
            } else if (string.toLowerCase().startsWith("ggl-tw3")) {
                wifiSSID = "TW-3";       // TW-3
            } else if (string.toLowerCase().startsWith("ggl-twr1")) {
                wifiSSID = "TWR-1";      // TWR-1
            } else if (string.toLowerCase().startsWith("ggl-twr5")) {
                wifiSSID = "TWR-5";      // TWR-5     
            } else {
                 // Any other prefix resets the label, so the label never carries over from an
                 // earlier call.
                 wifiSSID = "TSi2";       // not known
            }            

            socket.disconnect();
            socket.close();

           JSONObject network = new JSONObject();
            network.put( "name", wifiSSID );
            network.put( "address", ipAddress + ":" + remotePort );
            network.put( "wifiSSID", wifiSSID );
            network.put( "accessMethod", "Wifi" );

            networks.put( network );

        } catch( Exception e ) {
            Log.e( TAG +": discover", e.toString() + " / " + e.getMessage() + "\n " + e.getStackTrace(), e );
            // A timeout must not leave the port bound.
            if ( socket != null ) socket.close();
        }

        return networks;
    }

    @Override
    public JSONArray discover( int timeout ) {
        // The timeout stays in the field and also applies to later initialise calls.
        this.timeout = timeout;
        return discover();

    }

    @Override
    public JSONArray discover( WifiManager wifiManager ) {
        // The WifiManager argument is not used by this device.
        return discover();

    }

    @Override
    public JSONArray discover( WifiManager wifiManager, int timeout ) {
        this.timeout = timeout;
        return discover();

    }

    public boolean initialise() {
        byte[] data = new byte[ 255 ];
        try{
            // Binds the same port discover listens on; discover closes its own socket before
            // returning, so the two do not hold the port together.
            socket = new DatagramSocket( port );
            socket.setSoTimeout( timeout );

            DatagramPacket packet = new DatagramPacket( data, data.length );
            // The first datagram is only used to learn the device's address and port, which the
            // replies below are sent to.
            socket.receive( packet );
            Thread.sleep( 250 );

            packet = new DatagramPacket( "*".getBytes(), "*".getBytes().length, packet.getAddress(), packet.getPort() );
            socket.send(packet);
            Thread.sleep( 250 );

            packet = new DatagramPacket( "#".getBytes(), "#".getBytes().length, packet.getAddress(), packet.getPort() );
            socket.send(packet);
            Thread.sleep( 500 );

            // The socket stays open in the field for terminate.
            return true;

        } catch( Exception e ) {
            Log.e( TAG +": initialise", e.toString() + " / " + e.getMessage() + "\n " + e.getStackTrace(), e );
            // Frees the port for a retry; terminate() then fails on the closed socket.
            if ( socket != null ) socket.close();
            return false;

        }

    }

    @Override
    public boolean initialise( int timeout ) {
        this.timeout = timeout;
        return initialise();

    }

    @Override
    public boolean initialise( String wifiSSID, CordovaInterface cordova, int timeout ) {
        // The interface's network identifier is kept as the SSID here, replacing any label
        // discover set.
        this.wifiSSID = wifiSSID;
        this.cordova = cordova;
        this.timeout = timeout;
        return initialise();

    }

    @Override
    public boolean terminate() {

        byte[] data = new byte[ 255 ];

        boolean status = false;

        try {
            DatagramPacket packet = new DatagramPacket( data, data.length );
            // Waits on the socket left open by initialise, for at most timeout milliseconds.
            socket.receive( packet );
            Thread.sleep( 250 );

            packet = new DatagramPacket( "X".getBytes(), "X".getBytes().length, packet.getAddress(), packet.getPort() );
            socket.send( packet );

            status = true;

        } catch( Exception e ) {
            Log.e( TAG +": terminate", e.toString() + " / " + e.getMessage() + "\n " + e.getStackTrace(), e );
            status = false;

        } finally {
            // The socket is released whether or not the exchange worked, so a later initialise can
            // bind the port again.
            socket.disconnect();
            socket.close();
            socket = null;

        }

        return status;

    }

    @Override
    public boolean terminate( CordovaInterface cordova, JSONObject networkDetails ) {
        // The network details argument is not used by this device.
        this.cordova = cordova;
        return terminate();
    }
}
