/*
 * Base for typed response callbacks: the constructor captures the subclass's type argument once,
 * and HttpClientManager reads responseType to deliver either the raw body or a Gson-parsed object.
 */
package com.melvitix.net.callback;

import com.google.gson.internal.$Gson$Types;
import com.squareup.okhttp.Request;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Result Callback.
 * 将请求返回的响应内容转换为对象
 */

public abstract class ResultCallback<T> {

  /**
   * Stands in for a null callback; as a ResultCallback<String> it receives the raw body unparsed
   * and ignores it.
   */
  public static final ResultCallback<String> EMPTY_CALLBACK = new ResultCallback<String>() {

    @Override public void onError(Request request, Exception e) {
    }

    @Override public void onResponse(String response) {
    }
  };

  public Type responseType;

  public ResultCallback() {
    this.responseType = resolveType(getClass());
  }

  /**
   * Resolve the actual type parameter declared in the given Class<?> object.
   */
  static Type resolveType(Class<?> clazz) {
    // Only the direct superclass is read, so a raw or non-generic subclass throws here.
    Type superclass = clazz.getGenericSuperclass();
    if (superclass instanceof Class) {
      throw new RuntimeException("Missing type parameter.");
    }

    ParameterizedType parameterized = (ParameterizedType) superclass;
    Type actualTypeArgument = parameterized.getActualTypeArguments()[0];

    return $Gson$Types.canonicalize(actualTypeArgument);
  }

  public void onStart(Request request) {
  }

  public abstract void onError(Request request, Exception e);

  public abstract void onResponse(T response);

  public void onFinish() {
  }
}
