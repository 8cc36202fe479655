/*
 * Sets up a Robolectric phone for plugin tests: shadow Bluetooth settings, a PluginConnection
 * whose listener records host messages and answers config lookups, and JSON request builders.
 * Tests build a BleRig, call open(), then exchange JSON and check status or messages. Private
 * engine objects are reached through field() by reflection, starting from the BleManager
 * singleton. Methods such as turnOn, serviceAdded and advertisingStarted stand in for the
 * broadcasts and callbacks the shadows never produce. release() ends the connection.
 */
package com.telmerex.bleplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.content.Intent;
import android.os.Looper;

import com.telmerex.ble.extensions.SdkListener;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGattServer;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import reader.BleReaderStandIn;

/**
 * A phone under Robolectric for the plugin: Bluetooth adapter, a recording SdkListener with host
 * config, the PluginConnection, and what the platform does that the shadows leave out.
 */
public class BleRig {
    /**
     * bytes(16, 0x11) counts up from 0x11 to 0x20; KEY_RW counts up from 0x22 to 0x31.
     */
    static final byte[] KEY_RO = bytes(16, 0x11);
    static final byte[] KEY_RW = bytes(16, 0x22);
    static final byte[] DERIVE_INFO = {1, 2, 3, 4};

    final Application app = RuntimeEnvironment.getApplication();
    final BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
    /**
     * getConfigParam answers from this map, so a key a test never puts yields null.
     */
    final Map<String, String> config = new HashMap<>();
    /** Host messages as "type:HEX", "-" for no data. */
    final List<String> messages = new ArrayList<>();
    /**
     * Null until open(); release() skips it while null.
     */
    PluginConnection connection;

    /**
     * bleFeature false stands in for a phone without LE support; the settings are made before
     * open(), so the plugin sees them from the start.
     */
    BleRig(boolean bleFeature, boolean bluetoothOn) {
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.bluetooth_le", bleFeature);
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true);
        shadowOf(adapter).setState(bluetoothOn ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF);
    }

    PluginConnection open() {
        connection = new PluginConnection(app, new SdkListener() {
            @Override
            public void sendMessageToUI(int type, byte[] data) {
                // A null payload is logged as "type:-", otherwise as the type, a colon and
                // ByteUtils.toHex of the data.
                messages.add(type + ":" + (data == null ? "-" : ByteUtils.toHex(data)));
            }

            @Override
            public String getConfigParam(String key) {
                return config.get(key);
            }
        });
        return connection;
    }

    void release() {
        if (connection != null) {
            connection.release();
        }
    }

    JSONObject exchange(String json) throws Exception {
        // ISO-8859-1 maps each char below 256 to one byte and back, so the JSON and the reply
        // cross as raw bytes unchanged; the first argument is passed as null.
        byte[] reply = connection.exchange(null, json.getBytes(StandardCharsets.ISO_8859_1));
        return new JSONObject(new String(reply, StandardCharsets.ISO_8859_1));
    }

    /**
     * Throws from getInt if the reply has no numeric "status".
     */
    int status(String json) throws Exception {
        return exchange(json).getInt("status");
    }

    /** Bluetooth is switched on: the platform's state broadcast, which the shadow does not send. */
    void turnOn() {
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        // Runs the main looper so the broadcast receiver has run before turnOn returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    Object engine(String name) throws Exception {
        // Follows BleManager.getInstance().bleClient.stateMachine and then the named field, so it
        // works only after open() has created the client.
        return field(field(BleManager.getInstance(), "bleClient"), "stateMachine", name);
    }

    BluetoothGattServer server() throws Exception {
        return (BluetoothGattServer) field(engine("gattServer"), "gattServer");
    }

    ShadowBluetoothGattServer shadowServer() throws Exception {
        return shadowOf(server());
    }

    /** The platform confirms the project's service registration (the shadow never does). */
    void serviceAdded(int project) throws Exception {
        // Calls the callback the shadow server holds, with success and the project's registered
        // service.
        shadowServer().getGattServerCallback().onServiceAdded(BluetoothGatt.GATT_SUCCESS,
                server().getService(BleReaderStandIn.serviceUuid(project)));
    }

    /** The platform reports that advertising started (the shadow never calls back). */
    void advertisingStarted() throws Exception {
        ((AdvertiseCallback) field(engine("controller"), "backend", "advertiseCallback")).onStartSuccess(null);
    }

    BleReaderStandIn reader() throws Exception {
        ShadowBluetoothGattServer shadow = shadowServer();
        // The lambda reads the shadow's response list each time it is called, so it returns the
        // newest answer at that moment, not the one present now.
        return new BleReaderStandIn(shadow.getGattServerCallback(), () -> {
            List<byte[]> responses = shadow.getResponses();
            return responses.get(responses.size() - 1);
        }, adapter.getRemoteDevice("00:11:22:33:44:55"));
    }

    /**
     * For each name in path, the field is looked up on the current object's class and then on each
     * superclass until found, and its value becomes the next target; for example field(lib,
     * "stateMachine", "gattServer") reads lib.stateMachine.gattServer. If no class declares a
     * name, getSuperclass reaches null and the lookup ends with a NullPointerException.
     */
    public static Object field(Object target, String... path) throws Exception {
        for (String name : path) {
            Class<?> type = target.getClass();
            while (true) {
                try {
                    Field f = type.getDeclaredField(name);
                    f.setAccessible(true);
                    target = f.get(target);
                    break;
                } catch (NoSuchFieldException e) {
                    type = type.getSuperclass();
                }
            }
        }
        return target;
    }

    /** A 16-byte file UID: the project id, then zeros, then n. */
    static byte[] uid(int project, int n) {
        byte[] uid = new byte[16];
        uid[0] = (byte) (project >> 24);
        uid[1] = (byte) (project >> 16);
        uid[2] = (byte) (project >> 8);
        uid[3] = (byte) project;
        uid[15] = (byte) n;
        return uid;
    }

    static byte[] bytes(int length, int value) {
        byte[] out = new byte[length];
        for (int i = 0; i < length; i++) {
            // The sum wraps when cast, so bytes(3, 0xFE) gives FE FF 00.
            out[i] = (byte) (value + i);
        }
        return out;
    }

    /**
     * Standard Base64 alphabet with padding, as used for every binary field in the JSON.
     */
    static String b64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    static String write(byte[] uid, String wcaid, int qualifier, byte[] data, int size) {
        // Strings are joined without escaping, so wcaid must hold no quote or backslash; keyRO,
        // keyRW and keyDeriveInfo always take the fixed test values.
        return "{\"operation\":\"WRITE\",\"filename\":\"" + b64(uid) + "\",\"walletCustomerAppId\":\"" + wcaid
                + "\",\"qualifier\":" + qualifier + ",\"keyRO\":\"" + b64(KEY_RO) + "\",\"keyRW\":\"" + b64(KEY_RW)
                + "\",\"keyDeriveInfo\":\"" + b64(DERIVE_INFO) + "\",\"data\":\"" + b64(data) + "\",\"filesize\":"
                + size + "}";
    }

    static String op(String operation, String fields) {
        // fields must be empty or begin with a comma and hold valid JSON members: op("X",
        // ",\"qualifier\":1") gives {"operation":"X","qualifier":1}.
        return "{\"operation\":\"" + operation + "\"" + fields + "}";
    }
}
