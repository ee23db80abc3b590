package com.lannomex.standin;

import com.lannomex.bluetooth.blehomelibrary.BaseData.SecurityEncode;
import com.lannomex.bluetooth.blehomelibrary.romupdate.RomUpdateProtocol;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

/**
 * Stand-in for the firmware of a rental (apartment) lock, a piece of hardware: what it keeps
 * (apartment key, lock key, building, floor and room, door name, admin password, users with
 * passwords, open-door passwords, stay dates and cards, its clock, battery, ROM version, a log of
 * door openings) and how it answers each frame that BleRentDevice sends, with the firmware update
 * on the 0x99 channel: 16-byte blocks, each 128-byte section checked by its byte sum, then the
 * whole file. Roles: nobody until the apartment key is verified; then access control (reads,
 * opening, building/floor/room and door name); a user after its login (its own passwords and
 * cards); the admin (everything). A refusal is a frame of data type 0xFF: 1 unknown command,
 * 2 bad parameter, 3 not logged in, 4 not allowed for this role, 5 user expired.
 */
public class RentLock extends LockFirmware {
    public static final int ADMIN = 0xFA;
    private static final int ALL_USERS = 0xFB;
    private static final int NOBODY = -1;
    private static final int ACCESS_CONTROL = 0;
    private static final Charset GB2312 = Charset.forName("GB2312");

    /** A user as the home lock keeps one, with an open-door password and stay dates; cards are numbers in hex. */
    public static class User extends HomeLock.User {
        public String openPassword;
        /** Mode (0x80: dates), start and end, as the lock answers them. */
        byte[] stay = new byte[9];

        User(int id, String name) {
            super(id, name);
        }

        public boolean hasPassword(String password) {
            return Arrays.equals(this.password, HomeLock.digest(password));
        }
    }

    private final String apartKey;
    public String lockKey;
    public int building;
    public int floor;
    public int room;
    public String doorName = "";
    private byte[] adminPassword;
    public final TreeMap<Integer, User> users = new TreeMap<Integer, User>();
    /** Each opening as the lock answers it: type, time, then the card (4 bytes) or the name. */
    public final List<byte[]> log = new ArrayList<byte[]>();
    /** The card a user holds to the reader when the lock asks for one. */
    public String cardOnReader = "1234ABCD";
    /** The address of a firmware block that the radio loses once (0: none). */
    public int lostBlock;
    /** The last firmware received whole and checked. */
    public byte[] firmware;
    private byte[] image;
    private boolean[] received;
    private int imageLength;
    private int logged = NOBODY;

    public RentLock(String apartKey, String lockKey, String adminPassword) {
        super(87, "RL-V2.01");
        this.apartKey = apartKey;
        this.lockKey = lockKey;
        this.adminPassword = HomeLock.digest(adminPassword);
    }

    public int addUser(String name, String password) {
        int id = 1;
        while (users.containsKey(id)) {
            id++;
        }
        User user = new User(id, name);
        user.password = HomeLock.digest(password);
        users.put(id, user);
        return id;
    }

    /** A card at the reader: the door opens for a user who holds it. */
    public boolean swipe(String card) {
        for (User user : users.values()) {
            if (user.cards.contains(card) && !expired(user)) {
                record(0x03, SecurityEncode.int2Byte(SecurityEncode.palm_swap32(Integer.parseUnsignedInt(card, 16))));
                return true;
            }
        }
        return false;
    }

    @Override
    public void onConnect() {
        logged = NOBODY;
    }

