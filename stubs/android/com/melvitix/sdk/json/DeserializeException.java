// Stand-in for the JSON SDK's deserialization failure (com.melvitix.sdk.json.DeserializeException).
package com.melvitix.sdk.json;

public class DeserializeException extends Exception {
    public DeserializeException(String message) {
        super(message);
    }

    public DeserializeException(String message, Throwable cause) {
        super(message, cause);
    }
}
