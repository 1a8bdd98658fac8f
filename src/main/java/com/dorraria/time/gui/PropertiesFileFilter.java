package com.dorraria.time.gui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class PropertiesFileFilter extends FileFilter {

	/**
	 * Case-sensitive suffix match. Directories are accepted, so the chooser can enter them.
	 */
	public boolean accept(File f) {
		return f.isDirectory() || f.getName().endsWith(".properties");
	}

	public String getDescription() {
		return "Dorraria Time Server properties";
	}
}
