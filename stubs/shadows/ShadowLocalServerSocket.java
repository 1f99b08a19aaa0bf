/*
 * Unlike Android, whose constructor throws IOException for a name in use, a reused name here just
 * gets the new port.
 */
package shadows;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Android's local server socket, which Robolectric lacks: listens on a free loopback TCP port and
 * records the socket's name against that port for ShadowLocalSocket.connect.
 */
@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket {
    static final Map<String, Integer> PORTS = new ConcurrentHashMap<>();
    private ServerSocket mServer;

    @Implementation
    protected void __constructor__(String name) throws IOException {
        mServer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        PORTS.put(name, mServer.getLocalPort());
    }

    @Implementation
    protected LocalSocket accept() throws IOException {
        LocalSocket socket = new LocalSocket();
        ((ShadowLocalSocket) Shadow.extract(socket)).mSocket = mServer.accept();
        return socket;
    }
}
