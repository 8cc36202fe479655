/*
 * Decodes framed BLE commands, dispatches on the command byte and returns response frames, moving
 * a session through the ready, file selected and read-only or read-write authenticated states.
 * Every frame starts with a byte that counts the bytes after it, followed by the command id;
 * responses then add a status byte. A client selects a file, which loads its credential, and then
 * sends 0xF0 and 0xF1 to authenticate through the AuthSession. After that, reads and writes carry
 * an 8-byte MAC, and polled messages are decrypted, encrypted and MACed. Each handler turns its
 * failures into a PluginStatusException that carries an error frame, and processCommand answers
 * with that frame after returning to ready and resetting the session.
 */
package com.telmerex.bleplugin;

import com.calrolix.secureelement.SeConnectionException;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * TelmerexCommandHandler is responsible for processing commands
 * received from the external device over BTLE and generating the appropriate response bytes.
 */
public class TelmerexCommandHandler {
	
	/**
	 * Starts at ready; selectFile, completeAuthentication and getVersionInfo move it, and
	 * processCommand sets it back to ready after any handler failure.
	 */
	private State state = State.eIDC_State_ready;
	/**
	 * The file chosen by the latest successful selectFile; read, write and beginAuthentication
	 * check that the loaded credential still matches its UID.
	 */
	private FileEntry currentFile;
	private CredentialStore credential;
	private AuthSession crypto;
	/**
	 * Set by beginAuthentication from the requested credential type and read by
	 * completeAuthentication to choose the authenticated state; false until the first
	 * beginAuthentication.
	 */
	private boolean readOnly = false;
	
	
	public TelmerexCommandHandler() throws SeConnectionException {
		credential = new CredentialStore();
		crypto = new AuthSession();
	}
	
	
	/**
	 * getStatus reports these states as 0 to 3, in this order.
	 */
	public enum State {
		eIDC_State_ready,
		eIDC_State_file_selected,
		eIDC_State_file_rw_authenticated,
		eIDC_State_file_ro_authenticated
	}

	// constants
	
	// response status
	private final static byte STATUS_OK = 0; 				// success
	private final static byte STATUS_ERR = 1; 				// failure
	private final static byte STATUS_UNSUPPORTED_PARAM = 2; // wrong command length
	private final static byte STATUS_PARAM_OUT_OF_RANGE = 3; // parameter value out of range
	private final static byte STATUS_WRONG_STATE = 4; 		// device in wrong state

	private final static byte STATUS_MAC_MISMATCH_ERR = (byte)0x80;
	private final static byte STATUS_FILE_NOT_FOUND_ERR = (byte)0x80;
	private final static byte STATUS_ACQUISITION_ERR = (byte)0x81;
	
	
	/**
	 * Checks that the length byte equals the number of bytes after it, for example [0x01, 0x00]
	 * for a status request, then dispatches on byte 1; handlers return their success frames
	 * directly.
	 */
	public byte[] processCommand(byte cmdBuffer[], int verifiedUID) {
		byte[] response;
		try {
			if (null == cmdBuffer) 		throw new PluginStatusException(STATUS_ERR);
			if (cmdBuffer.length < 2)	throw new PluginStatusException(STATUS_ERR);
			if ((cmdBuffer[0] & 0xFF) + 1 != cmdBuffer.length)  { throw new PluginStatusException(STATUS_ERR);}

			switch (cmdBuffer[1]) {
				case (byte) 0x00: //GetCmdStatus
					return getStatus(cmdBuffer);
				case (byte) 0x01: // GetVersionInfo
					return getVersionInfo(cmdBuffer);
				case (byte) 0x02: // SelectionFile
					return selectFile(cmdBuffer, verifiedUID);
				case (byte) 0x03: // Read
					return readFile(cmdBuffer);
				case (byte) 0x04: // Write
					return writeFile(cmdBuffer);
				case (byte) 0x05: // Poll
					return pollMessage(cmdBuffer);
				case (byte) 0xF0:
					return beginAuthentication(cmdBuffer);
				case (byte) 0xF1:
					return completeAuthentication(cmdBuffer);
				default:
					return unsupportedCommand(cmdBuffer);
			}
		} catch (PluginStatusException e) {
			// Any handler failure ends the session, including a bad MAC or a failed
			// authentication; the reply is the data carried by the exception, which each handler
			// fills with its error frame.
			state = State.eIDC_State_ready;
			crypto.reset();
			response = e.getData();
		}
		return response;
	}


