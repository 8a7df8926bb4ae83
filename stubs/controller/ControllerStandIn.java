/*
 * Listens on the loopback address and gives each accepted connection its own daemon thread.
 * handle, step, status and settingsReport share one set of fields under the object's lock, so
 * every connection sees the same state. A connection first gets the settings report: eight values
 * as four-digit lowercase hex, plus three zero fields. Lines up to each newline then go to handle,
 * a $$$FLASH command is answered with a new report, and about every 200 ms step runs and status is
 * sent. Values travel in hundredths: SPV1250 sets 12.5, and a measured 2.5 goes out as PSV,0250.
 * close shuts the server, which ends the accept loop, and then closes every open client socket.
 */
package controller;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the sprayer's controller device (the ESP module on the boom), not the device
 * itself: a TCP server on 127.0.0.1 that speaks the protocol as the app uses it. It keeps its own
 * state from what it is told (sections, master, set points, settings), streams its status every
 * 200 ms, and takes new connections while keeping that state.
 */
public class ControllerStandIn implements AutoCloseable {
    /** Settings in SectionSettings' order; the report carries three more fields, always 0. */
    private static final String[] SETTING_COMMANDS = {"SECNUM", "FLWSENSRATE", "INVMODE", "DYN",
            "MASTINVMODE", "INVREG", "MAXPRESS", "SWSECMAST"};

    private final ServerSocket server;
    private final List<Socket> clients = Collections.synchronizedList(new ArrayList<>());
    /** Every line the app sent, in order. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final int[] settings = {8, 0, 0, 40, 0, 0, 80, 1};
    private boolean[] sections = new boolean[8];
    private boolean master;
    private int implementSwitch;
    private double setPressure, setFlow, pressure, flow;

    public ControllerStandIn(int port) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread acceptor = new Thread(this::acceptLoop, "controller-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                clients.add(socket);
                Thread t = new Thread(() -> serve(socket), "controller-stand-in-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        StringBuilder pending = new StringBuilder();
        byte[] buffer = new byte[1024];
        try (Socket s = socket) {
            s.setSoTimeout(200);
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            send(out, settingsReport());
            long lastStatus = 0;
            while (true) {
                try {
                    int n = in.read(buffer);
                    if (n < 0) {
                        return;
                    }
                    pending.append(new String(buffer, 0, n, StandardCharsets.US_ASCII));
                    int end;
                    while ((end = pending.indexOf("\n")) >= 0) {
                        String line = pending.substring(0, end).trim();
                        pending.delete(0, end + 1);
                        if (!line.isEmpty() && handle(line)) {
                            send(out, settingsReport());
                        }
                    }
                } catch (SocketTimeoutException timeout) {
                    // nothing from the app for 200 ms
                }
                if (System.currentTimeMillis() - lastStatus >= 200) {
                    lastStatus = System.currentTimeMillis();
                    step();
                    send(out, status());
                }
            }
        } catch (IOException e) {
            // the app closed this connection; the state stays for the next one
        } finally {
            clients.remove(socket);
        }
    }

    /** Applies one command; returns true when the settings report is to be sent. */
    private synchronized boolean handle(String line) {
        received.add(line);
        if (line.startsWith("RSS")) {
            int section = Integer.parseInt(line.substring(3, 5)) - 1;
            if (section < sections.length) {
                sections[section] = line.endsWith("1");
            }
        } else if (line.startsWith("RMS")) {
            master = line.equals("RMS1");
        } else if (line.startsWith("MSS")) {
            String[] parts = line.substring(3).split(",");
            settings[0] = Integer.parseInt(parts[0]);
            sections = new boolean[settings[0]];
            for (int i = 0; i < sections.length && i < parts[1].length(); i++) {
                sections[i] = parts[1].charAt(i) == '1';
            }
        } else if (line.startsWith("SPV")) {
            setPressure = Integer.parseInt(line.substring(3)) / 100.0;
        } else if (line.startsWith("SFV")) {
            setFlow = Integer.parseInt(line.substring(3)) / 100.0;
        } else if (line.equals("IPV") || line.equals("DPV")) {
            setPressure = Math.max(0, setPressure + (line.equals("IPV") ? 0.1 : -0.1));
        } else if (line.startsWith("$$$")) {
            String[] parts = line.substring(3).split(",");
            if (parts[0].equals("FLASH")) {
                return true;
            }
            if (parts[0].equals("RESET")) {
                master = false;
                setPressure = setFlow = 0;
                return false;
            }
            for (int i = 0; i < SETTING_COMMANDS.length; i++) {
                if (SETTING_COMMANDS[i].equals(parts[0])) {
                    settings[i] = Integer.parseInt(parts[1]);
                }
            }
            if (parts[0].equals("SECNUM")) {
                sections = java.util.Arrays.copyOf(sections, settings[0]);
            }
        }
        return false;
    }

    /** Measured values move halfway to the set point each step while spraying, else drop to 0. */
    private synchronized void step() {
        boolean spraying = master && anySectionOn();
        pressure = spraying ? pressure + (setPressure - pressure) / 2 : 0;
        flow = spraying ? flow + (setFlow - flow) / 2 : 0;
    }

    private boolean anySectionOn() {
        for (boolean on : sections) {
            if (on) {
                return true;
            }
        }
        return false;
    }

    private synchronized String status() {
        StringBuilder flags = new StringBuilder();
        for (boolean on : sections) {
            flags.append(on ? '1' : '0');
        }
        return "SVS" + (master ? 1 : 0) + "," + flags + "\r\n"
                + String.format("PSV,%04d\r\nFSV,%04d\r\nISS,%d\r\n",
                Math.round(pressure * 100), Math.round(flow * 100), implementSwitch);
    }

    private synchronized String settingsReport() {
        StringBuilder report = new StringBuilder();
        for (int value : settings) {
            report.append(String.format("%04x ", value));
        }
        return report.append("0000 0000 0000\r\n").toString();
    }

    private static void send(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    public synchronized void setImplementSwitch(int value) {
        implementSwitch = value;
    }

    public synchronized boolean isSectionOn(int number) {
        return sections[number - 1];
    }

    public synchronized boolean isMasterOn() {
        return master;
    }

    public synchronized double getSetPressure() {
        return setPressure;
    }

    public synchronized double getSetFlow() {
        return setFlow;
    }

    /** The setting at SectionSettings' position index (0 = section count). */
    public synchronized int getSetting(int index) {
        return settings[index];
    }

    @Override
    public void close() throws IOException {
        server.close();
        synchronized (clients) {
            for (Socket socket : clients) {
                socket.close();
            }
        }
    }
}
