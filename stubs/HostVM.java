/*
 * Stand-in for the host 4GL VM, which is not part of this project: it starts BaanVMProxy as a
 * child process so that it can run here, sends it the frames of the lines typed on standard
 * input, and prints each frame that comes back as one line.
 */

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HostVM {
    private final Process process;
    private final Socket socket;
    private final DataOutputStream out;
    private final Thread reader;
    private final List<String> printed = new ArrayList<>();
    private final List<String> pending = new ArrayList<>();

    /**
     * Starts BaanVMProxy with the given options; a first option -socket makes it connect to a
     * port of this process instead of using its standard in/out.
     */
    public HostVM(String... args) throws IOException {
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "com.garrarix.baanvm.BaanVMProxy"));
        ServerSocket server = null;
        if (args.length > 0 && args[0].equals("-socket")) {
            server = new ServerSocket(0, 1, InetAddress.getLocalHost());
            server.setSoTimeout(10000);
            command.add("-socket");
            command.add("" + server.getLocalPort());
            args = Arrays.copyOfRange(args, 1, args.length);
        }
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command);
        if (server != null)
            builder.redirectOutput(ProcessBuilder.Redirect.INHERIT);
        process = builder.start();
        pass(new BufferedReader(new InputStreamReader(process.getErrorStream())));
        if (server != null) {
            try {
                socket = server.accept();
            } finally {
                server.close();
            }
        }
        else
            socket = null;
        out = new DataOutputStream(new BufferedOutputStream(socket != null ? socket.getOutputStream() : process.getOutputStream()));
        DataInputStream in = new DataInputStream(socket != null ? socket.getInputStream() : process.getInputStream());
        reader = new Thread(() -> readFrames(in));
        reader.start();
    }

    // The child's standard error, passed through line by line.
    private void pass(BufferedReader err) {
        Thread t = new Thread(() -> {
            try {
                for (String line; (line = err.readLine()) != null; )
                    print(line, true);
            } catch (IOException e) {
            }
        });
        t.setDaemon(true);
        t.start();
    }

    private void readFrames(DataInputStream in) {
        try {
            print("version " + readString(in), false);
            while (true) {
                String cmd = readString(in);
                if (cmd.equals("logMessage")) {
                    int severity = in.readInt();
                    String text = readString(in);
                    print("logMessage " + severity + " " + text.substring(0, text.length() - 2), false);
                }
                else if (cmd.equals("installListener")) {
                    print("installListener " + in.readInt(), false);
                }
                else if (cmd.equals("putBucket")) {
                    int queueId = in.readInt();
                    byte[] header = new byte[in.readInt()];
                    byte[] data = new byte[in.readInt()];
                    in.readFully(header);
                    in.readFully(data);
                    print("putBucket " + queueId + " " + new String(header, StandardCharsets.UTF_8) + " " + new String(data), false);
                }
                else {
                    print(cmd, false);
                    break;
                }
            }
        } catch (IOException e) {
            // The child closed its side.
        }
        try {
            print("exit " + process.waitFor(), false);
        } catch (InterruptedException e) {
        }
    }

    private static String readString(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private synchronized void print(String line, boolean error) {
        (error ? System.err : System.out).println(line);
        printed.add(line);
        pending.add(line);
        notifyAll();
    }

    /**
     * All lines printed so far, the child's standard error included.
     */
    public synchronized List<String> printed() {
        return new ArrayList<>(printed);
    }

    /**
     * Waits at most 10 s for a printed line that contains the text and that no earlier await
     * returned.
     *
     * @return the line, or null when none came
     */
    public synchronized String await(String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        for (long left = 10000; left > 0; left = end - System.currentTimeMillis()) {
            for (String line : pending) {
                if (line.contains(text)) {
                    pending.remove(line);
                    return line;
                }
            }
            wait(left);
        }
        return null;
    }

    /**
     * Sends one typed line as frames; an await line returns the line it waited for.
     */
    public String send(String line) throws IOException, InterruptedException {
        if (line.startsWith("await "))
            return await(line.substring(6));
        String[] w = line.trim().split(" +");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream b = new DataOutputStream(bytes);
        String header = "";
        switch (w[0]) {
            case "addQueue":
            case "removeQueue":
            case "startDispatchMethodListener":
                writeString(out, w[0]);
                out.writeInt(Integer.parseInt(w[1]));
                out.flush();
                return null;
            case "putBucket":
                String[] p = line.trim().split(" ", 4);
                bytes.write((p.length > 3 ? p[3] : "").getBytes());
                header = p[2].equals("-") ? "" : p[2];
                break;
            case "call1":
                b.writeByte(1);
                writeStrings(b, w[2], w[3]);
                writeParameters(b, w, 4);
                break;
            case "call":
                writeCallHeader(b, 2, w);
                writeStrings(b, w[4], w[5]);
                writeParameters(b, w, 6);
                break;
            case "load":
                writeCallHeader(b, 3, w);
                b.writeInt(1);
                writeStrings(b, w[4], w[5], w[6], w[7], "");
                writeParameters(b, w, 8);
                break;
            case "invoke":
                writeCallHeader(b, 3, w);
                b.writeInt(2);
                writeStrings(b, w[4], "", "", w[5], w[6]);
                writeParameters(b, w, 7);
                break;
            case "unload":
                writeCallHeader(b, 3, w);
                b.writeInt(3);
                writeStrings(b, w[4], "", "", "", "");
                writeParameters(b, w, 5);
                break;
            default:
                writeString(out, w[0]);
                out.flush();
                return null;
        }
        putBucket(w[1], header, bytes);
        out.flush();
        return null;
    }

    private void putBucket(String queueId, String header, ByteArrayOutputStream data) throws IOException {
        byte[] headerBytes = header.getBytes(StandardCharsets.UTF_8);
        writeString(out, "putBucket");
        out.writeInt(Integer.parseInt(queueId));
        out.writeInt(headerBytes.length);
        out.writeInt(data.size());
        out.write(headerBytes);
        data.writeTo(out);
    }

    // Encoding version, return queue, the two process-id integers and the sync mode.
    private static void writeCallHeader(DataOutputStream b, int version, String[] w) throws IOException {
        b.writeByte(version);
        b.writeInt(Integer.parseInt(w[2]));
        b.writeInt((int)ProcessHandle.current().pid());
        b.writeInt(1);
        b.writeByte(Integer.parseInt(w[3]));
    }

    private static void writeString(DataOutputStream o, String s) throws IOException {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        o.writeInt(bytes.length);
        o.write(bytes);
    }

    private static void writeStrings(DataOutputStream o, String... strings) throws IOException {
        for (String s : strings)
            writeString(o, s);
    }

    // Each ARG is TYPE[DIM]...:VALUES, for example l:5, d[2][2]:1,2,3,4 or s[2][5]:ab,cd.
    private static void writeParameters(DataOutputStream b, String[] w, int first) throws IOException {
        b.writeByte(w.length - first);
        for (int i = first; i < w.length; i++) {
            int colon = w[i].indexOf(':');
            char type = w[i].charAt(0);
            String values = w[i].substring(colon + 1);
            List<Integer> dims = new ArrayList<>();
            for (String dim : w[i].substring(1, colon).split("[\\[\\]]+"))
                if (!dim.isEmpty())
                    dims.add(Integer.parseInt(dim));
            if (type == 's' && dims.isEmpty())
                dims.add(values.getBytes().length);
            b.writeByte(type);
            b.writeByte(dims.size());
            for (int dim : dims)
                b.writeInt(dim);
            for (String value : type == 's' && dims.size() == 1 ? new String[] {values} : values.split(",")) {
                if (type == 'l')
                    b.writeInt(Integer.parseInt(value));
                else if (type == 'd')
                    b.writeDouble(Double.parseDouble(value));
                else {
                    int length = dims.get(dims.size() - 1);
                    b.write(Arrays.copyOf((value + " ".repeat(length)).getBytes(), length));
                }
            }
        }
    }

    /**
     * Closes the child's input and waits for it to end.
     *
     * @return the child's exit code
     */
    public int close() throws IOException, InterruptedException {
        if (socket != null)
            socket.shutdownOutput();
        else
            out.close();
        reader.join();
        return process.waitFor();
    }

    public static void main(String[] args) throws Exception {
        HostVM host = new HostVM(args);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                host.send(line);
            } catch (IOException e) {
                System.err.println("HostVM: " + line + ": " + e);
            }
        }
        try {
            host.close();
        } catch (IOException e) {
            // The child has already ended.
        }
    }
}
