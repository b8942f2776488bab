// Build step after aapt: the code gives the anims ids of type 0x01, which aapt keeps for attr,
// so res/values/public.xml pins them at type 0x0f. This swaps the two type ids back in
// resources.arsc (typeSpec and type chunks, and the names in the type string pool) and in R.java.
// The app declares no attrs and nothing refers to the anims, so no other value changes.
// Usage: java build/SwapResourceTypes.java <resources.ap_> <R.java>
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class SwapResourceTypes {
    static final int ATTR = 0x01, PINNED = 0x0f;

    public static void main(String[] args) throws Exception {
        Path apk = Path.of(args[0]), rJava = Path.of(args[1]);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(apk));
             ZipOutputStream zip = new ZipOutputStream(out)) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                byte[] data = in.readAllBytes();
                if (e.getName().equals("resources.arsc")) {
                    swap(ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN));
                }
                ZipEntry copy = new ZipEntry(e.getName());
                copy.setMethod(e.getMethod());
                if (e.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    copy.setSize(data.length);
                    copy.setCrc(crc.getValue());
                }
                zip.putNextEntry(copy);
                zip.write(data);
                zip.closeEntry();
            }
        }
        Files.write(apk, out.toByteArray());
        String r = Files.readString(rJava);
        Files.writeString(rJava, r.replace(String.format("=0x7f%02x", PINNED), String.format("=0x7f%02x", ATTR)));
    }

    static void swap(ByteBuffer b) {
        int pkg = b.getShort(2);                          // the table header's size: the global string pool follows
        pkg += b.getInt(pkg + 4);                         // then the package chunk
        int typeStrings = pkg + b.getInt(pkg + 268);
        swapNames(b, typeStrings, ATTR - 1, PINNED - 1);
        int end = pkg + b.getInt(pkg + 4);
        for (int c = pkg + b.getShort(pkg + 2); c < end; c += b.getInt(c + 4)) {
            int type = b.getShort(c);
            if (type == 0x0201 || type == 0x0202) {       // RES_TABLE_TYPE_TYPE, RES_TABLE_TYPE_SPEC_TYPE
                int id = b.get(c + 8);
                b.put(c + 8, (byte) (id == PINNED ? ATTR : id == ATTR ? PINNED : id));
            }
        }
    }

    // Swaps two names of equal length in a string pool, where the names "attr" and "anim" stand.
    static void swapNames(ByteBuffer b, int pool, int i, int j) {
        int strings = pool + b.getInt(pool + 20);
        int a = strings + b.getInt(pool + b.getShort(pool + 2) + 4 * i);
        int c = strings + b.getInt(pool + b.getShort(pool + 2) + 4 * j);
        int len = (b.getInt(pool + 16) & 0x100) != 0 ? 2 + 4 : 2 + 2 * 4;
        for (int k = 0; k < len; k++) {
            byte t = b.get(a + k);
            b.put(a + k, b.get(c + k));
            b.put(c + k, t);
        }
    }
}
