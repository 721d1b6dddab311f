/*
 * Fetches a URL over HTTP and copies the response body into a stream, a byte array or a string,
 * with each later form built on the stream form. No exception reaches the caller, so a failed
 * request shows up only as missing or partial output.
 */
package dk.jalvador.medi.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

//--------------------------------------------
public class WebClient 
{
    //--------------------------------------------
	
	//--------------------------------------------
	// todo: cancellation
	// todo: timeout
	
	//--------------------------------------------
	static public void getToStream(String strUrl, OutputStream output) 
    {
		URL url = null;
		
		try
		{
			url = new URL(strUrl);
		}
		catch (MalformedURLException e) 
		{  
			// An unparsable URL returns before anything is written, so getAsBinary yields an empty
			// array.
			return;
		}
		
		//--------------------------------------------
		try
		{
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			// todo: set timeout 
			// todo: set user agent
			connection.setAllowUserInteraction(false);
	
			InputStream input = connection.getInputStream();
	        StreamReader reader = new StreamReader();
	        reader.readAll(input, output);
			input.close();
			// This also closes the caller's stream.
			output.close();
		}
        catch(IOException ex)
        {
            // Bytes copied before the failure stay in the output.
            return;
        }
	}

    //--------------------------------------------
	static public byte[] getAsBinary(String strUrl) 
    {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
        
		WebClient.getToStream(strUrl, output);
        
        return output.toByteArray();
	}

    //--------------------------------------------
    static public String getAsString(String strUrl) 
    {
		byte[] data = WebClient.getAsBinary(strUrl);

		// Decodes with the platform default charset.
		return new String(data, 0, data.length);
	}
}
