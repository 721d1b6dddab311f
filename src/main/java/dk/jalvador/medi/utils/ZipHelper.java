package dk.jalvador.medi.utils;

import dk.jalvador.medi.sources.entities.MediaSource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

//--------------------------------------------
public class ZipHelper 
{
	//--------------------------------------------
	/**
	 * Unzips a zip file.
	 * Each entry with an accepted extension is stored under the given path,
	 * keeping the entry's extension.
	 * @param inData The input zip.
	 * @param source The source to write the entries to.
	 * @param pathNoExt The target path without extension.
	 * @param acceptExt The accepted extensions.
	 */
	public static void unzipWithName(byte[] inData, MediaSource source, String pathNoExt, String[] acceptExt)
	{
		//----------------------
		try 
		{
			ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(inData));
		
			StreamReader sr = new StreamReader();
		 	
		 	//----------------------
		 	ZipEntry ze;
		 	
		 	// Every accepted entry maps to pathNoExt plus its own extension, so two entries with
		 	// the same extension target the same path.
		 	while((ze = zip.getNextEntry()) != null) 
		 	{
		 		String extension = PathHelper.getExtension(ze.getName());
		 		
		 		if(PathHelper.isExtensionIn(extension, acceptExt))
		 		{
		 			//----------------------
			 		OutputStream output = null;
			 		
			 		try
			 		{
			 			output = source.getOutputStream(pathNoExt + "." + extension);
			 		
			 			if (output != null) 
			 			{
			 				// ZipInputStream reads stop at the end of the current entry, so only
			 				// this entry's bytes are copied.
			 				sr.readAll(zip, output);
			 			}
			 		}
			 		catch (IOException e) 
			        {
			        	// An error on one entry is logged, and the loop moves on to the next
			        	// entry.
			        	e.printStackTrace();
			        }
			 		finally
			 		{
			 			if (output != null)
			 			{
			 				StreamHelper.close(output);
			 			}
			 		}
		 		}

		 		//----------------------
		 		zip.closeEntry();
		 	}
		 	
		 	//----------------------
		 	zip.close();
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}
}
