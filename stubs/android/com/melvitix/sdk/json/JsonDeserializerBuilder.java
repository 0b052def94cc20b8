// Stand-in for the JSON SDK's deserializer builder (com.melvitix.sdk.json.JsonDeserializerBuilder).
package com.melvitix.sdk.json;

/**
 * setLimits(maxDepth, maxStringKb, maxDocumentMb)，HttpClientManager 用的是 setLimits(16, 128, 8)：
 * <ul>
 * <li>maxDepth：对象与数组最多嵌套 16 层；</li>
 * <li>maxStringKb：任一字符串、字段名或数字字面量最多 128 × 1024 个字符；</li>
 * <li>maxDocumentMb：整个 JSON 文本最多 8 × 1024 × 1024 个字符。</li>
 * </ul>
 * 超出任一限制时 fromJson 抛出 DeserializeException。不调用 setLimits 时不设限。
 */
public class JsonDeserializerBuilder {
    private int maxDepth = Integer.MAX_VALUE;
    private int maxStringLength = Integer.MAX_VALUE;
    private int maxDocumentLength = Integer.MAX_VALUE;

    public JsonDeserializerBuilder setLimits(int maxDepth, int maxStringKb, int maxDocumentMb) {
        this.maxDepth = maxDepth;
        this.maxStringLength = maxStringKb * 1024;
        this.maxDocumentLength = maxDocumentMb * 1024 * 1024;
        return this;
    }

    public JsonDeserializer build() {
        return new JsonDeserializer(maxDepth, maxStringLength, maxDocumentLength);
    }
}
