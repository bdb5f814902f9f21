/*
 * Performs one HTTP POST per task, chosen by requestType, and leaves the outcome in status and
 * responseStream for the caller to read after run returns. sendRequest frames the body behind a
 * header of three 0x05 bytes, a length int, the type, a zero byte, zedId and an optional section
 * for type 5. It then strips the same marker from the response. Each fetch method reads a leading
 * code byte, where 0 means success and other codes go through handleErrorCode. zedId, pageUrl and
 * the flags are static and come from readAppProperties, and the message id is kept in the record
 * "idMensaje".
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

public final class RequestTask implements Runnable {

	/**
	 * If serverUrl or zedId is null, sendRequest throws and returns {6, 0xFB}, so the fetch ends
	 * with status 6 and responseStream {0xFB}.
	 */
	public static String serverUrl, appName, zedId;
	private byte messageId = 0;
	public int requestType = 0;
	/**
	 * 6 is also the failure value, so a task that has not run yet reads the same as one that
	 * failed.
	 */
	public int status = 6;
	public ByteArrayInputStream responseStream;
	public ByteArrayOutputStream requestBody;
	/**
	 * Set by sendRequest to the number of body bytes after the marker, or left at -1 when no
	 * marker arrives.
	 */
	public long contentLength;
	
	public static StringBuffer debugLog = new StringBuffer();
	public static StringBuffer debugText = new StringBuffer();
	public HttpConnection connection = null;
	
	public static String pageUrl;
	public static boolean rankingEnabled, buyEnabled;

	public RequestTask(int type, ByteArrayOutputStream body) {
		requestType = type;
		requestBody = body;
	}

	public final void run() {
		// Any other type does nothing, and status stays 6.
		switch (requestType) {
		case 0:
			fetchMessageId();
			break;
		case 1:
			fetchPayload();
			break;
		case 2:
			fetchStatus();
			break;
		case 3:
			fetchConfig();
			break;
		}
	}

	// fetch data
	private void fetchPayload() {
		try {
			DataInputStream response = sendRequest((byte) 5, 1, requestBody);
			int svrRespCode = response.read();
			if (svrRespCode == 0x0) {
				// The code byte has already been read, so contentLength 10 leaves 9 bytes. With no
				// marker, contentLength -1 asks for -2 bytes, which throws and lands in the catch.
				byte[] bytes = new byte[(int) contentLength - 1];
				for (int i = 0; i < bytes.length; i++) {
					bytes[i] = response.readByte();
				}
				responseStream = new ByteArrayInputStream(bytes);
				status = 0;
			} else
				handleErrorCode(response, svrRespCode);
			response.close();
		} catch (Exception ex) {
			status = 6;
			// Each fetch method marks its own failure with a different byte: 0xFF for payload,
			// 0xFE for status, 0xFD for config and 0xFC for the message id.
			byte[] bytes = { (byte) 0xff };
			responseStream = new ByteArrayInputStream(bytes);
		}
	}

	// fetch status
	private void fetchStatus() {
		try {
			DataInputStream response = sendRequest((byte) 1, 2, requestBody);
			int svrRespCode = response.read();
			// On success only the code byte is read, and responseStream is left unchanged.
			if (svrRespCode == 0x0)
				status = 0;
			else
				handleErrorCode(response, svrRespCode);
			response.close();
		} catch (Exception ex) {
			status = 6;
			byte[] bytes = { (byte) 0xFE };
			responseStream = new ByteArrayInputStream(bytes);
		}
	}

	private void fetchConfig() {
		try {
			DataInputStream response = sendRequest((byte) 3, 3, requestBody);
			int svrRespCode = response.read();
			if (svrRespCode == 0x0) {
				status = 0;
				byte[] bytes = new byte[(int) contentLength - 1];
				for (int i = 0; i < bytes.length; i++) {
					bytes[i] = response.readByte();
				}
				responseStream = new ByteArrayInputStream(bytes);
			} else
				handleErrorCode(response, svrRespCode);
			response.close();
		} catch (Exception ex) {
			status = 6;
			byte[] bytes = { (byte) 0xFD };
			responseStream = new ByteArrayInputStream(bytes);
		}
	}

	// fetch data and also store the message id
	private void fetchMessageId() {
		try {
			DataInputStream response = sendRequest((byte) 5, 0, requestBody);
			int svrRespCode = response.read();
			if (svrRespCode == 0x0) {
				// The second byte is the new message id, so the rest of the body is contentLength
				// - 2 bytes.
				messageId = response.readByte();
				byte[] b = new byte[(int) contentLength - 2];
				for (int i = 0; i < b.length; i++)
					b[i] = response.readByte();
				responseStream = new ByteArrayInputStream(b);
				status = 0;
				storeMessageId();
			} else
				handleErrorCode(response, svrRespCode);
			response.close();
		} catch (Exception ex) {
			status = 6;
			byte[] errorByte = { (byte) 0xFC };
			responseStream = new ByteArrayInputStream(errorByte);
		}
	}

	private DataInputStream sendRequest(byte type, int fetchData, ByteArrayOutputStream requestStream) {
		
		// Reseteamos el stack log
		debugLog.delete(0, debugLog.length());
		// These buffers are static and are cleared on every request, so they hold only the trace
		// of the latest one.
		debugText.delete(0, debugText.length());
		debugText.append("TXT: ");
		
		DataOutputStream infoBlockStream = null;
		int i = 0;
		int svrRespCode = 255; // default
		byte[] b;

		b = requestStream.toByteArray();

		try {
			connection = (HttpConnection) Connector.open(serverUrl,
					Connector.READ_WRITE, true);
			connection.setRequestMethod(HttpConnection.POST);
			connection.setRequestProperty("Content-type",
					"application/x-www-form-urlencoded");

			// The 44 fixed bytes are 9 bytes of marker, length, type and zero, plus zedId. The
			// declared length matches the bytes sent only when zedId encodes to 35 bytes.
			int requestLength = 44;

			// Type 5 adds the 36 byte, then either a flag byte and the message id (fetchData 0) or
			// a single flag byte (fetchData 1). So type 5 with fetchData 0 and a 10-byte body
			// gives 44 + 1 + 2 + 10 = 57.
			if (type == 5) {
				requestLength += 1;
				if (fetchData == 0)
					requestLength += 2;
				else if (fetchData == 1)
					requestLength += 1;
			}

			requestLength += b.length;
			// tell the server the content length
			connection.setRequestProperty("Content-length",
					String.valueOf(requestLength));

			ByteArrayOutputStream infoBlock = new ByteArrayOutputStream();
			infoBlockStream = new DataOutputStream(infoBlock);

			// info block header: three 0x05 bytes followed by the remaining length
			infoBlockStream.writeByte(5);
			infoBlockStream.writeByte(0x05);
			infoBlockStream.writeByte(0x05);
			// The length excludes the three marker bytes and the int itself, so 57 becomes 50.
			infoBlockStream.writeInt(requestLength - 7); // no. bytes

			infoBlockStream.writeByte(type); // type of data
			infoBlockStream.writeByte(0);
			infoBlockStream.write(zedId.getBytes()); // pass in the zedid
			
			if (type == 5) {
				infoBlockStream.writeByte(36);
				if (fetchData == 0) {
					// Loads the stored id before writing it, so each fetchMessageId sends the id
					// saved by the previous success, or 0.
					loadMessageId();
					infoBlockStream.writeByte(1);
					infoBlockStream.writeByte(messageId); // messageId

				} else if (fetchData == 1) {
					infoBlockStream.writeByte(2);
				}
			}

			infoBlockStream.write(b);

			// send it to the server
			OutputStream oStream = connection
					.openDataOutputStream();
			byte[] packet = infoBlock.toByteArray();
			oStream.write(packet, 0, packet.length);

			infoBlockStream.close();
			infoBlock.close();
			requestStream.close();
			oStream.flush();
			oStream.close();

			// process the result from the server
			svrRespCode = connection.getResponseCode();
			if (svrRespCode == HttpConnection.HTTP_OK) {
				// Staying at -1 tells the code below that the marker was never found.
				contentLength = -1;

				InputStream is = connection
						.openInputStream();
				DataInputStream dis = new DataInputStream(is);

				int alpha = 0;
				int len = 0;

				// scan for three consecutive 0x05 bytes, followed by the body length
				gotheader: while (true) {
					// The scan stops after the third consecutive 0x05 or at end of stream. For
					// example, bytes 5 7 5 5 5 move the counter through 1, 0, 1, 2, 3.
					if (!(alpha != 0x03)) break;
					
					if ((len = is.read()) == -1) break;
					
					debugLog.append(len);
					debugLog.append(" ");
					debugText.append(Character.toUpperCase((char)len));

					switch (len) {
					case 0x05:
						alpha = alpha + 1;
						if (alpha == 3)
							contentLength = dis.readInt();
						break;
					default:
						alpha = 0;
						break;
					}
				}

				debugLog.append("-LEN "+contentLength+" ");
				if (!(contentLength == -1)) {
					if (contentLength < 0)
						throw new IOException("Invalid content length");
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					int c;
					// A stream that ends early stops the copy, and contentLength then shrinks to
					// the bytes that actually arrived.
					while (body.size() < contentLength && (c = is.read()) != -1) {
						byte v = (byte) c;
						body.write(v);
						
						//DEBUG
						debugLog.append(v);
						debugLog.append(" ");
						debugText.append(Character.toUpperCase((char)v));
					}
					b = body.toByteArray();
					contentLength = b.length;
					ByteArrayInputStream outstream = new ByteArrayInputStream(b);

					dis.close();
					is.close();
					connection.close();
					return new DataInputStream(outstream);
				}
				
				debugLog.append("PWHEADER NOT FOUND");

				// no header found: return the raw response body
				ByteArrayOutputStream ost = new ByteArrayOutputStream();
				int g;
				while ((g = is.read()) != -1) {
					ost.write(g);

					//DEBUG
					debugLog.append(g);
					debugLog.append(" ");
					debugText.append(Character.toUpperCase((char)g));
				}

				dis.close();
				is.close();
				connection.close();
				ByteArrayInputStream istream = new ByteArrayInputStream(
						ost.toByteArray());
				
				return new DataInputStream(istream);
			}// end if
			else {
				status = 6;
				// The fetch method reads 6 as the code, and handleErrorCode then stores {0xF8} as
				// responseStream.
				byte[] errorByte = new byte[2];
				errorByte[0] = 6;
				errorByte[1] = (byte) 0xF8;
				
				//DEBUG
				debugLog.append(svrRespCode+"");
				connection.close();
				
				responseStream = new ByteArrayInputStream(errorByte);
				return new DataInputStream(responseStream);
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = 6;
			byte[] errorByte = new byte[2];
			errorByte[0] = 6;
			errorByte[1] = (byte) 0xFB;
			responseStream = new ByteArrayInputStream(errorByte);
			try {
				if (infoBlockStream != null)
					infoBlockStream.close();
				if (connection != null)
					connection.close();
			} catch (IOException ioE) {
				ioE.printStackTrace();
			}
		}
		// Reached only after the catch above, and it returns the {6, 0xFB} error bytes.
		DataInputStream response = new DataInputStream(responseStream);
		return response;
	}

	/**
	 * Codes 1 to 7 become the same status value, and any other code leaves status unchanged. Read
	 * errors here propagate to the calling fetch method's catch.
	 */
	private void handleErrorCode(DataInputStream response, int svrRespCode)
			throws Exception {
		switch (svrRespCode) {
		case 0x01:
			status = 1;
			break;
		case 0x02:
			status = 2;
			break;

		case 0x03: {
			status = 3;
			// The code byte has already been consumed, so the remaining contentLength - 1 bytes
			// become the response.
			byte[] responseBytes = new byte[(int) contentLength - 1];
			for (int i = 0; i < responseBytes.length; i++) {
				responseBytes[i] = response.readByte();
			}
			responseStream = new ByteArrayInputStream(responseBytes);
		}
		break;

		case 0x04: {
			status = 4;
			byte[] responseBytes = new byte[(int) contentLength - 1];
			for (int i = 0; i < responseBytes.length; i++) {
				responseBytes[i] = response.readByte();
			}
			responseStream = new ByteArrayInputStream(responseBytes);
		}
		break;

		case 0x05:
			status = 5;
			break;

		case 0x06: {
			status = 6;
			byte[] bytes = new byte[1];
			bytes[0] = response.readByte();
			responseStream = new ByteArrayInputStream(bytes);
		}
		break;

		case 0x07:
			status = 7;
			break;

		}// end switch
	}

	public static String readString(ByteArrayInputStream is) {
		String str = null;
		try {
			DataInputStream dis = new DataInputStream(is);
			// The length byte is signed, so a value above 127 makes len negative. The array
			// allocation then throws, and the method returns null.
			short len = dis.readByte();
			byte[] b = new byte[len];
			for (int i = 0; i < len; i++)
				b[i] = dis.readByte();
			str = new String(b);
			dis.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return str;
	}

	private void storeMessageId() {
		try {
			ByteArrayOutputStream ostream = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(ostream);
			// Stores the id as a single byte under "idMensaje".
			dos.write(messageId);
			GameMIDlet.saveRecord("idMensaje", ostream);
			dos.close();
			ostream.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void loadMessageId() {
		try {
			DataInputStream dis = GameMIDlet.openRecord("idMensaje");
			// A missing record gives id 0, and a read failure also gives 0 and writes that 0 back.
			if (dis != null)
				messageId = dis.readByte();
			else
				messageId = 0;
		} catch (Exception e) {
			messageId = 0;
			storeMessageId();
		}
	}
	
	// Static methods
	public static void readAppProperties(MIDlet mlt) {
		zedId = mlt.getAppProperty("zedid");
		pageUrl = mlt.getAppProperty("pg_url");
		
		// sflags is parsed only when both zedid and pg_url are present. It must have at least two
		// characters, and a '1' in the first or second enables ranking or buying.
		if( zedId != null && pageUrl != null ) {
			String sflags = mlt.getAppProperty("sflags");
			if( sflags != null ) {
				rankingEnabled = (sflags.charAt(0)=='1' ? true : false);
				buyEnabled = (sflags.charAt(1)=='1' ? true : false);
			}
		}
	}

	public static String buildUrl(int type)
	{
		StringBuffer buf = new StringBuffer("http://");
		buf.append(pageUrl);
		buf.append("/pg/");
		switch (type)
		{
			case 0:
				buf.append("mi");break;
			case 1:
				buf.append("gw");break;
		}
		return buf.toString();
	}
}
