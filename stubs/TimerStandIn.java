package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * A stand-in for the Brower BLE race timer, not the real device. It plays the timer through
 * Robolectric's Bluetooth shadows: it advertises the timer's service UUID to the LE scans that run,
 * accepts a GATT connection, offers the timer's services, answers the reads of the power-on
 * counter, time base and serial number, takes the notification descriptor write, and answers a
 * skier-data request (0x55 0x01 start(2) end(2) 0xAA) with notifications built from the sessions
 * and runs it was given, in the byte layout the app's PacketUtils and RacerData read. Robolectric's
 * ShadowBluetoothGatt calls the app's callback inside the app's own GATT call; a phone's stack
 * answers later, so this stand-in relays every callback through the main looper.
 *
 * Memory: one record per location, from 1 on: a session header (type 500, start, session number),
 * a run (type = bib; start since power-on, run time, flags DNF 0x01 / DQ 0x02), or a run with splits
 * (a whole 20-byte packet, its last byte 0x04 | flags). A request is answered with the records from
 * start to end, two to a packet, then the end record (memory location 0).
 *
 * Data file, one item a line ('#' starts a comment; times as h:mm:ss[.SSS] since power-on, run and
 * split times in seconds):
 * <pre>
 *   name Brower 2F1A                 the advertised name
 *   address C0:FF:EE:00:2F:1A        the Bluetooth address
 *   serial 00a1b2c3d4e5              6 bytes as 12 hex digits
 *   uptime 3:00:00                   how long it has been on when switched on
 *   session 7 0:20:00                a session: its number and start
 *   run 12 0:21:05.250 41.337        a run of the last session: bib, start, run time
 *   run 7 0:22:40 DNF                flags: DNF, DQ
 *   run 12 0:24:10 40.12 split 12.4 25.91   up to three split times
 * </pre>
 * The power-on counter names the first session and its location.
 */
public class TimerStandIn {
    public static final int DNF = 0x01, DQ = 0x02;
    private static final String SERVICE = "aae92d1e-c93a-4777-9e65-b8f6e3dfefda";
    private static final String SERIAL_SERVICE = "ecce9c99-055d-422f-b34d-0551bac542bf";
    private static final long LATENCY = 30;  // ms a radio exchange takes

    public final String name;
    private final byte[] serial;
    private final long poweredOnAt;
    private final List<byte[]> memory = new ArrayList<>();
    private int firstSession, firstSessionLoc, currentSession;
    private final BluetoothDevice device;
    private final Handler radio = new Handler(Looper.getMainLooper());
    private final BluetoothGattCharacteristic skierData, timeBase, powerOnCounter, serialNumber;
    private final BluetoothGattService service, serialService;
    private BluetoothGatt link;  // the connection it serves, null while it advertises

