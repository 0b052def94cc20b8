// Stand-in for the JSON SDK's deserializer (com.melvitix.sdk.json.JsonDeserializer), parsing with Gson.
package com.melvitix.sdk.json;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Type;

/**
 * 先逐个记号检查 JsonDeserializerBuilder 设定的限制，再交给 Gson 转换为目标类型。
 */
public class JsonDeserializer {
    private final Gson gson = new Gson();
    private final int maxDepth;
    private final int maxStringLength;
    private final int maxDocumentLength;

    /**
     * 不设限。
     */
    public JsonDeserializer() {
        this(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    JsonDeserializer(int maxDepth, int maxStringLength, int maxDocumentLength) {
        this.maxDepth = maxDepth;
        this.maxStringLength = maxStringLength;
        this.maxDocumentLength = maxDocumentLength;
    }

    public <T> T fromJson(String json, Type type) throws DeserializeException {
        try {
            checkLimits(json);
            return gson.fromJson(json, type);
        } catch (IOException e) {
            throw new DeserializeException("Malformed JSON: " + e.getMessage(), e);
        } catch (JsonParseException e) {
            throw new DeserializeException("Cannot convert JSON to " + type + ": " + e.getMessage(), e);
        }
    }

    private void checkLimits(String json) throws IOException, DeserializeException {
        if (json.length() > maxDocumentLength) {
            throw new DeserializeException("JSON longer than " + maxDocumentLength + " characters");
        }
        JsonReader reader = new JsonReader(new StringReader(json));
        int depth = 0;
        while (true) {
            switch (reader.peek()) {
            case BEGIN_OBJECT:
                reader.beginObject();
                depth = checkDepth(depth + 1);
                break;
            case BEGIN_ARRAY:
                reader.beginArray();
                depth = checkDepth(depth + 1);
                break;
            case END_OBJECT:
                reader.endObject();
                depth--;
                break;
            case END_ARRAY:
                reader.endArray();
                depth--;
                break;
            case NAME:
                checkLength(reader.nextName());
                break;
            case STRING:
            case NUMBER:
                checkLength(reader.nextString());
                break;
            case BOOLEAN:
                reader.nextBoolean();
                break;
            case NULL:
                reader.nextNull();
                break;
            case END_DOCUMENT:
                return;
            }
        }
    }

    private int checkDepth(int depth) throws DeserializeException {
        if (depth > maxDepth) {
            throw new DeserializeException("JSON nested deeper than " + maxDepth + " levels");
        }
        return depth;
    }

    private void checkLength(String value) throws DeserializeException {
        if (value.length() > maxStringLength) {
            throw new DeserializeException("JSON string longer than " + maxStringLength + " characters");
        }
    }
}
