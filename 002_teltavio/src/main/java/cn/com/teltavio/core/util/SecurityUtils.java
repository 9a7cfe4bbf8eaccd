/*
 * Hex-encodes bytes and computes MD5 digests of byte arrays, files and Properties objects, and
 * checks a stored digest against a freshly computed one. The checks for files and Properties both
 * call the hashing steps and then compare the result with byteToHex output, ignoring case.
 * Failures are printed and end in null or false, not in an exception.
 */
package cn.com.teltavio.core.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class SecurityUtils
{
	/**
	 * 将字节转化为十六进制
	 * @param bytes 二进制数量
	 * @return
	 */
	public static String byteToHex(byte[] bytes)
	{
		// Each byte becomes exactly two hex digits, so the result is twice the input length; an
		// empty array gives an empty string.
		StringBuffer md5Str = new StringBuffer();
		int digital = 0;

		for (int i = 0; i < bytes.length; i++)
		{
			digital = bytes[i];

			// Java bytes are signed, so -1 is moved to 255 and then printed as "FF".
			if (digital < 0)
			{
				digital += 256;
			}
			// Pads values below 16, so byte 10 gives "0A" and not "A".
			if (digital < 16)
			{
				md5Str.append("0");
			}
			md5Str.append(Integer.toHexString(digital));
		}
		return md5Str.toString().toUpperCase();
	}

	/**
	 * 计算字节数组的MD5
	 * @param input
	 * @return
	 */
	public static String bytesToMD5(byte[] input)
	{
		// Stays null if digesting fails, and callers get null.
		String md5Str = null;
		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] buff = md.digest(input);
			md5Str = byteToHex(buff);
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
		}
		return md5Str;
	}

	/**
	 * 将字符串的字节转化为十六进制字符串
	 * @param str
	 * @return
	 */
	public static String strToMD5(String str)
	{
		if (null != str && str.length() > 0)
		{
			// Hex-encodes the string's bytes in the platform default charset and takes no digest,
			// so "A" gives "41"; null or empty input gives null.
			byte[] buff = str.getBytes();
			return byteToHex(buff);
		}
		return null;
	}

	/**
	 * check文件的MD5，参数文件中的MD5为文件第一行写入
	 * @param file
	 * @return
	 */
	public static boolean checkFileMD5(File file)
	{
		String md5Str = null;
		FileReader fr = null;
		String line = null;
		BufferedReader reader = null;
		MessageDigest digest = null;
		String linSeparator = System.getProperty("line.separator");
		System.out.println("line.separator = " + linSeparator);
		byte[] buf = null;

		try
		{
			digest = MessageDigest.getInstance("MD5");
			fr = new FileReader(file);
			reader = new BufferedReader(fr);

			// The first line holds the expected digest; an empty file or an empty first line fails
			// at once.
			md5Str = reader.readLine();
			if (md5Str == null || md5Str.length() <= 0)
			{
				return false;
			}

			// readLine drops line terminators, so only the line contents are hashed and "ab\ncd"
			// hashes the same as "abcd".
			while ((line = reader.readLine()) != null)
			{
				buf = line.getBytes();
				digest.update(buf, 0, buf.length);
			}
			buf = digest.digest();
			line = byteToHex(buf);

			System.out.println("new md5 = " + line +" , old md5 = " + md5Str);
			if (line == null)
			{
				return false;
			}
			// Compares ignoring case, because byteToHex always returns upper case.
			return md5Str.equalsIgnoreCase(line);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (reader != null)
			{
				try
				{
					reader.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	/**
	 * 计算文件的MD5值
	 * 
	 * @param fileReader
	 * @return
	 */
	public static String fileToMD5(FileReader fileReader)
	{
		String line = null;
		BufferedReader reader = null;
		MessageDigest digest = null;
		byte[] buf = null;

		try
		{
			digest = MessageDigest.getInstance("MD5");
			// Hashes line by line with terminators dropped, like checkFileMD5, so its result can
			// be compared with that file's first line; the caller's reader is closed in finally
			// through the wrapper.
			reader = new BufferedReader(fileReader);

			while ((line = reader.readLine()) != null)
			{
				buf = line.getBytes();
				digest.update(buf, 0, buf.length);
			}
			buf = digest.digest();
			line = byteToHex(buf);

			System.out.println("new md5 = " + line);
			return line;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (reader != null)
			{
				try
				{
					reader.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * 计算文件的MD5
	 * @param file
	 * @return
	 */
	public static String fileToMD5(File file)
	{
		// Returns null for null, missing, or non-regular files.
		if (file != null && file.exists() && file.isFile())
		{
			FileInputStream fileInputStream = null;
			try
			{
				MessageDigest md = MessageDigest.getInstance("MD5");
				fileInputStream = new FileInputStream(file);

				// Reads raw bytes in 1024-byte chunks, line endings included, so its result
				// differs from the line-based overload for the same file.
				byte[] buff = new byte[1024];
				int len = 0;
				while (true)
				{
					len = fileInputStream.read(buff, 0, buff.length);
					if (len == -1)
					{
						break;
					}
					md.update(buff, 0, len);
				}
				return byteToHex(md.digest());
			}
			catch (NoSuchAlgorithmException e)
			{
				e.printStackTrace();
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
			catch (IOException io)
			{
				io.printStackTrace();
			}
			finally
			{
				if (fileInputStream != null)
				{
					try
					{
						fileInputStream.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		return null;
	}

	/**
	 * 把set集合转为list集合
	 * 
	 * @param set
	 * @return
	 */
	private static List<String> toList(Set<Object> set)
	{
		List<String> list = new ArrayList<String>();
		for (Object o : set)
		{
			// Null entries are skipped, and every other key is turned into a string for sorting.
			if (o == null)
			{
				continue;
			}
			list.add(o.toString());
		}
		return list;
	}

	/**
	 * 校验properties文件的MD5
	 * @param file
	 * @param md5key
	 * @return
	 */
	public static boolean checkPropertiesMD5(Properties file,String md5key)
	{
		boolean ret = false;
		// False for a null or empty Properties or a blank key name, before any hashing.
		if (file == null || file.size() <= 0  || md5key == null || "".equals(md5key))
		{
			return ret;
		}

		String temp = null;
		String newMd5 = null;
		String oldMd5 = null;
		newMd5 = propertiesToMD5(file, md5key);

		oldMd5 = file.getProperty(md5key);
		System.out.println("newMd5=" + newMd5 + ",oldMd5 = " + oldMd5);
		// Fails when the key is absent, because equalsIgnoreCase(null) is false.
		if(newMd5 != null && newMd5.length() >  0 && newMd5.equalsIgnoreCase(oldMd5))
		{
			ret = true;
		}
		else
		{
			ret = false;
		}
		return ret;
	}

	/**
	 * 计算Properties文件的MD5值
	 * 
	 * @param file
	 * @param md5key
	 * @return
	 */
	public static  String propertiesToMD5(Properties file,String md5key)
	{
		if(file == null || file.size() <= 0)
		{
			return null;
		}
		
		String temp = null;
		String ret = null;
		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			// Sorting the keys makes the digest independent of hashtable iteration order.
			Set<Object> set = file.keySet();
			List<String> list = toList(set);
			Collections.sort(list);

			for (String s : list)
			{
				if (s == null)
				{
					continue;
				}
				// Leaves out the digest entry itself, matched ignoring case, so the stored hash
				// does not change the value it checks.
				if(md5key.equalsIgnoreCase(s))
				{
					continue;
				}
				// Entries are fed with no separator between them, so {a=1, b=2} hashes the text
				// "a=1b=2".
				temp = s + "=" + file.get(s);
				md.update(temp.getBytes());
			}

			byte[] buff = md.digest();
			ret = byteToHex(buff);
			return ret;
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			// A null md5key throws at equalsIgnoreCase inside the loop, and that throw ends here,
			// returning null.
			e.printStackTrace();
		}
		return ret;
	}

	public static void main(String[] args)
	{
		check();
	}

	/**
	 * Reads a fixed local file through Property and checks it against its "MD5" entry.
	 */
	private static void check()
	{
		String filePath = "F:\\example\\parameter\\parameter.properties";
		Properties p = null;
		boolean ret = false;
		try
		{
			p = Property.getInstance().readFile(filePath);
			ret = checkPropertiesMD5(p,"MD5");
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		System.out.println(ret);
	}

	/**
	 * Computes the digest, stores it under "MD5", and saves the file, which produces the value
	 * that check later verifies.
	 */
	private static void write()
	{
		String filePath = "F:\\example\\parameter\\parameter.properties";
		Properties p = null;
		boolean ret = false;
		try
		{
			p = Property.getInstance().readFile(filePath);
			String md5 = propertiesToMD5(p,"MD5");
			System.out.println("md5=" + md5);
			if(md5 != null && md5.length() > 0)
			{
				p.put("MD5", md5);
			}
			ret = Property.getInstance().saveFile(p, filePath, null);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		System.out.println(ret);
	}

}
