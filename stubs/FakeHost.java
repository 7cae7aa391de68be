/*
 * Stand-in mainframe for trying and testing terminus3270; not part of the product. A small TN3270
 * server that shows one 24x80 panel of labelled input fields and answers every key by drawing the
 * panel again, its message line naming the key and, for Enter, the fields it received.
 *
 * Run: java stubs/FakeHost.java [port]   (port 3270 when none is given; listens on 127.0.0.1 only)
 */
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;

public class FakeHost {

    static final int IAC = 255, SB = 250, SE = 240, WILL = 251, DO = 253, EOR = 239;
    static final int TERMINAL_TYPE = 24, END_OF_RECORD = 25, BINARY = 0;
    static final int ERASE_WRITE = 0xF5, WCC = 0xC3, SBA = 0x11, SF = 0x1D, IC = 0x13;
    static final int INPUT = 0x40, PROTECTED = 0x60;
    static final Charset EBCDIC = Charset.forName("Cp037");

    /** The 64 codes that carry a 6-bit value in buffer addresses and field attributes. */
    static final String CODES = "40C1C2C3C4C5C6C7C8C94A4B4C4D4E4F50D1D2D3D4D5D6D7D8D95A5B5C5D5E5F6061"
            + "E2E3E4E5E6E7E8E96A6B6C6D6E6FF0F1F2F3F4F5F6F7F8F97A7B7C7D7E7F";
    /** AID codes of PF1..PF24 and of PA1..PA3, in order. */
    static final String PF_AIDS = "F1F2F3F4F5F6F7F8F97A7B7CC1C2C3C4C5C6C7C8C94A4B4C";
    static final String PA_AIDS = "6C6E6B";

