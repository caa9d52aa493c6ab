/*
 * Converts objects to Java serialization bytes and back for storing them in Redis. Objects must be
 * Serializable, and reading needs their classes on the classpath.
 */
package cn.dornetec.framework.core.util.db.redis;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 对象与Java序列化字节的转换,用于在Redis中保存对象
 */
public class SerializeUtil {

	public static <T> byte[] serialize(T obj) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// try-with-resources closes and flushes the object stream before toByteArray, so the array
		// holds every written byte.
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(obj);
		}
		return bytes.toByteArray();
	}

	public static Object unserialize(byte[] data) throws IOException, ClassNotFoundException {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
			return in.readObject();
		}
	}

	public static <T> byte[] serializeList(List<T> list) throws IOException {
		// Copying into an ArrayList makes the serialized object an ArrayList whatever List
		// implementation was passed.
		return serialize(new ArrayList<T>(list));
	}

	public static List<?> unserializeList(byte[] data) throws IOException, ClassNotFoundException {
		// The cast fails when the bytes hold something other than a List.
		return (List<?>) unserialize(data);
	}
}
