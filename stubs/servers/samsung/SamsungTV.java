// Stand-in for a Samsung TV's remote-control port on loopback. It decodes the packets a remote
// sends (marker byte, 16-bit little-endian length and prefix, 16-bit length and payload): the
// negotiate packet (Base64 IP, MAC and host name), key packets (Base64 key name) and text packets
// (Base64 text). It keeps the keys, the texts and the remotes that negotiated, and grants access
// to each negotiate.
package samsung;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SamsungTV
{
	/** Keys received, such as "KEY_VOLUP". */
	public final List<String> keys = new CopyOnWriteArrayList<String>();
	/** Texts received. */
	public final List<String> texts = new CopyOnWriteArrayList<String>();
	/** Remotes that negotiated, as "ip mac host". */
	public final List<String> remotes = new CopyOnWriteArrayList<String>();
	private final ServerSocket server;

	public SamsungTV(int port) throws IOException
	{
		server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(this::accept, "SamsungTV");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public void stop() throws IOException
	{
		server.close();
	}

	private void accept()
	{
		while (!server.isClosed())
		{
			try
			{
				Socket client = server.accept();
				Thread reader = new Thread(() -> read(client), "SamsungTV client");
				reader.setDaemon(true);
				reader.start();
			}
			catch (IOException e)
			{
				return;
			}
		}
	}

	private void read(Socket client)
	{
		try (Socket socket = client)
		{
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			while (true)
			{
				int marker = in.read();
				if (marker == -1)
				{
					return;
				}
				bytes(in, length(in)); // the prefix, "iphone.<model>.iapp.samsung"
				byte[] payload = bytes(in, length(in));
				if (marker == 1 && payload.length >= 4 && payload[0] == 1)
				{
					texts.add(decode(Arrays.copyOfRange(payload, 4, payload.length)));
				}
				else if (marker == 0 && payload.length >= 2 && payload[0] == 100 && payload[1] == 0)
				{
					negotiate(payload, out);
				}
				else if (marker == 0 && payload.length >= 5 && payload[0] == 0 && payload[1] == 0 && payload[2] == 0)
				{
					keys.add(decode(Arrays.copyOfRange(payload, 5, payload.length)));
				}
				// anything else, such as the second negotiate block, needs no answer
			}
		}
		catch (IOException e)
		{
			// the remote closed the connection
		}
	}

	/** Payload: 100 0, then the IP, MAC and host name, each a 16-bit length and Base64 text. */
	private void negotiate(byte[] payload, OutputStream out) throws IOException
	{
		StringBuilder remote = new StringBuilder();
		int at = 2;
		while (at + 2 <= payload.length)
		{
			int length = (payload[at] & 0xff) | (payload[at + 1] & 0xff) << 8;
			at += 2;
			if (length == 0 || at + length > payload.length)
			{
				break;
			}
			remote.append(remote.length() > 0 ? " " : "").append(decode(Arrays.copyOfRange(payload, at, at + length)));
			at += length;
		}
		remotes.add(remote.toString());
		// access granted: marker 0, prefix "iapp.samsung", payload 100 0 1 0
		byte[] prefix = "iapp.samsung".getBytes(StandardCharsets.US_ASCII);
		out.write(new byte[] { 0, (byte) prefix.length, 0 });
		out.write(prefix);
		out.write(new byte[] { 4, 0, 100, 0, 1, 0 });
		out.flush();
	}

	private static int length(DataInputStream in) throws IOException
	{
		int low = in.readUnsignedByte();
		return low | in.readUnsignedByte() << 8;
	}

	private static byte[] bytes(DataInputStream in, int length) throws IOException
	{
		byte[] result = new byte[length];
		in.readFully(result);
		return result;
	}

	private static String decode(byte[] base64)
	{
		return new String(Base64.getUrlDecoder().decode(base64), StandardCharsets.UTF_8);
	}
}
