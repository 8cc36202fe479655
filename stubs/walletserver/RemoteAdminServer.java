/*
 * Stand-in for the remote-administration server (GlobalPlatform remote admin over HTTP) that
 * commands a card after a push message, a server that no registry serves. A route of the wallet
 * server stand-in: it answers the first POST with the script of C-APDUs the run gives it, records
 * the R-APDUs posted back and then ends the exchange with 204.
 */
package walletserver;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public final class RemoteAdminServer implements WalletServer.Route {

    private static final int COMMAND_TAG = 0x22;

    private final List<byte[]> script;
    /** Every request, in order of arrival. */
    public final List<WalletServer.Request> requests = new ArrayList<>();
    /** The R-APDUs the card answered with. */
    public final List<byte[]> responses = new ArrayList<>();

    public RemoteAdminServer(List<byte[]> script) {
        this.script = script;
    }

    @Override
    public synchronized WalletServer.Reply handle(WalletServer.Request request) {
        requests.add(request);
        if (requests.size() == 1) {
            return new WalletServer.Reply(200, "OK", scriptBlob());
        }
        readResponses(request.body);
        return new WalletServer.Reply(204, "No Content", new byte[0]);
    }

    /** AE 80, then tag, length and C-APDU for each command, then 00 00. */
    private byte[] scriptBlob() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xAE);
        out.write(0x80);
        for (byte[] command : script) {
            out.write(COMMAND_TAG);
            if (command.length > 0x7F) {
                out.write(0x81);
            }
            out.write(command.length);
            out.write(command, 0, command.length);
        }
        out.write(0);
        out.write(0);
        return out.toByteArray();
    }

    /** AF 80, then tag, length and R-APDU for each answer, up to 00 00. */
    private void readResponses(byte[] blob) {
        int index = 2;
        while (index + 1 < blob.length && (blob[index] != 0 || blob[index + 1] != 0)) {
            int length = blob[index + 1] & 0xFF;
            index += 2;
            if (length == 0x81) {
                length = blob[index++] & 0xFF;
            } else if (length == 0x82) {
                length = (blob[index] & 0xFF) << 8 | (blob[index + 1] & 0xFF);
                index += 2;
            }
            byte[] response = new byte[length];
            System.arraycopy(blob, index, response, 0, length);
            responses.add(response);
            index += length;
        }
    }
}
