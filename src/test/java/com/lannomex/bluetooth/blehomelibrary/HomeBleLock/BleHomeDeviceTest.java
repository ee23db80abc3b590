package com.lannomex.bluetooth.blehomelibrary.HomeBleLock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.util.Base64;

import com.google.gson.Gson;
import com.lannomex.bluetooth.blehomelibrary.BleBroadcasts;
import com.lannomex.bluetooth.blehomelibrary.BleScanNew.LannomexBleDeviceItem;
import com.lannomex.standin.BlePeripheral;
import com.lannomex.standin.HomeLamp;
import com.lannomex.standin.HomeLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BleHomeDeviceTest {
    private static final String LOCK_MAC = "C0:00:00:00:00:01";
    /**
     * The constructor argument is the admin password: an empty username with this value logs in,
     * and a different value is refused.
     */
    private final HomeLock lock = new HomeLock("123456");
    /**
     * JUnit builds a new instance for each test, so the lock, the broadcast collector and the
     * device start fresh every time.
     */
    private final BleBroadcasts broadcasts = new BleBroadcasts("ACTION_DEVICE_DISCONNECTED", "ACTION_DEVICE_CONNECTED",
            "ACTION_DEVICE_USERLOGIN_SUCCESS", "ACTION_DEVICE_OPERATE_COMPLETED", "ACTION_DEVICE_OPERATE_PROMPT");
    private final BleHomeDevice device = new BleHomeDevice(RuntimeEnvironment.getApplication(), BleBroadcasts.TAG, BluetoothAdapter.getDefaultAdapter());

    /**
     * Builds the scan item that BleConnect and BleConnectLamp take, filling in only the address
     * and the device type.
     */
    private static LannomexBleDeviceItem item(String mac, int type) {
        LannomexBleDeviceItem item = new LannomexBleDeviceItem();
        item.mac = mac;
        item.deviceType = type;
        return item;
    }

    /**
     * Powers on the peripheral before BleConnect, so the connection finds it up; the caller waits
     * for the login result itself.
     */
    private void connect(String username, String password) {
        new BlePeripheral(LOCK_MAC, "HomeLock", 1, 33, lock).powerOn();
        device.BleConnect(item(LOCK_MAC, 1), username, password);
    }

    /**
     * An empty username plus the lock's own password logs in as administrator; this returns after
     * the login-success broadcast has been read.
     */
    private void loginAdmin() throws Exception {
        connect("", "123456");
        broadcasts.next("ACTION_DEVICE_USERLOGIN_SUCCESS");
    }

    /**
     * Waits for the disconnected broadcast before connecting again, so the next broadcast the test
     * reads belongs to the new login.
     */
    private void reconnect(String username, String password) throws Exception {
        device.BleDisconnect();
        broadcasts.next("ACTION_DEVICE_DISCONNECTED");
        device.BleConnect(item(LOCK_MAC, 1), username, password);
    }

    /**
     * Returns the text of the completion broadcast for callname; each call's format is shown where
     * the tests parse it.
     */
    private String completed(String callname) throws Exception {
        return broadcasts.completed(callname);
    }

    private void assertError(int type, int code) throws Exception {
        broadcasts.error(type, code);
    }

    private int prompt() throws Exception {
        return broadcasts.prompt();
    }

    /**
     * BleHomeGetAllUser only queues the read and returns 0; the users arrive as a JSON array in
     * the completion text, which Gson maps to HomeUser[].
     */
    private HomeUser[] allUsers() throws Exception {
        assertEquals(0, device.BleHomeGetAllUser());
        return new Gson().fromJson(completed("BleHomeGetAllUser"), HomeUser[].class);
    }

    private static byte[] slot(int userid, int week, int... times) {
        byte[] slot = new byte[14];
        slot[0] = (byte) userid;
        slot[1] = (byte) week;
        for (int i = 0; i < times.length; i++) {
            slot[2 + i] = (byte) times[i];
        }
        return slot;
    }

    @Test
    public void adminLogsInWithTheLockPasswordOnly() throws Exception {
        loginAdmin();
        reconnect("", "654321");
        assertError(2000, 2001);
    }

    @Test
    public void aLinkDroppedWhileConnectingIsClosedBeforeTheRetry() throws Exception {
        List<BluetoothGatt> links = new ArrayList<BluetoothGatt>();
        // The interceptor passes every new link to links::add, so links.get(0) is the first
        // attempt.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(LOCK_MAC)).setGattConnectionInterceptor(links::add);
        device.BleConnect(item(LOCK_MAC, 1), "", "123456");
        new BlePeripheral(LOCK_MAC, "HomeLock", 1, 33, lock).powerOn();
        // the first attempt fails before the link comes up, as a radio reports it
        shadowOf(links.get(0)).getGattCallback().onConnectionStateChange(links.get(0), 133, BluetoothProfile.STATE_DISCONNECTED);
        // Login still succeeds over a later link, and by then the failed first link must be
        // closed.
        broadcasts.next("ACTION_DEVICE_USERLOGIN_SUCCESS");
        assertTrue(shadowOf(links.get(0)).isClosed());
    }

    @Test
    public void userLogsInByName() throws Exception {
        lock.addUser("alice", "135790");
        connect("alice", "135790");
        broadcasts.next("ACTION_DEVICE_USERLOGIN_SUCCESS");
        // The same password under a name the lock does not know ends in code 2015, so name and
        // password are checked together.
        reconnect("nobody", "135790");
        assertError(2000, 2015);
    }

    @Test
    public void openDoor() throws Exception {
        loginAdmin();
        assertEquals(0, device.BleOpenDoor());
        completed("BleOpenDoor");
        assertEquals(1, lock.openings);
    }

    @Test
    public void lockInfoReadsCountBatteryClockAndVersion() throws Exception {
        lock.addUser("alice", "135790");
        lock.addUser("bob", "135790");
        loginAdmin();
        assertEquals(0, device.BleHomeGetLockInfo());
        // The completion text is user count, battery, clock and version, separated by '|', which
        // split needs escaped as a regex.
        String[] info = completed("BleHomeGetLockInfo").split("\\|");
        assertEquals("2", info[0]);
        assertEquals("87", info[1]);
        Date time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(info[2]);
        assertTrue(Math.abs(time.getTime() - lock.clock().getTime()) < 2000);
        assertEquals("HL-V1.02", info[3]);
    }

    @Test
    public void openPasswordsAreSetAndReadBack() throws Exception {
        loginAdmin();
        // The byte is the group index from 0 to 9, and the read returns all ten groups
        // comma-separated, each at its index.
        assertEquals(0, device.BleHomeSetPassGroup((byte) 3, "24680"));
        completed("BleHomeSetPassGroup");
        assertEquals(0, device.BleHomeSetPassGroup((byte) 9, "11223344"));
        completed("BleHomeSetPassGroup");
        assertEquals(0, device.BleHomeGetPassGroup());
        String[] group = completed("BleHomeGetPassGroup").split(",");
        // split drops trailing empty strings, so a length of 10 holds only because group 9 is set.
        assertEquals(10, group.length);
        assertEquals("24680", group[3]);
        assertEquals("11223344", group[9]);
        assertEquals("24680", lock.passwords[3]);
    }

    @Test
    public void allUsersComeWithTheirLimits() throws Exception {
        // addUser returns the id the lock assigns; slots and later calls refer to users by that
        // id.
        int alice = lock.addUser("alice", "135790");
        int bob = lock.addUser("bob", "135790");
        lock.users.get(bob).fingers = 2;
        // Slot index 2 becomes limitno 2 of the user named in the slot's first byte.
        lock.limits[2] = slot(bob, 0x3E, 8, 0, 18, 30);
        loginAdmin();
        HomeUser[] users = allUsers();
        assertEquals(2, users.length);
        assertEquals("alice", users[0].username);
        // A user with no slot comes back with a null limitData.
        assertEquals(null, users[0].limitData);
        assertEquals("bob", users[1].username);
        assertEquals(bob, users[1].userid);
        assertEquals(2, users[1].fingernum);
        assertEquals(0x3E, users[1].limitData.week);
        assertEquals(2, users[1].limitData.limitno);
        assertEquals("08:00", users[1].limitData.GetTimeForIndex(0));
        assertEquals("18:30", users[1].limitData.GetTimeForIndex(1));

        // a second read, after the slot has changed hands
        lock.limits[2] = slot(alice, 0x02, 9, 0, 10, 0);
        users = allUsers();
        // Limits are matched to users again on every read: alice now owns slot 2, and bob has
        // none.
        assertEquals(2, users[0].limitData.limitno);
        assertEquals(null, users[1].limitData);
    }

    @Test
    public void addUsersWithAWeeklyLimitAndWithADateRange() throws Exception {
        loginAdmin();
        HomeUser weekly = new HomeUser();
        weekly.username = "carol";
        weekly.userpass = "246810";
        weekly.limitData = new HomeLimitData();
        weekly.limitData.limitno = 0;
        weekly.limitData.week = 0x3E;
        // hour and min hold up to six entries, paired by index, so this gives 8:30 and 17:00.
        weekly.limitData.hour = new byte[]{8, 17, 0, 0, 0, 0};
        weekly.limitData.min = new byte[]{30, 0, 0, 0, 0, 0};
        assertEquals(0, device.BleHomeAddUser(weekly));
        completed("BleHomeAddUser");
        HomeUser ranged = new HomeUser();
        ranged.username = "dave";
        ranged.limitData = new HomeLimitData();
        ranged.limitData.limitno = 1;
        // With week -128, which is bit 7 alone, this user carries start and end dates instead of
        // weekday times.
        ranged.limitData.week = -128;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        ranged.limitData.start = format.parse("2030-01-01 08:00:00");
        ranged.limitData.end = format.parse("2030-12-31 20:00:00");
        assertEquals(0, device.BleHomeAddUser(ranged));
        completed("BleHomeAddUser");

        HomeUser[] users = allUsers();
        assertEquals(2, users.length);
        assertEquals("carol", users[0].username);
        // 0x3E sets bits 1 to 5, which print as Monday to Friday with a trailing comma.
        assertEquals("Mon,Tues,Wed,Thur,Fri,", users[0].limitData.GetWeekString());
        // Times print without padding, so 17:00 reads as 17:0.
        assertEquals("8:30  -  17:0", users[0].limitData.GetTimeString1());
        assertEquals("dave", users[1].username);
        assertEquals(1, users[1].limitData.limitno);
        assertEquals("2030-01-01 08:00:00", format.format(users[1].limitData.start));
        assertEquals("2030-12-31 20:00:00", format.format(users[1].limitData.end));
        // carol logs in with her own name and password, which shows the added user works and is
        // not only listed.
        reconnect("carol", "246810");
        broadcasts.next("ACTION_DEVICE_USERLOGIN_SUCCESS");
    }

    @Test
    public void deleteUser() throws Exception {
        int alice = lock.addUser("alice", "135790");
        lock.addUser("bob", "135790");
        loginAdmin();
        // The user id is cast to a byte, so ids above 127 would wrap to negative values.
        assertEquals(0, device.BleDelUser((byte) alice));
        completed("BleDelUser");
        HomeUser[] users = allUsers();
        assertEquals(1, users.length);
        assertEquals("bob", users[0].username);
    }

    @Test
    public void addCardTwiceThenClearCards() throws Exception {
        int alice = lock.addUser("alice", "135790");
        loginAdmin();
        assertEquals(0, device.BleAddCard((byte) alice));
        // A new card gives prompt 101, then 102, then the completion; a second add for the same
        // user gives 101 and then 103, and no second card is stored.
        assertEquals(101, prompt());
        assertEquals(102, prompt());
        assertEquals("卡片添加成功", completed("BleAddCard"));
        assertEquals(0, device.BleAddCard((byte) alice));
        assertEquals(101, prompt());
        assertEquals(103, prompt());
        assertEquals(1, lock.users.get(alice).cards.size());
        assertEquals(0, device.BleClearCard((byte) alice));
        completed("BleClearCard");
        assertEquals(0, allUsers()[0].cardnum);
    }

    @Test
    public void addFingerThenClearFingers() throws Exception {
        int alice = lock.addUser("alice", "135790");
        loginAdmin();
        assertEquals(0, device.BleHomeAddFinger((byte) alice));
        // Fingerprint enrolment sends prompt 106 three times and then 107 before it completes.
        assertEquals(106, prompt());
        assertEquals(106, prompt());
        assertEquals(106, prompt());
        assertEquals(107, prompt());
        assertEquals("指纹添加成功", completed("BleHomeAddFinger"));
        assertEquals(1, allUsers()[0].fingernum);
        assertEquals(0, device.BleClearFinger((byte) alice));
        completed("BleClearFinger");
        assertEquals(0, lock.users.get(alice).fingers);
    }

    @Test
    public void lockTimeIsSetAndReadBack() throws Exception {
        loginAdmin();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // No completion is awaited after BleSetLockTime; the next call is still accepted, and the
        // third field of the info shows the time that was set.
        assertEquals(0, device.BleSetLockTime(format.parse("2021-06-01 10:20:30")));
        assertEquals(0, device.BleHomeGetLockInfo());
        assertEquals("2021-06-01 10:20:30", completed("BleHomeGetLockInfo").split("\\|")[2]);
    }

    @Test
    public void limitGroupIsRead() throws Exception {
        int alice = lock.addUser("alice", "135790");
        // 0x41 sets bits 0 and 6, which print as Sunday and Saturday.
        lock.limits[4] = slot(alice, 0x41, 9, 0, 12, 0);
        loginAdmin();
        assertEquals(0, device.BleHomeGetLimitGroup());
        HomeLimitData[] limits = new Gson().fromJson(completed("BleHomeGetLimitGroup"), HomeLimitData[].class);
        // All six slots come back, and unused ones carry userid 0.
        assertEquals(6, limits.length);
        assertEquals(0, limits[0].userid);
        assertEquals(alice, limits[4].userid);
        assertEquals("Sun,Sat,", limits[4].GetWeekString());
        // A new call is accepted after the group read, so that read left nothing pending.
        assertEquals(0, device.BleOpenDoor());
    }

    @Test
    public void factoryInitClearsTheUsers() throws Exception {
        lock.addUser("alice", "135790");
        loginAdmin();
        // BleHomeBleFactoryInit returns a boolean rather than a status code.
        assertTrue(device.BleHomeBleFactoryInit());
        completed("BleHomeBleFactoryInit");
        assertEquals(0, allUsers().length);
    }

    @Test
    public void lampKeyLoginStateAndDeviceId() throws Exception {
        byte[] key = {1, 2, 3, 4, 5, 6, 7, 8};
        HomeLamp lamp = new HomeLamp("LP0001", key);
        new BlePeripheral("C0:00:00:00:00:06", "HomeLamp", 6, 30, lamp).powerOn();
        // The lamp reports ACTION_DEVICE_CONNECTED rather than a login; its login is a separate
        // call below.
        device.BleConnectLamp(item("C0:00:00:00:00:06", 6), null);
        broadcasts.next("ACTION_DEVICE_CONNECTED");
        device.BleLampGetKey("LP0001".getBytes());
        assertArrayEquals(key, Base64.decode(completed("BleLampGetKey"), Base64.DEFAULT));
        device.BleLampLogin(lamp.login());
        completed("BleLampLogin");
        device.BleLampSetState((byte) 1);
        completed("BleLampSetState");
        device.BleLampGetState();
        // A state reply has two bytes, and the second is the state last set.
        assertArrayEquals(new byte[]{1, 1}, Base64.decode(completed("BleLampGetState"), Base64.DEFAULT));
        device.BleLampSetState((byte) 0);
        completed("BleLampSetState");
        device.BleLampGetState();
        assertArrayEquals(new byte[]{1, 0}, Base64.decode(completed("BleLampGetState"), Base64.DEFAULT));
        device.BleLampSetDeviceid("LP0002".getBytes());
        completed("BleLampSetDeviceid");
        device.BleLampGetDeviceid();
        // trim strips characters up to U+0020 at both ends, zero bytes included, around the
        // returned id.
        assertEquals("LP0002", new String(Base64.decode(completed("BleLampGetDeviceid"), Base64.DEFAULT)).trim());
    }

    @Test
    public void refusalsOfTheLockReachTheApp() throws Exception {
        lock.addUser("alice", "135790");
        int old = lock.addUser("old", "135790");
        // A slot with week 0x80 and every other byte zero makes old's login fail with 2100, 2105.
        lock.limits[0] = slot(old, 0x80);
        connect("old", "135790");
        assertError(2100, 2105);
        reconnect("", "000000");
        assertError(2000, 2001);
        // After the failed admin login, the call is still accepted with 0, but the lock answers it
        // with 2100, 2103.
        assertEquals(0, device.BleHomeGetLockInfo());
        assertError(2100, 2103);
        reconnect("", "123456");
        broadcasts.next("ACTION_DEVICE_USERLOGIN_SUCCESS");
        // A password containing letters is accepted by the device and then refused by the lock
        // with 2102.
        assertEquals(0, device.BleHomeSetPassGroup((byte) 0, "12ab"));
        assertError(2100, 2102);
        // A lamp call sent over a lock link ends in 2100, 2101.
        device.BleLampGetState();
        assertError(2100, 2101);
        reconnect("alice", "135790");
        broadcasts.next("ACTION_DEVICE_USERLOGIN_SUCCESS");
        assertEquals(0, device.BleDelUser((byte) old));
        // A non-admin user's delete is refused with 2104, and both users remain.
        assertError(2100, 2104);
        assertEquals(2, lock.users.size());
    }
}
