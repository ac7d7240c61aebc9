/*
 * Runs a framed request/reply protocol over a pair of byte streams to move files and variables to
 * and from a remote device. Each public operation builds a payload and passes it to sendPackage,
 * which puts the command byte in front and appends a CRC16. It then calls receivePackage, which
 * reads one reply within a one-second window, sizes it from its command byte and checks its CRC.
 * Each exchange is repeated until the expected reply command arrives or the retry count runs out.
 * getFile and putFile advance totalSize and currentSize block by block, and the getters expose
 * these values as progress.
 */
package com.pelbezo.punku.infrastructure.bluetooth;

import android.util.Log;

import com.pelbezo.punku.R;
import com.pelbezo.punku.infrastructure.crosscutting.resources.PunkuApplication;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;

/**
 * Clase para transferencias de archivos por Bluetooth.
 * 
 */
public class BFTP implements IBFTP {

	private final static String TAG = "Punku/FTP";
	private final InputStream inputStream;
	private final OutputStream outputStream;
	/**
	 * Progress counters. getFile and putFile reset them and advance them for each accepted block;
	 * the other operations leave them unchanged.
	 */
	private int totalSize, currentSize;

	/**
	 * TIMEOUT limits the whole reply frame in receivePackage, not each byte.
	 */
	public class Parameter {
		final static int TIMEOUT = 1000; // Timeout de respuesta = 1s
		final static int RETRANSMISSIONS = 3; // Reintentos
	}

	/**
	 * The first byte of every frame. Callers match replies against these values, and
	 * receivePackage chooses the reply length from them. TIMEOUT and DUMMY have the same value.
	 */
	public class Command {
		final static byte TIMEOUT = -1;
		final static byte DUMMY = -1;
		final static byte ACK = 0;
		final static byte NAK = 1;
		final static byte GET_FILE_INFO = 2;
		final static byte GET_FILE = 3;
		final static byte GET_FILE_ACK = 4;
		final static byte SEND_FILE = 5;
		final static byte PUT_FILE_INIT = 6;
		final static byte PUT_FILE = 7;
		final static byte PUT_FILE_COMMIT = 8;
		final static byte DELETE_FILE = 9;
		final static byte GET_VAR = 10;
		final static byte PUT_VAR = 11;
		final static byte LIST_FILES = 12;
	}

	/**
	 * Variable ids sent as the one-byte GET_VAR payload by getVariable.
	 */
	public class GetVariableCommand {
		final static byte GET_DEVICE_INFO = 0;
		final static byte GET_LAST_CARD = 1;
		final static byte GET_BLUETOOTH_PASSWORD = 2;
	}

	/**
	 * Variable ids placed first in the PUT_VAR payload; setTime uses SET_TIME.
	 */
	public class PutVariableCommand {
		final static byte SET_TIME = 0;
		final static byte REINIT_PUNKU = 1;
		final static byte REINIT_BLUETOOTH = 2;
	}

	/**
	 * receivePackage overwrites this holder on every reply, and callers read it right after that
	 * call.
	 */
	public class ParsedFields {
		/** Campo de comando. */
		byte commandField;

		/**
		 * Campo de información. Entero Big Endian.
		 */
		int infoField;
	}

	/**
	 * The streams are only stored; this class never opens or closes them.
	 */
	public BFTP(InputStream inputStream, OutputStream outputStream) {
		super();
		this.inputStream = inputStream;
		this.outputStream = outputStream;
	}

	@Override
	public int getTotalSize() {
		return totalSize;
	}

	@Override
	public int getCurrentSize() {
		return currentSize;
	}

