package e.e.a;

import com.google.gson.Gson;

/**
 * Stand-in for the JSON parser RequestTask was built against, under the same obfuscated name.
 * a(json, type) parses the JSON text into an instance of type, handing on to Gson.
 */
public class r {
    private final Gson gson = new Gson();

    public Object a(String json, Class<?> type) {
        return gson.fromJson(json, type);
    }
}
