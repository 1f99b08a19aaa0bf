/*
 * Connects to a named local socket server, tells it to start sending, and reads the byte stream as
 * fixed-size frames passed to an IFrameHandler. start() spawns one reader thread that loops: it
 * connects, sends cmd_start, reads exactly mFixSize bytes per frame and delivers each frame, then
 * reconnects after errors or end of stream. A single-permit semaphore makes start() wait for any
 * previous reader to finish. stop() sets the shared volatile flag and unblocks a pending read.
 */
package ime.extsdk.ipc;

import android.content.Context;
import android.content.Intent;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

public class DataTransferClient {

    static final String TAG = "SOCKET_DATA";
    private Context mContext;

    public ArrayList<String> mActions = new ArrayList<String>();
    /**
     * Shared between the reader thread, which creates and clears it, and write(), which sends
     * commands on it.
     */
    LocalSocket mSocketToServer;//为了write指令
    LocalSocket mSocket;
    LocalServerSocket mServer;
    String mServicePoint = "com.ime.service.point.camera";
    int mFixSize = 1048576;
    int mPacketSize;
    IFrameHandler mFrameHandler;
    volatile boolean mStop = false;
    private Semaphore mReadLock = new Semaphore(1, true);

    public DataTransferClient(String service, IFrameHandler onFrame, long fixSize, Context context) {
        mContext = context;
        mFrameHandler = onFrame;
        mFixSize = (int) fixSize;
        mServicePoint = service;
    }

    public void updateContext(Context context) {
        mContext = context;
    }

    public void updateFixSize(int fixSize) {
        mFixSize = fixSize;
    }

    String ACTION_PROCESS_PRIORITY = "ime.service.intent.action.ACTION_PROCESS_PRIORITY";

    /**
     * Broadcasts the thread id and priority as the int array [0, tid, prio, 1]; it always returns
     * 0 and gives no sign of whether the request was applied.
     */
    public int requestPriority(int tid, int prio) {
        int group = 0x00000001;
        int[] param = new int[4];
        param[0] = 0;
        param[1] = tid;
        param[2] = prio;
        param[3] = group;
        Intent intent = new Intent(ACTION_PROCESS_PRIORITY);
        intent.putExtra("param", param);
        mContext.sendBroadcast(intent);

        return 0;
    }

    public void start() {
        // Setting mStop makes an older reader loop exit at its next check. lockRead then blocks
        // the caller until that thread releases the permit, and only after that is the flag
        // cleared for the new thread. A reader blocked in read() keeps the permit until the read
        // returns.
        mStop = true;
        lockRead();
        mStop = false;
        Thread client = new Thread(new Runnable() {
            @Override
            public void run() {
                requestPriority(android.os.Process.myTid(), 1);
                LocalSocketAddress address = new LocalSocketAddress(mServicePoint);
                while (!mStop) {
                    //以下散落在代码中多处的catch主要是由于local socket在server没有启动或出错的时候的连接异常，考虑到
                    //后续数据传输稳定性进行了多处的IOException捕获
                    try {
                        mSocketToServer = new LocalSocket();
                        Log.i(TAG, "client connecting:" + mServicePoint);
                        mSocketToServer.connect(address);
                        // 4 MiB receive buffer, matching the server's send buffer size.
                        mSocketToServer.setReceiveBufferSize(1024 * 1024 * 4);
                        //通知服务端开始传输
                        startTransfer();
                        Log.i(TAG, "client got connet!");
                        InputStream input;
                        try {
                            input = mSocketToServer.getInputStream();
                            // Allocated once per connection from the current mFixSize and reused
                            // for every frame, so a handler that keeps the data must copy it.
                            byte[] packet = new byte[mFixSize];

                            while (!mStop) {
                                int mark = 0;
                                // Fills one frame. With mFixSize 460,800, a first read of 200,000
                                // leaves 260,800; if the next read returns 260,800 the frame is
                                // complete, otherwise left shrinks and reading continues.
                                int got = input.read(packet);
                                if (got > 0) {
                                    mark += got;
                                    if (mark < mFixSize) {
                                        int left = mFixSize - mark;
                                        while (!mStop) {
                                            got = input.read(packet, mark, left);
                                            if (got > 0) {
                                                mark += got;
                                                if (got == left) {
                                                    break;
                                                }
                                                left = mFixSize - mark;
                                            } else {
                                                break;
                                            }
                                        }
                                    }

                                } else {
                                    break;
                                }
                                // A short frame, caused by end of stream, a failed read or a stop,
                                // is discarded and the connection is closed; the outer loop then
                                // reconnects at once unless it is stopping.
                                if (mark < mFixSize) {
                                    break;
                                }
                                if (mFrameHandler != null) {
                                    if (!mStop) {
                                        // mark equals mFixSize here, so the full buffer is handed
                                        // over, and the call runs on this reader thread.
                                        mFrameHandler.onFrame(packet, mFixSize);
                                    }
                                }
                                Log.i(TAG, "get data=" + mark);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.i(TAG, "....client..Exception : " + e.getMessage());
                        } finally {
                            Log.i(TAG, "....client..close...");
                            // Runs for every exit from the read loop; an IOException from close
                            // falls through to the outer catch.
                            mSocketToServer.close();
                            mSocketToServer = null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.i(TAG, "....client..IOException : " + e.getMessage());
                        // Reached when connecting or setting up the socket fails; the socket is
                        // discarded and the next attempt waits 2 seconds unless stopping.
                        if (mSocketToServer != null) {
                            try {
                                mSocketToServer.close();
                            } catch (IOException e3) {
                                e3.printStackTrace();
                            }
                            mSocketToServer = null;
                        }
                        // 连接失败后等待一段时间再重连
                        if (!mStop) {
                            try {
                                Thread.sleep(2000);
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                        }
                    }

                }
                // The permit is released only after the loop has ended, which lets a waiting
                // start() create the next reader.
                unlockRead();
            }
        });
        client.setName("ime_transfer_client");
        client.start();
    }

    public void stop() {
        mStop = true;
        // 结束阻塞中的读取，读线程随即关闭连接并释放读锁，下次 start() 才不会一直等待
        LocalSocket socket = mSocketToServer;
        if (socket != null) {
            try {
                socket.shutdownInput();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void write(String msg) {
        Log.i(TAG, "client send : " + msg);
        LocalSocket socket = mSocketToServer; // stop() 后读线程会随时关闭并置空 mSocketToServer
        if (socket != null) {
            try {
                // PrintWriter reports write errors only through its error flag, so a failed send
                // goes unseen; the catch covers getOutputStream.
                PrintWriter out = new PrintWriter(socket.getOutputStream());
                out.print(msg.toString());
                out.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void sendCommand(String cmd) {
        write(cmd);
    }

    public void startTransfer() {
        // Ends with a newline because the server reads commands line by line.
        write("cmd_start\n");
    }

    public void pauseTransfer() {
        write("cmd_stop\n");
    }

    private void lockRead() {
        try {
            mReadLock.acquire();
        } catch (Exception ex) {
        }
    }

    private void unlockRead() {
        mReadLock.release();
    }

}
