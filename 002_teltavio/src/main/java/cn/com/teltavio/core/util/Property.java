/*
 * Singleton that loads and stores java.util.Properties files. readFile passes IO errors on to the
 * caller, while saveFile prints them and returns false. saveFile replaces the whole file and
 * writes comments as its header. Both use the stream forms, which read and write ISO 8859-1 with
 * escapes.
 */
package cn.com.teltavio.core.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * properties 文件读写
 */
public class Property {

	private static final Property instance = new Property();

	public static Property getInstance() {
		return instance;
	}

	public Properties readFile(String filePath) throws IOException {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(filePath)) {
			p.load(in);
		}
		return p;
	}

	public boolean saveFile(Properties p, String filePath, String comments) {
		try (OutputStream out = new FileOutputStream(filePath)) {
			p.store(out, comments);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
