package com.lannebex.itunes.util;

/**
 * The destination is given as a folder plus a separate file name, so the copy may be stored under
 * a different name than the source.
 */
public interface IFileCopier {
    // copy the specified file.
	//  sourceFileFullPath is the absolute path of source file, including the filename.
	//  destFolder is a FOLDER, not the path of the destination file.
	public void copyFile (String sourceFileFullPath, String destFolder, String destFilename);
}
