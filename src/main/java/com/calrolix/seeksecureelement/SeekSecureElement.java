/*
 * Implements SecureElement over the Open Mobile API, keeping one static SEService, a Reader chosen
 * by type, one Session and a table of Channels keyed by upper-cased AID strings. exchange opens
 * channels lazily and reacts to the card's first status byte: 6D and 68 reopen the channel and
 * resend once, 6C resends with the suggested length, and 61 gathers the rest with GET RESPONSE.
 * open retries up to nine times, dropping the session and then the shared service as failures pile
 * up. Session and service are rebuilt on demand through openSession and connectSeService.
 */
package com.calrolix.seeksecureelement;

import android.content.Context;
import android.os.Looper;

import com.calrolix.secureelement.SecureElement;
import com.calrolix.secureelement.SeConnectionException;
import com.calrolix.utilities.ByteArray;

import java.io.IOException;
import java.util.Hashtable;

import org.simalliance.openmobileapi.Channel;
import org.simalliance.openmobileapi.Reader;
import org.simalliance.openmobileapi.SEService;
import org.simalliance.openmobileapi.Session;

public final class SeekSecureElement implements SecureElement {

	private Context context;
	private Session session;
	private Reader reader;
	private int type;
	private Hashtable<String, Channel> channels;
	/**
	 * Static, so it is shared by every instance; close and open may shut it down and set it to
	 * null for all of them.
	 */
	static SEService seService;

	public SeekSecureElement(Context context, int seType) throws SeConnectionException {
		this.channels = new Hashtable<String, Channel>();
		this.context = context.getApplicationContext();
		this.type = seType;

		// connectSeService refuses to run on the main looper thread, so the first connection is
		// made on a new thread; a failure there is not reported here, and a later open connects
		// again through openSession.
		Thread thread = new Thread(new Runnable() {
			public final void run() {
				connectSeService();
			}
		});
		thread.start();
	}

	@Override
	public final byte[] getSelectResponse(String logicalChannelAid) {
		// Keys are upper-cased, so lower- and upper-case spellings of an AID name the same
		// channel; an AID with no open channel, or an Error from the channel, gives null.
		logicalChannelAid = logicalChannelAid.toUpperCase();
		try {
			if (channels.containsKey(logicalChannelAid)) {
				Channel channel = channels.get(logicalChannelAid);
				return channel.getSelectResponse();
			} else
				return null;
		} catch (Error err) {
			return null;
		}
	}

	@Override
	public final void close(String logicalChannelAid) throws SeConnectionException {
		if (logicalChannelAid == null)
			return;
		logicalChannelAid = logicalChannelAid.toUpperCase();
		try {
			// A null AID is ignored; on any exception while closing, the session, reader and
			// shared service are all torn down, and the finally block drops the table entry either
			// way.
			if (channels.containsKey(logicalChannelAid)) {
				Channel channel = channels.get(logicalChannelAid);
				if (channel != null)
					channel.close();
			} 
		} catch (Exception ex) {
			releaseResources();
			seService.shutdown();
			seService = null;
		} finally {
			channels.remove(logicalChannelAid);
		}
	}

	@Override
	public final synchronized void release() {
		releaseResources();
	}

	private void releaseResources() {
		if (session != null) {
			session.closeChannels();
			session.close();
			session = null;
		}
		if (reader != null) {
			reader.closeSessions();
			reader = null;
		}
		// The cached channels belong to the session just closed, so they are discarded with it.
		channels.clear();
	}