	/**
	 * Obtiene un archivo del punto de acceso
	 * 
	 * @param filename
	 *            nombre del archivo a obtener
	 * @param destination
	 *            es el stream donde se volcara la informacion recibida
	 * @throws IOException
	 *             si ocurre algun error de entrada/salida
	 */
	@Override
	public void getFile(String filename, OutputStream destination)
			throws IOException {
		ParsedFields parsedFields = new ParsedFields();
		// A SEND_FILE reply has this layout: command at 0, data length at 1, block sequence at 5,
		// data from 9, and the CRC in the last 2 bytes.
		ByteBuffer frameBuffer = ByteBuffer.wrap(new byte[1024]);
		ByteBuffer payload = ByteBuffer.wrap(new byte[12]);
		int retransmissions = 0;
		currentSize = 0;
		int sequenceNumber;

		try {
			// The payload carries only the filename bytes, so a name longer than 12 bytes makes
			// put throw BufferOverflowException.
			payload.put(filename.getBytes());
			// Asks for the file size: an ACK carries it in the info field, and a NAK means the
			// file does not exist. Any other reply repeats the request. The counter is checked
			// before the reply is examined, so a fifth exchange always ends in ProtocolException;
			// every loop below uses the same pattern.
			do {
				sendPackage(Command.GET_FILE_INFO, payload);
				receivePackage(parsedFields, frameBuffer);

				if (retransmissions > Parameter.RETRANSMISSIONS)
					throw new ProtocolException(
							PunkuApplication.getContext()
									.getString(
											R.string.ftp_warning_RetriesExceeded));
				retransmissions++;
			} while (parsedFields.commandField != Command.ACK
					&& parsedFields.commandField != Command.NAK);

			if (parsedFields.commandField == Command.NAK)
				throw new FileNotFoundException(
						PunkuApplication
								.getContext()
								.getString(
										R.string.error_ArchivoSolicitadoInexistente));
			totalSize = parsedFields.infoField;
			retransmissions = 0;
			// Requests the first block with the same filename payload until a SEND_FILE frame
			// arrives.
			do {
				sendPackage(Command.GET_FILE, payload);
				receivePackage(parsedFields, frameBuffer);

				if (retransmissions > Parameter.RETRANSMISSIONS)
					throw new ProtocolException(
							PunkuApplication.getContext().getString(
									R.string.ftp_warning_RetriesExceeded));
				retransmissions++;
			} while (parsedFields.commandField != Command.SEND_FILE);

			// The next block expected is the first block's sequence plus one. The first block's
			// length is bounded by the 512 data bytes that a 523-byte frame holds (position minus
			// the 9 header bytes and 2 CRC bytes), and the data is written straight to
			// destination.
			sequenceNumber = frameBuffer.getInt(5) + 1;
			destination.write(frameBuffer.array(), 9,
					checkedLength(parsedFields.infoField, frameBuffer.position() - 9 - 2));
			currentSize = parsedFields.infoField;
			// Each pass acknowledges with the next expected sequence number as a 4-byte payload. A
			// SEND_FILE reply with that sequence is written and counted; any other reply resends
			// the same acknowledgement. For a 1100-byte file the count goes 512, 1024, 1100, and
			// then the loop ends. An interrupt seen between passes ends the loop without an
			// exception.
			while (currentSize < totalSize
					& !Thread.currentThread().isInterrupted()) {
				((Buffer) payload).clear();
				payload.putInt(sequenceNumber);

				sendPackage(Command.GET_FILE_ACK, payload);
				receivePackage(parsedFields, frameBuffer);

				if (parsedFields.commandField == Command.SEND_FILE
						& sequenceNumber == frameBuffer.getInt(5)) {
					// A good block resets the counter, so the retry limit applies to each block
					// separately.
					retransmissions = 0;
					sequenceNumber++;
					int dataLength = checkedLength(parsedFields.infoField,
							frameBuffer.position() - 9 - 2);
					currentSize += dataLength;
					destination.write(frameBuffer.array(), 9,
							dataLength);
				} else {
					if (retransmissions > Parameter.RETRANSMISSIONS)
						throw new ProtocolException(PunkuApplication
								.getContext().getString(
										R.string.ftp_warning_RetriesExceeded));
					retransmissions++;
				}
			}
		} finally {
			// destination is closed both on success and when an exception is thrown.
			destination.close();
		}
	}

