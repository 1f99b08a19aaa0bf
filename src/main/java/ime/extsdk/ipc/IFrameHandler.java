/*
 * Callback that receives each complete frame read by DataTransferClient, together with its length
 * in bytes.
 */
package ime.extsdk.ipc;

public interface IFrameHandler {


    void onFrame(byte[] packet, long size);
}
