// Stand-in for the JSON SDK's type helper (com.melvitix.sdk.json.internal.TypeUtils), backed by Gson's.
package com.melvitix.sdk.json.internal;

import com.google.gson.internal.$Gson$Types;

import java.lang.reflect.Type;

public final class TypeUtils {
    private TypeUtils() {
    }

    /**
     * 转成可比较、可序列化的等价 Type；Class 原样返回。
     */
    public static Type normalize(Type type) {
        return $Gson$Types.canonicalize(type);
    }
}
