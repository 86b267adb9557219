import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Resource archives: a pak is a count of entries, each a UTF name, an int length and the bytes.
 * Entries of every loaded pak stay readable; a name found in no pak is read from the jar.
 */
public final class ResourceLoader {
    private static Hashtable entries = new Hashtable();
    private static Hashtable loadedPaks = new Hashtable();

    public static void loadPak(String path) throws IOException {
        // A path loads once. A later pak with an equal name replaces the earlier entry.
        if (loadedPaks.get(path) != null) {
            return;
        }
        InputStream in = ResourceLoader.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException(path);
        }
        DataInputStream ds = new DataInputStream(in);
        // The entry count is an unsigned 16-bit number, so 0..65535 entries.
        int count = ds.readUnsignedShort();
        for (int i = 0; i < count; i++) {
            String name = ds.readUTF();
            byte[] data = new byte[ds.readInt()];
            ds.readFully(data);
            entries.put(name, data);
        }
        ds.close();
        loadedPaks.put(path, path);
    }

    public static byte[] readBytes(String name) throws IOException {
        // Returns the stored array itself, so a change made by a caller is seen by every later
        // reader.
        byte[] data = (byte[]) entries.get(name);
        if (data != null) {
            return data;
        }
        // The name is looked up from the root of the jar.
        InputStream in = ResourceLoader.class.getResourceAsStream("/" + name);
        if (in == null) {
            throw new IOException(name);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        // Stops at -1, which is the end of the stream.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    public static InputStream openEntry(String name) throws IOException {
        return new ByteArrayInputStream(readBytes(name));
    }
}
