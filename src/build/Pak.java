import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Packs the game's resources for GameCanvas.loadPak: resource0.pak holds the images of
 * src/main/art, resource1.pak the worlds listed in src/main/worlds.txt, as Entity and World read
 * them. Run by the build: java src/build/Pak.java OUTPUT_FOLDER
 */
public class Pak
{
    public static void main(String[] args) throws IOException
    {
        Map<String, byte[]> images = new TreeMap<>();
        for (File f : new File("src/main/art").listFiles())
            images.put(f.getName(), Files.readAllBytes(f.toPath()));
        write(images, new File(args[0], "resource0.pak"));

        Map<String, byte[]> worlds = new LinkedHashMap<>();
        String world = null;
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        int count = 0;
        for (String line : Files.readAllLines(new File("src/main/worlds.txt").toPath()))
        {
            if (line.startsWith("#"))
                continue;
            String[] f = line.trim().split("\\s+");
            if (f.length == 1)
            {
                if (world != null)
                    worlds.put(world, world(count, records));
                world = f[0];
                records.reset();
                count = 0;
                continue;
            }
            // entity record, then its id byte
            DataOutputStream out = new DataOutputStream(records);
            out.writeUTF(f[1]);
            for (int i = 2; i < 8; i++)
                out.writeShort(Integer.parseInt(f[i]));
            out.writeByte(Integer.parseInt(f[8]));
            out.writeByte(Integer.parseInt(f[9]));
            int id = Integer.parseInt(f[0]);
            out.writeByte(id);
            count = Math.max(count, id + 1);
        }
        worlds.put(world, world(count, records));
        write(worlds, new File(args[0], "resource1.pak"));
    }

    // the size of the id table, then the records
    static byte[] world(int count, ByteArrayOutputStream records)
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(count);
        bytes.write(records.toByteArray(), 0, records.size());
        return bytes.toByteArray();
    }

    // base (the end of the table), entry count, then name, offset from base and size per entry
    static void write(Map<String, byte[]> files, File pak) throws IOException
    {
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        DataOutputStream t = new DataOutputStream(table);
        int offset = 0;
        for (Map.Entry<String, byte[]> e : files.entrySet())
        {
            t.writeUTF(e.getKey());
            t.writeInt(offset);
            t.writeShort(e.getValue().length);
            offset += e.getValue().length;
        }
        pak.getParentFile().mkdirs();
        DataOutputStream out = new DataOutputStream(new FileOutputStream(pak));
        out.writeShort(4 + table.size());
        out.writeShort(files.size());
        table.writeTo(out);
        for (byte[] data : files.values())
            out.write(data);
        out.close();
    }
}
