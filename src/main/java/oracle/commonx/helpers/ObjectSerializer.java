/*
 * Converts objects to bytes and back with Java serialization, either in memory or in a file named
 * by a string. Each public method goes through the private write or read, which wrap the given
 * stream in an object stream and close it, and with it the underlying stream, when done. The file
 * variants log the file name first.
 */
package oracle.commonx.helpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;

/**
 * Java serialization of objects to bytes and files (the state files of the utilities).
 */
public final class ObjectSerializer {

    private ObjectSerializer() {
    }

    public static byte[] serialize(Object object) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The bytes are read only after write returns, because closing the object stream is what
        // flushes its buffered data into the array.
        write(object, bytes);
        return bytes.toByteArray();
    }

    public static Object deserialize(byte[] data) throws IOException, ClassNotFoundException {
        return read(new ByteArrayInputStream(data));
    }

    /**
     * Writes the object to the file, replacing it.
     */
    public static void serialize(Object object, String file, UpgLogger logger) throws IOException {
        logger.info(Language.getInstance().entxt("LOG_ONE_VALUE", file));
        // With no open options, the file is created, or an existing one is truncated and replaced.
        try (OutputStream out = Files.newOutputStream(Paths.get(file))) {
            write(object, out);
        }
    }

    /**
     * @throws IOException also when a class of the stored object is unknown, or of another
     *                     version (InvalidClassException)
     */
    public static Object deserialize(String file, UpgLogger logger) throws IOException {
        logger.info(Language.getInstance().entxt("LOG_ONE_VALUE", file));
        try (InputStream in = Files.newInputStream(Paths.get(file))) {
            return read(in);
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
    }

    private static void write(Object object, OutputStream out) throws IOException {
        try (ObjectOutputStream oos = new ObjectOutputStream(out)) {
            oos.writeObject(object);
        }
    }

    private static Object read(InputStream in) throws IOException, ClassNotFoundException {
        try (ObjectInputStream ois = new ObjectInputStream(in)) {
            return ois.readObject();
        }
    }
}
