/*
 * Turns objects into bytes and back in two ways: protostuff protobuf encoding with per-class
 * schemas, and standard Java serialization. The deep-copy helpers send an object through Java
 * serialization in memory and read it back. Errors in the Java-serialization paths are printed and
 * return null.
 */
package cn.com.teltavio.core.util;

import io.protostuff.LinkedBuffer;
import io.protostuff.ProtobufIOUtil;
import io.protostuff.runtime.RuntimeSchema;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 
 * 序列化工具类
 *
 */
public class SerializationUtils
{
	/**
	 * Caches one reflection-built schema per class, so the build usually happens once per class.
	 * The map is concurrent, so it can be read from several threads.
	 */
	private static Map<Class<?>, RuntimeSchema<?>> cachedSchema = new ConcurrentHashMap<Class<?>, RuntimeSchema<?>>();

	private static <T> RuntimeSchema<T> getSchema(Class<T> clazz)
	{
		RuntimeSchema<T> schema = (RuntimeSchema<T>) cachedSchema.get(clazz);
		if (schema == null)
		{
			schema = RuntimeSchema.createFrom(clazz);
			if (schema != null)
			{
				cachedSchema.put(clazz, schema);
			}
		}
		return schema;
	}

	/**
	 * 序列化(对象 ->字节数组)
	 */
	public static <T> byte[] serialize(T obj)
	{
		// Uses the object's runtime class, so deserialize must get that same concrete class; a
		// null obj throws here.
		@SuppressWarnings("unchecked")
		Class<T> clazz = (Class<T>) obj.getClass();
		RuntimeSchema<T> schema = getSchema(clazz);
		// The first buffer chunk is 512 bytes, and larger messages use more linked chunks.
		LinkedBuffer buffer = LinkedBuffer.allocate(512);
		return ProtobufIOUtil.toByteArray(obj, schema, buffer);
	}

	/**
	 * 反序列化(字节数组 -> 对象)
	 */
	public static <T> T deserialize(byte[] data, Class<T> clazz)
	{
		RuntimeSchema<T> schema = getSchema(clazz);
		// Creates an empty instance and then fills only the fields found in data; fields not
		// present keep their defaults.
		T message = schema.newMessage();
		ProtobufIOUtil.mergeFrom(data, message, schema);
		return message;
	}

	/**
	 * 序列化(对象 ->字节数组)
	 */
	public static <T> byte[] serialize4Java(T obj)
	{
		ByteArrayOutputStream aos = new ByteArrayOutputStream();
		ObjectOutputStream oos;
		byte[] ret = null;
		try
		{
			// An object that cannot be serialized throws an IOException here, which gives null.
			oos = new ObjectOutputStream(aos);
			oos.writeObject(obj);
			oos.flush();
			ret = aos.toByteArray();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * 反序列化(字节数组 -> 对象)
	 */
	public static <T> T deserialize4Java(byte[] data, Class<T> clazz)
	{
		T ret = null;
		ByteArrayInputStream ais = new ByteArrayInputStream(data);
		ObjectInputStream ois;
		try
		{
			ois = new ObjectInputStream(ais);
			// The cast is unchecked, so a type mismatch shows up at the caller, not here.
			ret = (T) ois.readObject();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * The copy is a full object graph, and references shared inside it stay shared in the copy;
	 * every reachable object must be Serializable.
	 */
	public static <T> T deepCopyObject(T o)
	{
		T ret = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try
		{
			PipedInputStream inputStream = new PipedInputStream();
			PipedOutputStream outputStream = new PipedOutputStream(new PipedInputStream());
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(o);
			oos.flush();

			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()));

			ret = (T) ois.readObject();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return ret;
	}
	/**
	 * Same round trip as deepCopyObject.
	 */
	public static <T> T deepCopyObject2(T o)
	{
		T ret = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try
		{
			PipedInputStream inputStream = new PipedInputStream();
			PipedOutputStream outputStream = new PipedOutputStream(new PipedInputStream());
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(o);
			oos.flush();

			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()));
			ret = (T) ois.readObject();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return ret;
	}

	public static void main(String[] args)
	{
		Model model = new Model();
		model.b = 0;
		// Prints "Model [i=1, b=0]", showing the changed field is carried into the copy.
		System.out.println(deepCopyObject2(model).toString());
	}

	static class Model implements Serializable
	{
		int i = 1;
		int b = 2;
		@Override
		public String toString()
		{
			return "Model [i=" + i + ", b=" + b + "]";
		}
	}
}