    /** Switches the timer on, in range of the phone, with an empty memory; with serial "" it offers no serial-number service. */
    public TimerStandIn(String name, String address, String serialHex, long uptimeMillis) {
        this.name = name;
        serial = new byte[serialHex.length() / 2];
        for (int i = 0; i < serial.length; i++) serial[i] = (byte) Integer.parseInt(serialHex.substring(2 * i, 2 * i + 2), 16);
        poweredOnAt = System.currentTimeMillis() - uptimeMillis;
        service = new BluetoothGattService(UUID.fromString(SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        skierData = characteristic(service, "222bdc8f-db20-4446-9011-21586c47a0bd", BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        skierData.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        timeBase = characteristic(service, "ccc11266-4d8b-4c4b-8a5e-d6dce48b7538", BluetoothGattCharacteristic.PROPERTY_READ);
        powerOnCounter = characteristic(service, "bbb58b26-a36a-455e-9b52-aa567b5d3f95", BluetoothGattCharacteristic.PROPERTY_READ);
        serialService = new BluetoothGattService(UUID.fromString(SERIAL_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        serialNumber = characteristic(serialService, "f00aeb57-2592-42e7-8b54-1b83f9f88e20", BluetoothGattCharacteristic.PROPERTY_READ);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** A timer set up from a data file (format above). */
    public static TimerStandIn fromFile(File file) throws IOException {
        String name = "Brower Timer", address = "C0:FF:EE:00:00:01", serial = "000000000001";
        long uptime = 2 * 3600_000L;
        List<String[]> items = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath())) {
            line = line.replaceAll("#.*", "").trim();
            if (line.isEmpty()) continue;
            String[] w = line.split("\\s+", 2);
            switch (w[0]) {
                case "name": name = w[1]; break;
                case "address": address = w[1]; break;
                case "serial": serial = w[1]; break;
                case "uptime": uptime = millis(w[1]); break;
                default: items.add(line.split("\\s+"));
            }
        }
        TimerStandIn timer = new TimerStandIn(name, address, serial, uptime);
        for (String[] w : items) {
            if (w[0].equals("session")) {
                timer.session(Integer.parseInt(w[1]), millis(w[2]));
                continue;
            }
            if (!w[0].equals("run")) throw new IOException(file + ": unknown item " + w[0]);
            long time = 0;
            int flags = 0;
            List<Long> splits = new ArrayList<>();
            for (int i = 3; i < w.length; i++) {
                if (w[i].equals("DNF")) flags |= DNF;
                else if (w[i].equals("DQ")) flags |= DQ;
                else if (w[i].equals("split")) { for (i++; i < w.length; i++) splits.add(seconds(w[i])); }
                else time = seconds(w[i]);
            }
            timer.run(Integer.parseInt(w[1]), millis(w[2]), time, flags, splits.stream().mapToLong(Long::longValue).toArray());
        }
        return timer;
    }

    /** Starts a session: a header record at the next memory location. */
    public TimerStandIn session(int number, long startMillis) {
        if (firstSessionLoc == 0) {
            firstSession = number;
            firstSessionLoc = memory.size() + 1;
        }
        currentSession = number;
        memory.add(record(memory.size() + 1, 500, startMillis, number, 0));
        return this;
    }

    /** Stores a run of the current session: start since power-on, run time, DNF/DQ flags, splits. */
    public TimerStandIn run(int bib, long startMillis, long timeMillis, int flags, long... splits) {
        byte[] r = record(memory.size() + 1, bib, startMillis, timeMillis, flags);
        if (splits.length > 0) {
            // a run with splits fills a packet: the splits follow the run time, the flags end it
            r = Arrays.copyOf(r, 20);
            r[9] &= 0xF0;
            for (int i = 0; i < splits.length; i++) put(r, 76 + 24 * i, 24, splits[i]);
            r[19] = (byte) (0x04 | flags);
        }
        memory.add(r);
        return this;
    }

    /** One advertisement to each LE scan that runs, while the phone's Bluetooth is on and no one is connected. */
    public void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (isConnected() || !adapter.isEnabled()) return;
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            scan.onLeScan(device, -60, scanRecord());
        }
    }

    /** Connected to the phone (a link the app closed without a disconnect counts as dropped). */
    public boolean isConnected() {
        return link != null && !shadowOf(link).isClosed();
    }

    /**
     * Flags, the 128-bit service UUID (little-endian), then manufacturer data (0xFFFF) carrying the
     * current session and the last memory location, so the record changes when a run is stored.
     */
    private byte[] scanRecord() {
        byte[] r = new byte[62];
        byte[] head = {2, 0x01, 0x06, 17, 0x07};
        System.arraycopy(head, 0, r, 0, head.length);
        UUID uuid = UUID.fromString(SERVICE);
        for (int i = 0; i < 8; i++) {
            r[5 + i] = (byte) (uuid.getLeastSignificantBits() >>> (8 * i));
            r[13 + i] = (byte) (uuid.getMostSignificantBits() >>> (8 * i));
        }
        byte[] manufacturer = {7, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                (byte) (currentSession >> 8), (byte) currentSession, (byte) (memory.size() >> 8), (byte) memory.size()};
        System.arraycopy(manufacturer, 0, r, 21, manufacturer.length);
        return r;
    }

    // ------------------------------------------------------------------ the connection

    /** The app called connectGatt: the timer accepts, offers its services and serves the link. */
    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.setGattCallback(new Link(shadow.getGattCallback()));
        shadow.addDiscoverableService(service);
        if (serial.length > 0) shadow.addDiscoverableService(serialService);
        shadow.allowCharacteristicNotification(skierData);
        radio.postDelayed(() -> shadow.notifyConnection(device.getAddress()), LATENCY);
    }

    /** Stands between the shadow and the app's callback: answers as the timer, delivers later. */
    private class Link extends BluetoothGattCallback {
        final BluetoothGattCallback app;
        boolean notifying;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override public void onConnectionStateChange(BluetoothGatt gatt, int status, int state) {
            link = state == BluetoothProfile.STATE_CONNECTED ? gatt : null;
            System.out.println("-- timer " + name + ": " + (link != null ? "connected" : "disconnected"));
            later(() -> app.onConnectionStateChange(gatt, status, state));
        }

        @Override public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            later(() -> app.onServicesDiscovered(gatt, status));
        }

        @Override public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value, int status) {
            later(() -> {
                c.setValue(answer(c));
                app.onCharacteristicRead(gatt, c, c.getValue(), status);
            });
        }

