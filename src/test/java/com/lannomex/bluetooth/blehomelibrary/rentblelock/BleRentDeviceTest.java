package com.lannomex.bluetooth.blehomelibrary.rentblelock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.lannomex.bluetooth.blehomelibrary.BleBroadcasts;
import com.lannomex.bluetooth.blehomelibrary.BleScanNew.LannomexBleDeviceItem;
import com.lannomex.bluetooth.blehomelibrary.LockUser;
import com.lannomex.standin.BlePeripheral;
import com.lannomex.standin.RentLock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class BleRentDeviceTest {
    private static final String MAC = "C0:00:00:00:00:21";
    private static final String APART = "APT-0101";
    private static final String KEY = "KEY-8";
    /**
     * The arguments are the apartment id, the lock key and the admin password: admin logins pass
     * the first and third, user logins the first two.
     */
    private final RentLock lock = new RentLock(APART, KEY, "888888");
    /**
     * No connected action is listed, because rent logins are read only through their login-success
     * broadcast.
     */
    private final BleBroadcasts broadcasts = new BleBroadcasts("ACTION_DEVICE_DISCONNECTED",
            "ACTION_DEVICE_USERLOGIN_SUCCESS", "ACTION_DEVICE_OPERATE_COMPLETED", "ACTION_DEVICE_OPERATE_PROMPT");
    private final BleRentDevice device = new BleRentDevice(RuntimeEnvironment.getApplication(), BleBroadcasts.TAG, BluetoothAdapter.getDefaultAdapter());
    /**
     * Used both to build stay dates and to parse times the lock returns.
     */
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Before
    public void powerOn() {
        // @Before runs ahead of each test, so the lock is up before any connect call.
        new BlePeripheral(MAC, "RentLock", 1, 30, lock).powerOn();
    }

    /**
     * The device type is fixed at 1 for the rent lock.
     */
    private static LannomexBleDeviceItem item(String mac) {
        LannomexBleDeviceItem item = new LannomexBleDeviceItem();
        item.mac = mac;
        item.deviceType = 1;
        return item;
    }

    /**
     * Returns the callname extra of the next login broadcast, which tells which role logged in.
     */
    private String loggedIn() throws Exception {
        return broadcasts.next("ACTION_DEVICE_USERLOGIN_SUCCESS").getStringExtra("callname");
    }

    /**
     * Only checks that the call was accepted; the caller reads the login or error broadcast
     * itself.
     */
    private void user(String name, String password) {
        assertEquals(0, device.BleConnectForUser(item(MAC), APART, KEY, name, password));
    }

    private void admin() throws Exception {
        assertEquals(0, device.BleConnectForAdmin(item(MAC), APART, "888888"));
        assertEquals("BleLoginLockForAdmin", loggedIn());
    }

    private void accessControl() throws Exception {
        assertEquals(0, device.BleConnectForAccessControl(item(MAC), APART));
        assertEquals("BleLoginLockForAccessControl", loggedIn());
    }

    private void disconnect() throws Exception {
        device.BleDisconnect();
        broadcasts.next("ACTION_DEVICE_DISCONNECTED");
    }

    private String completed(String callname) throws Exception {
        return broadcasts.completed(callname);
    }

    /**
     * Builds a guest with fixed login and open passwords and a stay from start to end, both in the
     * yyyy-MM-dd HH:mm:ss pattern.
     */
    private LockUser guest(String name, String start, String end) throws Exception {
        LockUser user = new LockUser();
        user.setUsername(name);
        user.setUserpass("246810");
        user.setOpenpass("1357");
        user.setLimitedstart(format.parse(start));
        user.setLimitedend(format.parse(end));
        return user;
    }

    @SuppressWarnings("unchecked")
    private ArrayList<LockUser> allUsers() throws Exception {
        assertEquals(0, device.BleGetAllUserForAdmin(KEY));
        Intent intent = broadcasts.next("ACTION_DEVICE_OPERATE_COMPLETED");
        assertEquals("BleGetAllUserForAdmin", intent.getStringExtra("callname"));
        return (ArrayList<LockUser>) intent.getSerializableExtra("BleGetAllUserForAdmin");
    }

    // "<what>,yyyy-MM-dd HH:mm:ss" with a time of the lock's clock, now
    private void assertEntry(String what, String entry) throws Exception {
        // Example: what "X" and entry "X,2021-06-01 10:20:30" pass the prefix check, and the time
        // is parsed from index what.length() + 1, just past the comma.
        assertTrue(entry, entry.startsWith(what + ","));
        Date time = format.parse(entry.substring(what.length() + 1));
        assertTrue(entry, Math.abs(time.getTime() - lock.clock().getTime()) < 3000);
    }

    @Test
    public void logsInAsUserAdminAndAccessControlWithTheRightKeysOnly() throws Exception {
        lock.addUser("alice", "135790");
        user("alice", "135790");
        assertEquals("BleLoginLockForUser", loggedIn());
        disconnect();
        admin();
        disconnect();
        accessControl();
        disconnect();
        // A wrong apartment id on admin login gives 2003, a wrong key on user login gives 2007,
        // and a wrong user password gives 2001.
        assertEquals(0, device.BleConnectForAdmin(item(MAC), "APT-0102", "888888"));
        broadcasts.error(2000, 2003);
        disconnect();
        assertEquals(0, device.BleConnectForUser(item(MAC), APART, "KEY-9", "alice", "135790"));
        broadcasts.error(2000, 2007);
        disconnect();
        user("alice", "000000");
        broadcasts.error(2000, 2001);
    }

    @Test
    public void initialisesTheLockAlsoWithAFirstUserAndTheAccessControl() throws Exception {
        lock.addUser("alice", "135790");
        admin();
        // This short form sets a new key and door name and leaves the lock with no users, even
        // though alice existed.
        assertEquals(0, device.BleInitLock_Admin("KEY-9", "301室", (byte) 3, (byte) 5, (short) 301));
        completed("BleInitLock_Admin");
        assertEquals("KEY-9", lock.lockKey);
        assertEquals("301室", lock.doorName);
        assertEquals(0, lock.users.size());
        // The form that takes a LockUser also installs that guest as a user, with both of its
        // passwords.
        assertEquals(0, device.BleInitLock_Admin("KEY-A", "302室", guest("carol", "2030-01-01 12:00:00", "2030-01-08 12:00:00"),
                (byte) 3, (byte) 6, (short) 302));
        completed("BleInitLock_Admin");
        assertEquals("KEY-A", lock.lockKey);
        assertEquals(6, lock.floor);
        // users is ordered by id, so firstEntry is the lowest id.
        RentLock.User carol = lock.users.firstEntry().getValue();
        assertEquals("carol", carol.name);
        assertTrue(carol.hasPassword("246810"));
        assertEquals("1357", carol.openPassword);
        disconnect();
        accessControl();
        // The access-control login sets door name, building, floor and room in one call.
        assertEquals(0, device.BleInitAccessControl("南门", (byte) 1, (byte) 2, (short) 1000));
        completed("BleInitAccessControl");
        assertEquals("南门", lock.doorName);
        assertEquals(1, lock.building);
        assertEquals(2, lock.floor);
        assertEquals(1000, lock.room);
    }

    @Test
    public void checksGuestsInAndOutAndExtendsTheirStay() throws Exception {
        admin();
        assertEquals(0, device.BleCheckIn_Admin(KEY, guest("carol", "2030-01-01 12:00:00", "2030-01-08 12:00:00")));
        // Check-in completes with the new user's id as text: 1 and then 2 here.
        assertEquals("1", completed("BleCheckIn_Admin"));
        assertEquals(0, device.BleCheckIn_Admin(KEY, guest("dave", "2030-01-01 12:00:00", "2030-01-08 12:00:00")));
        assertEquals("2", completed("BleCheckIn_Admin"));
        assertTrue(lock.users.get(2).hasPassword("246810"));
        assertEquals("1357", lock.users.get(2).openPassword);
        Date start = format.parse("2030-01-02 14:00:00");
        // Stays can be extended by name or by id, and both forms replace start and end.
        assertEquals(0, device.BleContinueForName_Admin(KEY, "carol", start, format.parse("2030-02-01 12:00:00")));
        completed("BleContinueForName_Admin");
        assertEquals(0, device.BleContinueForId_Admin(KEY, (byte) 2, start, format.parse("2030-03-01 12:00:00")));
        completed("BleContinueForId_Admin");
        ArrayList<LockUser> users = allUsers();
        // carol comes first in the list here, and dave second.
        assertEquals("2030-01-02 14:00:00", format.format(users.get(0).getLimitedstart()));
        assertEquals("2030-02-01 12:00:00", format.format(users.get(0).getLimitedend()));
        assertEquals("2030-03-01 12:00:00", format.format(users.get(1).getLimitedend()));

        assertEquals(0, device.BleCheckoutForName_Admin(KEY, "carol"));
        completed("BleCheckoutForName_Admin");
        // Check-out by name leaves only dave's id, 2.
        assertEquals("[2]", lock.users.keySet().toString());
        assertEquals(0, device.BleCheckoutForId_Admin(KEY, (byte) 2));
        completed("BleCheckoutForId_Admin");
        assertEquals(0, lock.users.size());
        lock.addUser("erin", "135790");
        lock.addUser("frank", "135790");
        assertEquals(0, device.BleClearAllUser_Admin(KEY));
        completed("BleClearAllUser_Admin");
        assertEquals(0, lock.users.size());
    }

    @Test
    public void readsLockInfoBuildingAllUsersAndSearchesByName() throws Exception {
        lock.addUser("alice", "135790");
        int bob = lock.addUser("bob", "135790");
        lock.users.get(bob).openPassword = "8642";
        lock.building = 3;
        lock.floor = 5;
        lock.room = 301;
        admin();
        assertEquals(0, device.BleGetLockInfo_Admin());
        // Same layout as the reply to the admin info read: user count, battery, clock and version.
        String[] info = completed("BleGetLockInfo_Admin").split("\\|");
        assertEquals("2", info[0]);
        assertEquals("87", info[1]);
        assertTrue(Math.abs(format.parse(info[2]).getTime() - lock.clock().getTime()) < 3000);
        assertEquals("RL-V2.01", info[3]);
        assertEquals(0, device.BleGetLockBuileFloor_Admin(KEY));
        assertEquals("3|5|301", completed("BleGetLockBuileFloor_Admin"));

        ArrayList<LockUser> users = allUsers();
        assertEquals(2, users.size());
        assertEquals("alice", users.get(0).getUsername());
        // A user with no open password reads as an empty string, not null.
        assertEquals("", users.get(0).getOpenpass());
        assertEquals("bob", users.get(1).getUsername());
        assertEquals(bob, users.get(1).getUserid());
        assertEquals("8642", users.get(1).getOpenpass());

        assertEquals(0, device.BleSearchUserForAdmin(KEY, "bob"));
        completed("BleSearchUserForAdmin");
        assertEquals(0, device.BleSearchUserForAdmin(KEY, "nobody"));
        // A search for an unknown name ends in 2000, 2015, while a name that exists completes.
        broadcasts.error(2000, 2015);
    }

    @Test
    public void setsTheLockTimeAndOpensTheDoorAlsoForANamedUser() throws Exception {
        lock.addUser("bob", "135790");
        admin();
        assertEquals(0, device.BleSetLockTime(format.parse("2021-06-01 10:20:30")));
        assertEquals(0, device.BleGetLockInfo_Admin());
        // The time that was set shows in the third field straight away, even though no completion
        // of the set was awaited.
        assertEquals("2021-06-01 10:20:30", completed("BleGetLockInfo_Admin").split("\\|")[2]);
        assertEquals(0, device.BleOpenDoor());
        completed("BleOpenDoor");
        // The overload that takes a name also opens the door; each opening adds one log entry, two
        // in all.
        assertEquals(0, device.BleOpenDoor("bob"));
        completed("BleOpenDoor");
        assertEquals(2, lock.log.size());
    }

    @Test
    public void readsTheLogOfPhoneAndCardOpenings() throws Exception {
        int bob = lock.addUser("bob", "135790");
        lock.users.get(bob).cards.add("1234ABCD");
        lock.addUser("alice", "135790");
        user("alice", "135790");
        loggedIn();
        assertEquals(0, device.BleOpenDoor());
        completed("BleOpenDoor");
        assertTrue(lock.swipe("1234ABCD"));
        assertEquals(0, device.BleGetLockLog(KEY, 0, 3));
        // The call asks for up to three entries, but only the two that exist come back,
        // '|'-separated, in the order they happened.
        String[] entries = completed("BleGetLockLog").split("\\|");
        assertEquals(2, entries.length);
        assertEntry("手机开门--alice", entries[0]);
        assertEntry("卡片开门--1234ABCD", entries[1]);
    }

    @Test
    public void addsAndClearsCardsAndSetsPasswords() throws Exception {
        int alice = lock.addUser("alice", "135790");
        user("alice", "135790");
        loggedIn();
        assertEquals(0, device.BleAddCard());
        assertEquals(101, broadcasts.prompt());
        assertEquals(102, broadcasts.prompt());
        assertEquals("卡片添加成功", completed("BleAddCard"));
        assertTrue(lock.users.get(alice).cards.contains(lock.cardOnReader));
        assertEquals(0, device.BleClearCard());
        completed("BleClearCard");
        assertEquals(0, lock.users.get(alice).cards.size());
        // A logged-in user sets its own login password and open password.
        assertEquals(0, device.BleSetPassForUser("246810"));
        completed("BleSetPassForUser");
        assertEquals(0, device.BleSetOpenDoorPass("2468"));
        completed("BleSetOpenDoorPass");
        assertTrue(lock.users.get(alice).hasPassword("246810"));
        assertEquals("2468", lock.users.get(alice).openPassword);
        disconnect();

        admin();
        assertEquals(0, device.BleAddCard((byte) alice));
        assertEquals(101, broadcasts.prompt());
        assertEquals(102, broadcasts.prompt());
        completed("BleAddCard");
        // With an id, the admin adds a card for that user; a second add for the same user gives
        // prompt 103 where the first gave 102.
        assertEquals(0, device.BleAddCard((byte) alice));
        assertEquals(101, broadcasts.prompt());
        assertEquals(103, broadcasts.prompt());
        assertEquals(0, device.BleClearCard((byte) alice));
        completed("BleClearCard");
        assertEquals(0, lock.users.get(alice).cards.size());
        // This admin call sets both the login password and the open password to the value given.
        assertEquals(0, device.BleSetUserpassForAdmin((byte) alice, "112233"));
        completed("BleSetUserpassForAdmin");
        assertTrue(lock.users.get(alice).hasPassword("112233"));
        assertEquals("112233", lock.users.get(alice).openPassword);
    }

    @Test
    public void updatesTheFirmwareSectionBySection() throws Exception {
        byte[] file = new byte[400];
        // A seeded Random gives the same bytes on every run.
        new Random(7).nextBytes(file);
        admin();
        assertEquals(0, device.BleStartUpdateRom(file));
        assertEquals("128", completed("BleStartUpdateRom"));
        assertEquals("256", completed("BleStartUpdateRom"));
        assertEquals("finish", completed("BleStartUpdateRom"));
        assertArrayEquals(file, lock.firmware);
        // The device takes other calls once the update has ended.
        assertEquals(0, device.BleGetLockInfo_Admin());
        completed("BleGetLockInfo_Admin");
    }

    @Test
    public void filesOfWholeSectionsAndShorterThanOneAreSentToTheEnd() throws Exception {
        admin();
        // A 256-byte file fills whole sections and a 100-byte file is shorter than one section;
        // the loop reads progress until 'finish'.
        for (int length : new int[] {256, 100}) {
            byte[] file = new byte[length];
            new Random(length).nextBytes(file);
            assertEquals(0, device.BleStartUpdateRom(file));
            String progress;
            do {
                progress = completed("BleStartUpdateRom");
            } while (!"finish".equals(progress));
            assertArrayEquals(file, lock.firmware);
        }
    }

    @Test
    public void refusesCallsOutOfRoleOrConnectionOrWhileBusy() throws Exception {
        // A null item, a lowercase address and an address with a trailing space are all refused
        // with -2 at once.
        assertEquals(-2, device.BleConnectForAdmin(null, APART, "888888"));
        assertEquals(-2, device.BleConnectForUser(item("c0:00:00:00:00:21"), APART, KEY, "alice", "135790"));
        assertEquals(-2, device.BleConnectForAccessControl(item(MAC + " "), APART));
        // Before any login, calls return 1004.
        assertEquals(1004, device.BleOpenDoor());
        assertEquals(1004, device.BleCheckIn_Admin(KEY, guest("carol", "2030-01-01 12:00:00", "2030-01-08 12:00:00")));

        lock.addUser("alice", "135790");
        user("alice", "135790");
        loggedIn();
        // A user login gets 1006 for admin calls, and the access control and the admin each get it
        // for the other's init.
        assertEquals(1006, device.BleCheckIn_Admin(KEY, guest("carol", "2030-01-01 12:00:00", "2030-01-08 12:00:00")));
        assertEquals(1006, device.BleOpenDoor("alice"));
        assertEquals(1006, device.BleSetUserpassForAdmin((byte) 1, "1234"));
        disconnect();
        accessControl();
        assertEquals(1006, device.BleInitLock_Admin(KEY, "301室", (byte) 3, (byte) 5, (short) 301));
        disconnect();
        admin();
        assertEquals(1006, device.BleInitAccessControl("南门", (byte) 1, (byte) 2, (short) 1000));

        assertEquals(0, device.BleOpenDoor());
        // While the open is pending, further calls get 1005; once its completion is read, calls
        // are accepted again.
        assertEquals(1005, device.BleGetLockInfo_Admin());
        assertEquals(1005, device.BleOpenDoor());
        completed("BleOpenDoor");
        assertEquals(0, device.BleGetLockInfo_Admin());
        completed("BleGetLockInfo_Admin");
        disconnect();
        // After disconnecting, calls return 1004 again.
        assertEquals(1004, device.BleOpenDoor());
    }

    @Test
    public void aSectionThatFailsItsChecksumIsSentAgain() throws Exception {
        byte[] file = new byte[300];
        new Random(11).nextBytes(file);
        lock.lostBlock = 12;
        admin();
        assertEquals(0, device.BleStartUpdateRom(file));
        assertEquals("128", completed("BleStartUpdateRom"));
        assertEquals("finish", completed("BleStartUpdateRom"));
        assertEquals(0, lock.lostBlock);
        assertArrayEquals(file, lock.firmware);
    }
}
