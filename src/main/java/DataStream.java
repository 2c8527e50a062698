import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Reads a resource's bytes in order. Ints are 4 bytes, big-endian. A string is an unsigned 2-byte
 * big-endian length followed by that many bytes, one char each (ISO-8859-1), as the string table
 * T_EN is written.
 */
public class DataStream {

  public byte[] data;
  private int pos;

  /** Reads the whole stream; a null stream (no such resource) leaves data null. */
  public DataStream(InputStream in) {
    if (in == null) return;
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      int n;
      while ((n = in.read(buffer)) > 0) bytes.write(buffer, 0, n);
      in.close();
      data = bytes.toByteArray();
    } catch (Exception e) {}
  }

  public byte readByte() {
    return data[pos++];
  }

  public int readInt() {
    int v = 0;
    for (int i = 0; i < 4; i++) v = (v << 8) | (data[pos++] & 0xff);
    return v;
  }

  public String readString() {
    int length = ((data[pos] & 0xff) << 8) | (data[pos + 1] & 0xff);
    pos += 2;
    StringBuffer s = new StringBuffer(length);
    for (int i = 0; i < length; i++) s.append((char) (data[pos++] & 0xff));
    return s.toString();
  }
}