        @Override public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
            notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            later(() -> app.onDescriptorWrite(gatt, d, status));
        }

        @Override public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            byte[] request = c.getValue().clone();
            later(() -> app.onCharacteristicWrite(gatt, c, status));
            if (c != skierData || !notifying || request.length != 7 || request[0] != 0x55 || request[1] != 0x01 || request[6] != (byte) 0xAA) return;
            int start = (request[2] & 0xFF) << 8 | request[3] & 0xFF, end = (request[4] & 0xFF) << 8 | request[5] & 0xFF;
            List<byte[]> packets = packets(start, end);
            System.out.println("-- timer " + name + ": asked for locations " + start + "-" + end + ", sends " + packets.size() + " packets");
            for (int i = 0; i < packets.size(); i++) {
                byte[] packet = packets.get(i);
                radio.postDelayed(() -> {
                    if (link != gatt) return;
                    c.setValue(packet);
                    app.onCharacteristicChanged(gatt, c, packet);
                }, LATENCY * (i + 2));
            }
        }

        private void later(Runnable r) {
            radio.postDelayed(r, LATENCY);
        }
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, String uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties, 0);
        c.setValue(new byte[0]);  // the shadow answers a read only when a value is set
        service.addCharacteristic(c);
        return c;
    }

    /** What a read of the characteristic gives now. */
    private byte[] answer(BluetoothGattCharacteristic c) {
        if (c == powerOnCounter) {
            return new byte[]{(byte) (firstSession >> 8), (byte) firstSession, (byte) (firstSessionLoc >> 8), (byte) firstSessionLoc};
        } else if (c == timeBase) {
            long up = System.currentTimeMillis() - poweredOnAt;
            return new byte[]{(byte) (up >> 24), (byte) (up >> 16), (byte) (up >> 8), (byte) up};
        }
        return c == serialNumber ? serial.clone() : c.getValue();
    }

    /** The records from start to end, two 10-byte records to a packet, then the end record. */
    private List<byte[]> packets(int start, int end) {
        List<byte[]> packets = new ArrayList<>();
        byte[] open = null;
        for (int loc = Math.max(start, 1); loc <= Math.min(end, memory.size()); loc++) {
            byte[] r = memory.get(loc - 1);
            if (r.length == 20 && open != null) {
                packets.add(open);  // a lone record goes out with an empty half
                open = null;
            }
            if (r.length == 20) {
                packets.add(r);
            } else if (open == null) {
                open = Arrays.copyOf(r, 20);
            } else {
                System.arraycopy(r, 0, open, 10, 10);
                packets.add(open);
                open = null;
            }
        }
        packets.add(open != null ? open : new byte[20]);  // the end record: memory location 0
        return packets;
    }

    /** memLoc(12) type(12) start(28) then 24 bits (run time, or the session number) and flags(4). */
    private static byte[] record(int memLoc, int type, long start, long value, int flags) {
        byte[] r = new byte[10];
        put(r, 0, 12, memLoc);
        put(r, 12, 12, type);
        put(r, 24, 28, start);
        put(r, 52, 24, value);
        put(r, 76, 4, flags);
        return r;
    }

    /** Writes the low n bits of value, big-endian, at bit offset 'at'. */
    private static void put(byte[] b, int at, int n, long value) {
        for (int i = 0; i < n; i++) {
            if ((value >>> (n - 1 - i) & 1) != 0) b[(at + i) / 8] |= (byte) (0x80 >>> ((at + i) % 8));
        }
    }

    private static long millis(String hms) {
        String[] p = hms.split(":");
        long s = 0;
        for (int i = 0; i < p.length - 1; i++) s = s * 60 + Long.parseLong(p[i]);
        return s * 60_000 + seconds(p[p.length - 1]);
    }

    private static long seconds(String s) {
        return Math.round(Double.parseDouble(s) * 1000);
    }
}