    @Override
    public void onFrame(BlePeripheral link, byte command, byte dataType, byte[] data) {
        int type = dataType & 0xff;
        int reply = (command + 0x10) & 0xff;
        int code = (command & 0xff) << 8 | type;
        if (code == 0x0963) {
            boolean ok = Arrays.equals(Arrays.copyOf(apartKey.getBytes(), 14), data);
            logged = ok ? ACCESS_CONTROL : NOBODY;
            link.send(reply, type, (byte) (ok ? 1 : 0));
            return;
        }
        if (logged == NOBODY) {
            link.send(reply, 0xFF, (byte) 3);
            return;
        }
        int id = data[0] & 0xff;
        User user = users.get(id);
        String name = SecurityEncode.BytearrayToGB2312(Arrays.copyOfRange(data, 1, 14));
        boolean own = logged != ACCESS_CONTROL && id == logged && (type == 0x60 || type == 0x22 || type == 0x20);
        boolean access = logged == ACCESS_CONTROL && (code == 0x0207 || code == 0x0202);
        boolean opening = command == 6 && (name.isEmpty() || logged == ACCESS_CONTROL);
        if (command != 1 && command != 3 && command != 9 && !opening && !own && !access && logged != ADMIN) {
            link.send(reply, 0xFF, (byte) 4);
            return;
        }
        if (answerStatus(link, code, data)) {
            return;
        }
        switch (code) {
            case 0x0960:
                login(link, data);
                break;
            case 0x0104:
                link.send(reply, type, (byte) users.size(), (byte) (users.isEmpty() ? 0 : users.firstKey()));
                break;
            case 0x0106:
                link.send(reply, type, lockKey.getBytes());
                break;
            case 0x0206:
                lockKey = SecurityEncode.BytearrayToGB2312(Arrays.copyOf(data, 12));
                link.send(reply, type, (byte) 1);
                break;
            case 0x0107:
                link.send(reply, type, (byte) building, (byte) floor, (byte) room, (byte) (room >> 8));
                break;
            case 0x0207:
                building = data[0];
                floor = data[1];
                room = (data[2] & 0xff) | (data[3] & 0xff) << 8;
                link.send(reply, type, (byte) 1);
                break;
            case 0x0202:
                doorName = SecurityEncode.BytearrayToGB2312(data);
                link.send(reply, type, (byte) 1);
                break;
            case 0x0110:
                User found = find(name);
                link.send(reply, type, (byte) (found == null ? 0 : found.id));
                break;
            case 0x0112:
                if (user == null) {
                    link.send(reply, 0xFF, (byte) 2);
                    break;
                }
                byte[] info = new byte[14];
                info[0] = (byte) user.id;
                byte[] namebyte = user.name.getBytes(GB2312);
                System.arraycopy(namebyte, 0, info, 1, Math.min(9, namebyte.length));
                info[11] = (byte) user.cards.size();
                Integer next = users.higherKey(user.id);
                info[13] = (byte) (next == null ? 0 : next);
                link.send(reply, type, info);
                break;
            case 0x0411:
                link.send(reply, type, (byte) (name.isEmpty() || find(name) != null ? 0 : addUser(name, "")));
                break;
            case 0x0510:
                if (id == ALL_USERS) {
                    users.clear();
                } else if (user != null) {
                    users.remove(id);
                }
                link.send(reply, type, (byte) (id == ALL_USERS || user != null ? 1 : 0));
                break;
            case 0x0260:
                if (id == ADMIN) {
                    adminPassword = Arrays.copyOfRange(data, 2, 14);
                } else if (user != null) {
                    user.password = Arrays.copyOfRange(data, 2, 14);
                }
                link.send(reply, type, (byte) (id == ADMIN || user != null ? 1 : 0));
                break;
            case 0x0240:
                if (user != null) {
                    user.stay = Arrays.copyOfRange(data, 1, 10);
                }
                link.send(reply, type, (byte) (user == null ? 0 : 1));
                break;
            case 0x0140:
                byte[] stay = new byte[10];
                stay[0] = (byte) id;
                if (user != null) {
                    System.arraycopy(user.stay, 0, stay, 1, 9);
                }
                link.send(reply, type, stay);
                break;
            case 0x0222:
                // stored reversed in [1..8], zero padded, digits only
                String pwd = new StringBuilder(SecurityEncode.BytearrayToGB2312(Arrays.copyOfRange(data, 1, 9))).reverse().toString();
                if (!pwd.matches("[0-9]{4,8}")) {
                    link.send(reply, 0xFF, (byte) 2);
                    break;
                }
                if (user != null) {
                    user.openPassword = pwd;
                }
                link.send(reply, type, (byte) (user == null ? 0 : 1));
                break;
            case 0x0122:
                byte[] slot = new byte[9];
                if (user != null && user.openPassword != null) {
                    slot[0] = (byte) id;
                    byte[] reversed = new StringBuilder(user.openPassword).reverse().toString().getBytes();
                    System.arraycopy(reversed, 0, slot, 1, reversed.length);
                }
                link.send(reply, type, slot);
                break;
            case 0x0600:
                User who = name.isEmpty() ? users.get(logged) : find(name);
                if (!name.isEmpty() && who == null) {
                    link.send(reply, 0xFF, (byte) 2);
                    break;
                }
                record(0x11, who == null ? new byte[0] : who.name.getBytes(GB2312));
                // the lock answers once the bolt has moved
                link.later(300, () -> link.send(reply, type));
                break;
            case 0x0130:
                int index = (data[0] & 0xff) | (data[1] & 0xff) << 8;
                link.send(reply, type, index < log.size() ? log.get(index) : new byte[14]);
                break;
            case 0x0420:
                if (user == null) {
                    link.send(reply, 0xFF, (byte) 2);
                    break;
                }
                HomeLock.enrolCard(link, users.values(), user, cardOnReader);
                break;
            case 0x0520:
                if (user != null) {
                    user.cards.clear();
                }
                link.send(reply, type, (byte) (user == null ? 0 : 1));
                break;
            case 0x81F0:
                image = null;
                link.send(reply, type, (byte) 1);
                break;
            default:
                link.send(reply, 0xFF, (byte) 1);
                break;
        }
    }

