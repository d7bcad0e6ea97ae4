/*
 * Acts as a TCP client for a line-based protocol in which each command and reply is one
 * CRLF-terminated line, and a ".send <type>:<length>:..." line is followed by that many raw
 * payload bytes. main connects, reads a greeting and sends an unload command in getHeader.
 * receiveData then serves ".send" commands from the peer until ".quit", an unknown command or a
 * failure, and finally main disconnects. The send methods work in the other direction,
 * gzip-compressing text through the shared baos and gh.
 */
package com.lanmeren.dm.tester;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class SybaseIQAdapterTest
{
    private Socket socket = null;
    private InputStream in = null;
    private OutputStream out = null;
    
    /**
     * Reset and reused by every sendDataInZip call. compress closes baos through the gzip stream,
     * but closing a ByteArrayOutputStream has no effect, so it stays usable.
     */
    ByteArrayOutputStream baos = new ByteArrayOutputStream(1024*160);
    
    /**
     * Returns -1 if the socket cannot be opened and 0 otherwise. in and out must be set before any
     * other method runs.
     */
    public int connect(String server, int port)
    {
    	try
    	{
    		socket = new Socket(server, port);
    	}
    	catch (UnknownHostException e)
    	{
    		e.printStackTrace();
    		return -1;
    		
    	}
    	catch (IOException e)
    	{
    		e.printStackTrace();
    		return -1;
    	}

        try
        {
    		in = socket.getInputStream();
    		out = socket.getOutputStream();
        }
        catch (IOException e)
        {
        }
        
        return 0;
    }
    
    public String getReply() throws IOException
    {
    	StringBuffer sbuf = new StringBuffer();
    	
        try
        {
	    	int ch = 0;

	    	// A reply is at most 128 bytes, and the rest of a longer line comes back on the next
	    	// call. CR is dropped and LF ends the line without being kept, so "+OK\r\n" returns
	    	// "+OK". At end of stream it returns what was read so far, which may be empty.
	    	for (int i=0; i<128; i++)
	    	{
	    		ch = in.read();
	    		
	    		if (ch == -1)
	    			break;
	
	    		if (ch == 0x0d)
	    			continue;
	    		if (ch == 0x0a)
	    			break;
	    		
	    		// Each byte becomes the char of the same value, with no charset decoding.
	    		sbuf.append((char)ch);
	    	}
	    	
	    	return sbuf.toString();
        }
        catch (IOException e)
        {
        	e.printStackTrace();
        	throw e;
        }
    }
    
    public void getHeader()
    {
    	try
    	{
			String reply = getReply();
			
			System.out.println(reply);
			
			out.write((".unloadtask zip iqout.pipe\r\n").getBytes());
			out.flush();
			
			reply = getReply();
			System.out.println(reply);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
    }

    public void commandQuit()
    {
    	try
    	{
			
			out.write((".quit\r\n").getBytes());
			out.flush();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
    }
    
    /**
     * Mode 0 announces text and mode 1 compressed data. The payload is written only if the peer
     * replies exactly "+OK", and the caller reads the final reply.
     */
    public void commandSend(int length, int mode, byte[] buf)
    {
    	String cmd = null;
    	
    	if (mode == 0)
    	{
    		cmd = ".send txt:" + length + ":" + "\r\n";
    	}
    	else if (mode == 1)
    	{
    		cmd = ".send zip:" + length + ":" + "\r\n";
    	}
    	
		try
		{
			out.write(cmd.getBytes());
			out.flush();
			
			String reply = getReply();
			
			if (reply.equals("+OK"))
			{
				out.write(buf);
				out.flush();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
   	
    }

    public void sendFileInTxt(String fname)
    {
    	File f = new File(fname);
    	
		// Lines are rejoined with "\n" and sent compressed through sendDataInZip. A chunk goes out
		// once the buffer passes 1048576 characters, and the remainder is sent at end of file.
		try (FileReader fr = new FileReader(f);
			BufferedReader br = new BufferedReader(fr, 1024*64))
		{
			StringBuffer sbuf = new StringBuffer();
			
			while (true)
			{
				String line = br.readLine();
				
				if (line == null)
				{
					if (sbuf.length() > 0)
					{
						sendDataInZip(sbuf.toString());
						
					}
					break;
				}
				
				sbuf.append(line).append("\n");
				if (sbuf.length() > 1024*1024)
				{
					sendDataInZip(sbuf.toString());
					sbuf = null;
					sbuf = new StringBuffer();
				}
			}
			
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
    }
  
    public void sendDataInTxt(String data) throws IOException
    {
    	// getBytes uses the platform default charset, so the announced length counts bytes, not
    	// characters.
    	byte[] buf = data.getBytes();
    	commandSend(buf.length, 0, buf);
    	
		String reply = getReply();
		
		System.out.println("Reply After Send:" + reply);
    }
    
    public void sendDataInZip(String data) throws IOException
    {
    	baos.reset();
    	// The announced length is that of the compressed bytes.
    	gh.compress(baos, data);
    	
    	byte[] buf = baos.toByteArray();
    	
    	commandSend(buf.length, 1, buf);

    	String reply = getReply();
    	
    	System.out.println("Reply After Send:" + reply);
    }
    
    public void receiveData()
    {
    	
    	try
    	{
    		while (true)
    		{
				String command = getReply();
				
				System.out.println(command);
				if (command.startsWith(".quit"))
					break;
				else if (command.startsWith(".send"))
				{
					// Only a -1 result stops the loop; a zero-length or completed transfer goes on
					// to read the next command.
					if (receiveData(command, in, out) == -1)
						break;
				}
				else
				{
					out.write(("-ERROR unknown command\r\n").getBytes());
					out.flush();
					break;
				}
    		}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
    }

    /**
     * For ".send zip:1234:abc", characters 6 to 8 give "zip", and the first ':' from index 10 is
     * at 14, so length is "1234" and digest is "abc". If no ':' follows the length, substring
     * throws StringIndexOutOfBoundsException.
     */
    private int receiveData(String cmd, InputStream is, OutputStream out)
    {
    	// command format: ".send <type>:<length>:<digest>"
    	String type = cmd.substring(6, 9);
    	int idx = cmd.indexOf(':', 10);
    	String length = cmd.substring(10, idx);
    	String digest = cmd.substring(idx+1);
    	
		System.out.println("type=" + type + ", length=" + length + ", digest=" + digest);
		
		int readlen = 0;
		
		try
		{
			// trim tolerates spaces around the number. A non-numeric or negative length gets
			// "-ERROR" and returns -1.
			readlen = Integer.parseInt(length.trim());
		}
		catch (NumberFormatException e)
		{
			e.printStackTrace();
			
			try
			{
				out.write(("-ERROR" + "\r\n").getBytes());
				out.flush();
			}
			catch (IOException e1)
			{
			}
			
			return -1;
		}
		
		if (readlen < 0)
		{
			try
			{
				out.write(("-ERROR" + "\r\n").getBytes());
				out.flush();
			}
			catch (IOException e1)
			{
			}
			
			return -1;
		}
		
		// A zero length is acknowledged with both "+OK" replies and has no payload to read.
		if (readlen == 0)
		{
			try
			{
				out.write(("+OK" + "\r\n" + "+OK" + "\r\n").getBytes());
				out.flush();
			}
			catch (IOException e1)
			{
			}
			
			return 0;
		}
		
		byte[] buf = null;
		ByteArrayOutputStream received = new ByteArrayOutputStream(Math.min(readlen, 1024*64));
		
		try
		{
			// The first "+OK" invites the payload and the second confirms that all readlen bytes
			// arrived. A stream that ends early gets "-ERROR" instead.
			out.write(("+OK" + "\r\n").getBytes());
			out.flush();
			
			byte[] chunk = new byte[Math.min(readlen, 1024*64)];
			
			int rb;
			int n = 0;
			while (n < readlen)
			{			
				// read may return fewer bytes than asked, so the loop accumulates until n reaches
				// readlen. It never asks past readlen, which leaves the next command unread.
				rb = is.read(chunk, 0, Math.min(chunk.length, readlen-n));
				if (rb == -1)
				{
					out.write(("-ERROR" + "\r\n").getBytes());
					out.flush();
					return -1;
				}
				
				received.write(chunk, 0, rb);
				n += rb;
			}
			
			out.write(("+OK" + "\r\n").getBytes());
			out.flush();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return -1;
		}
		
		buf = received.toByteArray();

		// Payloads of any other type are acknowledged but not printed.
		if (type.equals("txt"))
		{
			String data = new String(buf);
			System.out.println(data);
		}
		else if (type.equals("zip"))
		{
			String data = decompressData(buf);
			System.out.println(data);
		}
    	
    	return readlen;    	
    }
    
    private String decompressData(byte[] buf)
    {
		InputStream is = new ByteArrayInputStream(buf);
		
		String text = gh.decompress(is);
		
		return text;
    }
    
    /**
     * Sends ".quit" before closing the streams and socket. An IOException prints its message and
     * skips the remaining closes.
     */
    public void disconnect()
    {
        try
        {
            commandQuit();
            out.flush();
            out.close();
            in.close();
            socket.close();
            
        }
        catch (IOException ex)
        {
            System.out.println(ex.getMessage());
        }
    }

    public static void main(String[] args)
    {
    	
    	SybaseIQAdapterTest app = new SybaseIQAdapterTest();
    	if (app.connect("192.168.3.64", 3048) == -1)
    		return;
    	app.getHeader();
    	app.receiveData();
    	app.disconnect();
    }
    
    public class GZIPHandler
    {

        /**
         * 
         * Compresses the given String into the given OutputStream
         * 
         * @param outStream - The stream receiving the compressed data
         * @param respMessage - The String which has to be compressed
         */

        public void compress(OutputStream outStream, String respMessage)
        {
            GZIPOutputStream gzos = null;
            byte[] bytesData = null;
            try
            {
                bytesData = respMessage.getBytes();
                // The data's byte length doubles as the gzip buffer size. finish writes the gzip
                // trailer, so outStream ends up holding a complete stream.
                gzos = new GZIPOutputStream(outStream, bytesData.length);
                gzos.write(bytesData, 0, bytesData.length);
                gzos.finish();
            }
            catch (IOException e)
            {
                System.out.println("Exception Occured in Catch Block "+ e.getMessage());
            }
            finally
            {
                try
                {
                    gzos.close();
                }
                catch (IOException e)
                {
                    System.out.println("Exception Occured in finally block "+ e.getMessage());
                }
            }

        }

        /**
         * 
         * This method is used to decompress the given InputStream
         * 
         * @param request -
         *            The input stream which has to be decompressed
         * 
         * @return the decompressed String
         */
        public String decompress(InputStream request)
        {
            StringBuffer xmlStr = null;
            GZIPInputStream gzip = null;
            BufferedReader zipReader = null;
            char[] chars = null;
            
            try
            {
                gzip = new GZIPInputStream(request);
                // InputStreamReader uses the platform default charset, as getBytes does in
                // compress.
                zipReader = new BufferedReader(new InputStreamReader(gzip));
                chars = new char[1024];
                int len = 0;
                xmlStr = new StringBuffer();
                while ((len = zipReader.read(chars, 0, chars.length)) >= 0)
                    xmlStr.append(chars, 0, len);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                System.out.println("Exception Occured in Catch Block "+ e.getMessage());
            }
            finally
            {
                try
                {
                    chars = null;
                    if (gzip != null)
                        gzip.close();
                    if (zipReader != null)
                        zipReader.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    System.out.println("Exception Occured in finally block "+ e.getMessage());
                }
            }
            // Returns null only if opening the gzip stream failed. A later read error returns the
            // text decoded up to that point.
            return xmlStr == null ? null : xmlStr.toString();
        }
    }
    
    /**
     * Created with each instance; as an inner class it holds a reference to its enclosing object.
     */
    GZIPHandler gh = new GZIPHandler();
}
