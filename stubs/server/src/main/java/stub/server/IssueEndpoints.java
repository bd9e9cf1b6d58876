// Stand-in for the app's server (which can't be had): part of the small local server in stubs/server.
// Kiosk issues: the packed issue files.
package stub.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

/**
 * GET /issues/{issueId}/tgz: the issue of data/issues.json as a gzipped tar of the files of data/issues/{issueId}
 * (its manifest issue.json, cover and pages) and a generated audio clip, clip.wav (half a second of a 440 Hz tone).
 */
public final class IssueEndpoints implements Router.Endpoints {

    private static final int BLOCK = 512;

    private final DataFiles data;
    private final List<Map<String, Object>> issues;

    public IssueEndpoints(DataFiles data) {
        this.data = data;
        this.issues = data.readList("issues.json", "issues");
    }

    @Override
    public void register(Router router) {
        router.get("/issues/{issueId}/tgz", this::issueFile);
    }

    private Router.Response issueFile(Router.Request request) throws IOException {
        String issueId = request.path("issueId");
        Path directory = data.root().resolve("issues").resolve(issueId).normalize();
        boolean listed = issues.stream().anyMatch(issue -> issueId.equals(issue.get("issueId")));
        if (!listed || !directory.startsWith(data.root()) || !Files.isDirectory(directory)) {
            throw new Router.HttpError(404, "No issue " + issueId);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes); Stream<Path> files = Files.walk(directory)) {
            for (Path file : files.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                entry(out, directory.relativize(file).toString().replace('\\', '/'), Files.readAllBytes(file));
            }
            entry(out, "clip.wav", tone());
            out.write(new byte[2 * BLOCK]);
        }
        return new Router.Response(200, "application/gzip", bytes.toByteArray());
    }

    /** One ustar file entry: header, content, padding to the block. */
    private static void entry(OutputStream out, String name, byte[] content) throws IOException {
        byte[] header = new byte[BLOCK];
        put(header, 0, name);
        put(header, 100, "0000644");
        // The owner and group ids, and at 203 the modification time, are all written as zero, and
        // the owner and group names are left empty. Extracted files therefore carry no real owner
        // and are dated at the epoch, unlike archives made by the tar tool, which record each
        // file's owner and time.
        put(header, 108, "0000000");
        put(header, 116, "0000000");
        put(header, 124, String.format("%011o", content.length));
        put(header, 136, String.format("%011o", 0));
        header[156] = '0';
        put(header, 257, "ustar");
        put(header, 263, "00");
        for (int i = 148; i < 156; i++) {
            header[i] = ' ';
        }
        int sum = 0;
        for (byte b : header) {
            sum += b & 0xff;
        }
        put(header, 148, String.format("%06o", sum));
        header[155] = ' ';
        out.write(header);
        out.write(content);
        out.write(new byte[(BLOCK - content.length % BLOCK) % BLOCK]);
    }

    private static void put(byte[] header, int offset, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(bytes, 0, header, offset, bytes.length);
    }

    /** A WAV file: 8 kHz, 8 bit, mono, 0.5 s of a 440 Hz sine tone. */
    static byte[] tone() {
        int rate = 8000;
        int samples = rate / 2;
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        wav.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
        int32(wav, 36 + samples);
        wav.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        int32(wav, 16);
        int16(wav, 1);
        int16(wav, 1);
        int32(wav, rate);
        int32(wav, rate);
        int16(wav, 1);
        int16(wav, 8);
        wav.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
        int32(wav, samples);
        for (int i = 0; i < samples; i++) {
            wav.write(128 + (int) (100 * Math.sin(2 * Math.PI * 440 * i / rate)));
        }
        return wav.toByteArray();
    }

    private static void int32(ByteArrayOutputStream out, int value) {
        int16(out, value & 0xffff);
        int16(out, value >>> 16);
    }

    private static void int16(ByteArrayOutputStream out, int value) {
        out.write(value & 0xff);
        out.write((value >>> 8) & 0xff);
    }
}
