/*
 * Gives the same string on every call as long as the INSTALLATION file stays; any I/O failure in
 * writing or reading comes out unchecked as a RuntimeException.
 */
package com.velbeza.unitydeviceidplugin;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Scanner;
import java.util.UUID;

// The per-installation id: a random UUID written once to the files dir and read back after.
public class Installation
{
	/**
	 * Synchronized so that two callers can't both find the file missing and write different ids.
	 */
	public static synchronized String id( Context context )
	{
		File file = new File(context.getFilesDir(), "INSTALLATION");
		try
		{
			if( !file.exists() )
			{
				FileOutputStream out = new FileOutputStream(file);
				out.write(UUID.randomUUID().toString().getBytes());
				out.close();
			}
			Scanner in = new Scanner(file);
			String id = in.next();
			in.close();
			return id;
		}
		catch( IOException e )
		{
			throw new RuntimeException(e);
		}
	}
}
