/*
 * Uploads three firmware images from the app's assets in a fixed order (BLE, then follower, then
 * master), with the device's replies driving each step. startUpload sums the image sizes and calls
 * init, which loads one whole image into buffer, computes its crc and sends an init command. The
 * block transfer begins only after blockInit supplies the block size. Each acknowledged block goes
 * through blockDownload to the next one, blockEnd moves on to the next image, and abortCommand
 * retries the current block. Every state change sends a local broadcast, so listeners read
 * getUpdateState and getProgress.
 */
package se.selnezo.mylight.model;

import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Handler;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;

import se.selnezo.mylight.model.communication.Protocol;

public class MyLightSoftwareUpdater {
    private static final String TAG = MyLightSoftwareUpdater.class.getCanonicalName();
    /**
     * These ids are sent in the init command and compared against byte 0 of each image's header.
     */
    private static final int FIRMWARE_IMAGE_ID_SLAVE = 0x2;
    private static final int FIRMWARE_IMAGE_ID_MASTER = 0x1;
    private static final int FIRMWARE_IMAGE_ID_BLE = 0x0;
    private static final String FIRMWARE_FILE_SLAVE = "firmware/fw_follower.bin";
    private static final String FIRMWARE_FILE_MASTER = "firmware/fw_master.bin";
    private static final String FIRMWARE_FILE_BLE = "firmware/fw_ble.bin";
    /**
     * Aborts allowed in a row; numRetries goes back to zero whenever a block is acknowledged or a
     * block size arrives.
     */
    private static final int MAX_RETRIES = 5;

    public enum UpdateState {
        IDLE,
        UPDATING_BLE,
        UPDATING_SLAVE,
        UPDATING_MASTER,
        FINISHED,
        FAILED
    }

    private int numRetries = 0;
    private UpdateState updateState = UpdateState.IDLE;

    private byte[] buffer;
    /**
     * Sum of all three image sizes; used as the denominator in getProgress.
     */
    private int firmwareTotalBytes;
    /**
     * Counts across all three images and is reset only in startUpload, so progress keeps rising
     * from one image to the next.
     */
    private int uploadedBytes;
    private int crc;
    /**
     * Set by the device through blockInit; every block except the last has exactly this length.
     */
    private int blockSize;
    /**
     * Restarts at 0 for each image; stopUpload sets it to -1.
     */
    private int currentBlockIndex;

    public MyLightSoftwareUpdater() {
    }

    public UpdateState getUpdateState() {
        return updateState;
    }

    public void startUpload() {
        // The total is computed before the first image starts, so getProgress has its denominator
        // from the beginning.
        Application.connectionHandler().enterSoftwareUpdateState();
        calculateTotalBytes();
        uploadedBytes = 0;
        init(FIRMWARE_FILE_BLE);
    }

    public void stopUpload() {
        Application.connectionHandler().exitSoftwareUpdateState();
        // The update state is left even when idle or finished. Only the remaining states, FAILED
        // included, are marked FAILED and broadcast.
        if(updateState == UpdateState.FINISHED || updateState == UpdateState.IDLE) {
            return;
        }

        Log.i("CAB", TAG + ">> stopUpload: Stopped upload");
        updateState = UpdateState.FAILED;
        currentBlockIndex = -1;
        notifySoftwareUpdateStatusChanged();
    }

