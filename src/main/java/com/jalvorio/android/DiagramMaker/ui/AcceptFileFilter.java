/*
 * Accepts files whose lower-cased name ends with "xml", so names such as "Diagram.XML" pass.
 */
package com.jalvorio.android.DiagramMaker.ui;

import java.io.File;
import java.io.FileFilter;

public class AcceptFileFilter implements FileFilter {
	private final String[] okFileExtensions =
	new String[] { "xml" };
	
	public boolean accept(File file)
		{
			for (String extension : okFileExtensions)
			{
				if (file.getName().toLowerCase().endsWith(extension))
				{
					return true;
				}
			}
			return false;
		}
}
