package com.lannomex.standin;

import com.lannomex.bluetooth.blehomelibrary.BaseData.SecurityEncode;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Stand-in for the firmware of a home lock (device types 0 and 1), a piece of hardware:
 * what it keeps (admin password, users with cards and fingers, six time-limit slots, ten open
 * passwords, its clock, battery, ROM version, door name, broadcast type, the log of openings, the
 * "other user" 0xFE holding what was enrolled at the lock itself, its Taobao trial) and how it
 * answers each frame that BleHomeDevice sends, and the same frames of the app's lock screen and
 * its management screens (MainActivity, in the other encoding): a frame is one case of command and
 * data type below. A refusal is a frame of data type 0xFF: 1 unknown command, 2 bad parameter,
 * 3 not logged in, 4 not allowed for this user, 5 user expired.
 */
public class HomeLock extends LockFirmware {
    public static final byte ADMIN = (byte) 0xFA;
    private static final Charset GB2312 = Charset.forName("GB2312");

    public static class User {
        public final int id;
        public String name;
        public byte[] password;
        public final Set<String> cards = new HashSet<String>();
        public int fingers;
        public boolean frozen;

        User(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private final String factoryPassword;
    public byte[] adminPassword;
    public final TreeMap<Integer, User> users = new TreeMap<Integer, User>();
    /** Cards and fingers enrolled at the lock itself, not for a user of the list. */
    public final User other = new User(0xFE, "");
    /** Each slot as the lock answers it: user id, week (0x80: date range), 12 bytes of times. */
    public final byte[][] limits = new byte[6][14];
    public final String[] passwords = new String[10];
    public int openings;
    /** Each opening as the lock answers it, oldest first: open type, time, card number or user name. */
    public final List<byte[]> log = new ArrayList<byte[]>();
    public String doorName = "";
    public int broadType;
    /**
     * Taobao trial: a lock comes in trial and says so, with its days left, at each login. It takes
     * no key: both key frames are refused. deviceId is what it answers the auth-info frame.
     */
    public boolean trial = true;
    public int trialDays = 30;
    public long deviceId;
    /** The card a user holds to the reader when the lock asks for one. */
    public String cardOnReader = "card-0001";
    private int logged;
    private User enrolling;

    public HomeLock(String adminPassword) {
        super(87, "HL-V1.02");
        factoryPassword = adminPassword;
        this.adminPassword = digest(adminPassword);
    }

    public int addUser(String name, String password) {
        int id = 1;
        while (users.containsKey(id)) {
            id++;
        }
        User user = new User(id, name);
        user.password = digest(password);
        users.put(id, user);
        return id;
    }

    /**
     * Records an opening: the type's low nibble says how (1 phone, 2 finger, 3 card, 4 password),
     * its high nibble whether who is a card number in hex (0) or a user's name (1).
     */
    public void logOpening(int type, String who) {
        byte[] record = new byte[14];
        record[0] = (byte) type;
        System.arraycopy(timeBytes(clock()), 0, record, 1, 4);
        if (type >> 4 == 1) {
            byte[] name = who.getBytes(GB2312);
            System.arraycopy(name, 0, record, 5, Math.min(9, name.length));
        } else {
            long card = Long.parseLong(who, 16);
            for (int i = 0; i < 4; i++) {
                record[5 + i] = (byte) (card >> 8 * i);
            }
        }
        log.add(record);
    }

    @Override
    public void onConnect() {
        logged = 0;
    }

    @Override
    public void onFrame(BlePeripheral link, byte command, byte dataType, byte[] data) {
        int type = dataType & 0xff;
        int reply = command + 0x10;
        if (command == 9 && type == 0x60) {
            login(link, data);
            return;
        }
        if (command == 1 && type == 0x10) {
            User user = find(SecurityEncode.BytearrayToGB2312(Arrays.copyOfRange(data, 1, 14)));
            link.send(reply, type, (byte) (user == null ? 0 : user.id));
            return;
        }
        if (logged == 0) {
            link.send(reply, 0xFF, (byte) 3);
            return;
        }
        if (command != 1 && command != 6 && logged != ADMIN) {
            link.send(reply, 0xFF, (byte) 4);
            return;
        }
        User user = data[0] == (byte) 0xFE ? other : users.get(data[0] & 0xff);
        if (answerStatus(link, command << 8 | type, data)) {
            return;
        }
        switch (command << 8 | type) {
            case 0x0600:
                openings++;
                User opener = users.get(logged);
                logOpening(0x11, opener == null ? "管理员" : opener.name);
                link.send(reply, type);
                break;
            case 0x0130:
                // the page of 20 records, newest first, that holds record n (counted from 0);
                // a record of type 0 ends the log
                int first = ((data[0] & 0xff) | (data[1] & 0xff) << 8) / 20 * 20;
                for (int i = first; i < first + 20 && i < log.size(); i++) {
                    link.send(reply, type, log.get(log.size() - 1 - i));
                }
                if (first + 20 > log.size()) {
                    link.send(reply, type);
                }
                break;
            case 0x0202:
                doorName = new String(data).trim();
                link.send(reply, type, (byte) 1);
                break;
            case 0x010D:
                link.send(reply, type, (byte) broadType);
                break;
            case 0x020D:
                broadType = data[0];
                link.send(reply, type, (byte) 1);
                break;
            case 0x0211:
                String rename = SecurityEncode.BytearrayToGB2312(Arrays.copyOfRange(data, 1, 14));
                if (user != null && !rename.isEmpty()) {
                    user.name = rename;
                }
                link.send(reply, type, (byte) (user != null && !rename.isEmpty() ? 1 : 0));
                break;
            case 0x0710:
            case 0x0810:
                if (user != null) {
                    user.frozen = command == 7;
                }
                link.send(reply, type, (byte) (user == null ? 0 : 1));
                break;
            case 0x0A21:
                enrolling = null;
                link.send(reply, type, (byte) 1);
                break;
            case 0x0264:
                // the auth info of the lock of this MAC: its device id, low byte first
                if (!link.mac.replace(":", "").equals(SecurityEncode.byteToString(Arrays.copyOf(data, 6)))) {
                    link.send(reply, 0xFF, (byte) 2);
                    break;
                }
                byte[] id = new byte[8];
                for (int i = 0; i < 8; i++) {
                    id[i] = (byte) (deviceId >> 8 * i);
                }
                link.send(reply, type, id);
                break;
            case 0x0265:
            case 0x0266:
                link.send(reply, type, (byte) 0);
                break;
            case 0x0104:
                link.send(reply, type, (byte) users.size(), (byte) (users.isEmpty() ? 0 : users.firstKey()));
                break;
            case 0x0112:
                if (user == null) {
                    link.send(reply, 0xFF, (byte) 2);
                    break;
                }
                byte[] info = new byte[14];
                info[0] = (byte) user.id;
                byte[] name = user.name.getBytes(GB2312);
                System.arraycopy(name, 0, info, 1, Math.min(9, name.length));
                info[10] = (byte) user.fingers;
                info[11] = (byte) user.cards.size();
                info[12] = (byte) (user.frozen ? 1 : 0);
                Integer next = users.higherKey(user.id);
                info[13] = (byte) (next == null ? 0 : next);
                link.send(reply, type, info);
                break;
            case 0x0411:
                String newName = SecurityEncode.BytearrayToGB2312(Arrays.copyOfRange(data, 1, 14));
                link.send(reply, type, (byte) (newName.isEmpty() || find(newName) != null ? 0 : addUser(newName, "")));
                break;
            case 0x0260:
                if (data[0] == ADMIN) {
                    adminPassword = Arrays.copyOfRange(data, 2, 14);
                } else if (user != null) {
                    user.password = Arrays.copyOfRange(data, 2, 14);
                }
                link.send(reply, type, (byte) (data[0] == ADMIN || user != null ? 1 : 0));
                break;
            case 0x0420:
                if (user == null) {
                    link.send(reply, 0xFF, (byte) 2);
                    break;
                }
                enrolCard(link, users.values(), user, cardOnReader);
                break;
            case 0x0421:
                if (user == null) {
                    link.send(reply, 0xFF, (byte) 2);
                    break;
                }
                // the finger is put, lifted and put again, unless the phone breaks off first
                enrolling = user;
                link.send(reply, 0x50, (byte) 1);
                link.later(800, () -> finger(link, user, 2));
                link.later(1600, () -> finger(link, user, 3));
                link.later(2400, () -> finger(link, user, 4));
                break;
            case 0x0510:
                if (user != null) {
                    users.remove(user.id);
                    for (byte[] slot : limits) {
                        if ((slot[0] & 0xff) == user.id) {
                            Arrays.fill(slot, (byte) 0);
                        }
                    }
                }
                link.send(reply, type, (byte) (user == null ? 0 : 1));
                break;
            case 0x0520:
            case 0x0521:
                if (user != null && type == 0x20) {
                    user.cards.clear();
                } else if (user != null) {
                    user.fingers = 0;
                }
                link.send(reply, type, (byte) (user == null ? 0 : 1));
                break;
            case 0x0530:
                users.clear();
                for (byte[] slot : limits) {
                    Arrays.fill(slot, (byte) 0);
                }
                Arrays.fill(passwords, null);
                adminPassword = digest(factoryPassword);
                link.send(reply, type, (byte) 1);
                break;
            default:
                if (type >= 0x22 && type <= 0x2B) {
                    passwords(link, command, type, data);
                } else if (type >= 0x40 && type <= 0x45 && command == 1) {
                    link.send(reply, type, limits[type - 0x40]);
                } else if (type >= 0x40 && type <= 0x45 && command == 2) {
                    boolean ok = data[0] == 0 || user != null;
                    if (ok) {
                        limits[type - 0x40] = data.clone();
                    }
                    link.send(reply, type, (byte) (ok ? 1 : 0));
                } else {
                    link.send(reply, 0xFF, (byte) 1);
                }
                break;
        }
    }

    private void finger(BlePeripheral link, User user, int step) {
        if (enrolling != user) {
            return;
        }
        if (step == 4) {
            user.fingers++;
            enrolling = null;
        }
        link.send(3, 0x50, (byte) step);
    }

    private void login(BlePeripheral link, byte[] data) {
        byte[] given = Arrays.copyOfRange(data, 2, 14);
        User user = users.get(data[0] & 0xff);
        boolean ok = data[0] == ADMIN ? Arrays.equals(given, adminPassword) : user != null && Arrays.equals(given, user.password);
        if (ok && user != null && expired(user)) {
            link.send(0x19, 0xFF, (byte) 5);
            return;
        }
        logged = ok ? data[0] : 0;
        link.send(0x19, 0x60, (byte) (ok ? 1 : 0), (byte) (trial ? 1 : 0), (byte) trialDays);
    }

    // open passwords are stored reversed, zero padded, digits only
    private void passwords(BlePeripheral link, byte command, int type, byte[] data) {
        if (command == 1) {
            byte[] slot = new byte[8];
            String pwd = passwords[type - 0x22];
            if (pwd != null) {
                byte[] reversed = new StringBuilder(pwd).reverse().toString().getBytes();
                System.arraycopy(reversed, 0, slot, 0, reversed.length);
            }
            link.send(0x11, type, slot);
            return;
        }
        String pwd = new StringBuilder(SecurityEncode.BytearrayToGB2312(Arrays.copyOf(data, 8))).reverse().toString();
        if (!pwd.matches("[0-9]{4,8}")) {
            link.send(0x12, 0xFF, (byte) 2);
            return;
        }
        passwords[type - 0x22] = pwd;
        link.send(0x12, type, (byte) 1);
    }

    // the lock asks for a card, then takes the one at the reader unless a user holds it already
    static void enrolCard(BlePeripheral link, Collection<? extends User> users, User user, String card) {
        link.send(0x14, 0x50, (byte) 6);
        link.later(800, () -> {
            boolean known = false;
            for (User other : users) {
                known |= other.cards.contains(card);
            }
            if (!known) {
                user.cards.add(card);
            }
            link.send(3, 0x50, (byte) (known ? 7 : 8));
        });
    }

    private boolean expired(User user) {
        for (byte[] slot : limits) {
            if ((slot[0] & 0xff) == user.id && slot[1] == (byte) 0x80 && date(slot, 6).before(clock())) {
                return true;
            }
        }
        return false;
    }

    private User find(String name) {
        for (Map.Entry<Integer, User> entry : users.entrySet()) {
            if (entry.getValue().name.equals(name)) {
                return entry.getValue();
            }
        }
        return null;
    }

    static byte[] digest(String password) {
        return Arrays.copyOf(SecurityEncode.GetMD5CodeForByte(password), 12);
    }
}