	/**
	 * Answers an unknown command id with [2, id, 0x05] and leaves the state and the session
	 * untouched.
	 */
	public byte[] unsupportedCommand(byte[] cmd) {
		byte[] data = new byte[3];
		data[0] = 2; 
		data[1] = cmd[1]; // id
		data[2] = 0x05; // error type
		return data;
	}



	// *************************************************************** 
	// ** 0x00, get status
	// ***************************************************************
	public final byte[] getStatus(byte[] cmd) {
		int status = 0;
		byte[] data = new byte[4];
		byte rid = 0x00;
		
		int dataSize = cmd[0] & 0xFF;

		try {
			// A status request is exactly [0x01, 0x00]; the response is [3, 0x00, 0x00, state
			// code].
			if (dataSize != 1) { throw new PluginStatusException(STATUS_UNSUPPORTED_PARAM); }
			if (dataSize + 1 != cmd.length) { throw new PluginStatusException(STATUS_UNSUPPORTED_PARAM); }

			switch (state) {
				case eIDC_State_ready: {
					status = 0;break;
				}
				case eIDC_State_file_selected: {
					status = 1;break;
				}
				case eIDC_State_file_rw_authenticated: {
					status = 2;
					break;
				}
				case eIDC_State_file_ro_authenticated: {
					status = 3;
					break;
				}
				// Not reached while State has only its four values.
				default: {
					// Unknown state of internal StateMachine
					throw new PluginStatusException(STATUS_ERR);
				}
			}

			data[0] = (byte) 0x03;
			data[1] = rid;
			data[2] = 0x00; // => STATUS_OK
			data[3] = (byte) status;
			return data;
		} catch (Exception e) {
			// On failure the same four-byte frame carries the error status and a zero state code.
			byte statusByte = STATUS_ERR;
			
			if (e instanceof PluginStatusException)
				statusByte = ((PluginStatusException) e).getCode();

			data[0] = (byte) 0x03;
			data[1] = rid;
			data[2] = statusByte; 
			data[3] = 0x00;
			
			throw new PluginStatusException(statusByte, data);
		}
	}

	
	// *************************************************************** 
	// ** 0x01, get version info
	// *************************************************************** 
	public final byte[] getVersionInfo(byte[] cmd) {
		int responseLen;
		byte[] responseTlv0Data;
		byte[] responseTlv1Data;
		byte rid = 0x01;
		int dataSize = cmd[0] & 0xFF;

		ByteArrayOutputStream responseBytes = new ByteArrayOutputStream(16);
		
		try {
			// The request is eight bytes: length 7, id 0x01, a system byte that must be 0x00, an
			// access byte that must be 0x04, and four more bytes that this handler does not read.
			if (dataSize != 7) { throw new PluginStatusException(STATUS_UNSUPPORTED_PARAM); }
			if (dataSize + 1 != cmd.length) { throw new PluginStatusException(STATUS_UNSUPPORTED_PARAM); } 
			// The loaded credential and the outgoing message queue are cleared before the
			// parameters are checked, so a rejected request has already reset them.
			resetState();

			state = State.eIDC_State_ready;
			int reqSystem = cmd[2] & 0xFF;
			if (reqSystem != 0x00) {
				// only system 0x00 is accepted
				throw new PluginStatusException(STATUS_ERR);
			}
			int reqMifareAccess = cmd[3] & 0xFF;
			if (reqMifareAccess != 0x04) { throw new PluginStatusException(STATUS_UNSUPPORTED_PARAM); }

			byte[] tlv0Val = SettingsManager.getInstance().getVersionNumber();
			if (tlv0Val == null) { 	throw new PluginStatusException(STATUS_ERR); }
			// keep the low nibble of the first byte and set bit 5 (0x20)
			tlv0Val[0] &= 0x0F;
			// Example: a first byte of 0x57 keeps 0x07 and becomes 0x27.
			tlv0Val[0] |= 0x20;

			responseTlv0Data = buildTlv(0, tlv0Val);
			responseTlv1Data = buildTlv(1, SettingsManager.getInstance().getUniqueDeviceID());

			// Example: a 4-byte version and an 8-byte device ID give TLVs of 6 and 10 bytes, so
			// the length byte is 18.
			responseLen = 1 + 1 + responseTlv0Data.length + responseTlv1Data.length; // RID + STATUS + data

			responseBytes.write((byte) responseLen);
			responseBytes.write(rid);
			responseBytes.write(STATUS_OK);
			responseBytes.write(responseTlv0Data);
			responseBytes.write(responseTlv1Data);
			
			return responseBytes.toByteArray();
		} catch (Exception e) {
			byte status = STATUS_ERR;
			if (e instanceof PluginStatusException)
				status = ((PluginStatusException) e).getCode();

			responseBytes.write(0x02); // return data length
			responseBytes.write(rid);
			responseBytes.write(status);
			
			throw new PluginStatusException(status, responseBytes.toByteArray());
		}
	}


