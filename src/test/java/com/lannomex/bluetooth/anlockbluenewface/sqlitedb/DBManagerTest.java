/*
 * Checks DBManager: two devices sharing username and password are added, and query() returns both
 * in insertion order with name, type and password intact. The door row never had deviceattr set,
 * yet it reads back as a value that trims to empty.
 */
package com.lannomex.bluetooth.anlockbluenewface.sqlitedb;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DBManagerTest {

    /**
     * Sets every field but deviceattr, leaving that column to whatever default the table gives.
     */
    private static SaveUserData device(String name, String type, String mac) {
        SaveUserData data = new SaveUserData();
        data.setUsername("admin");
        data.setPassword("secret");
        data.setDevicename(name);
        data.setDevicetype(type);
        data.setMac(mac);
        return data;
    }

    @Test
    public void savedDevicesAreStoredAndListed() {
        DBManager dbManager = new DBManager(RuntimeEnvironment.getApplication());
        // a device added over Bluetooth sets no deviceattr; it must still share (attr trimmed)
        dbManager.add(device("Door", "lock", "AA:BB:CC:DD:EE:01"));
        dbManager.add(device("Lamp", "lamp", "AA:BB:CC:DD:EE:02"));

        List<SaveUserData> saved = dbManager.query();
        assertEquals(2, saved.size());
        SaveUserData door = saved.get(0);
        assertEquals("Door", door.getDevicename());
        assertEquals("lock", door.getDevicetype());
        assertEquals("secret", door.getPassword());
        assertEquals("", door.getDeviceattr().trim());
        assertEquals("lamp", saved.get(1).getDevicetype());
    }
}