	/**
	 * Envia un archivo al punto de acceso.
	 * 
	 * @param filename
	 *            es el nombre del archivo a escribir sin incluir el path
	 * @param filesize
	 *            es el tamaño del archivo a la escritura
	 * @param source
	 *            es el stream de donde se leeran los datos
	 * @throws IOException
	 *             si ocurre un error de entrada/salida
	 * @throws ProtocolException
	 *             si ocurre un error en la comunicacion
	 */
	@Override
	public void putFile(String filename, int filesize, InputStream source)
			throws IOException {
		ParsedFields parsedFields = new ParsedFields();
		ByteBuffer frameBuffer = ByteBuffer.wrap(new byte[1024]);
		// The payload fits a 4-byte length, a 4-byte sequence and a 512-byte sector. The init
		// payload is the filename followed by the big-endian size, so the name can use up to 516
		// bytes.
		ByteBuffer payload = ByteBuffer.wrap(new byte[8 + 512]);
		byte[] sector = new byte[512];
		int retransmissions = 0;
		int sequenceNumber;
		int dataLength;
		currentSize = 0;
		totalSize = filesize;

		((Buffer) payload).clear();
		payload.put(filename.getBytes());
		payload.putInt(totalSize);

		do {
			sendPackage(Command.PUT_FILE_INIT, payload);
			receivePackage(parsedFields, frameBuffer);

			if (retransmissions > Parameter.RETRANSMISSIONS)
				throw new ProtocolException(PunkuApplication.getContext()
						.getString(R.string.ftp_warning_RetriesExceeded));
			retransmissions++;
		} while (parsedFields.commandField != Command.ACK);
		// The info field of the device's ACK gives the first sequence number to send.
		sequenceNumber = parsedFields.infoField;

		// Each sector is read before it is sent, so a retry resends the same sector and length.
		dataLength = source.read(sector, 0, 512);
		// Every frame carries the full 512-byte sector; bytes past dataLength are zeros, and only
		// dataLength counts toward progress. An ACK whose info field is above the sent sequence
		// confirms the sector and supplies the next sequence number. For a 1000-byte file read in
		// 512 and 488 bytes, currentSize goes 512, then 1000.
		while (currentSize < totalSize & !Thread.currentThread().isInterrupted()) {
			((Buffer) payload).clear();
			payload.putInt(dataLength);
			payload.putInt(sequenceNumber);
			payload.put(sector);
			
			sendPackage(Command.PUT_FILE, payload);
			receivePackage(parsedFields, frameBuffer);
			if (parsedFields.commandField == Command.ACK
					& parsedFields.infoField > sequenceNumber) {
				retransmissions = 0;
				currentSize += dataLength;
				Arrays.fill(sector, (byte) 0);
				dataLength = source.read(sector, 0, 512);
				sequenceNumber = parsedFields.infoField;
			} else {
				if (retransmissions > Parameter.RETRANSMISSIONS)
					throw new ProtocolException(PunkuApplication.getContext()
							.getString(R.string.ftp_warning_RetriesExceeded));
				retransmissions++;
			}
		}

		// After clear, position is 0, so the commit frame has an empty payload; it is resent until
		// an ACK arrives.
		do {
			((Buffer) payload).clear();
			sendPackage(Command.PUT_FILE_COMMIT, payload);
			receivePackage(parsedFields, frameBuffer);

			if (retransmissions > Parameter.RETRANSMISSIONS)
				throw new ProtocolException(PunkuApplication.getContext()
						.getString(R.string.ftp_warning_RetriesExceeded));
			retransmissions++;
		} while (parsedFields.commandField != Command.ACK);

	}

	/**
	 * Sends the filename (up to 12 bytes) until an ACK arrives. A NAK counts as an unmatched reply
	 * and is retried like any other.
	 */
	@Override
	public void deleteFile(String filename) throws IOException {
		ParsedFields parsedFields = new ParsedFields();
		ByteBuffer frameBuffer = ByteBuffer.wrap(new byte[1024]);
		ByteBuffer payload = ByteBuffer.wrap(new byte[12]);
		int retransmissions = 0;

		((Buffer) payload).clear();
		payload.put(filename.getBytes());

		do {
			sendPackage(Command.DELETE_FILE, payload);
			receivePackage(parsedFields, frameBuffer);

			if (retransmissions > Parameter.RETRANSMISSIONS)
				throw new ProtocolException(PunkuApplication.getContext()
						.getString(R.string.ftp_warning_RetriesExceeded));
			retransmissions++;
		} while (parsedFields.commandField != Command.ACK);
	}

