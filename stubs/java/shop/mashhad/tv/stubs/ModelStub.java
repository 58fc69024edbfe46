// Stands in for the model server at https://tv-app.example/ai/: its manifest, a text embedding
// model (ONNX) and the model's vocabulary. No model can be downloaded here, so this stub makes a
// tiny one itself: an embedding lookup (Gather over one initializer) whose rows come from each
// word's character trigrams (stubs/ai/words.txt), so words that share spelling share direction.
package shop.mashhad.tv.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.zip.GZIPOutputStream;

public final class ModelStub {
    private static final int VERSION = 1;
    private static final int DIM = 128;
    private static final int MAX_TOKENS = 128;

    private ModelStub() {}

    /** Serves the manifest, model.onnx and vocab.txt.gz on the HTTPS stub. */
    public static void install() {
        Map<String, Float> pieces = vocabulary();
        byte[] model = model(pieces);
        byte[] vocab = vocab(pieces);
        String manifest = "{\"schema\":1,\"version\":" + VERSION + ",\"maxTokens\":" + MAX_TOKENS + ",\"files\":{"
                + file("model", "https://tv-app.example/ai/model.onnx", model) + ","
                + file("vocab", "https://tv-app.example/ai/vocab.txt.gz", vocab) + "}}";
        CloudStub.serve("/ai/model.onnx", model, "application/octet-stream");
        CloudStub.serve("/ai/vocab.txt.gz", vocab, "application/gzip");
        CloudStub.serve("/ai/manifest.json", manifest.getBytes(StandardCharsets.UTF_8), "application/json");
        CloudStub.start();
    }

    private static String file(String name, String url, byte[] body) {
        try {
            String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(body));
            return "\"" + name + "\":{\"url\":\"" + url + "\",\"sha256\":\"" + sha + "\",\"size\":" + body.length + "}";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Piece -> log probability, in id order: "<unk>", every letter, digit and sign alone (word
     * start "▁x" and inside a word), the words (at a word's start, and inside one after the
     * Arabic article), and a few endings, so "wars" splits as "▁war" + "s".
     */
    private static Map<String, Float> vocabulary() {
        Map<String, Float> pieces = new LinkedHashMap<>();
        pieces.put("<unk>", 0f);
        StringBuilder chars = new StringBuilder("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,:;!?'\"-()&/");
        for (char c = '\u0621'; c <= '\u064A'; c++) chars.append(c);
        for (char c : chars.toString().toCharArray()) {
            pieces.put("▁" + c, -11f);
            pieces.put(String.valueOf(c), -12f);
        }
        for (String end : List.of("s", "es", "ed", "ing", "er", "ers", "ة", "ات")) pieces.put(end, -9f);
        pieces.put("▁ال", -7f);
        for (String word : words()) {
            pieces.put("▁" + word, -8f);
            pieces.put("▁" + Character.toUpperCase(word.charAt(0)) + word.substring(1), -8f);
            pieces.put(word, -8.5f);
        }
        return pieces;
    }

    private static List<String> words() {
        try {
            List<String> out = new ArrayList<>();
            for (String line : Files.readAllLines(Path.of("stubs/ai/words.txt"))) {
                if (!line.isBlank() && !line.startsWith("#")) out.add(line.strip());
            }
            return out;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** "piece<TAB>logprob" per line, the line number being the id, gzipped. */
    private static byte[] vocab(Map<String, Float> pieces) {
        StringBuilder text = new StringBuilder();
        pieces.forEach((piece, score) -> text.append(piece).append('\t').append(score).append('\n'));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
            gz.write(text.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    /**
     * A word's row: the unit-length sum of one seeded random direction per character trigram of
     * "#word#" (lowercase). Letters, signs and endings alone carry no meaning: their rows are 0.
     */
    private static float[] row(String piece, boolean word) {
        float[] v = new float[DIM];
        if (!word) return v;
        String s = "#" + piece.replace("▁", "").toLowerCase(Locale.ROOT) + "#";
        for (int i = 0; i + 3 <= s.length(); i++) {
            Random random = new Random(s.substring(i, i + 3).hashCode());
            for (int j = 0; j < DIM; j++) v[j] += (float) random.nextGaussian();
        }
        double norm = 0;
        for (float x : v) norm += x * x;
        for (int j = 0; j < DIM; j++) v[j] /= (float) Math.sqrt(norm);
        return v;
    }

    /**
     * ONNX ModelProto (IR 7, opset 13): inputs input_ids, attention_mask and token_type_ids
     * (int64 [1, n]), output last_hidden_state = Gather(embeddings, input_ids), float [1, n, DIM].
     */
    private static byte[] model(Map<String, Float> pieces) {
        ByteBuffer table = ByteBuffer.allocate(pieces.size() * DIM * 4).order(ByteOrder.LITTLE_ENDIAN);
        List<String> words = words();
        for (String piece : pieces.keySet()) {
            for (float x : row(piece, words.contains(piece.replace("▁", "").toLowerCase(Locale.ROOT)))) table.putFloat(x);
        }
        Pb embeddings = new Pb().varint(1, pieces.size()).varint(1, DIM).varint(2, 1)
                .str(8, "embeddings").bytes(9, table.array());
        Pb gather = new Pb().str(1, "embeddings").str(1, "input_ids").str(2, "last_hidden_state")
                .str(3, "lookup").str(4, "Gather");
        Pb graph = new Pb().msg(1, gather).str(2, "mashhad-stub-embedder").msg(5, embeddings)
                .msg(11, value("input_ids", 7, 1L, "n"))
                .msg(11, value("attention_mask", 7, 1L, "n"))
                .msg(11, value("token_type_ids", 7, 1L, "n"))
                .msg(12, value("last_hidden_state", 1, 1L, "n", (long) DIM));
        return new Pb().varint(1, 7).str(2, "mashhad-stub").msg(7, graph)
                .msg(8, new Pb().str(1, "").varint(2, 13)).toByteArray();
    }

    /** ValueInfoProto of a tensor: element type (1 float, 7 int64), dims as numbers or names. */
    private static Pb value(String name, int elemType, Object... dims) {
        Pb shape = new Pb();
        for (Object d : dims) {
            shape.msg(1, d instanceof String ? new Pb().str(2, (String) d) : new Pb().varint(1, (Long) d));
        }
        return new Pb().str(1, name).msg(2, new Pb().msg(1, new Pb().varint(1, elemType).msg(2, shape)));
    }

    /** Protocol buffers wire format, as far as the model needs it. */
    private static final class Pb {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Pb varint(int field, long value) {
            raw(field << 3);
            raw(value);
            return this;
        }

        Pb bytes(int field, byte[] value) {
            raw(field << 3 | 2);
            raw(value.length);
            out.writeBytes(value);
            return this;
        }

        Pb str(int field, String value) {
            return bytes(field, value.getBytes(StandardCharsets.UTF_8));
        }

        Pb msg(int field, Pb value) {
            return bytes(field, value.toByteArray());
        }

        byte[] toByteArray() {
            return out.toByteArray();
        }

        private void raw(long v) {
            while ((v & ~0x7FL) != 0) {
                out.write((int) (v & 0x7F | 0x80));
                v >>>= 7;
            }
            out.write((int) v);
        }
    }
}
