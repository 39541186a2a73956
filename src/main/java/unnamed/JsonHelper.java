package unnamed;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/** Reads and writes the app's data classes as JSON. */
public class JsonHelper {
	private final Gson gson = new Gson();

	public String toJson(Object object) {
		return gson.toJson(object);
	}

	public <T> T fromJson(String json, Class<T> classOfT) {
		return gson.fromJson(json, classOfT);
	}

	public <T> T fromJson(String json, Type typeOfT) {
		return gson.fromJson(json, typeOfT);
	}
}
