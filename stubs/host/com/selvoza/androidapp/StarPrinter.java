package com.selvoza.androidapp;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in (host's part) for a Star Micronics Bluetooth printer, a device that can't be had here.
 * {@link #pair()} pairs it with Robolectric's Bluetooth adapter as a user pairs a printer (a bonded
 * device named "Star Micronics"), so Star's real stario port "BT:Star Micronics" finds it and
 * connects Robolectric's Bluetooth socket to it. It keeps every byte written to the socket and
 * answers what stario's checked blocks ask as a Star Line mode printer does: each status request
 * (ESC ACK SOH) with a nine-byte status built from its state (online, cover closed, paper in) and
 * its ETB counter, the ETBs received since the last ESC RS E NUL; each firmware request
 * (ESC # * LF NUL) with "ESC # * , TSP143IIIBIVer1.0 LF NUL": model TSP143IIIBI, version 1.0.
 *
 * The answers reach the port through a stream of its own set into the shadow socket: Robolectric's
 * socket input is a pipe that refuses data once the last thread that read it has ended
 * (java.io.PipedInputStream.receive: "Read end dead"), and the app asks the status on a new thread
 * for each print.
 */
public final class StarPrinter {
    private static final String ADDRESS = "00:11:62:00:00:01";
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final ByteArrayOutputStream _received = new ByteArrayOutputStream();
    private final ArrayDeque<Byte> _answers = new ArrayDeque<>();
    private final boolean _online = true, _coverOpen = false, _paperEmpty = false;
    private int _scanned, _etb;

    /** Pairs a new printer with the host's Bluetooth adapter and joins it to the socket stario opens. */
    public static StarPrinter pair() throws IOException {
        StarPrinter printer = new StarPrinter();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("Star Micronics");
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);

        ShadowBluetoothSocket socket = shadowOf(device.createRfcommSocketToServiceRecord(SERIAL_PORT));
        socket.setOutputStream(printer.new Receiver());
        ReflectionHelpers.setField(socket, "inputStream", printer.new Sender());
        return printer;
    }

    /** Every byte the printer received, as ISO-8859-1 text. */
    public String printed() {
        synchronized (_received) {
            return _received.toString(StandardCharsets.ISO_8859_1);
        }
    }

    private void _receive(byte[] data, int offset, int length) {
        synchronized (_received) {
            _received.write(data, offset, length);
            String all = _received.toString(StandardCharsets.ISO_8859_1);
            for (int i = _scanned; i < all.length(); i++) { // a command is taken at its last byte
                if (all.charAt(i) == 0x17) _etb++; // ETB
                if (all.startsWith("\u001b\u001eE\0", i - 3)) _etb = 0;
                if (all.startsWith("\u001b\u0006\u0001", i - 2)) _answerStatus();
                if (all.startsWith("\u001b#*\n\0", i - 4)) _answer("\u001b#*,TSP143IIIBIVer1.0\n\0");
            }
            _scanned = all.length();
        }
    }

    private void _answerStatus() {
        byte[] status = new byte[9];
        status[0] = 0x23; // header: a status of nine bytes
        status[2] = (byte) ((_online ? 0 : 0x08) | (_coverOpen ? 0x20 : 0));
        status[5] = (byte) (_paperEmpty ? 0x08 : 0);
        status[7] = (byte) ((_etb & 0x07) << 1 | (_etb & 0x18) << 2); // ETB counter, five bits
        _answer(new String(status, StandardCharsets.ISO_8859_1));
    }

    private void _answer(String answer) {
        synchronized (_answers) {
            for (char c : answer.toCharArray()) _answers.add((byte) c);
        }
    }

    /** The socket's output: what the port writes. */
    private final class Receiver extends PipedOutputStream {
        @Override public void write(byte[] b, int off, int len) { _receive(b, off, len); }
    }

    /** The socket's input: the printer's answers. */
    private final class Sender extends InputStream {
        @Override public int available() {
            synchronized (_answers) {
                return _answers.size();
            }
        }

        @Override public int read() {
            synchronized (_answers) {
                return _answers.isEmpty() ? -1 : _answers.poll() & 0xff;
            }
        }
    }
}
