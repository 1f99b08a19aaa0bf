/*
 * Listens on a named local socket and streams byte buffers to one connected client at a time,
 * while reading newline-terminated commands from that client. start() runs beginListen on a new
 * thread, which accepts a client and serves it inside handleInput until it disconnects. Meanwhile
 * other threads call write, which sends to the current client's output stream. cmd_start and
 * cmd_stop turn sending on and off, and every line is also passed to the IMessageHandler.
 */
package ime.extsdk.ipc;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class DataTransferServer {

    static final String TAG = "SOCKET_DATA";

    IMessageHandler mMessageHandler;
    LocalSocket mSocket;
    LocalSocket mSocketToServer;
    LocalServerSocket mServer;
    /**
     * Not reset between connections, so after cmd_stop a new client receives nothing until it
     * sends cmd_start.
     */
    boolean mEnable = true;
    String mServicePoint = "com.ime.service.point.camera";
    OutputStream mOutput;

    public interface IMessageHandler {
        void onMessage(String msg);
    }

    public DataTransferServer(String service, IMessageHandler onMessage, long frameSize) {
        mMessageHandler = onMessage;
        mServicePoint = service;
    }

    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                beginListen();
            }
        }).start();
    }

    public void write(byte[] packet) {
        // Buffers are dropped without notice when sending is paused or no client is connected; a
        // failed write is only logged.
        if (!mEnable) {
            return;
        }
        if (mOutput == null) {
            return;
        }
        try {
            mOutput.write(packet);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void write(byte[] bytes, int size) {
        if (!mEnable) {
            return;
        }
        if (mOutput == null) {
            return;
        }
        try {
            mOutput.write(bytes, 0, size);
        } catch (IOException e) {
            e.printStackTrace();
            Log.i(TAG, String.valueOf(e.getMessage()));
        }
    }

    public void writeFrame(byte[] packet) {
        write(packet);
    }

    void handleInput(LocalSocket s) {
        try {
            s.setSendBufferSize(1024 * 1024 * 4);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
            String str = "";
            // Set before any command is read, so writes reach this client as soon as it connects,
            // provided sending is enabled.
            mOutput = s.getOutputStream();
            while (true) {
                str = in.readLine();
                // End of stream means the client closed; clearing mOutput makes later writes drop
                // until the next client connects.
                if (str == null) {
                    break;
                }

                if ("cmd_start".equals(str)) {
                    mEnable = true;
                } else if ("cmd_stop".equals(str)) {
                    mEnable = false;
                }
                if (mMessageHandler != null) {
                    mMessageHandler.onMessage(str);
                }

                Log.i(TAG, "client got: " + str);
            }
            mOutput.close();
            mOutput = null;
            s.close();
            s = null;
        } catch (IOException e) {
            e.printStackTrace();
            mOutput = null;
            try {
                s.close();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
        }

    }

    public void beginListen() {
        while (true) {
            try {
                // Created once and reused for every accept; if it cannot be created, the listening
                // loop ends and no client is ever served.
                if (mServer == null) {
                    try {
                        mServer = new LocalServerSocket(mServicePoint);
                    } catch (IOException e3) {
                        e3.printStackTrace();
                        break;
                    }
                }
                mSocket = mServer.accept();
                // Blocks until this client disconnects, so only one client is served at a time,
                // and a 2-second pause follows before the next accept.
                handleInput(mSocket);
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