	// *************************************************************** 
	// ** 0x02, select file
	// *************************************************************** 
	public final byte[] selectFile(byte[] cmd, int uid) {
		int responseLen;

		byte[] responseTlv0Data;
		byte[] responseTlv1Data;
		byte rid = 0x02;

		int dataSize = cmd[0] & 0xFF;

		ByteArrayOutputStream responseBytes = new ByteArrayOutputStream(16);
		
		try {
			byte[] fileUid = new byte[16];

			// The request is 18 bytes: length 17, id 0x02 and the 16-byte file UID.
			if (dataSize != fileUid.length + 1) { throw new PluginStatusException(STATUS_UNSUPPORTED_PARAM); }
			if (dataSize + 1 != cmd.length) { throw new PluginStatusException(STATUS_UNSUPPORTED_PARAM); }

			// The state becomes file selected before the checks below; if one of them fails,
			// processCommand resets it to ready.
			state = State.eIDC_State_file_selected;
			System.arraycopy(cmd, 2, fileUid, 0, fileUid.length);

			int notMockFileUID = ByteUtils.bigEndianIntOrZero(fileUid);
			
			if (uid != notMockFileUID) { 
				// the file UID must match the verified UID
				throw new PluginStatusException(STATUS_ERR); 
			}
			// A UID whose bytes after the fourth are zero maps to the preselected file; any other
			// UID is looked up by its hex form.
			FileEntry fileEntry = FileRegistry.getInstance().findFile(fileUid);
			if (null == fileEntry) {
				throw new PluginStatusException(STATUS_FILE_NOT_FOUND_ERR);
			}
			
			byte[] luid = fileEntry.getUidBytes();
			// The credential stays loaded for later reads, writes and authentication, and
			// currentFile is set only once it has loaded.
			if (credential.load(luid) == false) {
				throw new PluginStatusException(STATUS_FILE_NOT_FOUND_ERR);				
			}
			
			currentFile = fileEntry;
			
			responseTlv0Data = buildTlv(0, credential.getSerial());
			short readerId = credential.getSequence();
			// Built by hand in TLV layout: tag 0x01, length 0x02 and the big-endian sequence, so a
			// sequence of 0x1234 gives 01 02 12 34.
			byte[] readerCounter = new byte[4];
			readerCounter[0] = 0x01;
			readerCounter[1] = 0x02;
			readerCounter[2] = (byte)(readerId >> 8);
			readerCounter[3] = (byte)readerId;
			
			responseTlv1Data = readerCounter;

			responseLen = 1 + 1 + responseTlv0Data.length + responseTlv1Data.length; // RID + STATUS + data

			responseBytes.write((byte) responseLen);
			responseBytes.write(rid);
			responseBytes.write(STATUS_OK);
			responseBytes.write(responseTlv0Data);
			responseBytes.write(responseTlv1Data);
			
			return responseBytes.toByteArray();
		} catch (Exception e) {
			byte status = STATUS_ERR;
			if (e instanceof PluginStatusException)
				status = ((PluginStatusException) e).getCode();

			responseBytes.write(0x02); // return data length
			responseBytes.write(rid);
			responseBytes.write(status);
			
			throw new PluginStatusException(status, responseBytes.toByteArray());
		}
	}