	/**
	 * Obtiene una variable.
	 * 
	 * @param variableId
	 *            <ul>
	 *            <li>GET_DEVICE_INFO</li>
	 *            <li>GET_LAST_CARD</li>
	 *            <li>GET_BLUETOOTH_PASSWORD</li>
	 *            </ul>
	 * @return el valor de la variable
	 * @throws IOException
	 */
	@Override
	public String getVariable(byte variableId) throws IOException {
		ParsedFields parsedFields = new ParsedFields();
		ByteBuffer frameBuffer = ByteBuffer.wrap(new byte[1024]);
		ByteBuffer payload = ByteBuffer.wrap(new byte[1]);
		int retransmissions = 0;
		((Buffer) payload).clear();
		payload.put(variableId);

		do {
			sendPackage(Command.GET_VAR, payload);
			receivePackage(parsedFields, frameBuffer);
			if (retransmissions > Parameter.RETRANSMISSIONS)
				throw new ProtocolException(PunkuApplication.getContext()
						.getString(R.string.ftp_warning_RetriesExceeded));
			retransmissions++;
		} while (parsedFields.commandField != Command.GET_VAR);
		// A GET_VAR reply is 39 bytes: the command, a 4-byte value length, 32 value bytes and the
		// CRC, so the length is bounded by 32. Decoding the whole array as ASCII keeps one
		// character per byte, so the value covers characters 5 to 5 + length.
		int valueLength = checkedLength(frameBuffer.getInt(1),
				frameBuffer.position() - 5 - 2);
		String valueData = new String(frameBuffer.array(), "ASCII");
		return valueData.substring(5, valueLength + 5);
	}

	/**
	 * Escribe una variable.
	 * 
	 * @param variableId
	 *            <ul>
	 *            <li>SET_TIME</li>
	 *            <li>REINIT_PUNKU</li>
	 *            <li>REINIT_BLUETOOTH</li>
	 *            </ul>
	 * @param value
	 *            el valor a escribir
	 * @throws IOException
	 */
	@Override
	public void putVariable(byte variableId, byte[] value) throws IOException {
		ParsedFields parsedFields = new ParsedFields();
		ByteBuffer frameBuffer = ByteBuffer.wrap(new byte[1024]);
		// The payload is the id byte plus up to 36 value bytes, and a longer value makes put throw
		// BufferOverflowException. Only position bytes are sent, so a short value gives a short
		// frame.
		ByteBuffer payload = ByteBuffer.wrap(new byte[1 + 32 + 4]);
		int retransmissions = 0;
		((Buffer) payload).clear();
		payload.put(variableId);
		payload.put(value);

		// Waits for the device to echo PUT_VAR; that reply uses the default 7-byte frame.
		do {
			sendPackage(Command.PUT_VAR, payload);
			receivePackage(parsedFields, frameBuffer);
			if (retransmissions > Parameter.RETRANSMISSIONS)
				throw new ProtocolException(PunkuApplication.getContext()
						.getString(R.string.ftp_warning_RetriesExceeded));
			retransmissions++;
		} while (parsedFields.commandField != Command.PUT_VAR);
	}

	/**
	 * Ajusta la hora en la caja al momento actual de la terminal.
	 * 
	 * @throws IOException
	 */
	@Override
	public void setTime() throws IOException {
		// Seconds since the epoch, shifted by the zone's raw offset; getRawOffset does not include
		// daylight saving time.
		long unixTime = System.currentTimeMillis() / 1000L;
		long localTimeOffset = TimeZone.getDefault().getRawOffset() / 1000L;
		// The 36-byte array holds the big-endian long in bytes 0 to 7 and zeros after it. Byte 3
		// is then overwritten, and all 36 bytes follow the SET_TIME id, filling the 37-byte
		// payload.
		byte[] time = ByteBuffer.allocate(32 + 4)
				.putLong(unixTime + localTimeOffset).array();
		time[3] = 4;
		putVariable(PutVariableCommand.SET_TIME, time);
	}

