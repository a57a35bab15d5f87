package com.selvoza.androidapp.shared.starmicronics;

import com.starmicronics.stario.StarIOPort;

/**
 * Sends command buffers to a Star printer port and reports how the send ended.
 */
public class Communication {

    /**
     * The stage a send reached: Success, or the stage that failed.
     */
    public enum Result {
        Success,
        ErrorOpenPort,
        ErrorBeginCheckedBlock,
        ErrorWritePort,
        ErrorEndCheckedBlock
    }

    public static class CommunicationResult {
        private Result mResult;
        private int    mCode;

        public CommunicationResult(Result result, int code) {
            mResult = result;
            mCode   = code;
        }

        public Result getResult() {
            return mResult;
        }

        public int getCode() {
            return mCode;
        }
    }

    /**
     * Called on the main thread once the send has ended.
     */
    public interface SendCallback {
        void onStatus(CommunicationResult result);
    }

    /**
     * Writes commands to an open port on a background thread. Sends sharing the same lock object
     * run one at a time; the port stays open afterwards.
     */
    public static void sendCommands(Object lock, byte[] commands, StarIOPort port, int endCheckedBlockTimeout, SendCallback callback) {
        new SendCommandThread(lock, commands, port, endCheckedBlockTimeout, callback).start();
    }

    /**
     * One line for the log, e.g. "Success" or "Write to port failed (code -1)".
     */
    public static String getCommunicationResultMessage(CommunicationResult result) {
        String message;
        switch (result.getResult()) {
            case Success:
                return "Success";
            case ErrorOpenPort:
                message = "Open port failed";
                break;
            case ErrorBeginCheckedBlock:
                message = "Printer is offline (begin checked block)";
                break;
            case ErrorWritePort:
                message = "Write to port failed";
                break;
            case ErrorEndCheckedBlock:
                message = "Printer is offline (end checked block)";
                break;
            default:
                message = "Unknown error";
                break;
        }
        return message + " (code " + result.getCode() + ")";
    }
}