	@Override
	public final synchronized byte[] exchange(String logicalChannelAid, byte[] commandApdu) throws SeConnectionException {
		logicalChannelAid = logicalChannelAid.toUpperCase();

		// If the service or session is gone, every cached Channel is stale; clearing the table
		// makes the next step reopen the channel. Because && binds tighter than ||, each clause is
		// tested on its own.
		if (seService == null || session == null || seService != null && !seService.isConnected() || session != null && session.isClosed())
			channels.clear();

		if (!channels.containsKey(logicalChannelAid))
			open(logicalChannelAid);

		Channel channel;
		if ((channel = channels.get(logicalChannelAid)) == null)
			throw new SeConnectionException(commandApdu, "Failed to open channel to the card", SeConnectionException.REASON_UNEXPECTED);
		
		try {
			int sw = 0;
			byte[] response = null;
			response = channel.transmit(commandApdu);

			// sw holds only SW1, the second-to-last byte, so the reply must have at least two
			// bytes.
			sw = response[response.length - 2] & 0xFF;

			// On SW1 6D the channel is closed, reopened and the same command sent once more; the
			// new SW1 then goes through the checks below.
			if (0x6d == sw) {
				close(logicalChannelAid);
				open(logicalChannelAid);
				channel = channels.get(logicalChannelAid);
				response = channel.transmit(commandApdu);
				sw = response[response.length - 2] & 0xFF;
			}

			// 6C XX asks to resend with Le = XX. The caller's commandApdu array is resent, so its
			// byte 4 is overwritten.
			if (0x6c == sw) {
				commandApdu[4] = response[response.length - 1];
				response = channel.transmit(commandApdu);
			} else if (0x61 == sw) {
				// fetch the remaining data with GET RESPONSE commands
				byte[] chainCommand = new byte[5];
				// Chained data is gathered in a 1024-byte buffer; a total beyond that makes
				// arraycopy throw, which is reported as a failed exchange.
				byte[] generalResponse = new byte[1024];
				int generalLength = 0;
				int sw1 = 0x61;
				// SW2 gives the length still available; for a reply ending 61 20 the first request
				// is 00 C0 00 00 20.
				int l = response[response.length - 1];
				chainCommand[0] = 0x00;
				chainCommand[1] = (byte) 0xC0;
				chainCommand[2] = 0x00;
				chainCommand[3] = 0x00;
				chainCommand[4] = (byte) l;
				// Each pass appends the reply without its status. SW1 61 asks again with the new
				// length; 62 or 63 appends the status and stops; 90 appends it, and the loop ends
				// because sw1 is no longer 61; any other value below 90 stops and returns only the
				// last raw reply; values above 90 ask again with Le 00.
				while (sw1 == 0x61) {
					response = channel.transmit(chainCommand);
					System.arraycopy(response, 0, generalResponse, generalLength, response.length - 2);
					generalLength = generalLength + response.length - 2;
					sw1 = response[response.length - 2] & 0xFF;
					if (sw1 == 0x61) {
						chainCommand[4] = response[response.length - 1];
					} else if (sw1 == 0x62 || sw1 == 0x63) {
						System.arraycopy(response, response.length - 2, generalResponse, generalLength, 2);
						generalLength = generalLength + 2;
						response = ByteArray.trimBuffer(generalResponse, generalLength);
						break;
					} else if (sw1 == 0x90) {
						System.arraycopy(response, response.length - 2, generalResponse, generalLength, 2);
						generalLength = generalLength + 2;
						response = ByteArray.trimBuffer(generalResponse, generalLength);
					} else if (sw1 < 0x90) {
						break;
					} else {
						chainCommand[4] = 0x00;
						sw1 = 0x61;
					}
				}
			} else if (0x68 == sw) {
				close(logicalChannelAid);
				open(logicalChannelAid);
				channel = channels.get(logicalChannelAid);
				response = channel.transmit(commandApdu);
			}
			// Error status words come back to the caller in the response; only thrown exceptions
			// are turned into SeConnectionException.
			return response;
		} catch (Exception e) {
			e.printStackTrace();
			// The original exception is only printed; callers see REASON_UNEXPECTED.
			throw new SeConnectionException(commandApdu, "Failed to exchange APDU with the card", SeConnectionException.REASON_UNEXPECTED);
		}
	}

	@Override
	public final void enableContactlessInterface(boolean enabled) throws SeConnectionException {
		// nothing to do for this SE type
	}

	@Override
	public final int getType() {
		return type;
	}