	/**
	 * Obtiene el listado de los archivos en el sistema de archivos.
	 * 
	 * @return Un ArrayList con los nombres de los archivos y subdirectorios en
	 *         el directorio actual.
	 * @throws IOException
	 */
	@Override
	public ArrayList<String> listFiles() throws IOException {
		ParsedFields parsedFields = new ParsedFields();
		ByteBuffer frameBuffer = ByteBuffer.wrap(new byte[1024]);
		// With an empty payload the frame is only the command byte and the CRC.
		ByteBuffer payload = ByteBuffer.wrap(new byte[0]);
		int retransmissions = 0;
		ArrayList<String> files = new ArrayList<String>();

		do {
			sendPackage(Command.LIST_FILES, payload);
			receivePackage(parsedFields, frameBuffer);
			if (retransmissions > Parameter.RETRANSMISSIONS)
				throw new ProtocolException(PunkuApplication.getContext()
						.getString(R.string.ftp_warning_RetriesExceeded));
			retransmissions++;
		} while (parsedFields.commandField != Command.LIST_FILES);

		// The info field is the byte count of the listing, bounded by the 512 listing bytes of a
		// 519-byte LIST_FILES frame.
		checkedLength(parsedFields.infoField, frameBuffer.position() - 5 - 2);
		((Buffer) frameBuffer).position(5);
		((Buffer) frameBuffer).limit(parsedFields.infoField);

		OutputStream os = new ByteArrayOutputStream();
		os.write(frameBuffer.array(), frameBuffer.position(),
				frameBuffer.limit());

		// Names sit in fixed 12-byte slots, decoded with the platform default charset. A count of
		// 36 gives three names, at 0-12, 12-24 and 24-36; a partial last slot is dropped, so 30
		// gives two. Each string keeps all 12 characters of its slot.
		int i = 0;
		int j = 12;
		while (j <= parsedFields.infoField) {
			files.add(os.toString().substring(i, j));
			i = j;
			j += 12;
		}

		return files;
	}

	/**
	 * Accepts values from 0 to maxLength inclusive and returns length unchanged; any other value
	 * raises a frame-size ProtocolException. This keeps array writes and substrings inside the
	 * received frame.
	 */
	private int checkedLength(int length, int maxLength) throws ProtocolException {
		if (length < 0 || length > maxLength)
			throw new ProtocolException(
					PunkuApplication.getContext().getString(
							R.string.ftp_warning_FrameSize));
		return length;
	}

	/**
	 * Only payload bytes 0 to position are sent, so callers must leave position at the end of
	 * their data. The CRC is appended big-endian; for example, a 4-byte payload gives a 7-byte
	 * frame.
	 */
	private void sendPackage(byte cmd, ByteBuffer payload) throws IOException {
		ByteBuffer frameBuffer = ByteBuffer.wrap(new byte[1024]);

		frameBuffer.put(cmd); // Campo de comando
		frameBuffer.put(payload.array(), 0, payload.position());
		// The CRC covers the command and payload.
		short crc = CRC16.crc16(frameBuffer.array(), frameBuffer.position()); // Campo crc
		frameBuffer.putShort(crc);

		// Escribo al stream de salida
		outputStream.write(frameBuffer.array(), 0, frameBuffer.position());
		// Only the command byte is logged.
		String frameHex = frameToHex(frameBuffer.get(0));
		Log.d(TAG, frameHex + " (Tx)");
	}
	