    /**
     * Uses available() as the size and returns 0 when the asset cannot be opened, so that image
     * adds nothing to the total.
     */
    private int getFirmwareSize(String filename) {
        AssetManager assetManager = Application.getContext().getAssets();
        try (InputStream is = assetManager.open(filename)) {
            int size = is.available();
            Log.d("CAB", TAG +"getFrimwareSize: Firmware size " + size + " " + filename);
            return size;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    private void calculateTotalBytes() {
        firmwareTotalBytes = 0;
        firmwareTotalBytes += getFirmwareSize(FIRMWARE_FILE_BLE);
        firmwareTotalBytes += getFirmwareSize(FIRMWARE_FILE_MASTER);
        firmwareTotalBytes += getFirmwareSize(FIRMWARE_FILE_SLAVE);
    }

    public static MyLightBundleInfo getMasterBundleInfo() {
        return getBundleInfo(FIRMWARE_FILE_MASTER, FIRMWARE_IMAGE_ID_MASTER);
    }

    /**
     * Reads the first 10 bytes as a header: byte 0 is the type, byte 2 the major version and byte
     * 3 the minor version. Returns null if the file has 10 or fewer available bytes, if it cannot
     * be opened, or if the type does not match imageId.
     */
    private static MyLightBundleInfo getBundleInfo(String filename, final int imageId)
    {
        MyLightBundleInfo info = null;
        AssetManager assetManager = Application.getContext().getAssets();
        try (InputStream is = assetManager.open(filename)) {
            if(is.available() > 10) {
                byte[] infoData = new byte[10];
                is.read(infoData);
                info = new MyLightBundleInfo();
                info.type = infoData[0];
                info.major = infoData[2];
                info.minor = infoData[3];
                if(info.type != imageId) {
                    return null;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return info;
    }

    private void init(String filename) {
        // Only the three known firmware paths set an update state and an id.
        int imageId = -1;
        if(filename.equals(FIRMWARE_FILE_MASTER)) {
            updateState = UpdateState.UPDATING_MASTER;
            imageId = FIRMWARE_IMAGE_ID_MASTER;
        } else if(filename.equals(FIRMWARE_FILE_SLAVE)) {
            updateState = UpdateState.UPDATING_SLAVE;
            imageId = FIRMWARE_IMAGE_ID_SLAVE;
        } else if(filename.equals(FIRMWARE_FILE_BLE)) {
            updateState = UpdateState.UPDATING_BLE;
            imageId = FIRMWARE_IMAGE_ID_BLE;
        }

        // The header is read from its own stream and is used only for the log line below.
        MyLightBundleInfo bundleInfo = getBundleInfo(filename, imageId);
        AssetManager assetManager = Application.getContext().getAssets();
        try (InputStream is = assetManager.open(filename)) {
            int size = is.available();
            buffer = new byte[size];
            is.read(buffer);
            // The crc is taken over the whole image here and sent with the last block.
            crc = Protocol.crc16(buffer);
            currentBlockIndex = 0;
            Log.i("CAB", TAG + ">> init: Uploading firmware "+ filename + " with length " + size + " and crc " + crc);
            if(bundleInfo != null) {
                Log.i("CAB", TAG + ">> init: Firmware info, Type: " + bundleInfo.type + " Version: v" + bundleInfo.major + "." + bundleInfo.minor);
            }
            // Uses the long timeout; blocks are sent only after blockInit supplies the block size.
            Application.masterInstance().sendCommandWithLongTimeout(Protocol.initFirmwareUpload(imageId, size));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public float getProgress() {
        if(updateState == UpdateState.IDLE) {
            return 0;
        } else if(updateState == UpdateState.FINISHED) {
            return 1;
        } else {
            // A fraction from 0 to 1, as when finished; 0 while the images have no size.
            return firmwareTotalBytes == 0 ? 0 : (uploadedBytes / (float)firmwareTotalBytes);
        }
    }

    /**
     * The index argument is only logged; the transfer starts at currentBlockIndex, which init has
     * set to 0.
     */
    public void blockInit(int index, int size) {
        Log.d("CAB", TAG +">> blockinit: Block Init " + index + ", " + size);
        blockSize = size;
        numRetries = 0;
        sendCurrentBlock();
        notifySoftwareUpdateStatusChanged();
    }

    /**
     * Ignored outside the three UPDATING states. An ack for the current block counts blockSize
     * bytes, advances the index and sends the next block. Any other index resends the current
     * block without advancing, e.g. an ack for 3 while at 4 resends 4.
     */
    public void blockDownload(int index) {
        Log.d("CAB", TAG +"blockDownload: Block Download " + index);
        if(!isUpdating()) {
            return;
        }
        if(index == currentBlockIndex) {
            uploadedBytes += blockSize;
            currentBlockIndex++;
            numRetries = 0;
            sendCurrentBlock();
            notifySoftwareUpdateStatusChanged();
        } else {
            Log.w("CAB", TAG +">> blockDownload: Received block download for incorrect block");
            sendCurrentBlock();
        }
    }

    /**
     * Chains the images BLE → follower → master → done. The broadcast at the end fires in every
     * case, so finishing the master image broadcasts twice, once in done and once here.
     */
    public void blockEnd() {
        Log.d("CAB", TAG + ">> blockEnd: Block End");
        if(updateState == UpdateState.UPDATING_BLE) {
            init(FIRMWARE_FILE_SLAVE);
        } else if(updateState == UpdateState.UPDATING_SLAVE) {
            init(FIRMWARE_FILE_MASTER);
        } else if(updateState == UpdateState.UPDATING_MASTER) {
            done();
        } else {
            Log.w("CAB", TAG + ">> blockEnd: Received block end when not expecting.");
        }

        notifySoftwareUpdateStatusChanged();
    }

    private void done() {
        Application.connectionHandler().exitSoftwareUpdateState();
        Log.i("CAB", TAG +">> done: Software update done!");
        this.updateState = UpdateState.FINISHED;
        notifySoftwareUpdateStatusChanged();
    }

    /**
     * commandType and errorCode are not used. Each abort counts one retry; the fifth consecutive
     * abort fails the upload, and any earlier one resends the current block after 500 ms on a
     * Handler of the calling thread's Looper.
     */
    public void abortCommand(int commandType, int errorCode) {
        if(!isUpdating()) {
            return;
        }
        numRetries++;
        if(numRetries >= MAX_RETRIES) {
            uploadFailed();
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // An exception during the delayed resend is printed and not rethrown, and
                        // the state is left unchanged.
                        sendCurrentBlock();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }, 500);
        }
    }

    private void uploadFailed() {
        Application.connectionHandler().exitSoftwareUpdateState();
        updateState = UpdateState.FAILED;
        Log.i("CAB", TAG + ">> uploadFailed: Upload failed");
        notifySoftwareUpdateStatusChanged();
    }

    private void sendCurrentBlock() {

        // Example: blockSize 128 and index 3 give bytes 384..512. With a 1000-byte image that is a
        // full block. With a 500-byte image, 512 is not below 500, so it becomes the last block of
        // 116 bytes (384..499).
        int startOffset = currentBlockIndex * blockSize;
        int endOffset = startOffset + blockSize;
        Log.d("CAB", TAG +"Sending block " + currentBlockIndex + " " + startOffset + " - " + endOffset + " of " + buffer.length);

        // A block that ends exactly at the image length is treated as the last one, so it carries
        // the crc.
        if(endOffset < buffer.length) {
            // Not last block
            byte[] data = new byte[blockSize];
            System.arraycopy(buffer, startOffset, data, 0, blockSize);
            Application.masterInstance().sendCommandAsOta(Protocol.blockFirmwareUpload(currentBlockIndex, data));
        } else {
            // last block

            byte[] data = new byte[buffer.length - startOffset];
            System.arraycopy(buffer, startOffset, data, 0, buffer.length - startOffset);
            // Only the last block carries the whole-image crc and uses the long timeout; earlier
            // blocks go through sendCommandAsOta.
            Application.masterInstance().sendCommandWithLongTimeout(Protocol.blockFirmwareUpload(currentBlockIndex, data, crc));
            Log.i("CAB", TAG +">> sendCurrentBlock: Last packet from block sent");
        }
    }

    private void notifySoftwareUpdateStatusChanged() {
        Log.i("CAB", TAG + ">> notifySoftwareUpdateStatusChanged. Sent local broadcast message");
        // The intent has no extras; receivers query this object for state and progress.
        Intent intent = new Intent("SoftwareUpdateStatusChangedNotification");
        LocalBroadcastManager.getInstance(Application.getContext()).sendBroadcast(intent);
    }

    private boolean isUpdating() {
        return updateState == UpdateState.UPDATING_BLE ||
                updateState == UpdateState.UPDATING_MASTER ||
                updateState == UpdateState.UPDATING_SLAVE;
    }
}