	@Override
	public final String toString() {
		// Building the string may open a session as a side effect; if that fails the name stays
		// "UNKNOWN".
		String readerName = "UNKNOWN";
		try {
			if (reader == null) {
				openSession();
				readerName = "SEEK for Android (" + reader + ")";
			} else readerName = "SEEK for Android (" + reader + ")";
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return readerName;
	}

	@Override
	public final void open(String logicalChannelAid) throws SeConnectionException {
		if (logicalChannelAid == null)
			throw new SeConnectionException(null, "Must specify an AID for the logical channel.", SeConnectionException.REASON_UNEXPECTED);

		// Compared before upper-casing, so only this exact spelling is rejected.
		if (logicalChannelAid.equals("RAM_SESSION"))
			throw new SeConnectionException(null, "RAM Session AID not valid for this SE Type.", SeConnectionException.REASON_UNEXPECTED);

		logicalChannelAid = logicalChannelAid.toUpperCase();

		// A second open on the same AID throws; exchange avoids this by checking the table first.
		if (channels.containsKey(logicalChannelAid))
			throw new SeConnectionException(null, "Channel already open", SeConnectionException.REASON_UNEXPECTED);

		// Tracing the counter: failures with tries 0 to 7 each sleep 250 ms, the fifth failure
		// releases the session and reader, the sixth also shuts down the shared service, and the
		// ninth attempt's failure throws, so the loop makes at most nine attempts.
		int tries = 0;

		// open a logical channel with the given AID
		while (true) {

			// After a release or shutdown, this check rebuilds the session on the next pass.
			if (seService == null || session == null || seService != null && !seService.isConnected() || session != null && session.isClosed())
				openSession();
			// Holds the cause of the latest failure: a null channel gives REASON_APPLET_BUSY, an
			// exception gives REASON_APPLET_NOT_PRESENT, and that value is reported when the
			// retries run out.
			int reason = 0;
			try {
				Channel channel = null;
				// Characters of the AID that are not hex digits count as 0 in hexStrToBytes.
				if ((channel = session.openLogicalChannel(ByteArray.hexStrToBytes(logicalChannelAid))) != null) {
					channels.put(logicalChannelAid, channel);
					return;
				} else {
					reason = SeConnectionException.REASON_APPLET_BUSY;
				}
			} catch (SecurityException ex) {

				// SecurityException and Error end the loop at once without retrying.
				throw new SeConnectionException(null, ex.getMessage(), SeConnectionException.SECURITY_EXCEPTION);

			} catch (Exception ex) {

				ex.printStackTrace();
				reason = SeConnectionException.REASON_APPLET_NOT_PRESENT;

			} catch (Error err) {
				throw new SeConnectionException(null, err.getMessage(), SeConnectionException.REASON_CRITIAL);
			}

			if (tries >= 8) {

				throw new SeConnectionException(null, "In field timeout", (byte) reason);

			} else if (++tries == 5) {

				releaseResources();

			} else if (tries == 6) {

				releaseResources();

				seService.shutdown();
				seService = null;
			}
			try {
				Thread.sleep(250L);
			} catch (InterruptedException e) {
				// The interrupt flag is set again before giving up, so callers can still see it.
				Thread.currentThread().interrupt();
				throw new SeConnectionException(null, "In field timeout", (byte) reason);
			}
		}
	}

	/**
	 * Connects the service if needed, then keeps the first reader whose upper-cased name matches
	 * the type; a type other than 0 or 1 never matches and ends in REASON_SE_NOT_PRESENT.
	 */
	private void openSession() throws SeConnectionException {
		try {
			if (seService == null || !seService.isConnected())
				connectSeService();

			// get SE reader: type 0 is the UICC, type 1 the embedded SE
			Reader[] readers = seService.getReaders();
			// Cleared first so a reader from an earlier session is not kept when none match now.
			reader = null;
			for (Reader mReader : readers) {
				String readerName = mReader.getName().toUpperCase();
				if (type == 0) {
					if (readerName.contains("SIM") || readerName.contains("UICC")) {
						reader = mReader;
						break;
					}
				} else if (type == 1) {
					if (readerName.contains("ESE")) {
						reader = mReader;
						break;
					}
				}
			}
			
			if (reader == null) {
				throw new SeConnectionException(null, "Can't detect reader", SeConnectionException.REASON_SE_NOT_PRESENT);
			} else if (!reader.isSecureElementPresent()) {
				throw new SeConnectionException(null, "Card not present", SeConnectionException.REASON_SE_NOT_PRESENT);
			}

			// open a session with the SE reader
			session = reader.openSession();
			
		} catch (IOException e) {
			e.printStackTrace();
			throw new SeConnectionException(null, e.getMessage(), SeConnectionException.REASON_CRITIAL);
		}
	}

	/**
	 * Builds a new SEService and waits up to 2000 ms on a local lock for its connection callback
	 * to store the service.
	 */
	private synchronized void connectSeService() {
		// already connected
		if (seService != null && seService.isConnected()) return;
		final Object lock = new Object();

		try {
			if (Thread.currentThread() == Looper.getMainLooper().getThread())
				throw new SeConnectionException(null, "Can't retrieve the SeService on the UI thread.", SeConnectionException.REASON_CRITIAL);
		} catch (SeConnectionException e) {
			throw e;
		} catch (Exception e) {e.printStackTrace();}
		
		// Set to null so the checks below can tell whether the callback has arrived.
		seService = null;

		// connect to the SEService; the callback stores it and wakes the waiting thread
		new SEService(context, new SEService.CallBack() {
			public void serviceConnected(SEService service) {
				synchronized (lock) {
					seService = service;
					lock.notify();
				}
			}
		});
		synchronized (lock) {
			try {
				// The callback takes the same lock, so a notify cannot fall between this check and
				// the wait; if the service is already stored, no wait happens.
				if (seService == null)
				lock.wait(2000);
			} catch (InterruptedException ex) {
				ex.toString();
				throw new SeConnectionException(null, "Failed to retrieve SeService.", SeConnectionException.REASON_CRITIAL);
			} finally {
				// Runs after a timeout or an interrupt; while the service is still null it throws,
				// and that throw replaces the one from the catch block.
				if (seService == null)
				throw new SeConnectionException(null, "Failed to retrieve SeService.", SeConnectionException.REASON_CRITIAL);
			}
		}
	}
}