	// *************************************************************** 
	// ** 0x03, read data
	// **************************************************************
	public final byte[] readFile(byte[] cmd) {		
		int responseLen;
		
		byte rid = 0x03;
		int dataSize = cmd[0] & 0xFF;
		ByteArrayOutputStream responseBytes = new ByteArrayOutputStream(201);
		
		try {
			// The request is 13 bytes: length 12, id 0x03, a two-byte big-endian address, a
			// one-byte count and a trailing 8-byte MAC.
			if (dataSize != 12) { throw new PluginStatusException(STATUS_UNSUPPORTED_PARAM); }
			if(dataSize + 1 != cmd.length) { throw new PluginStatusException(STATUS_UNSUPPORTED_PARAM); }
			if (state != State.eIDC_State_file_ro_authenticated && state != State.eIDC_State_file_rw_authenticated) { 
				throw new PluginStatusException(STATUS_WRONG_STATE);
			}

			if (!verifyMac(cmd)) { 
				throw new PluginStatusException(STATUS_MAC_MISMATCH_ERR); 
			}
			
			if (null == currentFile) { 
				throw new PluginStatusException(STATUS_ACQUISITION_ERR); 
			}
			
			if (!credential.matchesCredential(currentFile.getUidBytes())) {
				// wrong file uid.
				throw new PluginStatusException(STATUS_ACQUISITION_ERR);
			}
			
			byte [] data = null;

			int address = (cmd[2] & 0xFF) << 8 | (cmd[3] & 0xFF);
			int byteCount = cmd[4] & 0xFF;
			
			// Example: address 0x0020 with count 48 passes these checks and reads bytes 32 to 79,
			// which needs getLength() of at least 80; 224 is the largest count allowed.
			if (0 != (address % 16)) throw new PluginStatusException(STATUS_PARAM_OUT_OF_RANGE); // Address must be 16 byte aligned. 
			if (0 != (byteCount % 16)) throw new PluginStatusException(STATUS_PARAM_OUT_OF_RANGE); // Byte count must be 16 byte aligned. 
			if ((byteCount > 224)) throw new PluginStatusException(STATUS_PARAM_OUT_OF_RANGE); // Byte count must not exceed 224
			if ((address + byteCount > credential.getLength()))	throw new PluginStatusException(STATUS_PARAM_OUT_OF_RANGE); // Wrong params
			
			data = credential.readBytes(byteCount, address);
			if (data == null) { 
				throw new PluginStatusException(STATUS_ERR); 
			}
			
			int dataLen = data.length;
			if (dataLen != byteCount) { 
				throw new PluginStatusException(STATUS_ERR);
			}

			//Notify UI
			ByteArrayOutputStream identifier = new ByteArrayOutputStream();
			// The UI receives the credential's identifier as a tag 0 TLV and its counter as a tag
			// 1 TLV.
			identifier.write(buildTlv(0, credential.getIdentifier()));
			identifier.write(buildTlv(1, credential.getCounter()));
			
			SettingsManager.getInstance().getSdkListener().sendMessageToUI(PluginTypes.PluginMessageType.PluginMessageTypeIdcFileWasRead, identifier.toByteArray());		
			
			// Example: 48 data bytes give a length byte of 59, which already counts the 8 MAC
			// bytes appended last by computeMac over everything written before them, the length
			// byte included.
			responseLen = 1 + 1 + 1 + dataLen + 8; // RID + STATUS + data length + data + mac
			responseBytes.write((byte)responseLen);
			responseBytes.write(rid);
			responseBytes.write(STATUS_OK);
			responseBytes.write(dataLen);
			responseBytes.write(data);
	
			// compute mac
			responseBytes.write(this.computeMac(responseBytes));		
			return responseBytes.toByteArray();
		} catch (Exception e) {
			byte status = STATUS_ERR;
			if (e instanceof PluginStatusException)
				status = ((PluginStatusException) e).getCode();

			// The error frame is [3, 0x03, status, 0x00]; the trailing zero is an empty data
			// length.
			responseBytes.write(0x03); 
			responseBytes.write(rid);
			responseBytes.write(status);
			responseBytes.write(0x00);
			
			throw new PluginStatusException(status, responseBytes.toByteArray());
		}
	}