	/**
	 * Reads one reply into frameBuffer, starting at position 0. Until the first byte arrives, the
	 * frame is taken to be 7 bytes. The command byte then sets the length: 519 for LIST_FILES, 523
	 * for SEND_FILE, 39 for GET_VAR, and for DUMMY the 4-byte value at offset 1, once five bytes
	 * have arrived. The deadline covers the whole frame, and an interrupt raises
	 * ProtocolException.
	 */
	private void receivePackage(ParsedFields parsedFields, ByteBuffer frameBuffer) throws IOException {
		int expectedSize = 1 + 4 + 2; // Por defecto, comando + tamaño + crc

		((Buffer) frameBuffer).clear();
		long endTime = System.currentTimeMillis() + Parameter.TIMEOUT;
		while (frameBuffer.position() < expectedSize) {
			if (Thread.currentThread().isInterrupted())
				throw new ProtocolException(
						PunkuApplication
								.getContext()
								.getString(
										R.string.ftp_warning_ThreadInterrupted));
			// Polls available() instead of blocking in read, so the deadline and interrupt checks
			// run on every pass.
			if (inputStream.available() > 0) {
				int bytesReceived = inputStream
						.read(frameBuffer.array(), frameBuffer.position(),
								frameBuffer.capacity() - frameBuffer.position());
				((Buffer) frameBuffer).position(frameBuffer.position() + bytesReceived);
				// Stays true while expectedSize is still 7, so a DUMMY frame whose length bytes
				// arrive in a later read is sized on that read.
				if (expectedSize == 1 + 4 + 2 & frameBuffer.position() > 0) {
					parsedFields.commandField = frameBuffer.get(0);
					if (parsedFields.commandField == Command.LIST_FILES)
						expectedSize = 1 + 4 + 512 + 2;
					if (parsedFields.commandField == Command.SEND_FILE)
						expectedSize = 1 + 4 + 4 + 512 + 2;
					if (parsedFields.commandField == Command.GET_VAR)
						expectedSize = 1 + 4 + 32 + 2;
					if (parsedFields.commandField == Command.DUMMY
							& frameBuffer.position() >= 5)
						expectedSize = frameBuffer.getInt(1);
				}
			}
			
			if ((System.currentTimeMillis() >= endTime))
				throw new ProtocolException(
						PunkuApplication.getContext().getString(
								R.string.ftp_warning_FrameTimeout));
		}

		// The size must match exactly, so bytes of a following frame read in the same chunk fail
		// here as a size error.
		if (frameBuffer.position() != expectedSize) 
			throw new ProtocolException(
					PunkuApplication.getContext().getString(
							R.string.ftp_warning_FrameSize));

		// Read big-endian, the ByteBuffer default. In an ACK this is the file size or a sequence
		// number; in data frames it is the data length.
		parsedFields.infoField = frameBuffer.getInt(1);

		short crcLocal = CRC16.crc16(frameBuffer.array(), expectedSize - 2); // Calculo
																				// CRC
		if (crcLocal != frameBuffer.getShort(frameBuffer.position() - 2))
			throw new ProtocolException(
					PunkuApplication.getContext().getString(
							R.string.ftp_warning_CRCError));
		Log.d(TAG, parsedFields.commandField + " (Rx)");
	}

	/**
	 * Maps a command byte to a two-character log label; bytes with no matching case, NAK among
	 * them, are logged as ERROR.
	 */
	private String frameToHex(byte command) {
		String frameHex = "ERROR";
		if (command == Command.ACK)
			frameHex = "00";
		if (command == Command.GET_FILE_INFO)
			frameHex = "02";
		if (command == Command.GET_FILE)
			frameHex = "03";
		if (command == Command.GET_FILE_ACK)
			frameHex = "04";
		if (command == Command.SEND_FILE)
			frameHex = "05";
		if (command == Command.PUT_FILE_INIT)
			frameHex = "06";
		if (command == Command.PUT_FILE)
			frameHex = "07";
		if (command == Command.PUT_FILE_COMMIT)
			frameHex = "08";
		if (command == Command.DELETE_FILE)
			frameHex = "09";
		if (command == Command.GET_VAR)
			frameHex = "0A";
		if (command == Command.PUT_VAR)
			frameHex = "0B";
		if (command == Command.LIST_FILES)
			frameHex = "0C";
		if (command == Command.DUMMY)
			frameHex = "FF";

		return frameHex;
	}
}