    /** The firmware channel: [0x99, address (2, low first), 16 bytes, sum of bytes 1..18]. */
    @Override
    public void onRawFrame(BlePeripheral link, byte[] frame) {
        int sum = 0;
        for (int i = 1; i < 19; i++) {
            sum += frame[i];
        }
        if (frame[0] != (byte) 0x99 || (byte) sum != frame[19]) {
            return;
        }
        int address = (frame[1] & 0xff) | (frame[2] & 0xff) << 8;
        if (address != 0) {
            if (address == lostBlock) {
                lostBlock = 0;
            } else if (image != null && address <= received.length) {
                System.arraycopy(frame, 3, image, (address - 1) * 16, 16);
                received[address - 1] = true;
            }
            return;
        }
        byte command = frame[3];
        byte use = frame[4];
        boolean ok = false;
        if (use == RomUpdateProtocol.LANNOMEX_PARM_ROM_APPSIZE) {
            imageLength = intAt(frame, 5);
            image = new byte[(imageLength + 127) / 128 * 128];
            received = new boolean[image.length / 16];
            ok = true;
        } else if (use == RomUpdateProtocol.LANNOMEX_PARM_ROM_SECTORVERIFY && image != null) {
            int start = (frame[5] & 0xff) | (frame[6] & 0xff) << 8;
            int end = (frame[7] & 0xff) | (frame[8] & 0xff) << 8;
            ok = blockSum(start - 1, end) == intAt(frame, 9);
        } else if (use == RomUpdateProtocol.LANNOMEX_PARM_ROM_APPVERIFY && image != null) {
            ok = blockSum(0, received.length) == intAt(frame, 5);
            if (ok) {
                firmware = Arrays.copyOf(image, imageLength);
            }
        }
        RomUpdateProtocol answer = new RomUpdateProtocol((byte) (command + 0x10), use);
        answer.frameData[2] = (byte) (ok ? 1 : 0);
        link.sendRaw(answer.ToTargetDevice());
    }

    // the unsigned byte sum of the blocks from..to-1 (0-based), or -1 when one of them is missing
    private int blockSum(int from, int to) {
        if (from < 0 || to > received.length || from >= to) {
            return -1;
        }
        int sum = 0;
        for (int block = from; block < to; block++) {
            if (!received[block]) {
                return -1;
            }
            for (int i = 0; i < 16; i++) {
                sum += image[block * 16 + i] & 0xff;
            }
        }
        return sum;
    }

    private void login(BlePeripheral link, byte[] data) {
        int id = data[0] & 0xff;
        User user = users.get(id);
        byte[] given = Arrays.copyOfRange(data, 2, 14);
        boolean ok = id == ADMIN ? Arrays.equals(given, adminPassword) : user != null && Arrays.equals(given, user.password);
        if (ok && user != null && expired(user)) {
            link.send(0x19, 0xFF, (byte) 5);
            return;
        }
        if (ok) {
            logged = id;
        }
        link.send(0x19, 0x60, (byte) (ok ? 1 : 0));
    }

    private boolean expired(User user) {
        return user.stay[0] == (byte) 0x80 && SecurityEncode.BytearrayToDate(Arrays.copyOfRange(user.stay, 5, 9)).before(clock());
    }

    private User find(String name) {
        for (User user : users.values()) {
            if (user.name.equals(name)) {
                return user;
            }
        }
        return null;
    }

    private void record(int type, byte[] who) {
        byte[] entry = new byte[14];
        entry[0] = (byte) type;
        System.arraycopy(timeBytes(clock()), 0, entry, 1, 4);
        System.arraycopy(who, 0, entry, 5, Math.min(9, who.length));
        log.add(entry);
    }

    private static int intAt(byte[] frame, int pos) {
        return SecurityEncode.palm_swap32(SecurityEncode.byteToInt2(Arrays.copyOfRange(frame, pos, pos + 4)));
    }
}