	// ****************************************************************** 
	// ** 0x04, write data
	// ****************************************************************** 
	public final byte[] writeFile(byte[] cmd) {
		ByteArrayOutputStream responseBytes = new ByteArrayOutputStream(10);
		int responseLen;

		byte rid = 0x04;
		// dataSize may be 13 to 236, where 236 is the id, two address bytes, the count byte, 224
		// data bytes and an 8-byte MAC.
		int dataSize = cmd[0] & 0xFF;
		int byteCount;
		int address;
		byte[] data;
		
		try {
			// command includes min. payload and mac
			if  (dataSize < 13 || dataSize > 236) { throw new PluginStatusException(STATUS_UNSUPPORTED_PARAM); } 
			if (dataSize + 1 != cmd.length) { throw new PluginStatusException(STATUS_UNSUPPORTED_PARAM); }
			// A read-only session that asks to write is answered with STATUS_MAC_MISMATCH_ERR
			// rather than a state error.
			if (state != State.eIDC_State_file_rw_authenticated) { 
				if (state == State.eIDC_State_file_ro_authenticated) {
					throw new PluginStatusException(STATUS_MAC_MISMATCH_ERR);
				} else
				throw new PluginStatusException(STATUS_WRONG_STATE);				
			}
			if (!verifyMac(cmd)) { 
				throw new PluginStatusException(STATUS_MAC_MISMATCH_ERR); 
			}
			
			if (null == currentFile) { 
				throw new PluginStatusException(STATUS_ACQUISITION_ERR); 
			}
			
			if (!credential.matchesCredential(currentFile.getUidBytes())) {
				// wrong file uid.
				throw new PluginStatusException(STATUS_ACQUISITION_ERR);
			}
			
			address = (cmd[2] & 0xFF) << 8 | (cmd[3] & 0xFF);
			byteCount =cmd[4] & 0xFF;
			
			// The count must be 16 to 224 in steps of 16 and the range must fit the credential
			// length; for example, address 0x0010 with 32 bytes writes bytes 16 to 47.
			if ((byteCount <= 0) || (byteCount > 224))  throw new PluginStatusException(STATUS_PARAM_OUT_OF_RANGE); // byte count out of range
			if ((address + byteCount > credential.getLength()))	throw new PluginStatusException(STATUS_PARAM_OUT_OF_RANGE); // Wrong params
			if (0 != (address % 16)) throw new PluginStatusException(STATUS_PARAM_OUT_OF_RANGE); // Address must be 16 byte aligned. 
			if (0 != (byteCount % 16)) throw new PluginStatusException(STATUS_PARAM_OUT_OF_RANGE); // Byte count must be 16 byte aligned. 

			//copy data
			data = new byte[byteCount];
			// The data starts after the five header bytes; if the frame is shorter than 5 +
			// byteCount, arraycopy throws and the catch reports STATUS_ERR.
			System.arraycopy(cmd, 5, data, 0, byteCount);
			
			credential.writeBytes(data, address);
			
			// The success frame is [10, 0x04, 0x00] followed by the MAC that computeMac derives
			// from those three bytes.
			responseLen = 1 + 1 + 8; // RID + STATUS + mac
			responseBytes.write((byte)responseLen);
			responseBytes.write(rid);
			responseBytes.write(STATUS_OK);
			responseBytes.write(this.computeMac(responseBytes)); // compute mac
			
			return responseBytes.toByteArray();
		} catch(Exception e) {
			byte status = STATUS_ERR;
			if (e instanceof PluginStatusException)
				status = ((PluginStatusException) e).getCode();

			responseBytes.write(0x02); 
			responseBytes.write(rid);
			responseBytes.write(status);
			
			throw new PluginStatusException(status, responseBytes.toByteArray());
		}
	}


