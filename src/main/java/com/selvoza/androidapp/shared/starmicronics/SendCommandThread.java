/*
 * Sends one command buffer to a Star printer on its own thread and reports the outcome to a
 * callback on the main thread. The run holds a lock shared with the caller, so threads given the
 * same lock send one after another. The port is either handed in already open and left open, or
 * opened here from a name, settings and timeout and released at the end. Each stage sets the
 * result before it runs, so an exception leaves the result naming the stage that failed.
 */
package com.selvoza.androidapp.shared.starmicronics;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarPrinterStatus;

class SendCommandThread extends Thread {
    private byte[] mCommands;
    private StarIOPort mPort;
    private String mPortName = null;
    private String mPortSettings;
    private int    mTimeout;
    private int    mEndCheckedBlockTimeout;
    private Context mContext;

    private Communication.SendCallback mCallback;

    private final Object mLock;

    SendCommandThread(Object lock, byte[] commands, StarIOPort port, int endCheckedBlockTimeout, Communication.SendCallback callback) {
        mCommands = commands;
        mPort     = port;
        mEndCheckedBlockTimeout = endCheckedBlockTimeout;
        mCallback = callback;
        mLock = lock;
    }

    SendCommandThread(Object lock, byte[] commands, String portName, String portSettings, int timeout, int endCheckedBlockTimeout, Context context, Communication.SendCallback callback) {
        mCommands = commands;
        mPortName = portName;
        mPortSettings = portSettings;
        mTimeout = timeout;
        mEndCheckedBlockTimeout = endCheckedBlockTimeout;
        mContext = context;
        mCallback = callback;
        mLock = lock;
    }

    public void run() {
        Communication.Result result = Communication.Result.ErrorOpenPort;
        synchronized(mLock) {
            int errorCode = 0;
            try {
                if (mPort == null) {
                    if (mPortName == null) {
                        // With neither a port nor a port name, this reports an open error with
                        // code -1 and never touches a device.
                        resultSendCallback(result, -1, mCallback);
                        return;
                    }
                    mPort = StarIOPort.getPort(mPortName, mPortSettings, mTimeout, mContext);
                }

                if (mPort == null) {
                    result = Communication.Result.ErrorOpenPort;
                    resultSendCallback(result, -1, mCallback);
                    return;
                }

                StarPrinterStatus status;

                result = Communication.Result.ErrorBeginCheckedBlock;

                status = mPort.beginCheckedBlock();

                // An offline printer at the start throws, so the result stays
                // ErrorBeginCheckedBlock and nothing is written.
                if (status.offline) {
                    throw new StarIOPortException("A printer is offline.");
                }

                result = Communication.Result.ErrorWritePort;

                mPort.writePort(mCommands, 0, mCommands.length);

                result = Communication.Result.ErrorEndCheckedBlock;
                // The timeout is applied before endCheckedBlock so that call uses it.
                mPort.setEndCheckedBlockTimeoutMillis(mEndCheckedBlockTimeout);
                status = mPort.endCheckedBlock();

                // Only the first matching condition is thrown, checked as cover, then paper, then
                // offline. Each one leaves the result at ErrorEndCheckedBlock.
                if (status.coverOpen) {
                    throw new StarIOPortException("Printer cover is open");
                }
                else if (status.receiptPaperEmpty) {
                    throw new StarIOPortException("Receipt paper is empty");
                }
                else if (status.offline) {
                    throw new StarIOPortException("Printer is offline");
                }

                result = Communication.Result.Success;
            }
            catch (StarIOPortException e) {
                // The stage result set above is kept, and the exception's code goes to the
                // callback alongside it.
                errorCode = e.getErrorCode();
            }

            // Only release ports that this thread opened itself
            if (mPort != null && mPortName != null) {
                try {
                    // A failure to release is swallowed so the callback below still runs.
                    StarIOPort.releasePort(mPort);
                }
                catch (StarIOPortException e) { }
                mPort = null;
            }

            // Posted while the lock is still held. The callback itself runs later on the main
            // thread.
            resultSendCallback(result, errorCode, mCallback);
        }
    }


    private static void resultSendCallback(final Communication.Result result, final int code, final Communication.SendCallback callback) {
        // A null callback skips reporting. Otherwise onStatus runs on the main looper, so it may
        // touch views.
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onStatus(new Communication.CommunicationResult(result, code));
                }
            });
        }
    }
}
