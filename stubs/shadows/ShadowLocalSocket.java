package shadows;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Stand-in for Android's local socket, which Robolectric lacks: connects by name to the loopback TCP port that
 * ShadowLocalServerSocket recorded, and hands streams, buffer sizes and close to that java.net.Socket.
 */
@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    Socket mSocket;

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        // The endpoint's namespace is ignored, so a name matches whatever its namespace; Android
        // keeps abstract, reserved and filesystem names apart.
        Integer port = ShadowLocalServerSocket.PORTS.get(endpoint.getName());
        if (port == null) {
            throw new IOException("Connection refused: " + endpoint.getName());
        }
        mSocket = new Socket(InetAddress.getLoopbackAddress(), port);
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        return mSocket.getInputStream();
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        return mSocket.getOutputStream();
    }

    @Implementation
    protected void setReceiveBufferSize(int size) throws IOException {
        mSocket.setReceiveBufferSize(size);
    }

    @Implementation
    protected void setSendBufferSize(int size) throws IOException {
        mSocket.setSendBufferSize(size);
    }

    @Implementation
    protected void shutdownInput() throws IOException {
        mSocket.shutdownInput();
    }

    @Implementation
    protected void close() throws IOException {
        if (mSocket != null) {
            mSocket.close();
        }
    }
}