	// *************************************************************** 
	// ** 0x05, Poll message
	// *************************************************************** 
	public final byte[]  pollMessage(byte[] cmd) {
		int responseLen;

		byte rid = 0x05;
		int dataSize, messageLength;		
		ByteArrayOutputStream responseBytes = new ByteArrayOutputStream(219);
		
		dataSize = cmd[0] & 0xFF;
		
		try {
			boolean secureChannel;
			int minCmdLen, maxCmdLen;
			
			// Once authentication has succeeded, messages are exchanged
			// encrypted and protected by a mac.
			if (( state == State.eIDC_State_file_rw_authenticated ) 
					|| ((state == State.eIDC_State_file_ro_authenticated))) {
				// A secure frame holds the id, the message length, the ciphertext and an 8-byte
				// MAC, so 10 means no ciphertext and 218 allows 208 ciphertext bytes, which is 200
				// rounded up to a 16-byte multiple; a plain frame holds the id, the message length
				// and up to 200 payload bytes.
				minCmdLen = 10;
				maxCmdLen = 218;
				secureChannel = true;
			} else
			{
				minCmdLen = 2;
				maxCmdLen = 202;
				secureChannel = false;				
			}
			
			if (dataSize < minCmdLen || dataSize > maxCmdLen) {  
				throw new PluginStatusException(STATUS_UNSUPPORTED_PARAM); 
			}

			if (dataSize + 1 != cmd.length) { 
				throw new PluginStatusException(STATUS_UNSUPPORTED_PARAM);
			}
			
			// The message length gives the plaintext size, which can be smaller than the
			// ciphertext when the sender padded it.
			messageLength = (int)cmd[2] & 0xFF;
			if (messageLength > 200) { 
				throw new PluginStatusException(STATUS_PARAM_OUT_OF_RANGE); // message payload too long
			}
			
			// This array stays zero-filled at messageLength bytes when a secure frame carries no
			// ciphertext.
			byte[] data = new byte[messageLength];	
			
			if (secureChannel) {			
				if (cmd.length < 3 + 8) { 
					throw new PluginStatusException(STATUS_UNSUPPORTED_PARAM);
				}

				// extract data payload
				byte[] message = new byte[cmd.length - 3 - 8];

				// Example: a 27-byte frame holds 16 ciphertext bytes between the three header
				// bytes and the MAC.
				System.arraycopy(cmd, 3, message, 0, message.length);
				
				if (messageLength > message.length) {
					throw new PluginStatusException(STATUS_ERR);
				}

				// decrypt if necessary
				if (cmd.length != 3 + 8) {
					byte[] plain = crypto.decryptChained(message);
					if (plain == null || messageLength > plain.length) {
						throw new PluginStatusException(STATUS_ERR);
					}
					System.arraycopy(plain, 0, data, 0, messageLength);
				}

				// verify the mac over the frame once the payload is decrypted: the sender encrypts,
				// then macs
				if (!verifyMac(cmd)) { 
					throw new PluginStatusException(STATUS_ERR); 
				}
			} else {
				//no encryption
				if (messageLength > cmd.length - 3) {
					throw new PluginStatusException(STATUS_ERR);
				}
				System.arraycopy(cmd, 3, data, 0, messageLength);
			}

			// An empty message is reported to the UI as a poll; a non-empty one is passed on with
			// its content.
			if (data.length > 0) {
				SettingsManager.getInstance().getSdkListener().sendMessageToUI(PluginTypes.PluginMessageType.PluginMessageTypeIdcMessage, data);
			}
			else {
				SettingsManager.getInstance().getSdkListener().sendMessageToUI(PluginTypes.PluginMessageType.PluginMessageTypeIdcPolling, null);
			}
	
			//Get next message to send back
			byte[] sendData = SettingsManager.getInstance().getNextMessageFromQueue();
			// Only the low 8 bits of plainLength are written to the frame, and they tell the
			// receiver the unpadded length.
			short plainLength = (short) sendData.length;
			
			// encrypt if necessary
			if (secureChannel) {
				ByteArrayOutputStream sendMessageBytes = new ByteArrayOutputStream(plainLength);
				sendMessageBytes.write(sendData);
				
				if(plainLength % 16 != 0) { // add zero padding for AES
					// Example: 20 bytes are padded to 32 with 12 zeros; an empty message gets no
					// padding and is sent without encryption.
					int paddedLength = plainLength + (16 - (plainLength % 16));
					for (int i = 0; i < paddedLength - plainLength; i++) {
						sendMessageBytes.write(0);
					}
				}
				
				if (sendMessageBytes.size() > 0) {
					sendData = crypto.encryptChained(sendMessageBytes.toByteArray());
				}
			}
		
			if (secureChannel) {
				// Example: a padded 32-byte ciphertext gives a length byte of 43.
				responseLen = 3 + sendData.length + 8; // rid + status + message length + data + mac
			}
			else {
				responseLen = 3 + sendData.length; // rid + status + message length + data
			}
			responseBytes.write(responseLen);
			responseBytes.write(rid);
			responseBytes.write(STATUS_OK);
			responseBytes.write(plainLength);
			responseBytes.write(sendData);
			if (secureChannel) {
				responseBytes.write(this.computeMac(responseBytes)); // compute mac
			}
			
			return responseBytes.toByteArray();
		} catch (Exception e) {
			byte status = STATUS_ERR;
			if (e instanceof PluginStatusException)
				status = ((PluginStatusException) e).getCode();

			// The error frame is [3, 0x05, status, 0x00], reporting an empty reply message.
			responseBytes.write(0x03);
			responseBytes.write(rid);
			responseBytes.write(status);
			responseBytes.write(0x00);
			
			throw new PluginStatusException(status, responseBytes.toByteArray());
		}
	}


