package com.calrolix;

import com.calrolix.secureelement.SecureElement;
import com.calrolix.utilities.ByteArray;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

/**
 * Test card for the stand-ins' responders: answers each command (hex) with its scripted answers in
 * turn, the last one repeating, and 6D00 to unscripted commands. Records the commands received.
 */
public final class CardScript implements UnaryOperator<byte[]> {

    public final List<String> commands = new ArrayList<>();
    private final Map<String, Deque<String>> answers = new HashMap<>();

    public CardScript on(String command, String... responses) {
        answers.put(command, new ArrayDeque<>(Arrays.asList(responses)));
        return this;
    }

    @Override
    public byte[] apply(byte[] apdu) {
        String command = hex(apdu);
        commands.add(command);
        Deque<String> responses = answers.get(command);
        if (responses == null)
            return bytes("6D00");
        return bytes(responses.size() > 1 ? responses.poll() : responses.peek());
    }

    /** Opens the SIM's session off the main thread, where it may not connect to the service. */
    public static void connect(SecureElement sim) throws InterruptedException {
        Thread thread = new Thread(sim::toString);
        thread.start();
        thread.join();
    }

    public static byte[] bytes(String hex) {
        return ByteArray.hexStrToBytes(hex);
    }

    public static String hex(byte[] data) {
        return data == null ? null : ByteArray.bytesToHexString(data, "");
    }
}