    /** Protected texts of the panel: row, column, text. */
    static final Object[][] TEXTS = {
            {1, 23, "FAKE3270 v2.1 - SIMULADOR MAINFRAME"},
            {4, 3, "User:"}, {6, 3, "Account:"}, {8, 6, "Remember me"},
            {10, 3, "Department"}, {14, 3, "Phone"},
    };
    /** Input fields: the name Enter reports, row, first column, length. */
    static final Object[][] FIELDS = {
            {"User", 4, 10, 16}, {"Account", 6, 13, 12}, {"Remember", 8, 4, 1},
            {"Department", 11, 3, 20}, {"Phone", 13, 3, 20},
    };
    static final int MESSAGE_ROW = 22, MESSAGE_COL = 3;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 3270;
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("FakeHost listening on 127.0.0.1:" + port);
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> serve(socket)).start();
            }
        }
    }

    static void serve(Socket socket) {
        try (socket) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            out.write(bytes(IAC, DO, TERMINAL_TYPE));
            readUntil(in, IAC, WILL, TERMINAL_TYPE);
            out.write(bytes(IAC, SB, TERMINAL_TYPE, 1, IAC, SE));
            // The terminal type the client names in its reply is read past and ignored, so every
            // client gets the same 24x80 panel, whereas a TN3270 host picks the screen size from
            // that type, such as 27x132 for a 3278 model 5.
            readUntil(in, IAC, SE);
            // These option requests go out without waiting for the client's WILL or DO answers,
            // and readRecord later drops those answers, whereas a telnet peer tracks each option's
            // state from the replies it gets.
            out.write(bytes(IAC, DO, END_OF_RECORD, IAC, WILL, END_OF_RECORD, IAC, DO, BINARY, IAC, WILL, BINARY));
            String message = "READY";
            while (true) {
                out.write(panel(message));
                out.flush();
                byte[] record = readRecord(in);
                if (record == null) {
                    return;
                }
                message = answer(record);
            }
        } catch (IOException e) {
            System.out.println("Session ended: " + e.getMessage());
        }
    }

    /** The message for an inbound record: the key's name and, for Enter, each field as label=value. */
    static String answer(byte[] record) {
        int aid = record[0] & 0xFF;
        String hex = String.format("%02X", aid);
        StringBuilder message = new StringBuilder();
        if (aid == 0x7D) {
            message.append("ENTER");
        } else if (aid == 0x6D) {
            message.append("CLEAR");
        } else if (PF_AIDS.indexOf(hex) % 2 == 0) {
            message.append("PF").append(PF_AIDS.indexOf(hex) / 2 + 1);
        } else if (PA_AIDS.indexOf(hex) % 2 == 0) {
            message.append("PA").append(PA_AIDS.indexOf(hex) / 2 + 1);
        } else {
            message.append("AID ").append(hex);
        }
        // For Enter: after the AID and the cursor address, SBA + address + data for each modified field.
        for (int i = 3; aid == 0x7D && i < record.length; ) {
            int address = ((record[i + 1] & 0x3F) << 6) | (record[i + 2] & 0x3F);
            int end = i + 3;
            while (end < record.length && record[end] != SBA) {
                end++;
            }
            String value = new String(record, i + 3, end - i - 3, EBCDIC);
            for (Object[] field : FIELDS) {
                if (address(field) == address) {
                    message.append(' ').append(field[0]).append('=').append(value);
                }
            }
            i = end;
        }
        return message.toString();
    }

    /** Erase/Write of the whole panel with the message line, the cursor in the first input field. */
    static byte[] panel(String message) {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(ERASE_WRITE);
        record.write(WCC);
        setAddress(record, 0);
        record.write(SF);
        record.write(PROTECTED);
        for (Object[] text : TEXTS) {
            setAddress(record, (int) text[0], (int) text[1]);
            record.writeBytes(((String) text[2]).getBytes(EBCDIC));
        }
        for (Object[] field : FIELDS) {
            setAddress(record, address(field) - 1);
            record.write(SF);
            record.write(INPUT);
            setAddress(record, address(field) + (int) field[3]);
            record.write(SF);
            record.write(PROTECTED);
        }
        int messageAddress = (MESSAGE_ROW - 1) * 80 + MESSAGE_COL - 1;
        setAddress(record, messageAddress);
        String shown = message.substring(0, Math.min(message.length(), 24 * 80 - messageAddress));
        record.writeBytes(shown.getBytes(EBCDIC));
        setAddress(record, address(FIELDS[0]));
        record.write(IC);
        // Telnet escapes IAC in the data, and ends the record with IAC EOR.
        ByteArrayOutputStream escaped = new ByteArrayOutputStream();
        for (byte b : record.toByteArray()) {
            escaped.write(b);
            if ((b & 0xFF) == IAC) {
                escaped.write(IAC);
            }
        }
        escaped.write(IAC);
        escaped.write(EOR);
        return escaped.toByteArray();
    }

    static int address(Object[] field) {
        return ((int) field[1] - 1) * 80 + (int) field[2] - 1;
    }

    static void setAddress(ByteArrayOutputStream record, int row, int col) {
        setAddress(record, (row - 1) * 80 + col - 1);
    }

    static void setAddress(ByteArrayOutputStream record, int address) {
        record.write(SBA);
        record.write(code(address >> 6));
        record.write(code(address & 0x3F));
    }

    static int code(int sixBits) {
        return Integer.parseInt(CODES.substring(2 * sixBits, 2 * sixBits + 2), 16);
    }

    /** One 3270 record up to IAC EOR, telnet commands skipped; null at the end of the stream. */
    static byte[] readRecord(InputStream in) throws IOException {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        for (int b = in.read(); b >= 0; b = in.read()) {
            if (b != IAC) {
                record.write(b);
                continue;
            }
            int command = in.read();
            if (command == IAC) {
                record.write(IAC);
            } else if (command == EOR) {
                return record.toByteArray();
            } else if (command == SB) {
                readUntil(in, IAC, SE);
            } else if (command >= WILL) {
                // WILL, WONT, DO and DONT from the client are skipped with their option byte and
                // never answered, whereas a telnet peer answers a request that changes an option's
                // state.
                in.read();
            }
        }
        return null;
    }

    static void readUntil(InputStream in, int... expected) throws IOException {
        int matched = 0;
        while (matched < expected.length) {
            int b = in.read();
            if (b < 0) {
                throw new IOException("connection closed");
            }
            matched = b == expected[matched] ? matched + 1 : (b == expected[0] ? 1 : 0);
        }
    }

    static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }
}