	// *************************************************************** 
	// ** 0xF0, Begin authentication
	// *************************************************************** 
	public final byte[]  beginAuthentication(byte[] cmd) {
		int rsize;
		byte[] response;

		byte rid = (byte) 0xF0;
		ByteArrayOutputStream responseBytes = new ByteArrayOutputStream(3);
		int dataSize = cmd[0] & 0xFF;	
		
		try {
			// The request is [2, 0xF0, credential type]; a file must be selected, and a session
			// that is already authenticated may authenticate again.
			if (dataSize != 2) { throw new PluginStatusException(STATUS_UNSUPPORTED_PARAM); }
			if (dataSize + 1 != cmd.length) { throw new PluginStatusException(STATUS_UNSUPPORTED_PARAM); }

			if (state != State.eIDC_State_file_selected && 
					state != State.eIDC_State_file_ro_authenticated && 
					state != State.eIDC_State_file_rw_authenticated
					) { 
				throw new PluginStatusException(STATUS_ERR); 
			}

			byte credentialType = (byte) (cmd[2]);
			// The type byte is signed, so 2 passes this check, and so do bytes 0x80 to 0xFF
			// because they read as negative; the branch below rejects all of these with STATUS_ERR
			// instead of out of range.
			if (credentialType > 2) { throw new PluginStatusException(STATUS_PARAM_OUT_OF_RANGE); }
			
			if (null == currentFile) { 
				throw new PluginStatusException(STATUS_ACQUISITION_ERR); 
			}
			
			if (!credential.matchesCredential(currentFile.getUidBytes())) {
				// wrong file uid.
				throw new PluginStatusException(STATUS_ACQUISITION_ERR);
			}
			
			byte[] challenge;
			byte[] key;
			
			// Type 0 uses the credential payload as the key for a read-only session, and type 1
			// uses the signature for read-write; readOnly keeps the choice for
			// completeAuthentication.
			if (credentialType == 0) {
				readOnly = true;
				key = credential.getPayload();
			} else if (credentialType == 1) {
				readOnly = false;
				key = credential.getSignature();
			} else {
				// any other credential type is rejected
				throw new PluginStatusException(STATUS_ERR);				
			}
			// The session's challenge is sent back unchanged after the rid and status bytes.
			challenge = crypto.createChallenge(key);

			response = challenge; 

			rsize = 1 + 1 + response.length; // rid + status + response

			responseBytes.write((byte)rsize);
			responseBytes.write(rid);
			responseBytes.write(STATUS_OK);
			responseBytes.write(response);
			
			return responseBytes.toByteArray();
		} catch (Exception e) {
			byte status = STATUS_ERR;
			if (e instanceof PluginStatusException)
				status = ((PluginStatusException) e).getCode();

			responseBytes.write(0x02); 
			responseBytes.write(rid);
			responseBytes.write(status);
			
			throw new PluginStatusException(status, responseBytes.toByteArray());
		}
	}

	// *************************************************************** 
	// ** 0xF1, complete authentication  
	// *************************************************************** 
	public final byte[] completeAuthentication(byte[] cmd) {
		int rsize;
		byte[] response;

		byte rid = (byte) 0xF1;
		ByteArrayOutputStream responseBytes = new ByteArrayOutputStream(16);
		int dataSize = cmd[0] & 0xFF;
		
		try {
			// The request is 34 bytes: length 33, id 0xF1 and 32 bytes passed to the session's
			// authenticate.
			if (dataSize != 33) { throw new PluginStatusException(STATUS_UNSUPPORTED_PARAM); } 
			if (dataSize + 1 != cmd.length) { throw new PluginStatusException(STATUS_UNSUPPORTED_PARAM); } 
			// readOnly holds the choice made by the latest beginAuthentication, or false if none
			// has run.
			if (state != State.eIDC_State_file_selected && 
					state != State.eIDC_State_file_ro_authenticated && 
					state != State.eIDC_State_file_rw_authenticated
					) { 
				throw new PluginStatusException(STATUS_ERR); 
			}

			byte[] challenge = new byte[32];
			System.arraycopy(cmd, 2, challenge, 0, challenge.length);
			
			response = crypto.authenticate(challenge);			
			
			rsize = 1 + 1 + response.length; // rid + status + response
			responseBytes.write((byte)rsize);
			responseBytes.write(rid);
			responseBytes.write(STATUS_OK);
			responseBytes.write(response);
			
			// The state changes only after the response is built, so if authenticate throws,
			// processCommand resets the session to ready.
			if (readOnly == true) {
				state = State.eIDC_State_file_ro_authenticated;
			} else {
				state = State.eIDC_State_file_rw_authenticated;
			}
			
			return responseBytes.toByteArray();			
		} catch (Exception e) {
			byte status = STATUS_ERR;
			if (e instanceof PluginStatusException)
				status = ((PluginStatusException) e).getCode();
			
			responseBytes.write(2);
			responseBytes.write(rid);
			responseBytes.write(status);
			
			throw new PluginStatusException(status, responseBytes.toByteArray());
		}
	}

	// Utility methods
	
	private static byte[] buildTlv(int tag, byte[] data) {
		// Returns the tag, a one-byte length and the data; the length byte is exact only for data
		// of at most 255 bytes.
		byte[] result = new byte[2 + data.length];
		
		result[0] = (byte) tag;
		result[1] = (byte) data.length;
		System.arraycopy(data, 0, result, 2, data.length); 
				
		return result;
	}
	
	/**
	 * Drops the loaded credential and any pending outgoing messages, but leaves state and
	 * currentFile as they are.
	 */
	public void resetState() {
		credential.clear();
		SettingsManager.getInstance().clearMessageQueue();		
	}
	
	/**
	 * Treats the last 8 bytes as the MAC, passes the frame and the position where the MAC starts
	 * to the session's computeMac, and compares the result with those bytes; frames of 8 bytes or
	 * fewer fail.
	 */
	private boolean verifyMac(byte[] data) throws PluginStatusException {
		byte[] old;
		ByteBuffer buffer;
		
		// mac must be last part of input array
		
		buffer = ByteBuffer.wrap(data);
		old = new byte[8];
		
		int old_position_pointer = data.length - 8;
	
		if (old_position_pointer <= 0)
			return false;
		
		byte[] calcBytes = crypto.computeMac(data, old_position_pointer);
		
		buffer.position(old_position_pointer);
		buffer.get(old, 0, 8);				

		if (!Arrays.equals(calcBytes, old)) {
			return false;
		}
		
		return true;
	}

	/**
	 * Passes the bytes written so far, together with their count, to the session's computeMac.
	 */
	private final byte[] computeMac(ByteArrayOutputStream data) {
		byte[] array = data.toByteArray();
		
		return crypto.computeMac(array, data.size());
	}
}
